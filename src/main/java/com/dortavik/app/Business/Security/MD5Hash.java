/*
 * Returns the MD5 digest of a string, whose bytes use the platform default charset, as 32
 * uppercase hexadecimal characters.
 */
package com.dortavik.app.Business.Security;

import com.calbetra.logger.Business.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {
    public static String generateMD5Hash(String stringToHash) {
        String hex = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(stringToHash.getBytes());
            byte byteData[] = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking with 0xFF stops negative bytes from sign-extending, and the loop pads
                // each value to two digits. For example, byte 0x0A gives "a", which becomes "0a"
                // rather than a single digit.
                String h = Integer.toHexString(0xFF & aByteData);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
                hex = hexString.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "MD5Hash", "generateMD5Hash()", e.getMessage(), e.getStackTrace());
        }
        return hex.toUpperCase();
    }

}
