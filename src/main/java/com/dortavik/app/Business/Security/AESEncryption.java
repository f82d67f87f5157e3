/*
 * Encrypts byte arrays with AES and returns them as Base64 text bytes, and decrypts Base64 input
 * with AES in CBC mode.
 */
package com.dortavik.app.Business.Security;

import android.util.Base64;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    /**
     * The bare "AES" transformation leaves mode and padding to the provider's default.
     * Base64.DEFAULT wraps the encoded output with line breaks.
     */
    public  static byte[] encodeFile(byte[] yourKey, byte[] fileData) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(yourKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encrypted = cipher.doFinal((fileData));
        return Base64.encode(encrypted, Base64.DEFAULT);
    }

    public static byte[] decodeFile(byte[] yourKey, byte[] fileData) throws Exception{
        SecretKey spec = new SecretKeySpec(yourKey, "AES/CBC/ZeroBytePadding");
        // The key bytes double as the IV, so for decoding the key must be exactly 16 bytes, the
        // AES block size that CBC requires for its IV.
        AlgorithmParameterSpec iv = new IvParameterSpec(yourKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, spec, iv);
        return cipher.doFinal(Base64.decode(fileData, Base64.DEFAULT));
    }
}
