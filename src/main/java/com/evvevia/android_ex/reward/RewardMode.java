/*
 * Runs the reward screen, where a user's stamp points are fetched from a remote reward API and
 * shown in a WebView page, and tickets can be exchanged for points. onCreate reads the start mode
 * and ticket id from the Intent, loads dialog text, derives hashed device identifiers and creates
 * the message handler. onStart launches a polling thread whose "FirstStart" and "Resume" messages
 * go to that handler. The page calls back through JavascriptInterface, which runs getUserData to
 * push points and ticket data into the page as javascript: URLs. Most state lives in static
 * fields, shared by the activity, the helper listeners and the bridge.
 */
package com.evvevia.android_ex.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.reward.media.CarmIntentActivity;

import com.cyrodor.text.KeyValueStore;
import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.screen.ColorTable;
import com.cyrodor.android.screen.Counter;
import com.evvevia.android_ex.billing2.DebugLog;
import com.evvevia.android_ex.billing2.PurchaseTracker;
import com.evvevia.android_ex.ui.ExDialogWorker;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.jalvaren.sdk.AppDriverActivity;
import net.jalvaren.sdk.AppDriverBridge;
import net.metaps.sdk.Factory;
import net.valmedex.reward.sdk.RewardLauncher;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardMode extends ExDialogWorker
	implements Runnable
{
	/**
	 * The single progress dialog; null means none is showing, which is how showProgress and
	 * dismissProgress avoid stacking dialogs.
	 */
	static ProgressDialog progressDialog = null;

	/**
	 * Receives the "FirstStart", "Resume", "DialogStart" and "DialogEnd" messages posted by run()
	 * and by the JavaScript bridge; assigned near the end of onCreate.
	 */
	public static Handler handler;
	/**
	 * The current instance, stored statically so the static helpers and the bridge can reach a
	 * Context.
	 */
	public static Activity activity;

	/**
	 * Ticket id from the "purchase_item" extra; getUserData matches server rows against it, and
	 * sendStampUsed2 sends it as ticket_id.
	 */
	protected static String purchaseItem2 = "";

	/**
	 * Point balance from the last getMyStamp call; negative values are error codes and suppress
	 * the page update.
	 */
	static int userPoint = 0;
	/**
	 * Points needed for the selected ticket, copied from the matching row of the ticket-info JSON.
	 */
	static int requiredPoints = 0;
	static String ticketName = "";
	static int exchangeResult = -1;
	static int stampResult = -1;
	static int rewardResult = -1;
	static int ticketUsedResult = -1;
	static String rewardFlagResult = "-1";
	/**
	 * One of MODE_NORMAL, MODE_FIRST or MODE_RESUME, read from the "reward_start_mode" extra; it
	 * picks the layout, the buttons and how getUserData builds the page script.
	 */
	static int startMode = 0;
	static String jsCommand = "";
	/**
	 * 0 to 3, computed by makeIdPattern from which hashed identifiers are usable, and sent with
	 * every point request.
	 */
	public static int idPattern = 0;
	static String stampFlag = "-1";
	/**
	 * Set when the screen opened in normal mode but rewardSdk was null, so it closed right away.
	 */
	public static boolean noSdkFlag = false;
	/**
	 * Hex MD5 of the device id, or "1" when none is available; the length check in makeIdPattern
	 * relies on that one-character placeholder.
	 */
	public static String myImei = null;
	public static String myMac = null;
	/**
	 * Set by each startSDK method; while true, the back key does not call finishReward.
	 */
	public static boolean sdkStarted = false;

	/**
	 * Comma-separated SDK entries parsed by setAppSDKId into the credential fields below.
	 */
	public static String appSdkConfig = "";

	public static String greePoint = "";
	public static String greeKey = "";
	public static String greeSecret = "";

	public static String appDriverId = "";
	public static String appDriverKey = "";
	public static String appDriverSecret = "";

	public static String metapsId = "";
	public static String metapsKey = "";
	public static String metapsSecret = "";

	public static String carewardOwnerId = "";
	public static String carewardMediaId = "";
	public static String carewardAppKey = "";
	public static String carewardApiKey = "";

	/**
	 * Values compared with startMode; they are plain ints, not constants, so any code may reassign
	 * them.
	 */
	static int MODE_NORMAL = 0;
	static int MODE_FIRST = 1;
	static int MODE_RESUME = 2;

	/**
	 * Set in onCreate and cleared by run() once "FirstStart" has been posted.
	 */
	private boolean firstStart = false;
	/**
	 * Set in onResume and cleared by run() once "Resume" has been posted.
	 */
	private boolean resumed = false;
	/**
	 * The running poller; run() loops only while this still points at its own thread, so clearing
	 * or replacing it ends the loop.
	 */
	private volatile Thread thread;

	/**
	 * Dialog strings loaded once by sdmInit; the dialog builders read these fields, so sdmInit
	 * must run first.
	 */
	private static String resultTitle, confirmTitle, infoTitle;
	static String visitorIdTitle, progressMessage;
	private static String exchangeOkMessage, exchangeNgMessage, exchangeConfirmMessage;
	private static String questionMessage, maintenanceMessage;
	private static String okButtonText, yesButtonText, noButtonText;
	static String backButtonText;
	static String askIdMessage, visitorIdCopyMessage, visitorIdCopyButtonText;

	private Dialog createNetworkErrorDialog(boolean finishFlag)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(lang.get("dialog_title_network_error"));
		b.setMessage(lang.get("dialog_msg_network_error"));
		b.setCancelable(false);
		b.setNegativeButton(lang.get("dialog_button_ok"), new ConditionalCancelListener(this, finishFlag));
		return b.create();
	}

	/**
	 * Builds the javascript: URL handed to webView.loadUrl. Type 1 passes the value unquoted, so
	 * "120" gives "javascript:setUserPoint(120);". Types 2 and 3 escape the value into a quoted
	 * argument. Any other type yields a fixed placeholder ticket list and sets the points to zero.
	 */
	public static String buildScript(int type, String param)
	{
		String js;
		switch (type)
		{
		case 1:
			js = "javascript:setUserPoint(" + param + ");";
			break;

		case 2:
			js = "javascript:setTargetTicket('" + escapeScript(param) + "');";
			break;

		case 3:
			js = "javascript:setTicketList('" + escapeScript(param) + "');";
			break;

		default:
			js = "javascript:setTicketList('データ取得失敗@0,@0,@0');setUserPoint(0);";
		}
		return js;
	}

	// Escapes a value placed inside a single-quoted JavaScript string literal
	private static String escapeScript(String param)
	{
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash just added before each quote. Example: it's becomes it\'s. A null value
		// becomes the text "null".
		return String.valueOf(param).replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Posts app_id and ticket_id to the ticket-name endpoint and returns the body produced by
	 * StatusBodyHandler. A protocol error returns "-98" and an I/O error "-99", so callers get
	 * error codes in the same string.
	 */
	public static String findTicketName(String app_id, String ticket_id)
	{
		DebugLog.logInfo("RewardMode", "findTicketName() app_id=" + app_id + " ticket_id=" + ticket_id);

		HttpPost httppost;
		HttpClient httpClient;
		Uri.Builder uriBuilder = new Uri.Builder();
		String ret = "";

		uriBuilder.scheme("http");
		uriBuilder.encodedAuthority("reward-api.example/");
		uriBuilder.path(String.format("/reward/api/v2/%s", "find_ticket_name.php"));
		httppost = new HttpPost(uriBuilder.build().toString());
		httppost.setHeader("User-Agent", "Android");

		httpClient = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", app_id));
		params.add(new BasicNameValuePair("ticket_id", ticket_id));
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params));
			ResponseHandler<String> responseHandler = new StatusBodyHandler();
			ret = httpClient.execute(httppost, responseHandler);
		}
		catch (ClientProtocolException e)
		{
			ret = "-98";
		}
		catch (IOException e)
		{
			ret = "-99";
		}
		finally
		{
			// Shutting down the connection manager in finally releases the client whether the
			// request succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}

		return ret;
	}

	/**
	 * Stores the mode under "Reward_Flag" in the "REWARD" preferences; getRewardOpened reads it
	 * back.
	 */
	public static void putRewardOpened(int mode)
	{
		DebugLog.logInfo("RewardMode", "putRewardOpened()");
		SharedPreferences pref = activity.getSharedPreferences("REWARD", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("Reward_Flag", mode);
		ed.commit();
	}

	/**
	 * Initialises both offerwall SDKs from the credentials parsed by setAppSDKId. Any exception
	 * from Factory.initialize is swallowed so RewardLauncher.configure still runs.
	 */
	final void rewardSDKInit()
	{
		DebugLog.logInfo("RewardMode", "rewardSDKInit()");
		try
		{
			Factory.initialize(activity, null, metapsId, metapsKey, metapsSecret, 0);
		} catch (Exception e) {
		}
		RewardLauncher.configure(greeKey, greeSecret, false);
	}

	public static void startSDKGREE(String app_id)
	{
		DebugLog.logInfo("RewardMode", "startSDKGREE()");

		sdkStarted = true;
		int point = 0;
		try
		{
			// An empty or non-numeric greePoint leaves the point value at 0.
			point = Integer.parseInt(greePoint);
		}
		catch (Exception e)
		{
		}
		RewardLauncher.showOfferwall(activity, point, app_id);
	}

	/**
	 * A ticket counts as attained when the "REWARD" preferences hold a key equal to its id whose
	 * value is also that id, as putFeeAttainment2 writes it.
	 */
	public static boolean isFeeAttainment2(String ticket_id, Context c)
	{
		DebugLog.logInfo("RewardMode", "isFeeAttainment()");
		SharedPreferences pref = c.getSharedPreferences("REWARD", 0);
		String tkID = pref.getString(ticket_id, "-1");
		return tkID.equals(ticket_id);
	}

	public static String getAppName(Context c)
	{
		DebugLog.logInfo("RewardMode", "getAppName()");
		// Takes the last segment of the package name, so "com.example.game" gives "game"; this is
		// the app_id sent to every endpoint.
		return c.getPackageName().substring(
				c.getPackageName().lastIndexOf(".") + 1);
	}

	/**
	 * 0 stores false; any other value stores true. onCreate writes false in normal mode and
	 * finishReward writes true.
	 */
	public static void putLastTimeState(int figureout)
	{
		DebugLog.logInfo("RewardMode", "putLastTimeState()");
		SharedPreferences pref = activity.getSharedPreferences("REWARD", 0);
		SharedPreferences.Editor ed = pref.edit();
		if (figureout == 0)
			ed.putBoolean("LastTimeState", false);
		else
			ed.putBoolean("LastTimeState", true);
		ed.commit();
	}

	public static void startSDKAppDriver(String app_id)
	{
		DebugLog.logInfo("RewardMode", "startSDKAppDriver()");

		sdkStarted = true;
		int appKey = 0;
		int mediaKey = 0;
		// Both numbers are parsed inside one try, so if appDriverKey fails to parse, appDriverId
		// is never parsed and both stay 0.
		try
		{
			appKey = Integer.parseInt(appDriverKey);
			mediaKey = Integer.parseInt(appDriverId);
		}
		catch (Exception e)
		{
		}

		AppDriverBridge.trackEvent(activity, appKey, appDriverSecret, 0);
		Intent intent = new Intent(activity, AppDriverActivity.getPromotionClass(activity));
		intent.putExtra("MEDIA_ID", mediaKey);
		intent.putExtra("IDENTIFIER", app_id);
		activity.startActivity(intent);
	}

	public static void putFeeAttainment2(String ticket_id, Context c)
	{
		DebugLog.logInfo("RewardMode", "putFeeAttainment()");
		SharedPreferences pref = c.getSharedPreferences("REWARD", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(ticket_id, ticket_id);
		ed.commit();
	}

	/**
	 * Defaults to 0 when no flag has been stored yet.
	 */
	public static int getRewardOpened(Context c)
	{
		DebugLog.logInfo("RewardMode", "getRewardOpened()");
		SharedPreferences pref = c.getSharedPreferences("REWARD", 0);
		return pref.getInt("Reward_Flag", 0);
	}

	/**
	 * app_id must hold at least 32 characters: the first 32 and the remainder go to
	 * launchOfferWall as two arguments, so a 40-character id splits 32 and 8. If the launch
	 * throws, sdkStarted is reset so the back key works again.
	 */
	public static void startSDKMetaps(String app_id)
	{
		DebugLog.logInfo("RewardMode", "startSDKMetaps()");

		sdkStarted = true;
		String part1 = app_id.substring(0, 32);
		String part2 = app_id.substring(32);
		try {
			Factory.launchOfferWall(activity, part1, part2);
		} catch (Exception e) {
			sdkStarted = false;
		}
	}

	/**
	 * Opens CarmIntentActivity with the stored media and owner ids, the page URL built from them,
	 * and the API and app keys.
	 */
	public static void startSDKCAReward(String app_id)
	{
		DebugLog.logInfo("RewardMode", "startSDKCAReward()");

		sdkStarted = true;
		Intent intent = new Intent(activity, CarmIntentActivity.class);
		intent.putExtra("m_id", carewardMediaId);
		intent.putExtra("m_owner_id", carewardOwnerId);
		intent.putExtra("user_id", app_id);
		intent.putExtra("url", "http://car.mobadme.jp/spg/spnew/" + carewardOwnerId + "/" + carewardMediaId + "/index.php");
		intent.putExtra("api_key", carewardApiKey);
		intent.putExtra("app_key", carewardAppKey);
		intent.putExtra("loading_msg", "Now Loading...");
		activity.startActivity(intent);
	}

	/**
	 * Sends the install report; a failure is shown to the user as a long toast with the exception
	 * text.
	 */
	final void reportSdkPayment()
	{
		DebugLog.logInfo("RewardMode", "sdkPayedCall()");
		
		try
		{
			Factory.runInstallReport();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Defaults to true when nothing has been stored.
	 */
	public static boolean getLastTimeState(Context c)
	{
		DebugLog.logInfo("RewardMode", "getLastTimeState()");
		SharedPreferences pref = c.getSharedPreferences("REWARD", 0);
		return pref.getBoolean("LastTimeState", true);
	}

	/**
	 * Posts app_id to the ticket-info endpoint. getUserData parses the returned body as a JSON
	 * array of ticket rows. Failures return "-98" or "-99", which fail JSON parsing there.
	 */
	public static String findTicketInfo(String app_id)
	{
		DebugLog.logInfo("RewardMode", "findTicketInfo() app_id=" + app_id);

		HttpPost httppost;
		HttpClient httpClient;
		Uri.Builder uriBuilder = new Uri.Builder();
		String ret = "";

		uriBuilder.scheme("http");
		uriBuilder.encodedAuthority("reward-api.example/");
		uriBuilder.path(String.format("/reward/api/v2/%s", "find_ticket_info.php"));
		httppost = new HttpPost(uriBuilder.build().toString());
		httppost.setHeader("User-Agent", "Android");

		httpClient = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", app_id));
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params));
			ResponseHandler<String> responseHandler = new PlainStatusBodyHandler();
			ret = httpClient.execute(httppost, responseHandler);
		}
		catch (ClientProtocolException e)
		{
			ret = "-98";
		}
		catch (IOException e)
		{
			ret = "-99";
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}

		return ret;
	}

	public static void showProgress(String msg)
	{
		// A call made while a dialog is already showing is ignored, and its message is not
		// applied.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public static void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Same request pattern as findTicketInfo, against the reward-flag endpoint. The result, or the
	 * "-98" or "-99" error code, is also kept in rewardFlagResult.
	 */
	public static String checkRewardFlag(Context c)
	{
		DebugLog.logInfo("RewardMode", "checkRewardFlag()");

		HttpPost httppost;
		HttpClient httpClient;
		Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.scheme("http");
		uriBuilder.encodedAuthority("reward-api.example/");
		uriBuilder.path(String.format("/reward/api/v2/%s", "find_reward_flag.php"));
		httppost = new HttpPost(uriBuilder.build().toString());
		httppost.setHeader("User-Agent", "Android");

		httpClient = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", getAppName(c)));
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params));
			ResponseHandler<String> responseHandler = new ByteResponseHandler();
			rewardFlagResult = httpClient.execute(httppost, responseHandler);
		}
		catch (ClientProtocolException e)
		{
			rewardFlagResult = "-98";
		}
		catch (IOException e)
		{
			rewardFlagResult = "-99";
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}

		return rewardFlagResult;
	}

	/**
	 * Returns the lowercase hex MD5 of the text, or "unknownID" for null and "" if MD5 is
	 * unavailable.
	 */
	public static String md5Hex(String text)
	{
		if (text != null)
		{
			MessageDigest mdInstance;
			try
			{
				mdInstance = MessageDigest.getInstance("MD5");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "";
			}

			// Each char is cast to a byte, which keeps only its low 8 bits, so this is not a UTF-8
			// digest for characters above U+00FF.
			char[] plainText = text.toCharArray();
			byte[] bytePlainText = new byte[plainText.length];
			for (int i = 0; i < plainText.length; i++)
				bytePlainText[i] = (byte)plainText[i];
			byte[] digest = mdInstance.digest(bytePlainText);
			StringBuffer stringMd5Hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				// Masking turns a signed byte into 0 to 255, and values under 16 get a leading
				// zero: byte -1 gives "ff" and byte 5 gives "05", so the result is always 32
				// characters.
				int tmp = digest[i] & 0xFF;
				if (tmp < 16)
					stringMd5Hex.append("0");
				stringMd5Hex.append(Integer.toHexString(tmp));
			}

			return stringMd5Hex.toString();
		}

		return "unknownID";
	}

	/**
	 * Returns "1" when no device id is reported; otherwise the id is hashed with md5Hex.
	 */
	public static String makeMyIMEI(Context c)
	{
		DebugLog.logInfo("RewardMode", "makeMyIMEI()");
		TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();

		if (imei == null)
			imei = "1";
		else
			imei = md5Hex(imei);

		return imei;
	}

	/**
	 * Uses the statics set by makeMyIMEI and makeMyMAC, so those must run first. "1" (length 1)
	 * marks an identifier as missing. Both present gives 1, only the IMEI gives 2, and only the
	 * MAC gives 3.
	 */
	public static int makeIdPattern(Context c)
	{
		DebugLog.logInfo("RewardMode", "makeIdPatern()");
		int idPtn = 0;

		if ((myImei != null) || (myMac != null))
			if ((myImei.length() > 1) && (myMac.length() > 1))
				idPtn = 1;
			else if (myImei.length() > 1)
				idPtn = 2;
			else if (myMac.length() > 1)
				idPtn = 3;

		return idPtn;
	}

	/**
	 * Returns the hashed MAC address, or "1" when none is reported.
	 */
	public static String makeMyMAC(Context c)
	{
		DebugLog.logInfo("RewardMode", "makeMyMAC()");
		WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		boolean wifiFlag = false;

		// Wi-Fi is switched on temporarily so the MAC address can be read
		if (!wifiManager.isWifiEnabled())
		{
			wifiManager.setWifiEnabled(true);
			wifiFlag = true;
		}

		// The manager is fetched again after the enable call, before the connection info is read.
		wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();

		if (mac == null)
			mac = "1";
		else
			mac = md5Hex(mac);

		// Wi-Fi is turned back off only when this method switched it on, leaving the user's
		// setting as it was.
		if (wifiFlag)
			wifiManager.setWifiEnabled(false);

		return mac;
	}

	/**
	 * Posts the app id, hashed identifiers, idPattern, requiredPoints and purchaseItem2 to the
	 * exchange endpoint, then parses the handler's body as an int. A failed request leaves result
	 * empty, so the parse fails and the method returns -2, replacing the -98 or -99 set in the
	 * catch blocks.
	 */
	final int sendStampUsed2()
	{
		DebugLog.logInfo("RewardMode", "sendStampUsed()");

		HttpPost httppost;
		HttpClient httpClient;
		Uri.Builder uriBuilder = new Uri.Builder();
		int returnCode = -2;

		uriBuilder.scheme("http");
		uriBuilder.encodedAuthority("reward-api.example/");
		uriBuilder.path(String.format("/reward/api/v2/%s", new Object[] { "exchange_ticket.php" }));
		httppost = new HttpPost(uriBuilder.build().toString());
		httppost.setHeader("User-Agent", "Android");

		httpClient = new DefaultHttpClient();
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", getAppName(this)));
		params.add(new BasicNameValuePair("my_imei", myImei));
		params.add(new BasicNameValuePair("my_mac", myMac));
		params.add(new BasicNameValuePair("id_ptn", "" + idPattern));
		params.add(new BasicNameValuePair("req_count", "" + requiredPoints));
		params.add(new BasicNameValuePair("ticket_id", "" + purchaseItem2));
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params));
			ResponseHandler<String> responseHandler = new ModeStatusBodyHandler(this);
			result = (String)httpClient.execute(httppost, responseHandler);
		}
		catch (ClientProtocolException e)
		{
			ticketUsedResult = -98;
		}
		catch (IOException e)
		{
			ticketUsedResult = -99;
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}

		try
		{
			returnCode = Integer.parseInt(result);
		}
		catch (NumberFormatException e)
		{
			returnCode = -2;
		}

		ticketUsedResult = returnCode;
		return ticketUsedResult;
	}

	/**
	 * Posts the hashed identifiers, idPattern and app id to the user-point endpoint and returns
	 * the parsed point count. As in sendStampUsed2, any failure or non-numeric body yields -2.
	 */
	private int getMyStamp()
	{
		DebugLog.logInfo("RewardMode", "getMyStamp() myIMEI:" + myImei + " myMacAdd" + myMac + " idPattern:" + idPattern + " app_id:" + getAppName(this));

		HttpPost httppost;
		HttpClient httpClient;
		Uri.Builder uriBuilder = new Uri.Builder();
		int returnCode = -2;

		uriBuilder.scheme("http");
		uriBuilder.encodedAuthority("reward-api.example/");
		uriBuilder.path(String.format("/reward/api/v2/%s", "find_user_point.php"));
		httppost = new HttpPost(uriBuilder.build().toString());
		httppost.setHeader("User-Agent", "Android");

		httpClient = new DefaultHttpClient();
		String result = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_imei", myImei));
		params.add(new BasicNameValuePair("my_mac", myMac));
		params.add(new BasicNameValuePair("id_ptn", "" + idPattern));
		params.add(new BasicNameValuePair("app_id", getAppName(this)));

		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(params));
			ResponseHandler<String> responseHandler = new UserPointBodyHandler(this);
			result = httpClient.execute(httppost, responseHandler);
		}
		catch (ClientProtocolException e)
		{
			stampResult = -98;
		}
		catch (IOException e)
		{
			stampResult = -99;
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}

		try
		{
			returnCode = Integer.parseInt(result);
		}
		catch (NumberFormatException e)
		{
			returnCode = -2;
		}

		stampResult = returnCode;
		return stampResult;
	}

	/**
	 * The tags set here are what onClick dispatches on. Normal mode shows three buttons, including
	 * the exchange button; first and resume modes show only the walls-list and cancel buttons.
	 */
	private void setLayout()
	{
		DebugLog.logInfo("RewardMode", "setLayout()");
		if (startMode == MODE_NORMAL)
		{
			tripleLayout.setVisibility(View.VISIBLE);
			reYesButton.setTag("dialog_button_exchange");
			reCancelButton.setTag("dialog_button_cancel");
			rewardButton.setTag("dialog_button_coupon");
			reYesButton.setText(lang.get("reward:dialog_button_ticket_exchange"));
			reCancelButton.setText(lang.get("dialog_button_cancel"));
			rewardButton.setText(lang.get("reward:dialog_button_walls_list"));
		}
		else
		{
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			leftButton.setTag("dialog_button_coupon");
			middleButton.setTag("dialog_button_cancel");
			leftButton.setText(lang.get("reward:dialog_button_walls_list"));
			middleButton.setText(lang.get("dialog_button_cancel"));
		}
	}

	/**
	 * Returns true whenever there is an active connected network, whatever its type name, and
	 * false when there is none.
	 */
	public static boolean isNetworkConnected2(Context c)
	{
		boolean netFlag = false;

		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null)
			if (info.isConnected())
				if (info.getTypeName().equals("WIFI"))
					netFlag = true;
				else if (info.getTypeName().equals("mobile"))
					netFlag = true;
				else
					netFlag = true;
			else
				netFlag = false;
		return netFlag;
	}

	private Dialog createNotExchangedTicketDialog(String itemName)
	{
		DebugLog.logInfo("RewardMode", "createNotExchangedTicketDialog() item_name=" + itemName);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(resultTitle);
		b.setMessage(itemName + exchangeNgMessage);
		b.setPositiveButton(okButtonText, new RewardDismissListener(this));
		return b.create();
	}

	private Dialog createExchangedTicketDialog(String itemName)
	{
		DebugLog.logInfo("RewardMode", "createExchangedTicketDialog() item_name=" + itemName);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(resultTitle);
		b.setMessage(itemName + exchangeOkMessage);
		b.setCancelable(false);
		b.setPositiveButton(okButtonText, new RewardConfirmListener(this));
		return b.create();
	}

	private Dialog createShowVisitorIdDialog(String visitorId)
	{
		DebugLog.logInfo("RewardMode", "createShowVisitorIdDialog() visitor_id=" + visitorId);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(confirmTitle);
		b.setMessage(visitorId);
		b.setCancelable(false);
		b.setPositiveButton(okButtonText, new RewardInfoDismissListener(this));
		return b.create();
	}

	// Parses comma-separated SDK entries of the form NAME@value1@value2...
	public void setAppSDKId(Context c)
	{
		DebugLog.logInfo("RewardMode", "setAppSDKId()");
		// Each comma entry is split on '@'. Field 0 selects the SDK, and later fields fill that
		// SDK's values by position. Example: "GREE@100@k@s" sets greePoint "100", greeKey "k" and
		// greeSecret "s". Extra fields and unknown names are ignored.
		int start = 0;
		int end = 0;
		int fieldStart = 0;
		int fieldEnd = 0;
		int count = 0;
		String sdk = "";
		if (appSdkConfig != null)
		{
			// end becomes -1 when no comma remains; that entry is then taken to the end of the
			// string and the loop stops after it.
			while (end >= 0)
			{
				end = appSdkConfig.indexOf(",", start);
				String entry;
				if (end < 0)
					entry = appSdkConfig.substring(start, appSdkConfig.length());
				else
					entry = appSdkConfig.substring(start, end);
				fieldStart = 0;
				fieldEnd = 0;
				count = 0;
				sdk = "";
				while (fieldEnd >= 0)
				{
					fieldEnd = entry.indexOf("@", fieldStart);
					String field;
					if (fieldEnd < 0)
						field = entry.substring(fieldStart, entry.length());
					else
						field = entry.substring(fieldStart, fieldEnd);
					// Only field 0 names the SDK, so sdk stays fixed for the rest of the entry.
					if (fieldStart == 0)
						sdk = field;
					if (sdk.equals("GREE"))
					{
						switch (count)
						{
						case 1:
							greePoint = field;
							break;
						case 2:
							greeKey = field;
							break;
						case 3:
							greeSecret = field;
							break;
						}
					}
					else if (sdk.equals("APPDRIVER"))
					{
						switch (count)
						{
						case 1:
							appDriverId = field;
							break;
						case 2:
							appDriverKey = field;
							break;
						case 3:
							appDriverSecret = field;
							break;
						}
					}
					else if (sdk.equals("METAPS"))
					{
						switch (count)
						{
						case 1:
							metapsId = field;
							break;
						case 2:
							metapsKey = field;
							break;
						case 3:
							metapsSecret = field;
							break;
						}
					}
					else if (sdk.equals("CAREWARD"))
					{
						switch (count)
						{
						case 1:
							carewardOwnerId = field;
							break;
						case 2:
							carewardMediaId = field;
							break;
						case 3:
							carewardApiKey = field;
							break;
						case 4:
							carewardAppKey = field;
							break;
						}
					}
					// When fieldEnd is -1 this sets fieldStart to 0, but the inner loop exits
					// first because its condition tests fieldEnd.
					fieldStart = fieldEnd + 1;
					count++;
				}
				start = end + 1;
			}
		}
		else
			showDialog(107);
	}

	private void showNetworkErrorDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(lang.get("dialog_title_network_error"));
		b.setMessage(lang.get("dialog_msg_network_error"));
		b.setNegativeButton(lang.get("dialog_button_ok"), new RewardDialogCancelListener(this));
		b.setCancelable(false);
		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Loads the "ex/dlg.lang" asset into lang and copies the strings into the static fields.
	 * onCreate calls this before showProgress, which needs progressMessage.
	 */
	void sdmInit()
	{
		DebugLog.logInfo("RewardMode", "sdmInit()");
		AssetDatabase.setActivity(this);
		lang = new KeyValueStore();
		lang.load(AssetDatabase.readAssetText("ex/dlg.lang"));
		resultTitle = lang.get("reward:dialog_title_result");
		confirmTitle = lang.get("dialog_title_confirm");
		visitorIdTitle = lang.get("reward:dialog_title_visitor_id");
		infoTitle = lang.get("reward:dialog_title_info");
		progressMessage = lang.get("reward:dialog_prog_comm");
		askIdMessage = lang.get("reward:dialog_message_ask_id");
		visitorIdCopyMessage = lang.get("reward:dialog_message_visitor_id_copy");
		exchangeOkMessage = lang.get("reward:dialog_message_exchange_ok");
		exchangeNgMessage = lang.get("reward:dialog_message_exchange_ng");
		exchangeConfirmMessage = lang.get("reward:dialog_message_exchange_confirm");
		questionMessage = lang.get("reward:dialog_message_question");
		maintenanceMessage = lang.get("reward:dialog_message_maint");
		visitorIdCopyButtonText = lang.get("reward:dialog_button_visitor_id_copy");
		okButtonText = lang.get("dialog_button_ok");
		yesButtonText = lang.get("dialog_button_yes");
		noButtonText = lang.get("dialog_button_no");
		backButtonText = lang.get("dialog_button_back");
	}

	/**
	 * Records the last state as true and, in first-start mode, tells rewardSdk the reward flow
	 * finished, before closing the activity.
	 */
	void finishReward()
	{
		DebugLog.logInfo("RewardMode", "onfinish()");
		putLastTimeState(1);

		if (startMode == MODE_FIRST)
			rewardSdk.onRewardFinished(true);

		activity.finish();
	}

	/**
	 * Moves the flag from 0 to 1 only; any other stored value is left unchanged.
	 */
	void onRewardFlag(Context c)
	{
		DebugLog.logInfo("RewardMode", "onRewardFlag()");
		if (getRewardOpened(c) == 0)
			putRewardOpened(1);
		return;
	}

	/**
	 * The message is the ticket name followed by exchangeConfirmMessage formatted with
	 * requiredPoints and ticketName. Yes goes to RewardUseTicketListener, and no to
	 * RewardCancelClickListener.
	 */
	void showExchangeConfirm()
	{
		DebugLog.logInfo("RewardMode", "putExchangeTicket()");
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(confirmTitle);
		b.setMessage(ticketName + String.format(exchangeConfirmMessage, requiredPoints, ticketName));
		b.setPositiveButton(yesButtonText, new RewardUseTicketListener(this));
		b.setNegativeButton(noButtonText, new RewardCancelClickListener(this));
		b.setCancelable(false);
		b.create().show();
	}

	/**
	 * Fetches points and ticket info, builds a script that starts with setUserPoint, and loads it
	 * into the WebView. If points are negative (an error code), nothing is loaded.
	 */
	void getUserData()
	{
		DebugLog.logInfo("RewardMode", "getUserData()");
		String app_id = getAppName(this);
		userPoint = getMyStamp();
		String ticket_info = findTicketInfo(app_id);
		if (userPoint >= 0)
		{
			jsCommand = buildScript(1, "" + userPoint);
			String ticketList;
			// In normal mode, only the row whose ticket_id matches purchaseItem2 matters. If no
			// row matches, requiredPoints and ticketName keep their earlier values.
			if (startMode == MODE_NORMAL)
			{
				try
				{
					JSONArray jarray = new JSONArray(ticket_info);
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject jobj = jarray.getJSONObject(i);
						if (jobj.getString("ticket_id").equals(purchaseItem2))
						{
							requiredPoints = Integer.parseInt(jobj.getString("required_points"));
							ticketName = jobj.getString("ticket_name");
						}
					}
				}
				catch (JSONException e)
				{
				}

				if (requiredPoints >= 0)
				{
					ticketList = buildScript(2, ticketName + "@" + requiredPoints);
					jsCommand += ticketList;

					try
					{
						// The exchange button is enabled only when the balance covers the cost.
						// Example: 50 points for a ticket costing 80 disables it. The try guards
						// against a layout without this button.
						if ((requiredPoints > userPoint) || (requiredPoints < 0) || (userPoint < 0))
							reYesButton.setEnabled(false);
						else
							reYesButton.setEnabled(true);
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// In other modes, every row becomes "name@points", joined by commas and passed to
				// setTicketList. purchaseItem2 is reused as the loop variable, so afterwards it
				// holds the last row's ticket id.
				int cnt = 0;
				ticketList = "";
				PurchaseTracker purchaseTracker = new PurchaseTracker(this);
				try
				{
					JSONArray jarray = new JSONArray(ticket_info);
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject jobj = jarray.getJSONObject(i);

						if (jobj.getString("ticket_id").equals(purchaseItem2))
						{
							requiredPoints = Integer.parseInt(jobj.getString("required_points"));
							ticketName = jobj.getString("ticket_name");
						}

						purchaseItem2 = jobj.getString("ticket_id");
						int pt = Integer.parseInt(jobj.getString("required_points"));

						if (cnt > 0)
							ticketList += ",";

						// A negative point value marks the ticket for the page script
						if (purchaseTracker.isPurchased(purchaseItem2))
							pt = -pt;

						// The server-side name is fetched only for tickets attained on this
						// device; the rest show questionMessage.
						if (isFeeAttainment2(purchaseItem2, this))
						{
							ticketList += findTicketName(app_id, purchaseItem2) + "@" + pt;
						}
						else
						{
							ticketList += questionMessage + "@" + pt;
						}

						cnt++;
					}
				}
				catch (JSONException e)
				{
				}
				purchaseTracker.close();

				ticketList = buildScript(3, ticketList);
				jsCommand += ticketList;
			}
			// jsCommand is rebuilt on each call, so repeated refreshes do not pile up scripts.
			webView.loadUrl(jsCommand);
		}
	}

	Dialog createMaintenanceDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(infoTitle);
		b.setMessage(maintenanceMessage);
		b.setCancelable(false);
		b.setPositiveButton(yesButtonText, new RewardOkListener(this));
		return b.create();
	}

	/**
	 * Routes by view tag: coupon opens dialog 0 and exchange opens the confirm dialog, both only
	 * when a network is connected; cancel always calls finishReward.
	 */
	public void onClick(View v)
	{
		DebugLog.logInfo("RewardMode", "onClick");
		if (v != null)
		{
			String tag = (String)v.getTag();
			if (!TextUtils.isEmpty(tag))
			{
				if (tag.equals("dialog_button_coupon"))
				{
					if (isNetworkConnected2(this))
						showDialog(0);
					else
						showNetworkErrorDialog();
				}
				else if (tag.equals("dialog_button_cancel"))
					finishReward();
				else if (tag.equals("dialog_button_exchange"))
				{
					if (isNetworkConnected2(this))
						showExchangeConfirm();
					else
						showNetworkErrorDialog();
				}
			}
		}
	}

	/**
	 * Ids used here: 0 is the reward list, 1 and 2 are the network-error dialog without and with
	 * the finish flag, and 107 is the maintenance notice that setAppSDKId shows when there is no
	 * config.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 0:
			return new RewardListDialog(this);
		case 1:
			return createNetworkErrorDialog(false);
		case 2:
			return createNetworkErrorDialog(true);
		case 107:
			return createMaintenanceDialog();
		}
		return null;
	}

	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		switch (id)
		{
		case 109:
			return createExchangedTicketDialog(bundle.getString("item_name"));
		case 110:
			return createNotExchangedTicketDialog(bundle.getString("item_name"));
		case 111:
			return createShowVisitorIdDialog(bundle.getString("visitor_id"));
		}
		// Ids that need no bundle fall through to the one-argument version, so 0, 1, 2 and 107
		// work through either entry point.
		return onCreateDialog(id);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugLog.logInfo("RewardMode", "onCreate()");

		Intent intent = getIntent();
		purchaseItem2 = intent.getStringExtra("purchase_item");
		startMode = intent.getIntExtra("reward_start_mode", MODE_NORMAL);
		activity = this;
		firstStart = true;

		// Without rewardSdk the activity closes at once, and noSdkFlag records that only for
		// normal mode.
		if (rewardSdk != null)
		{
			if ((startMode == MODE_FIRST) || (startMode == MODE_RESUME))
			{
				layoutMode = 0;
				setContentView(Counter.count);
				bindViews();
				setLayout();
			}
			else
			{
				layoutMode = 1;
				setContentView(ColorTable.idOf("layout.reward_ex_dialog_reward"));
				bindRewardViews();
				setLayout();
				putLastTimeState(0);
			}

			// The order matters: strings must load before the progress text is used, the
			// identifiers must exist before makeIdPattern reads them, and the handler must exist
			// before the onStart thread posts to it.
			sdmInit();
			showProgress(progressMessage);
			myImei = makeMyIMEI(this);
			myMac = makeMyMAC(this);
			idPattern = makeIdPattern(this);
			handler = new RewardMessageHandler(this);
		}
		else
		{
			if (startMode == MODE_NORMAL)
				noSdkFlag = true;

			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key never reaches super. While an offerwall SDK has been started, it does
			// nothing.
			if (!sdkStarted)
				finishReward();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		DebugLog.logInfo("RewardMode", "onDestroy()");
	}

	protected void onPause()
	{
		super.onPause();
		DebugLog.logInfo("RewardMode", "onPause()");
	}

	protected void onResume()
	{
		super.onResume();
		DebugLog.logInfo("RewardMode", "onResume()");

		try
		{
			// The exchange button stays disabled after every resume until getUserData checks the
			// balance again; the try covers layouts without it.
			reYesButton.setEnabled(false);
		}
		catch (Exception e)
		{
		}

		resumed = true;
	}

	public void onStart()
	{
		super.onStart();
		DebugLog.logInfo("RewardMode", "onStart()");
		// A new poller starts on every onStart, and assigning the field makes any older thread's
		// loop condition false.
		thread = new Thread(this);
		if (thread != null)
			thread.start();
	}

	public void onStop()
	{
		super.onStop();
		DebugLog.logInfo("RewardMode", "onStop()");
		thread = null;
	}

	// Polls until onStop clears (or onStart replaces) the thread, posting start and resume events once a second has passed
	public void run()
	{
		// befTime is set once per thread, so both events wait at least one second after onStart.
		// On first launch both flags are set: "FirstStart" goes out on one pass and "Resume" on
		// the next.
		long befTime = System.currentTimeMillis();
		while (thread == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			if ((now - befTime > 1000L) && (firstStart))
			{
				Message msg = Message.obtain();
				msg.obj = new String("FirstStart");
				handler.sendMessage(msg);
				firstStart = false;
			}
			else if ((now - befTime > 1000L) && (resumed))
			{
				// Reached only when firstStart is already clear, so "Resume" is never posted
				// before "FirstStart" for the same thread.
				Message msg = Message.obtain();
				msg.obj = new String("Resume");
				handler.sendMessage(msg);
				resumed = false;
			}
		}
	}

	// The bridge the reward page calls as "android"
	static class JavascriptInterface
	{
		final RewardMode mode;

		JavascriptInterface(RewardMode m)
		{
			mode = m;
		}

		@android.webkit.JavascriptInterface
		public void log(String log)
		{
			DebugLog.logInfo("RewardMode", log);
		}

		@android.webkit.JavascriptInterface
		public void refresh()
		{
			DebugLog.logInfo("RewardMode", "JavascriptInterface refresh()");

			// Runs getUserData synchronously on the calling thread, bracketed by "DialogStart" and
			// "DialogEnd" messages to the shared handler.
			Message msg = Message.obtain();
			msg.obj = new String("DialogStart");
			RewardMode.handler.sendMessage(msg);

			mode.getUserData();

			msg = Message.obtain();
			msg.obj = new String("DialogEnd");
			RewardMode.handler.sendMessage(msg);
		}

		@android.webkit.JavascriptInterface
		public void showUserIdDialog()
		{
			DebugLog.logInfo("RewardMode", "JavascriptInterface showUserIdDialog()");

			ClipboardManager clipbd = (ClipboardManager)RewardMode.activity.getSystemService(Context.CLIPBOARD_SERVICE);
			TextView tv = new TextView(RewardMode.activity);
			// The visitor id shown is the hashed IMEI and MAC joined by a hyphen, formatted into
			// askIdMessage; the copy button receives the same TextView.
			tv.setText(String.format(RewardMode.askIdMessage, RewardMode.myImei + "-" + RewardMode.myMac));
			tv.setTextSize(24.0F);
			tv.setGravity(Gravity.CENTER);
			new AlertDialog.Builder(RewardMode.activity).setIcon(android.R.drawable.ic_dialog_info).setTitle(RewardMode.visitorIdTitle).
				setView(tv).
				setPositiveButton(RewardMode.visitorIdCopyButtonText, new CopyVisitorIdListener(this, clipbd, tv)).
				setNegativeButton(RewardMode.backButtonText, new DismissListener(this)).
				show();
		}

		@android.webkit.JavascriptInterface
		public void showWebpageDialog(String url)
		{
			DebugLog.logInfo("RewardMode", "JavascriptInterface showWebpageDialog()");
			// Passes the page's URL unchanged to rewardSdk.openWebpage.
			ExDialogWorker.rewardSdk.openWebpage(url);
		}
	}
}
