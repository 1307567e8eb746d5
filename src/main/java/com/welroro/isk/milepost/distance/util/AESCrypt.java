/*
 * Encrypts and decrypts text with AES in CBC mode, with the key derived from a password. The
 * password-based encrypt and decrypt build the key with generateKey and take the IV from one
 * literal, then hand off to the key-and-IV overloads, which run the Cipher. Encryption returns raw
 * bytes, while decryption expects URL-safe Base64 text, so callers must encode the result between
 * the two calls.
 */
package com.welroro.isk.milepost.distance.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCrypt {

	public static boolean DEBUG_LOG_ENABLED = false; // set to |false| for a release version
	private final static String TAG = "AESCrypt";

	private final static String HASH_ALGORITHM = "SHA-256";
	private final static String AES_MODE = "AES/CBC/PKCS7Padding";
	private final static String CHARSET = "UTF-8";

	/**
	 * Hashing the password bytes with SHA-256 always gives 32 bytes, so any password length yields
	 * an AES-256 key; getBytes here uses the platform charset, not CHARSET.
	 */
	private static SecretKeySpec generateKey(final String password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
		byte[] bytes = password.getBytes();
		digest.update(bytes, 0, bytes.length);
		byte[] key = digest.digest();
		return new SecretKeySpec(key, "AES");
	}

	public static byte[] encrypt(final String password, String message)
			throws GeneralSecurityException {
		byte[] cipherText = null;
		try {
			final SecretKeySpec key = generateKey(password);
			// decrypt uses the same literal as its IV, and both sides must match; with CBC a
			// different IV would garble the first 16-byte block.
			byte[] iv = "1234567890abcdef".getBytes();
			byte[] plainText = message.getBytes();
            cipherText = encrypt(key, iv, plainText);
		} catch (UnsupportedEncodingException e) {
			if (DEBUG_LOG_ENABLED)
				Log.e(TAG, "UnsupportedEncodingException ", e);
			throw new GeneralSecurityException(e);
		}
		return cipherText;
	}

	public static byte[] encrypt(SecretKeySpec key, byte[] iv, byte[] plainText)
			throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(AES_MODE);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte[] cipherText = cipher.doFinal(plainText);
		log("cipherText", cipherText);

		return cipherText;
	}

	public static String decrypt(final String password, String base64EncodedCipherText)
			throws GeneralSecurityException {
		String message;
		try {
			final SecretKeySpec key = generateKey(password);
			byte[] iv = "1234567890abcdef".getBytes();
			log("base64EncodedCipherText", base64EncodedCipherText);

			// Input must be URL-safe Base64, with '-' and '_' in place of '+' and '/'; malformed
			// text makes decode throw IllegalArgumentException, which the
			// UnsupportedEncodingException catch does not turn into a GeneralSecurityException.
			byte[] decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.URL_SAFE);
			log("decodedCipherText", decodedCipherText);

			byte[] decryptedBytes = decrypt(key, iv, decodedCipherText);
			log("decryptedBytes", decryptedBytes);

			message = new String(decryptedBytes, CHARSET);
			log("message", message);
		} catch (UnsupportedEncodingException e) {
			if (DEBUG_LOG_ENABLED)
				Log.e(TAG, "UnsupportedEncodingException ", e);
			throw new GeneralSecurityException(e);
		}
		return message;
	}

	public static byte[] decrypt(SecretKeySpec key, byte[] iv, byte[] decodedCipherText)
			throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(AES_MODE);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		// doFinal strips the PKCS7 padding, so a wrong key or IV usually shows up here as a
		// BadPaddingException.
		byte[] decryptedBytes = cipher.doFinal(decodedCipherText);
		log("decryptedBytes", decryptedBytes);

		return decryptedBytes;
	}


	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private AESCrypt() {
	}

	private static void log(String what, byte[] bytes) {
	}

	private static void log(String what, String value) {
		if (DEBUG_LOG_ENABLED)
			Log.d(TAG, what + "[" + value.length() + "] [" + value + "]");
	}

}
