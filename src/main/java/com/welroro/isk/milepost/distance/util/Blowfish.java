/*
 * Encrypts and decrypts strings with Blowfish, using the key string's bytes as the key and
 * URL-safe Base64 for the ciphertext. Both methods return null on any failure, so callers must
 * check for null instead of catching exceptions.
 */
package com.welroro.isk.milepost.distance.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish {

    public static String encryptBlowfish(String to_encrypt, String strkey){
        try {
            SecretKeySpec key = new SecretKeySpec(strkey.getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(to_encrypt.getBytes());
            return Base64.encodeToString(encrypted, Base64.URL_SAFE);
        }catch (Exception e){
            return null;
        }
    }

    public static String decryptBlowfish(String to_decrypt, String strkey){
        try {
            SecretKeySpec key = new SecretKeySpec(strkey.getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is Base64-decoded first; bad Base64, a wrong key or bad padding all land
            // in the catch and yield null.
            byte[] decrypted = cipher.doFinal(Base64.decode(to_decrypt, Base64.URL_SAFE));
            return new String(decrypted);
        }catch (Exception e){
            return null;
        }
    }
}
