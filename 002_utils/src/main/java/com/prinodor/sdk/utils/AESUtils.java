/*
 * Encrypts UTF-8 text with AES/ECB/PKCS5Padding under a fixed 16-byte key and returns standard
 * Base64 without line breaks; decode undoes both steps in reverse. Malformed Base64 throws
 * IllegalArgumentException and ciphertext of the wrong length a GeneralSecurityException, both
 * passed through throws Exception.
 */
package com.prinodor.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密解密，密文以 Base64 文本表示
 */
public class AESUtils {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("prinodor.sdk.key".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encode(String s) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.getEncoder().encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String s) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
    }
}
