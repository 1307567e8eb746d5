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
            String encryptedBase64 = new String(Base64.encodeToString(encrypted,8));
            return encryptedBase64;
        }catch (Exception e){
            return null;
        }
    }

    public static String decryptBlowfish(String to_decrypt, String strkey){
        try {
            SecretKeySpec key = new SecretKeySpec(strkey.getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(Base64.decode(to_decrypt, 8));
            return new String(decrypted);
        }catch (Exception e){
            return null;
        }
    }
}
