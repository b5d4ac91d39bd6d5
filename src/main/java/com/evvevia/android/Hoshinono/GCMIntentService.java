package com.evvevia.android.Hoshinono;

import com.evvevia.android_ex.gcm.GcmBaseService;
import com.evvevia.android_ex.promotion.NewProductInfoMode;

/**
 * The app's GCM service: a push message becomes a notification that opens the new-work page
 * (NewProductInfoMode, the screen GcmBaseService names in the "mode" extra).
 */
public class GCMIntentService extends GcmBaseService {
	@Override
	public int getNotificationIcon() {
		// A platform drawable, so the notification icon needs no resource of the app's own.
		return android.R.drawable.stat_notify_chat;
	}

	@Override
	public int getNotificationTitleId() {
		return R.string.app_name;
	}

	@Override
	public Class getNotificationActivity() {
		return NewProductInfoMode.class;
	}
}
