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
			// Ringer mode values 0 (silent) and 1 (vibrate) count as silent; the -1 default counts
			// as not silent.
			int mode = paramIntent.getIntExtra("android.media.EXTRA_RINGER_MODE", -1);
			if (mode == 0 || mode == 1)
				isRingerSilent = true;
			isSilent = isRingerSilent;
			if (activity.mainLoop != null)
				activity.mainLoop.onRingerModeChanged(isRingerSilent);
		}
	}
}
