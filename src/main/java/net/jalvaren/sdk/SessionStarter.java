package net.jalvaren.sdk;

import android.content.Context;
import android.content.Intent;

import net.jalvaren.sdk.internal.AppConfig;

/**
 * AppDriverSDKのセッション検出を開始するための、ヘルパークラス
 * 
 * 
 */
public final class SessionStarter {
	/**
	 * 対象となるアプリケーションコンテキスト
	 */
	private static Context appContext = AppConfig.appContext;

	/**
	 *
	 * セッションを開始します。 アプリケーション起動時などイベント発生時に、セッション開始を通知します。
	 *
	 * 
	 */
	public static void startSession() {
		// appContext is read from AppConfig on each call. Before AppConfig.init, this call does
		// nothing.
		appContext = AppConfig.appContext;
		if (appContext != null) {
			Intent intent = new Intent(appContext, LogIntentService.class);
			intent.putExtra("command", "startSession");
			appContext.startService(intent);
		}
	}
}
