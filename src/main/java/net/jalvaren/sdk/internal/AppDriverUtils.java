/*
 * Static helpers the SDK shares: wrappers over android.util.Log, whole-file UTF-8 reads and writes
 * in the app's private files directory through AppConfig.appContext, SHA-1 hex digests, random
 * UUID ids, and the server base URL chosen from the environment value. generateUserId builds on
 * readFile and saveValue so the user id survives restarts, and every file helper needs
 * AppConfig.appContext set first, which isReady checks.
 */
package net.jalvaren.sdk.internal;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * SDK内部で使用するユーティリティクラス
 * 
 * Logging, the files kept in the application's files directory, hashes and ids, and the server URL.
 */
public final class AppDriverUtils {
	/**
	 * 本番環境のURL
	 */
	private static final String PRODUCTION_URL = "http://tracking.example/";
	/**
	 * サンドボックス環境のURL
	 */
	private static final String SANDBOX_URL = "http://sandbox.tracking.example/";
	/**
	 * 動作環境
	 */
	private static String environment = "production";

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logWarn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void logException(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	/**
	 * 
	 * SDKが初期化済みかどうかを返します。
	 *
	 * 
	 * @return AppConfig.initが呼ばれていればtrue
	 */
	public static boolean isReady() {
		// An appId of 0 counts as not configured, so true needs both the context and a non-zero
		// id.
		return AppConfig.appContext != null && AppConfig.appId != 0;
	}

	/**
	 * 
	 * 値をアプリ内部ストレージのファイルに保存します。ファイル名はキーです。
	 *
	 * 
	 * @param key
	 * @param value
	 */
	public static void saveValue(String key, String value) {
		try {
			// MODE_PRIVATE replaces any existing file of that name, so the file holds exactly this
			// value; an IOException, including one from the UTF-8 encoding, is only logged.
			FileOutputStream fo = AppConfig.appContext.openFileOutput(key, Context.MODE_PRIVATE);
			fo.write(value.getBytes("UTF-8"));
			fo.close();
		} catch (IOException e) {
			logException("AppDriverUtils", "saveValue", e);
		}
	}

	/**
	 * 
	 * アプリ内部ストレージのファイルを読み込みます。
	 *
	 * 
	 * @param fileName
	 * @return ファイルの内容、読み込めない場合はnull
	 */
	public static String readFile(String fileName) {
		try {
			FileInputStream fi = AppConfig.appContext.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// The chunks are joined in out before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte reads is still decoded whole.
			while ((n = fi.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			fi.close();
			return out.toString("UTF-8");
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			logException("AppDriverUtils", "readFile", e);
			return null;
		}
	}

	/**
	 * 
	 * ファイル名全体が正規表現に一致するファイルを選ぶフィルタを返します。
	 *
	 * 
	 * @param regex
	 * @return the filename filter
	 */
	public static FilenameFilter matchingFilter(final String regex) {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// String.matches needs the whole name to match: "appdriver_1_.*" accepts
				// "appdriver_1_install_incomplete_data", while "1_.*" does not.
				return name.matches(regex);
			}
		};
	}

	/**
	 * 
	 * nullを空文字列に置き換えます。
	 *
	 * 
	 * @param s
	 * @return the string
	 */
	public static String sanitize(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * 
	 * 文字列のSHA-1ハッシュを16進文字列で返します。
	 *
	 * 
	 * @param s
	 * @return the string
	 */
	public static String hashString(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			for (int i = 0; i < digest.length; i++) {
				// Masking turns the signed byte into 0 to 255, so -1 becomes 255 ("ff"); values
				// under 16 get a leading zero, so 10 gives "0a", and the 20 digest bytes give 40
				// characters.
				int v = digest[i] & 0xff;
				if (v < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(v));
			}
		} catch (NoSuchAlgorithmException e) {
			logException("AppDriverUtils", "hashString", e);
		} catch (IOException e) {
			logException("AppDriverUtils", "hashString", e);
		}
		return sb.toString();
	}

	/**
	 * 
	 * ユーザーIDを返します。初回に生成したIDを保存し、以降はそれを使います。
	 *
	 * 
	 * @return the string
	 */
	public static String generateUserId() {
		String id = readFile("appdriver_user_id");
		// readFile also returns null after a read error, in which case a new id is generated and
		// overwrites the file.
		if (id == null) {
			id = UUID.randomUUID().toString();
			saveValue("appdriver_user_id", id);
		}
		return id;
	}

	/**
	 * 
	 * 新しいセッションIDを生成します。
	 *
	 * 
	 * @return the string
	 */
	public static String generateSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 
	 * 動作環境に応じたサーバーのURLを返します。末尾は"/"です。
	 *
	 * 
	 * @return the string
	 */
	public static String getBaseUrl() {
		if ("sandbox".equals(getEnvironment())) {
			return SANDBOX_URL;
		}
		return PRODUCTION_URL;
	}

	/**
	 * 
	 * 動作環境("production"または"sandbox")を返します。
	 *
	 * 
	 * @return the string
	 */
	public static String getEnvironment() {
		return environment;
	}
}
