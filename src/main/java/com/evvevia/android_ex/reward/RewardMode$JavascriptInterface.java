package com.evvevia.android_ex.reward;

import android.app.AlertDialog;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.TextView;

import com.evvevia.android_ex.util.DebugLog;
import com.evvevia.android_ex.ui.ExDialogWorker;

class RewardMode$JavascriptInterface
{
	final RewardMode mode;

	RewardMode$JavascriptInterface(RewardMode m)
	{
		mode = m;
	}

	public void log(String log)
	{
		DebugLog.d("RewardMode", log);
	}

	public void refresh()
	{
		DebugLog.d("RewardMode", "JavascriptInterface refresh()");

		Message msg = Message.obtain();
		msg.obj = new String("DialogStart");
		RewardMode.handler.sendMessage(msg);

		mode.getUserData2();

		msg = Message.obtain();
		msg.obj = new String("DialogEnd");
		RewardMode.handler.sendMessage(msg);
	}

	public void showUserIdDialog()
	{
		DebugLog.d("RewardMode", "JavascriptInterface showUserIdDialog()");

		ClipboardManager clipbd = (ClipboardManager)RewardMode.activity.getSystemService("clipboard");
		TextView tv = new TextView(RewardMode.activity);
		tv.setText(String.format(RewardMode.askIdMessage, new Object[] { RewardMode.myImei + "-" + RewardMode.myMac }));
		tv.setTextSize(24.0F);
		tv.setGravity(17);
		new AlertDialog.Builder(RewardMode.activity).setIcon(17301659).setTitle(RewardMode.visitorIdTitle).
			setView(tv).
			setPositiveButton(RewardMode.visitorIdCopyButtonText, new VisitorIdCopyClickListener(this, clipbd, tv)).
			setNegativeButton(RewardMode.backButtonText, new VisitorIdBackClickListener(this)).
			show();
	}

	public void showWebpageDialog(String url)
	{
		DebugLog.d("RewardMode", "JavascriptInterface showWebpageDialog()");
		ExDialogWorker.rewardSdk.openWebpage(url);
	}
}
