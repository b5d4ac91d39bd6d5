/*
 * Wraps the platform Base64 codec and builds AES string encryption on it: encrypt turns a message
 * into Base64 text with '+' and '/' swapped for '-' and '_', and decrypt reverses the swap,
 * decodes, and deciphers with the same key. Both return null instead of throwing when any step
 * fails.
 */
package com.evvevia.android_ex.billing;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BillingSecurity {
    /**
     * Static helpers only; no instances.
     */
    private BillingSecurity() {}

    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

    /**
     * Flags are passed straight to android.util.Base64; 0 means its default alphabet with padding
     * and line breaks.
     */
    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        return android.util.Base64.encode(input, offset, len, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }

    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        return android.util.Base64.decode(input, offset, len, flags);
    }


    public final static String encrypt(final String message, final String key) {
        String encrypted_message = null;
        try {
            // The key string's bytes in the platform charset are the AES key, so it must encode to
            // 16, 24 or 32 bytes; any other length makes init throw and the method return null.
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // PKCS5 padding always adds at least one byte, so a 16-byte message yields 32 bytes of
            // ciphertext, which Base64 turns into 44 characters.
            final byte[] encrypted_bytes = cipher.doFinal(message.getBytes());
            // The character swap keeps the text free of '+' and '/'; decrypt undoes it before
            // decoding.
            encrypted_message = new String(encode(encrypted_bytes, 0)).replace('+', '-').replace('/', '_');
        } catch (Exception e) {       }
        return encrypted_message;
    }
 
    public final static String decrypt(final String encrypted_message, final String key) {
        String decrypted_message = null;
        try {
            // Reverse the character swap first, since the Base64 decoder expects the standard
            // alphabet.
            final byte[] encrypted_bytes = decode(encrypted_message.replace('-', '+').replace('_', '/').getBytes(), 0);
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // A wrong key or altered text usually fails the padding check here, and the catch
            // turns that into a null result.
            final byte[] decrypted_bytes = cipher.doFinal(encrypted_bytes);
            decrypted_message = new String(decrypted_bytes);
        } catch (Exception e) {         }
        return decrypted_message;
    }     
    
}
