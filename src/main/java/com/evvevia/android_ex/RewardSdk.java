package com.evvevia.android_ex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.asset.AssetPage;
import com.evvevia.android_ex.billing.BillingActivity;
import com.evvevia.android_ex.billing.BillingUtils;
import com.evvevia.android_ex.gcm.DeviceRegistration;
import com.evvevia.android_ex.promotion.PromotionWorker;
import com.evvevia.android_ex.reward.RewardWallWorker;
import com.evvevia.android_ex.ui.ExDialogWorker;
import com.evvevia.android_ex.ui.WebviewDialog;

/**
 * The screen the engine hands its outside pages to: the new-work popup (PromotionWorker), the reward
 * wall (RewardWallWorker) and the purchase page of locked scripts. The extension screens reach it
 * through ExDialogWorker.rewardSdk and report back through it when they close.
 */
public class RewardSdk extends BaseScreen {
	/**
	 * Request code of the purchase screen; it answers RESULT_OK once the item is bought.
	 */
	public static final int PURCHASE_REQUEST = 1;

	private boolean active = false;

	public RewardSdk(Activity activity) {
		super(activity);
	}

	/**
	 * Runs on the UI thread inside MainActivity.onCreate, so it must neither block nor throw.
	 */
	public void setUp() {
		// Static hook for the extension screens; each setUp overwrites it, so the last RewardSdk
		// set up is the one they reach.
		ExDialogWorker.rewardSdk = this;

		popupHandler = new PromotionWorker(this);
		statusHandler = new RewardWallWorker(this);
		pageHandler = new PurchasePage(this);
	}

	/**
	 * Registers for push messages; the registration with the push server runs in the GCM service.
	 */
	public void start() {
		DeviceRegistration.ensureGcmRegistered(activity);
		// Set only after the registration call returns, so isActive stays false if that call
		// throws.
		active = true;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Called by every extension screen as it is created: until that screen reports its end, this
	 * screen counts as not finished, so an earlier screen's end is not taken for it.
	 */
	public void onDialogCreated() {
		cancel();
	}

	public void onRewardFinished(boolean cancel) {
		finish(cancel);
	}

	/**
	 * Shows url in the web page dialog.
	 */
	public void openWebpage(String url) {
		Intent intent = new Intent(activity, WebviewDialog.class);
		intent.putExtra("product_url", url);
		activity.startActivity(intent);
	}

	/**
	 * Turns the reward offer on or off (the "REWARD" flag the reward wall and the purchase screens read).
	 */
	public void setRewardMode(boolean enabled) {
		// Mode 0 is Context.MODE_PRIVATE. The flag is kept as an int, 1 or 0, not as a boolean.
		SharedPreferences pref = activity.getSharedPreferences("REWARD", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("Reward_Flag", enabled ? 1 : 0);
		// commit writes before it returns, so a screen opened next already reads the new flag.
		ed.commit();
	}

	/**
	 * Ends the purchase screens' part: cancel is true when the player backed out.
	 */
	public void onStoreFinished(boolean cancel) {
		finish(cancel);
	}

	/**
	 * The page of a locked script: open once its item is in the purchase database, otherwise the
	 * purchase screen is shown.
	 */
	static class PurchasePage extends AssetPage {
		PurchasePage(BaseScreen screen) {
			super(screen);
		}

		@Override
		public boolean isPageAllowed(String pageId) {
			// The page id doubles as the item id looked up in the purchase database.
			return BillingUtils.isItemPurchased(screen.getActivity(), pageId);
		}

		@Override
		public void showPage(String pageId, String key, String ex) {
			Intent intent = new Intent(screen.getActivity(), BillingActivity.class);
			intent.putExtra("purchase_item", pageId);
			// ex goes on as the product page url of the purchase screen.
			intent.putExtra("product_url", ex);
			// The answer comes back to the activity's onActivityResult under PURCHASE_REQUEST.
			screen.getActivity().startActivityForResult(intent, PURCHASE_REQUEST);
		}
	}
}
