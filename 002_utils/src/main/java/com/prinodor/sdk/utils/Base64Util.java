/*
 * Encodes UTF-8 text as standard Base64 and decodes it back; no key is involved, and invalid input
 * makes decryptString throw IllegalArgumentException.
 */
package com.prinodor.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 编码解码
 */
public class Base64Util {

    public static String encryptString(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptString(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
