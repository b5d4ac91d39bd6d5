/*
 * Base Activity for full-screen dialog screens built around a WebView and buttons. onCreate reads
 * purchase_item, product_name and product_url from the launching Intent. A subclass then sets its
 * content view and calls bindViews or bindRewardViews; both end in setupWebView, which configures
 * the WebView, loads the shared lang strings, sizes the layout and locks the orientation. Clicks
 * on the standard buttons are routed by their string tag: install opens the store page, purchase
 * starts billing or shows the network error dialog, and close, cancel and back finish the
 * activity. Static helpers keep ints and a package name in the private "PromPref" preferences and
 * check connectivity and installed apps.
 */
package com.evvevia.android_ex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.screen.ColorTable;
import com.cyrodor.android.screen.DialogIds;
import com.cyrodor.text.KeyValueStore;
import com.evvevia.android_ex.RewardSdk;
import com.evvevia.android_ex.billing.PurchaseLauncher;

public class ExDialogWorker extends Activity implements View.OnClickListener {
	/**
	 * Static, so bindRewardViews overwrites these for every instance and they keep pointing at the
	 * last views bound.
	 */
	protected static Button rewardButton;
	public static Button reYesButton;
	protected static Button reCancelButton;

	/**
	 * Overwritten in onCreate from the purchase_item extra, which is null when the Intent lacks
	 * it.
	 */
	protected String purchaseItem = "";

	public String productName = "";
	public String productUrl = "";

	/**
	 * Assigned outside this class; onCreate notifies it only when it is non-null.
	 */
	public static RewardSdk rewardSdk;
	protected static LinearLayout tripleLayout;
	/**
	 * Rebuilt by every setupWebView call and read by the error WebViewClient and the network error
	 * dialog, so those depend on setupWebView having run.
	 */
	public static KeyValueStore lang;
	protected LinearLayout topLayout;
	protected FrameLayout buttonLayout;
	protected LinearLayout middleLayout;
	protected LinearLayout bottomLayout;
	public WebView webView;
	public Button leftButton;
	protected Button middleButton;
	protected Button rightButton;
	/**
	 * Matches case 1 in onCreateDialog; changing one value means changing the other.
	 */
	protected final int networkErrorDialogId = 1; // ネットワークエラーダイアログのID
	/**
	 * Read only by updateLayout in landscape: 0 sizes the button area from the short side, any
	 * other value from the long side. It is not assigned in this class, so it stays 0 unless a
	 * subclass sets it.
	 */
	protected int layoutMode;

	/**
	 * Must run after setContentView with a layout that has the DialogIds views; otherwise
	 * findViewById returns null and the setOnClickListener calls throw.
	 */
	protected void bindViews() {
		topLayout = (LinearLayout) findViewById(DialogIds.layoutSingle);
		buttonLayout = (FrameLayout) findViewById(DialogIds.layoutButton);
		middleLayout = (LinearLayout) findViewById(DialogIds.layoutRoot);
		bottomLayout = (LinearLayout) findViewById(DialogIds.layoutDouble);

		webView = (WebView) findViewById(DialogIds.webView);

		leftButton = (Button) findViewById(DialogIds.buttonPositive);
		middleButton = (Button) findViewById(DialogIds.buttonNegative);
		rightButton = (Button) findViewById(DialogIds.buttonSingle);

		leftButton.setOnClickListener(this);
		middleButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		// Runs last because it uses webView and buttonLayout found above.
		setupWebView();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Only the three standard buttons are handled; the reward buttons also use this listener
		// but do nothing here unless a subclass overrides onClick.
		if (v.equals(leftButton) || v.equals(middleButton)
				|| v.equals(rightButton)) {

			final String tag = (String) v.getTag();
			// A missing or empty tag means the button has no action.
			if (TextUtils.isEmpty(tag)) {
				return;
			}

			// 「OK」 or 「YES」
			if (tag.equals("dialog_button_ok")) {
				/* 何もしない */
			} else if (tag.equals("dialog_button_yes")) {
				/* 何もしない */
			} else if (tag.equals("dialog_button_no")) {
				/* 何もしない */
			} else if (tag.equals("dialog_button_install")) { // 「インストール」
				// Builds the store URI from a fixed package prefix plus productName, e.g.
				// productName "abc" gives the prefix with "abc" appended; startActivity throws
				// ActivityNotFoundException when no app handles market: URIs.
				final Uri uri = Uri.parse("market://details?id="
						+ "com.evvevia.android." + productName);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if (tag.equals("dialog_button_close")) {
				finish();
			} else if (tag.equals("dialog_button_purchase")) {
				// Offline, showDialog(1) leads onCreateDialog to build the network error dialog
				// instead of starting a purchase.
				if (isNetworkConnected(ExDialogWorker.this)) {
					PurchaseLauncher.purchase(purchaseItem);
				} else {
					showDialog(networkErrorDialogId);
				}

			} else if (tag.equals("dialog_button_cancel")) {
				finish();
			} else if (tag.equals("dialog_button_back")) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before any setContentView, which subclasses call after
		// this super call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (rewardSdk != null) {
			rewardSdk.onDialogCreated();
		}

		final Intent intent = getIntent();
		// getStringExtra returns null for absent extras, so all three fields can end up null.
		purchaseItem = intent.getStringExtra("purchase_item");
		productName = intent.getStringExtra("product_name");
		productUrl = intent.getStringExtra("product_url");

		// Locks the activity to the orientation it started in; setupWebView repeats this after
		// sizing the layout.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Only id 1 builds a dialog; any other id returns null.
		switch (id) {
		case 1:
			dialog = createNetworkErrorDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops loading, detaches both clients and drops the reference so WebView callbacks no
		// longer reach the destroyed activity.
		if (webView != null) {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * レイアウトを更新
	 */
	private void updateLayout() {
		// Takes the shorter side as width and the longer as height, so the values match in either
		// orientation; e.g. a 480x800 screen gives width 480 and height 800.
		final Display display = this.getWindowManager().getDefaultDisplay();
		final int displayWidth = Math.min(display.getWidth(),
				display.getHeight());
		final int displayHeight = Math.max(display.getWidth(),
				display.getHeight());

		// The WebView becomes a square of the short side, 480x480 in that example.
		final int imageSize = displayWidth;
		final LinearLayout.LayoutParams pictureSizeParam = new LinearLayout.LayoutParams(
				imageSize, imageSize);

		final int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			LinearLayout.LayoutParams buttonSizeParam;
			// With layoutMode 0 the button area width is 40% of the short side (192 on 480x800);
			// otherwise it is 30% of the long side (240).
			if (layoutMode == 0) {
				buttonSizeParam = new LinearLayout.LayoutParams(
						(int) (displayWidth * 0.4), LinearLayout.LayoutParams.FILL_PARENT);
			} else {
				buttonSizeParam = new LinearLayout.LayoutParams(
						(int) (displayHeight * 0.3), LinearLayout.LayoutParams.FILL_PARENT);
			}
			// buttonLayout must be bound; bindViews and bindRewardViews both set it before
			// setupWebView calls this.
			buttonLayout.setLayoutParams(buttonSizeParam);
			webView.setLayoutParams(pictureSizeParam);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			final LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					(int) (displayWidth * 0.2));
			break;
		}
	}

	/**
	 * 設定の保存
	 */
	public static void savePrefInt(final Context context, final String key,
			final int value) {
		// Uses the private PromPref file shared with getPrefInt, savePackageName and
		// getSavedPackageName; commit writes synchronously on the calling thread.
		final SharedPreferences sp = context.getSharedPreferences("PromPref",
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * インターネット接続のエラーダイアログを生成する
	 */
	private Dialog createNetworkErrorDialog() {
		// Reads lang, so setupWebView must have run first; OK is a negative button whose listener
		// dismisses on BUTTON_NEGATIVE.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(lang.get("dialog_title_network_error"));
		builder.setMessage(lang.get("dialog_msg_network_error"));
		builder.setNegativeButton(lang.get("dialog_button_ok"),
				new WorkerCancelListener(this));
		return builder.create();
	}

	/**
	 * アプリがインストールされているかを判定する
	 */
	public static boolean isAppInstalled(final Context context,
			final String targetPackageName) {
		final PackageManager pm = context.getPackageManager();
		try {
			// Flag 0 asks for no extra data; only whether the lookup throws matters.
			pm.getApplicationInfo(targetPackageName, 0);
		} catch (final PackageManager.NameNotFoundException exception) {
			return false;
		}
		return true;
	}

	/**
	 * 保存した設定を取得
	 */
	public static int getPrefInt(final Context context, final String key) {
		final SharedPreferences sp = context.getSharedPreferences("PromPref",
				Activity.MODE_PRIVATE);
		// An absent key reads as 0, so a stored 0 and a missing key cannot be told apart.
		return sp.getInt(key, 0);
	}

	/**
	 * パッケージ名を保存
	 */
	public static void savePackageName(final Context context,
			final String packageName) {
		final SharedPreferences sp = context.getSharedPreferences("PromPref",
				Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sp.edit();
		// Overwrites any earlier name under the single packageName key.
		editor.putString("packageName", packageName);
		editor.commit();
	}

	/**
	 * ネットワーク接続が可能な状態かを判定する
	 *
	 * @return true:接続可能 false:接続不可
	 */
	public static boolean isNetworkConnected(final Context context) {
		boolean result = false;

		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// ネットワーク情報を取得
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which leaves the
		// result false.
		if (info != null) {
			// ネットワーク情報が取得できた場合は、接続状態までを判定
			if (info.isConnected()) {
				// Every type branch sets true, so any connected network counts, whatever its type
				// name.
				if (info.getTypeName().equals("WIFI")) {
					result = true;
				} else if (info.getTypeName().equals("mobile")) {
					result = true;
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 保存したパッケージ名を取得
	 */
	public static String getSavedPackageName(final Context context) {
		final SharedPreferences sp = context.getSharedPreferences("PromPref",
				Activity.MODE_PRIVATE);
		// A name never saved reads back as an empty string, not null.
		return sp.getString("packageName", "");
	}

	// *****************************
	// ****Reward以下コンポーネント****
	// *****************************

	protected void bindRewardViews() {
		// Resolves view ids by resource name through ColorTable.idOf, so the current content view
		// must contain these reward ids.
		tripleLayout = (LinearLayout) findViewById(ColorTable
				.idOf("id.reward_ex_dialog_reward_layoutTriple"));

		// Reuses buttonLayout, which updateLayout resizes in landscape.
		buttonLayout = (FrameLayout) findViewById(ColorTable
				.idOf("id.reward_ex_dialog_reward_layoutButton"));

		rewardButton = (Button) findViewById(ColorTable
				.idOf("id.reward_ex_dialog_reward_buttonREWARD"));
		reYesButton = (Button) findViewById(ColorTable
				.idOf("id.reward_ex_dialog_reward_buttonReYES"));
		reCancelButton = (Button) findViewById(ColorTable
				.idOf("id.reward_ex_dialog_reward_buttonReCANCEL"));

		webView = (WebView) findViewById(ColorTable
				.idOf("id.reward_ex_dialog_reward_webViewReward"));

		rewardButton.setOnClickListener(this);
		reYesButton.setOnClickListener(this);
		reCancelButton.setOnClickListener(this);

		// Also replaces lang and locks the orientation, as for the standard views.
		setupWebView();
	}

	/**
	 * Webviewの設定
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	protected void setupWebView() {
		// ロード時：キャッシュがあった場合はキャッシュを利用。なければキャッシュを生成する
		webView.getSettings().setAppCacheEnabled(true);

		// キャッシュを使うモード
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 1024 * 1024 * 8 = 8,388,608 bytes.
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8); // キャッシュを使う最大値の大きさ

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Load errors then show the localized error page and disable leftButton when it is bound.
		webView.setWebViewClient(new ErrorWebViewClient(this));

		/* AssetDatabase設定 */
		AssetDatabase.setActivity(this);
		// lang is static, so every instance reads whatever the most recent call loaded.
		lang = new KeyValueStore();
		lang.load(AssetDatabase.readAssetText("ex/dlg.lang"));

		// 画面の向きに応じてレイアウトを更新
		updateLayout();

		// 現在の向きに画面を固定
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Repeats the onCreate lock because updateLayout's sizes were computed for the current
			// orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Defaults the result to RESULT_CANCELED with an empty Intent, so a caller using
		// startActivityForResult sees a cancel unless a later setResult replaces it.
		setResult(RESULT_CANCELED, new Intent());
	}
}
