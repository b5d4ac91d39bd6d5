/*
 * Encrypts and decrypts strings with AES in CBC mode. The key is derived from the shared
 * TicketStore password, the class salt and a fixed IV. encrypt and decrypt each derive the key
 * anew, pass raw bytes to their cipher helper and convert through Base64. The checked crypto
 * exceptions are swallowed, so on those failures the public methods return an empty string instead
 * of throwing.
 */
package com.evvevia.android_ex.billing2;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class Crypto {
	// Salt placeholder; the real 14-byte salt must be supplied here.
	private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	private static final byte[] iv = { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0,
			-29, 70, 65, -12, 0 };

	/**
	 * The plaintext bytes use the platform default charset and Base64 flag 0, which is
	 * Base64.DEFAULT. decrypt uses the same charset and flag, so the two round-trip.
	 */
	public static String encrypt(String plainText) {
		String encryptedText = "";
		try {
			SecretKey key = deriveKey();
			byte[] plainTextBytes = plainText.getBytes();
			encryptedText = Base64.encodeToString(
					encryptBytes(plainTextBytes, key), 0);
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		} catch (InvalidKeyException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}

		return encryptedText;
	}

	private static SecretKey deriveKey() throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		char[] passwordChars = TicketStore.password.toCharArray();
		// The key uses 1024 iterations and a 256-bit length, and both directions call this method.
		// Changing any argument makes text encrypted earlier undecryptable.
		PBEKeySpec pbKeySpec = new PBEKeySpec(passwordChars, salt, 1024, 256);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory
				.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
		SecretKey secretKey = secretKeyFactory.generateSecret(pbKeySpec);
		return secretKey;
	}

	private static byte[] encryptBytes(byte[] plainTextBytes, SecretKey secretKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Mode 1 is Cipher.ENCRYPT_MODE. The same fixed IV is used on every call, matching
		// decryptBytes, which uses mode 2 (DECRYPT_MODE).
		cipher.init(1, secretKey, new IvParameterSpec(iv));
		return cipher.doFinal(plainTextBytes);
	}

	/**
	 * Base64.decode throws IllegalArgumentException on malformed input, which is not among the
	 * caught exceptions, so it reaches the caller. A mismatched key typically surfaces as
	 * BadPaddingException and yields an empty string.
	 */
	public static String decrypt(String encryptedText) {
		String plainText = "";
		try {
			SecretKey key = deriveKey();
			byte[] encryptedTextBytes = Base64.decode(encryptedText, 0);
			byte[] plainTextBytes = decryptBytes(encryptedTextBytes, key);
			plainText = new String(plainTextBytes);
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		} catch (InvalidKeyException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}

		return plainText;
	}

	private static byte[] decryptBytes(byte[] encryptedData, SecretKey secretKey)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(2, secretKey, new IvParameterSpec(iv));
		return cipher.doFinal(encryptedData);
	}
}
