/*
 * Runs on the IntentService worker thread and handles intents one at a time, sending each to a
 * static SessionLogger method chosen by the "command" extra. Event and error commands read a
 * LogEventData from "ex_object". The single-argument logEvent path drops that object's params. A
 * plain stopSession ends the session only when this process's entry shows it is not in the
 * foreground. forceStopSession ends it unconditionally.
 */
package net.jalvaren.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.jalvaren.sdk.internal.AppDriverUtils;
import net.jalvaren.sdk.internal.SessionLogger;

/**
 *
 * イベント送信など、呼びだされた動作を実行するサービス
 *
 * 
 */
public class LogIntentService extends IntentService
{
	/**
	 * 唯一のコンストラクタ
	 */
	public LogIntentService()
	{
		super("AppDriverLogIntentService");
	}

	/* (非 Javadoc)
	 * 
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Until AppDriverUtils reports ready, each intent is discarded here and is not retried by
		// this method.
		if (!AppDriverUtils.isReady()) {
			return;
		}

		try {
	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	        	String command = extras.getString("command");
	        	if (command != null) {
	        		if (command.equals("startSession")) {
	        			SessionLogger.startSession();
	        		} else if (command.equals("logEvent")) {
	        			// A missing ex_object yields null, so the next call throws
	        			// NullPointerException, which is caught at the end of the method.
	        			LogEventData ex_event = (LogEventData) extras.getSerializable("ex_object");
						SessionLogger.logEvent(ex_event.getEvent());
					} else if (command.equals("logEvents")) {
	        			LogEventData ex_event = (LogEventData) extras.getSerializable("ex_object");
	        			SessionLogger.logEvent(ex_event.getEvent(), ex_event.getParams());
					} else if (command.equals("logError")) {
	        			LogEventData ex_event = (LogEventData) extras.getSerializable("ex_object");
	        			SessionLogger.logError(ex_event.getErrId(), ex_event.getMessage(), ex_event.getThrowable());
					} else if (command.equals("stopSession")) {
						// アプリが動作中かどうかを確認して、動作中なら終了しない
						boolean isKilled = false;
					    ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
					    List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
					    int pid = android.os.Process.myPid();
					    // If no entry matches this process id, isKilled stays false and the
					    // session is kept running.
					    for(RunningAppProcessInfo info : list){
					        if(info.pid  == pid){
					        	if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
					        		isKilled = false;
					            else
					        		isKilled = true;
					            break;
					        }
					    }
						// Only a matched, non-foreground process stops the session, so a stop
						// request sent while the app is visible does nothing.
						if (isKilled) {
							SessionLogger.stopSession();
						}
					} else if (command.equals("forceStopSession")) {
						SessionLogger.stopSession();
					}
	        	}
			}
        } catch (NullPointerException e) {
        	// Null extras or a null ex_object end up here and are only logged. The command is then
        	// dropped.
        	AppDriverUtils.logException("AppDriverLogIntentService", "null pointer error", e);
        }
	}
}
