/*
 * Checks that EncrypUtil.encryptString changes the text and decryptString restores it, for ASCII
 * and for multi-byte UTF-8 text, and that decrypting plain text throws.
 */
package com.prinodor.sdk.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class EncrypUtilTest {
    @Test
    public void roundTripsAsciiAndNonAscii() throws Exception {
        for (String plain : new String[]{"hello, world", "加密解密 ü"}) {
            String encrypted = EncrypUtil.encryptString(plain);
            assertNotEquals(plain, encrypted);
            assertEquals(plain, EncrypUtil.decryptString(encrypted));
        }
    }

    /**
     * Any Exception subtype passes, so the test does not pin which failure occurs.
     */
    @Test(expected = Exception.class)
    public void decryptOfPlainTextThrows() throws Exception {
        EncrypUtil.decryptString("not encrypted");
    }
}
