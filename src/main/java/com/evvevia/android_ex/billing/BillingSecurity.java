package com.evvevia.android_ex.billing;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BillingSecurity {
    private BillingSecurity() {}

    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        Base64Encoder encoder = new Base64Encoder(flags, null);
        int output_len = len / 3 * 4;
        if (encoder.doPadding) {
            if (len % 3 > 0) {
                output_len += 4; }
        } else {
            switch (len % 3) {
                case 1:
                    output_len += 2;
                    break;
                case 2:
                    output_len += 3;
                    break; }
        }

        // one line break per started block of 57 input bytes
        if (encoder.doNewline && len > 0) {
            output_len += (((len-1) / 57) + 1) *
            (encoder.doCr ? 2 : 1);
        }

        encoder.buffer = new byte[output_len];
        encoder.process(input, offset, len, true);
        assert encoder.position == output_len;
        return encoder.buffer;
    }

    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }

    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        Base64Decoder decoder_ = new Base64Decoder(flags, new byte[len*3/4]);
        if (!decoder_.process(input, offset, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }
        
        if (decoder_.position == decoder_.buffer.length) {
            return decoder_.buffer;
        }
        byte[] trimmedOutput = new byte[decoder_.position];
        System.arraycopy(decoder_.buffer, 0, trimmedOutput, 0, decoder_.position);
        return trimmedOutput;
    }


    public final static String encrypt(final String message, final String key) {
        String encrypted_message = null;
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            final byte[] encrypted_bytes = cipher.doFinal(message.getBytes());
            encrypted_message = new String(encode(encrypted_bytes, 0)).replace('+', '-').replace('/', '_');
        } catch (Exception e) {       }
        return encrypted_message;
    }
 
    public final static String decrypt(final String encrypted_message, final String key) {
        String decrypted_message = null;
        try {
            final byte[] encrypted_bytes = decode(encrypted_message.replace('-', '+').replace('_', '/').getBytes(), 0);
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            final byte[] decrypted_bytes = cipher.doFinal(encrypted_bytes);
            decrypted_message = new String(decrypted_bytes);
        } catch (Exception e) {         }
        return decrypted_message;
    }     
    
}
