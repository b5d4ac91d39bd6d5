/*
 * Holds process-wide static settings that the tracker, session logger and utilities read directly,
 * so init must run before them. init stores the app id, key and application context, and marks
 * HTTP as available. It also builds a version string, reads the operator names and records whether
 * a su binary exists. It reads the click URL prefix from the manifest while that prefix is still
 * unset. The device id is computed lazily from a hash of the telephony device id and cached,
 * unless setUserId has supplied one.
 */
package net.jalvaren.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アプリケーションにて使用する設定値を保持するクラス
 * 
 * 
 */
public final class AppConfig {
	/**
	 * アプリケーションID
	 */
	public static int appId = 0;
	/**
	 * シークレットキー
	 */
	public static String siteKey = "";
	/**
	 * アプリケーションのバージョン
	 */
	public static String appVersion = "";
	/**
	 * アプリケーションのコンテキスト
	 */
	public static Context appContext;
	/**
	 * ネットワークオペレータ
	 */
	static String networkOperator = "";
	/**
	 * SIMオペレータ
	 */
	static String simOperator = "";
	/**
	 * 端末IDハッシュのキャッシュ
	 */
	private static String deviceIdHash = "";
	/**
	 * 内部IDキャッシュ
	 */
	private static String cachedDeviceId;
	/**
	 * ユーザーID
	 */
	static String userId;
	static int pendingCount = 0;
	/**
	 * クリックURLの接頭辞
	 */
	static String clickUrlPrefix = null;
	/**
	 * 特権フラグ
	 */
	public static boolean privileged = false;
	/**
	 * HTTP接続可能フラグ
	 */
	public static Boolean httpAvailable = null;
	/**
	 * 動作フラグ
	 */
	private static Boolean enabled = false;

	/**
	 * 
	 * 内部IDを取得します
	 *
	 * 
	 * @return the device id
	 */
	static String getDeviceId() {
		// Only null triggers a load. An empty string returned before a context exists is cached
		// and returned from then on.
		if (cachedDeviceId == null) {
			cachedDeviceId = loadDeviceIdHash();
		}

		return cachedDeviceId;
	}

	/**
	 * 
	 * アプリケーションの初期化を行います 各変数の取得
	 *
	 * 
	 * @param appId
	 *            the app id
	 * @param key
	 *            the key
	 * @param context
	 *            the context
	 */
	public static void init(int appId, String key, Context context) {
		AppConfig.appId = appId;
		AppConfig.siteKey = key;
		AppConfig.appContext = context;
		// Any non-null value here counts as permission to send in SessionLogger and TrackerThread,
		// which only test for null.
		AppConfig.httpAvailable = Boolean.TRUE;

		try {
			PackageInfo info = AppConfig.appContext
					.getPackageManager()
					.getPackageInfo(AppConfig.appContext.getPackageName(),
							PackageManager.GET_META_DATA);
			if (info.versionName != null) {
				// Example: versionName "1.2" with versionCode 5 gives "1.2-5".
				AppConfig.appVersion = info.versionName + "-" + info.versionCode;
			} else {
				AppConfig.appVersion = "not defined";
			}
		} catch (NullPointerException e) {
			// nop
		} catch (PackageManager.NameNotFoundException e) {
			// nop
		}

		// Unlike the package lookup above, this block has no catch, so a null context throws out
		// of init.
		TelephonyManager tm = (TelephonyManager) AppConfig.appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		networkOperator = AppDriverUtils.sanitize(tm.getNetworkOperatorName());
		simOperator = AppDriverUtils.sanitize(tm.getSimOperatorName());

		File superuser = new File("/system/bin/su");
		// A present /system/bin/su sets privileged, which initSession reports as "privileged" =
		// "1". Nothing here sets it back to false.
		if (superuser.exists()) {
			privileged = true;
		}

		// The prefix is parsed only while it is still null. A successful parse is reused by later
		// init calls, and a parse that found no scheme is retried.
		if (clickUrlPrefix == null)
			loadClickUrlPrefix();
	}

	/**
	 * 
	 * ユーザーIDを設定します nullの場合は生成したIDを使用します
	 *
	 * 
	 * @param id
	 *            the new user id
	 */
	public static void setUserId(String id) {
		// A null id gets a generated user id and leaves cachedDeviceId alone, so getDeviceId still
		// falls back to the telephony hash.
		if (id == null) {
			AppConfig.userId = AppDriverUtils.generateUserId();
		} else {
			// A given id also becomes the value returned by getDeviceId.
			AppConfig.cachedDeviceId = id;
			AppConfig.userId = id;
		}
	}

	/**
	 * 
	 * 端末IDのハッシュを取得します
	 *
	 * 
	 * @return the string
	 */
	public static String loadDeviceIdHash() {
		// The lookup runs only while the cached hash is empty and a context exists. An empty
		// sanitized device id is stored unhashed, so every later call repeats the lookup.
		if ((deviceIdHash == null || "".equals(deviceIdHash))
				&& appContext != null) {
			TelephonyManager telephonyManager = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = AppDriverUtils.sanitize(telephonyManager
					.getDeviceId());
			if (!deviceId.equals("")) {
				deviceIdHash = AppDriverUtils.hashString(deviceId);
			} else {
				deviceIdHash = deviceId;
			}
		}
		return deviceIdHash;
	}

	/**
	 * 
	 * アプリ独自のURIを取得します。
	 *
	 * 
	 */
	private static void loadClickUrlPrefix() {
		String scheme = null;
		String host = null;
		XmlResourceParser parser = null;

		try {
			final AssetManager am = AppConfig.appContext
					.createPackageContext(AppConfig.appContext.getPackageName(), 0).getAssets();
			// Scans every data element of the app's compiled manifest. With several elements, the
			// last scheme and the last host seen win, even if they come from different elements.
			parser = am.openXmlResourceParser("AndroidManifest.xml");

			parser.getEventType();

			while (true) {
				int type = parser.next();
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (type == XmlPullParser.START_TAG) {
					if ("data".equals(parser.getName())) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("scheme")) {
								scheme = parser.getAttributeValue(i);
							} else if (parser.getAttributeName(i).equals("host")) {
								host = parser.getAttributeValue(i);
							}
							AppDriverUtils.logDebug("attr", parser.getAttributeName(i));
							AppDriverUtils.logDebug("attr", parser.getAttributeValue(i));
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// nop
		} catch (IOException e) {
			// nop
		} catch (XmlPullParserException e) {
			// nop
		} finally {
			if (parser != null)
				parser.close();
		}

		if (scheme != null) {
			if (host == null)
				host = "undefined";
			clickUrlPrefix = scheme + "://" + host + "/";
		}
	}

	/**
	 * 
	 * 現在の動作ステータスを返します。
	 *
	 * 
	 * @return true, if is enabled
	 */
	static boolean isEnabled() {
		return enabled;
	}
}
