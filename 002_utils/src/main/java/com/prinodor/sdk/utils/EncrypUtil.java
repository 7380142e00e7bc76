/*
 * Wraps a string in Base64 and then AES, and unwraps it in the reverse order.
 */
package com.prinodor.sdk.utils;

/**
 * 加密解密
 */
public class EncrypUtil {

    //加密
    public static String encryptString(String encrp) throws Exception {
        // The AES step receives this Base64 text, not the raw input.
        String encrypstr = Base64Util.encryptString(encrp);
        //进行AES加密
        return AESUtils.encode(encrypstr);
    }

    //解密
    public static String decryptString(String encry) throws Exception {
        //aes解密
        encry = AESUtils.decode(encry);
        // This runs after AES decoding, mirroring the order in encryptString.
        return Base64Util.decryptString(encry);//base64解密
    }
}
