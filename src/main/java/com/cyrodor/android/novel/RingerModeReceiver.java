package com.cyrodor.android.novel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RingerModeReceiver extends BroadcastReceiver {
	boolean isSilent;
	final MainActivity activity;

	RingerModeReceiver(MainActivity act) {
		isSilent = false;
		this.activity = act;
	}

	@Override
	public final void onReceive(Context paramContext, Intent paramIntent) {
		if (paramIntent.getAction()
				.equals("android.media.RINGER_MODE_CHANGED")) {
			boolean isRingerSilent = false;
			// Ringer mode value 1 is AudioManager's vibrate mode, treated here as silent; the -1
			// default counts as not silent.
			if (paramIntent.getIntExtra("android.media.EXTRA_RINGER_MODE", -1) == 1)
				isRingerSilent = true;
			isSilent = isRingerSilent;
			if (activity.mainLoop != null)
				activity.mainLoop.onRingerModeChanged(isRingerSilent);
		}
	}
}
