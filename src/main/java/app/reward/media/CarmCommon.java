/*
 * Provides the network, hashing and storage helpers behind the reward flow: plain GET requests
 * with timeouts, a server-clock timestamp, hex digests, the ad-id lookup, the success report, and
 * reading and writing an encrypted device id. That id is kept both in private preferences and on a
 * remote store. getHttpResult is the transport every request method goes through, and each method
 * turns a failure into an empty string, false or null instead of throwing. The id methods share
 * one four-slot array shape: stored ciphertext, decrypted text, id part, date part. Each id method
 * takes a separator, and the getters need the same one used when the value was built.
 */
package app.reward.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.impl.cookie.DateUtils;

import app.reward.security.UuidCipher;

public class CarmCommon {
  /**
   * Gets the time from the ad-network host by reading only the HTTP Date response header, so the
   * stamp follows the server clock rather than the device clock. The timeout in milliseconds
   * applies to both connect and read. The header is parsed in the RFC 1123 layout, nine hours are
   * added, and the result is formatted as fourteen digits yyyyMMddHHmmss, which lets callers
   * compare two stamps as longs. Any failure, including a missing header, yields an empty string.
   */
  public String getHttpDate(int timeout){
    Log.d("CARMCommon->", "getHttpDate(" + timeout + ")");
    final String url_string = "http://web.adnetwork.example/spg/time_check.html";
    HttpURLConnection http_con = null;
    
    String currentDate    = "";
    
    try {
      URL url = new URL(url_string);
      http_con = (HttpURLConnection)url.openConnection();
      http_con.setRequestMethod("GET");
      http_con.setConnectTimeout(timeout);
      http_con.setReadTimeout(timeout);
      http_con.connect();
      currentDate = http_con.getHeaderField("Date");
      Log.d("CARMCommon->", "currentDate:" + currentDate);
      Date parsedDate = DateUtils.parseDate(currentDate, new String[] {"EEE, dd MMM yyyy HH:mm:ss zzz"});
      Calendar calendar = Calendar.getInstance(Locale.JAPAN);
      calendar.setTime(parsedDate);
      calendar.add(Calendar.HOUR,9);
      currentDate = DateUtils.formatDate(calendar.getTime(), "yyyyMMddHHmmss");
    } catch (Exception e) {
      e.printStackTrace();
      currentDate = "";
    } finally {
      try {
        // Errors here are swallowed so that a failed disconnect, including on a connection that
        // was never opened, cannot replace the result.
        http_con.disconnect();
      } catch (Exception e2) {
      }
    }      
    
    return currentDate;
  }
  
  /**
   * Returns the lowercase hex SHA-512 of text encoded with the platform default charset, always
   * 128 characters, or an empty string if the digest cannot be produced.
   */
  public String hashSha512(String text){
    String hash_text = "";
    try {
      byte[] data = text.getBytes();
      MessageDigest md;
      md = MessageDigest.getInstance("sha512");
      byte[] hash = md.digest(data);
      StringBuilder strBuilder = new StringBuilder();
      for(byte buff : hash) {
        // Only bytes 0x00 to 0x0f are padded, because toHexString would print them as one digit;
        // negative bytes already give two digits after masking with 0xff, e.g. 0x0a gives 0a and
        // -1 gives ff.
        strBuilder.append( ( buff >= 0x00 && buff < 0x10) ? "0" : "" );
        strBuilder.append(Integer.toHexString(buff & 0xff));
      }
      hash_text = strBuilder.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return hash_text;
  }
  
  /**
   * Performs a GET and returns the whole body as trimmed text in the platform default charset. Any
   * exception gives an empty string, including an HTTP error status, because getInputStream throws
   * for those.
   */
  public String getHttpResult(String url_string, int timeout){
    Log.d("CARMCommon->", "getHttpResult(" + url_string + "," + timeout + ")");
    HttpURLConnection http_con = null;
    InputStream inputStream = null;
    String result = "";
    try {
      // Relaxing the thread policy lets this call run even on the main thread, where StrictMode
      // would otherwise reject network access; the change applies to the calling thread only.
      if (Build.VERSION.SDK_INT >= 10) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
      }
      URL url = new URL(url_string);
      http_con = (HttpURLConnection)url.openConnection();
      http_con.setRequestMethod("GET");
      http_con.setConnectTimeout(timeout);
      http_con.setReadTimeout(timeout);
      http_con.connect();
      inputStream = http_con.getInputStream();
      
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int length;
      // read returns -1 at end of stream, which ends the loop; chunks of up to 1024 bytes are
      // appended in order.
      while ((length = inputStream.read(buffer)) > 0) {
        data.write(buffer, 0, length);
      }
      inputStream.close();
      http_con.disconnect();
      result = new String(data.toByteArray()).trim();
    } catch (Exception e) {
      e.printStackTrace();
      result = "";
    } finally {
      // These closes cover the exception path; on success the stream and connection were already
      // closed above, and any error from closing again is ignored.
      try {
        if (http_con != null) {
          http_con.disconnect();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e2) {
      }
    }
    return result;
  }
  
  /**
   * Looks up the ad id for one user and campaign. The key parameter is the SHA-512 hex of api_key,
   * user_id, mid and cid joined with colons, so the secret itself is not sent, and the three ids
   * are URL-encoded in the query.
   */
  public String getAfid(String api_key, String user_id, String mid, String cid, int timeout){
    Log.d("CARMCommon->", "getAfid(***," + user_id + "," + mid + "," + cid + "," + timeout + ")");
    String http_result = null;
    String afid      = "";
    
    try {
      String url_string = String.format("https://rest.pointservice.example/reward/newapi/api6/ApiGetId2.php?user_id=%s&m_id=%s&c_id=%s&key=%s", URLEncoder.encode(user_id, "UTF-8"), URLEncoder.encode(mid, "UTF-8"), URLEncoder.encode(cid, "UTF-8"), hashSha512(api_key + ":" + user_id + ":" + mid + ":" + cid));
      http_result = getHttpResult(url_string, timeout);
      // The response is reduced to a bare key:value pair by stripping quotes, parentheses and
      // braces, e.g. ({'id':'abc'}) becomes id:abc.
      http_result = http_result.replace("'", "");
      http_result = http_result.replace("(", "");
      http_result = http_result.replace(")", "");
      http_result = http_result.replace("{", "");
      http_result = http_result.replace("}", "");
      if (http_result.length() > 0) {
        String[] parts = http_result.split(":");
        if (parts != null || parts.length > 0) {
          // A value is returned only when the split gives exactly two parts and the first is id.
          // id:abc gives abc, while a value that itself contains a colon splits into three parts
          // and gives an empty string.
          switch (parts.length) {
            case 2:
              if (parts[0].trim().equals("id")) {
                afid = parts[1].trim();
              }
              break;
            default:
              afid = "";
              break;
          }
        }
      } else {
        afid = "";
      }
    } catch (Exception e) {
      
    }
    // An empty string means no id was obtained, whatever the cause, so callers only test the
    // length.
    return afid;
  }
  
  /**
   * Saves the value under CARMUid in the private CAReward_Media preferences; commit writes
   * synchronously, and getUuidSpf reads the same file and key.
   */
  public void setUuidSpf(Context context, String uuid){
    Log.d("CARMCommon->", "setUuidSpf(context, " + uuid + ")");
    try {
      SharedPreferences   sharePref = context.getSharedPreferences("CAReward_Media", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = sharePref.edit();
      edit.putString("CARMUid", uuid);
      edit.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Uploads the id and its date stamp to the remote id store with os fixed to a. Only user_id and
   * uuid are URL-encoded, and the response is discarded, so the caller cannot tell whether the
   * store succeeded.
   */
  public void setUuidHttp(String m_owner_id, String user_id, String platform_id, String uuid, String send_date, int timeout){
    Log.d("CARMCommon->", "setUuidHttp(" + m_owner_id + "," + user_id + "," + platform_id + "," + uuid + "," + send_date + "," + timeout + ")");
    String url_string = null;
    String enc_uuid = null;
    try {
      enc_uuid = URLEncoder.encode(uuid, "UTF-8");
      url_string = String.format("https://rest.pointservice.example/reward/newapi/api_uid/ApiUidPut.php?platform_id=%s&m_owner_id=%s&m_user_id=%s&os=%s&uuid=%s&date=%s", platform_id, m_owner_id, URLEncoder.encode(user_id, "UTF-8"), "a", enc_uuid, send_date);
    } catch (Exception e) {
      e.printStackTrace();
    }
    getHttpResult(url_string, timeout);
  }
  
  /**
   * Reports an action for campaign cid with ad id afid and device id uuid. It returns true only
   * when the body is exactly OK or the already-registered error, so a repeated report still counts
   * as success. Empty inputs skip the request and return false, and a failed request yields an
   * empty body, which also gives false.
   */
  public boolean reportAction(String cid, String afid, String uuid, int timeout){
    Log.d("CARMCommon->", "getAction(" + cid + "," + afid + "," + uuid + "," + timeout + ")");
    String http_result = null;
    String url_string  = null;
    String enc_uuid    = null;
    
    boolean is_success = false;
    if (cid.length() > 0 && afid.length() > 0 && uuid.length() > 0) {
      try {
        enc_uuid = URLEncoder.encode(uuid, "UTF-8");
        String format_string = "https://adnetwork.example/ac/action.php?cid=%s&af=%s&uid=%s&pid=1&v=600&nosdk";
        url_string = String.format(format_string, URLEncoder.encode(cid, "UTF-8"), URLEncoder.encode(afid, "UTF-8"), enc_uuid);
        http_result = getHttpResult(url_string, timeout);
        Log.d("CARMCommon->", "getAction:" + "http_result[" + http_result +"]");
        if (http_result.equals("OK")) {
          is_success = true;
        } else if (http_result.equals("ERROR: action is registered")) {
          is_success = true;
        } else {
          is_success = false;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      is_success = false;
    }
    return is_success;
  }
  
  
  /**
   * Returns the lowercase hex SHA-1 of the default-charset bytes of aTarget, 40 characters; unlike
   * hashSha512 it throws when the algorithm is unavailable.
   */
  public String hashSha1(String aTarget) throws NoSuchAlgorithmException {
    String hashString = "";
    MessageDigest md;
    md = MessageDigest.getInstance("SHA1");
    md.update(aTarget.getBytes(), 0, aTarget.getBytes().length);
    byte[] byteHash = md.digest();
    for (int i = 0; byteHash.length > i; i++) {
      // %02x prints a negative byte as two hex digits of its unsigned value, so no masking is
      // needed here.
      hashString += String.format("%02x", byteHash[i]);
    }
    return hashString;
  }
  
  /**
   * Reads the locally stored id into the four-slot array. Returns null when nothing is stored,
   * decryption yields nothing, the decrypted text splits into fewer than two parts, or anything
   * throws.
   */
  public String[] getUuidSpf(Context context, String denc_separetor){
    Log.d("CARMCommon->", "getUuidSpf(context, " + denc_separetor + ")");
    String enc_uuidAll          = null;
    String treat_uuidAll        = null;
    String[] rslt_strings = new String[4];
    //stored value, decrypted value, uuid part, date part
  
    try {
      SharedPreferences   sharePref = context.getSharedPreferences("CAReward_Media", Context.MODE_PRIVATE);
      enc_uuidAll = sharePref.getString("CARMUid", "");
      if (enc_uuidAll == null || enc_uuidAll.length() <= 0) {
        return null;
      } else {
        rslt_strings[0] = enc_uuidAll;
        UuidCipher uuidcipher = new UuidCipher();
        // The stored text is URL-encoded before decrypting, mirroring getUuid, which keeps the
        // URL-decoded form of the cipher output.
        treat_uuidAll = uuidcipher.decrypt(URLEncoder.encode(enc_uuidAll, "UTF-8"));
        if (treat_uuidAll == null || treat_uuidAll.length() <= 0) {
          return null;
        } else {
          rslt_strings[1] = treat_uuidAll;
        }
      }
      // split treats the separator as a regular expression, so a separator containing regex
      // meta-characters must be escaped by the caller.
      String[] denc_uuidAll_splits = treat_uuidAll.split(denc_separetor);
      if (denc_uuidAll_splits != null && denc_uuidAll_splits.length > 0) {
        rslt_strings[2] = denc_uuidAll_splits[0];
      } else {
        rslt_strings = null;
      }
      if (denc_uuidAll_splits != null && denc_uuidAll_splits.length > 1) {
        rslt_strings[3] = denc_uuidAll_splits[1];
      } else {
        rslt_strings = null;
      }
    } catch (Exception e) {
      rslt_strings = null;
    }
    return rslt_strings;
  }
  
  /**
   * Builds a new id from a random UUID, the separator and the server date from getHttpDate, then
   * encrypts it. Slot 0 holds the URL-decoded ciphertext that callers store and send, and slot 3
   * is empty when the date could not be fetched.
   */
  public String[] getUuid(String denc_separetor, int timeout){
    Log.d("CARMCommon->", "getUuid(" + denc_separetor + "," + timeout + ")");
    String currentDate     = getHttpDate(timeout);
    String UuidRandom       = UUID.randomUUID().toString();
    String enc_uuidtime = null;
    String denc_uuidtime= null;
    String[] rslt_strings = new String[4];
    try {
      enc_uuidtime = UuidCipher.encrypt(UuidRandom + denc_separetor + currentDate);
      denc_uuidtime= URLDecoder.decode(enc_uuidtime, "UTF-8");
      rslt_strings[0] = denc_uuidtime;
      rslt_strings[1] = UuidRandom + denc_separetor + currentDate;
      rslt_strings[2] = UuidRandom;
      rslt_strings[3] = currentDate;
    } catch (Exception e) {
      rslt_strings = null;
    }
    return rslt_strings;
  }
  
  /**
   * Fetches the server copy of the id. The first comma-separated field of the body is taken as the
   * ciphertext, then decoded and split as in getUuidSpf, so both sources give arrays of the same
   * shape. Returns null on an empty body, an empty first field, failed decryption or fewer than
   * two parts.
   */
  public String[] getUuidHttp(String m_owner_id, String user_id, String platform_id, String denc_separetor, int timeout){
    Log.d("CARMCommon->", "getUuidHttp(" + m_owner_id + "," + user_id + "," + platform_id + "," + denc_separetor + "," + timeout + ")");
    String http_result      = null;
    String url_string       = null;
    String[] rslt_strings = new String[4];
    String treat_uuidAll        = null;
    
    try {
      //リクエスト送信
      url_string = String.format("https://rest.pointservice.example/reward/newapi/api_uid/ApiUidGet.php?platform_id=%s&m_owner_id=%s&m_user_id=%s&os=%s", platform_id, m_owner_id, URLEncoder.encode(user_id, "UTF-8"), "a");
      http_result = getHttpResult(url_string, timeout);
      if (http_result.length() > 0) {
        String[] split_strings = http_result.split(",");
        if (split_strings != null && split_strings.length > 0) {
          rslt_strings[0] = split_strings[0];
        }
        if (rslt_strings[0] == null || rslt_strings[0].length() <= 0) {
          return null;
        } else {
          UuidCipher uuidcipher = new UuidCipher();
          treat_uuidAll = uuidcipher.decrypt(URLEncoder.encode(rslt_strings[0], "UTF-8"));
          if (treat_uuidAll == null || treat_uuidAll.length() <= 0) {
            return null;
          } else {
            rslt_strings[1] = treat_uuidAll;
          }
        }
        String[] denc_uuidAll_splits = treat_uuidAll.split(denc_separetor);
        if (denc_uuidAll_splits != null && denc_uuidAll_splits.length > 0) {
          rslt_strings[2] = denc_uuidAll_splits[0];
        } else {
          rslt_strings = null;
        }
        if (denc_uuidAll_splits != null && denc_uuidAll_splits.length > 1) {
          rslt_strings[3] = denc_uuidAll_splits[1];
        } else {
          rslt_strings = null;
        }
      } else {
        rslt_strings = null;
      }
    } catch (Exception e) {
      rslt_strings = null;
    }
    return rslt_strings;
  }
  
}
