/*
 * Seals message bytes with AES/ECB/PKCS5Padding under one fixed 16-byte key, so output is the
 * input padded to the next 16-byte block: 5 bytes become 16, and exactly 16 become 32. Each call
 * builds a fresh Cipher, so the shared instance keeps no state across threads, and malformed
 * ciphertext makes decrypt throw a GeneralSecurityException.
 */
package com.prinodor.cdn.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 报文的 AES 加解密
 */
public class CdnCipher {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final SecretKeySpec KEY =
            new SecretKeySpec("prinodor.cdn.key".getBytes(StandardCharsets.UTF_8), "AES");
    private static final CdnCipher INSTANCE = new CdnCipher();

    public static CdnCipher getInstance() {
        return INSTANCE;
    }

    public byte[] encrypt(String text) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, KEY);
        return cipher.doFinal(input);
    }
}
