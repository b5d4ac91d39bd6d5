/*
 * Runs reward-screen UI steps named by string keys in msg.obj. "FirstStart" sets up the reward
 * flag, app ids and SDKs, and in resume mode shows dialog 107. "Resume" loads the reward index
 * page with the JavaScript bridge and reports SDK payments. The two dialog keys show or hide
 * progress, and "UserIdDialog" shows dialog 111; any other key is ignored.
 */
package com.evvevia.android_ex.reward;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class RewardMessageHandler extends Handler {
	//======================================================================
	final RewardMode mode;
	
	//======================================================================
	RewardMessageHandler(RewardMode mode) {
		this.mode = mode;
	}
	
	// Runs the UI step named by the message object.
	@Override
	public void handleMessage(Message msg) {
		Object message = msg.obj;
		
		// msg.obj must be non-null, since equals is called on it to compare it with each key.
		if (message.equals("FirstStart")) {
			mode.onRewardFlag(RewardMode.activity);
			mode.setAppSDKId(RewardMode.activity);
			
			mode.rewardSDKInit();
			
			if (RewardMode.startMode == RewardMode.MODE_RESUME) {
				mode.showDialog(107);
			}
		}
		else if (message.equals("Resume")) {
			// The bridge is registered before loadUrl so the loaded page can call it as android.
			mode.webView.addJavascriptInterface(new RewardMode.JavascriptInterface(mode), "android");
			String url = String.format("https://app.example/reward/html/%s.html", "index");
			mode.webView.loadUrl(url);
			
			mode.reportSdkPayment();
		}
		else if (message.equals("DialogStart")) {
			RewardMode.showProgress(RewardMode.progressMessage);
		}
		else if (message.equals("DialogEnd")) {
			RewardMode.dismissProgress();
			// Clearing sdkStarted marks the SDK launch as over once the progress dialog closes.
			RewardMode.sdkStarted = false;
		}
		else if (message.equals("UserIdDialog")) {
			Bundle args = new Bundle();
			// The visitor id is the imei and mac joined with a hyphen, inserted into askIdMessage
			// through its format specifier.
			args.putString("visitor_id", String.format(RewardMode.askIdMessage,
					RewardMode.myImei + "-" + RewardMode.myMac));
			RewardMode.activity.showDialog(111, args);
		}
	}
}
