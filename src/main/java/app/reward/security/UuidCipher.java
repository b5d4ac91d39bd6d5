package app.reward.security;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the CA Reward uuid string ("uuid" + separator + "yyyyMMddHHmmss") that is kept
 * in the preferences and on the point server. The cipher text travels URL-encoded Base64.
 */
public class UuidCipher {
  // AES key (placeholder value)
  private static final byte[] KEY = new byte[16];
  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
  
  public UuidCipher(){
  }
  
  /**
   * Static, unlike decrypt, which needs an instance.
   */
  public static String encrypt(String plain) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
    // PKCS5 padding fills the text up to the next 16-byte block. For example, 20 bytes of UTF-8
    // give 32 bytes of cipher text.
    byte[] enc = cipher.doFinal(plain.getBytes("UTF-8"));
    // Base64 may hold '+', '/' and '=', which URL encoding escapes. decrypt undoes the two steps
    // in reverse order.
    return URLEncoder.encode(Base64.encodeToString(enc, Base64.NO_WRAP), "UTF-8");
  }
  
  /**
   * Returns null when the text cannot be decrypted.
   */
  public String decrypt(String urlEncodedCipher){
    try {
      byte[] enc = Base64.decode(URLDecoder.decode(urlEncodedCipher, "UTF-8"), Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
      return new String(cipher.doFinal(enc), "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }
}
