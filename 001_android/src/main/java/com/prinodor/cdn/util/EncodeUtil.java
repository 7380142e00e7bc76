/*
 * Turns ciphertext into single-line Base64 text for HTTP bodies and back; NO_WRAP keeps line
 * breaks out.
 */
package com.prinodor.cdn.util;

import android.util.Base64;

/**
 * 密文与 HTTP 报文文本之间的转换
 */
public class EncodeUtil {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
