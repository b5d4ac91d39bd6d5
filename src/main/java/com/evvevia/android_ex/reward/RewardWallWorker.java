package com.evvevia.android_ex.reward;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.status.Status;

/**
 * Status hook that enables the reward entry once the reward screen has been opened, and starts it
 * according to a flag value. start reads RewardMode.checkRewardFlag: a value containing "http"
 * opens in a viewer. Any other value cancels this status and starts RewardMode, in first-start
 * mode for "1" and in resume mode otherwise. launchReward opens RewardMode in normal mode for a
 * purchase item.
 */
public class RewardWallWorker extends Status {
	//======================================================================
	static String purchaseItemKey = "purchase_item";
	
	/**
	 * Once set to true this stays true, because isEnabled only ever sets it.
	 */
	boolean hasReward;

	// Reward flag value that opens the reward page in first-start mode
	private static String directStartCode = "1";
	
	//======================================================================
	public RewardWallWorker(BaseScreen screen) {
		super(screen);
	}

	//======================================================================
	public static void launchReward(String itemTypeCode, Context context) {
		Intent intent = new Intent(context, RewardMode.class);
		
		intent.putExtra("mode", 6);
		// The item code travels under purchaseItemKey, together with mode 6 and the normal start
		// mode.
		intent.putExtra(purchaseItemKey, itemTypeCode);
		intent.putExtra("reward_start_mode", RewardMode.MODE_NORMAL);
		
		context.startActivity(intent);
	}
	
	@Override
	public boolean isEnabled() {
		if (RewardMode.getRewardOpened(screen.getActivity()) > 0) {
			hasReward = true;
		}
		return hasReward;
	}

	@Override
	public void start() {
		String directActionCode = RewardMode.checkRewardFlag(screen.getActivity());
		// A URL is opened in the browser
		if (directActionCode.contains("http")) {
			// If starting the viewer fails, for example because no app handles the url, the error
			// is swallowed and nothing else happens.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(directActionCode));
				screen.getActivity().startActivity(intent);
			}
			catch (Exception ex) {
			}
		}
		else {
			// onCancel runs only on the non-url path, before the reward screen opens.
			onCancel();
			
			Intent intent = new Intent(screen.getActivity(), RewardMode.class);
			// Flag "1" starts MODE_FIRST; any other value, such as "2" or an empty string, starts
			// MODE_RESUME.
			if (directActionCode.equals(directStartCode)) {
				intent.putExtra("reward_start_mode", RewardMode.MODE_FIRST);
			}
			else {
				intent.putExtra("reward_start_mode", RewardMode.MODE_RESUME);
			}
			screen.getActivity().startActivity(intent);
		}
	}
}
