package net.jalvaren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import net.jalvaren.sdk.internal.AppConfig;
import net.jalvaren.sdk.internal.AppDriverUtils;
import net.jalvaren.sdk.internal.TrackerThread;

/**
 * Android Unity連携用クラス
 * 
 * 
 */
public final class AppDriverBridge {
	/**
	 * Unity動作モード
	 */
	private static boolean unityMode = false;

	/**
	 * コンバージョン計測開始
	 * 
	 * 
	 * @param context
	 * @param appId
	 * @param secretKey
	 * @param flags
	 */
	public static void trackEvent(Context context, int appId, String secretKey, int flags) {
		trackEvent(context, appId, secretKey, flags, null);
	}

	/**
	 * コンバージョン計測開始
	 * 
	 * 
	 * @param context
	 * @param appId
	 * @param secretKey
	 * @param flags
	 * @param userId
	 */
	public static void trackEvent(Context context,
								  int appId,
								  String secretKey,
								  int flags,
								  String userId) {
		trackEvent(context, appId, secretKey, flags, userId, null);
	}

	/**
	 * コンバージョン計測開始
	 * 
	 * @param context
	 * @param appId
	 * @param secretKey
	 * @param flags
	 * @param userId
	 * @param eventName
	 */
	public static void trackEvent(Context context,
								  int appId,
								  String secretKey,
								  int flags,
								  String userId,
								  String eventName) {
		// Must run before the click_id step, which writes files through AppConfig.appContext.
		AppConfig.init(appId, secretKey, context.getApplicationContext());
		AppConfig.setUserId(userId);

		Uri uri;
		try {
			// Only an Activity carries a launch intent. Other contexts throw ClassCastException,
			// which is ignored so that tracking still starts.
			Activity act = (Activity)context;
			Intent intent = act.getIntent();
			uri = intent.getData();
			if (uri != null) {
				String clickId = uri.getQueryParameter("click_id");
				if (clickId != null) {
					AppDriverUtils.logDebug("AppDriverTracker", "click_id: " + clickId);
					// Before the new click_id is saved, removes files whose names contain
					// "install", later "sendComplete", and no "cid" after "install".
					deleteSentFiles();
					AppDriverUtils.saveValue("appdriver_click_id", clickId);
				}
			}
		} catch (NullPointerException e) {
		} catch (ClassCastException e) {
 		} catch (UnsupportedOperationException e) {
		}

		if (isUnity()) {
			AppDriverUtils.logDebug("AppDriverTracker", "isUnity : " + isUnity());
			// The handler is bound to the main looper, since the calling thread may have none. The
			// else branch binds to the caller's looper, or to the main looper if that thread has none.
			Handler handler = new Handler(Looper.getMainLooper());
			new TrackerThread(context, handler, flags, eventName).start();
		} else {
			new TrackerThread(context, Looper.myLooper() != null ? new Handler() : new Handler(Looper.getMainLooper()), flags, eventName).start();
		}
	}

	/**
	 * 
	 * Unity動作時かどうかを返します。
	 *
	 * 
	 * @return Unity動作時はtrue
	 */
	public static boolean isUnity() {
		return unityMode;
	}

	/**
	 * 
	 * 送信済みファイルをアプリ内部ストレージから消去します。
	 *
	 * 
	 */
	private static void deleteSentFiles() {
		File[] files = AppConfig.appContext.getFilesDir()
		                                   .listFiles(
				                                   AppDriverUtils.matchingFilter(
						                                   ".*install(?!.*cid).*sendComplete")
		                                   );
		for (File file : files) {
			AppConfig.appContext.deleteFile(file.getName());
		}
	}
}
