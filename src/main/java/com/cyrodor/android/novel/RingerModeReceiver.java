/*
 * Receives ringer-mode broadcasts registered in MainActivity.onCreate. It keeps the latest
 * silent-or-vibrate result in isSilent and forwards it to MainLoop once that loop exists.
 */
package com.cyrodor.android.novel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

final class RingerModeReceiver extends BroadcastReceiver {
	boolean isSilent;
	final MainActivity activity;

	RingerModeReceiver(MainActivity activity) {
		isSilent = false;
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction()
				.equals("android.media.RINGER_MODE_CHANGED")) {
			boolean isRingerSilent = false;
			// Ringer mode values 0 (silent) and 1 (vibrate) count as silent; the -1 default counts
			// as not silent.
			int mode = intent.getIntExtra("android.media.EXTRA_RINGER_MODE", -1);
			if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE)
				isRingerSilent = true;
			isSilent = isRingerSilent;
			// Broadcasts that arrive before the loop is built are only stored in isSilent.
			if (activity.mainLoop != null)
				activity.mainLoop.onRingerModeChanged(isRingerSilent);
		}
	}
}
