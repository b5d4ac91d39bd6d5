/*
 * Records one tracking event, turns it into a query URL, and keeps the files behind session
 * logging. process writes the event's JSON to fileName unless it is unsupported or already sent;
 * buildUrl then assembles the URL, deletes that file and saves the URL under the sendComplete
 * marker whose existence isDuplicate checks. The static methods keep session JSON in one file per
 * session id, the ids in a newline-separated list file, and the last IP the server returned.
 */
package net.jalvaren.sdk.internal;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 計測イベントクラス
 *
 * One event of tracking mode 1 (conversion) or 2 (GYRO). An event waiting to be sent is kept in the
 * file "appdriver_<mode>_<name>_incomplete_data"; once its URL is built the file is replaced by the
 * marker "appdriver_<mode>_<name>_sendComplete". Also holds the file handling of the session logger.
 */
public final class TrackingEvent {
	/**
	 * セッション一覧ファイル
	 */
	private static final String SESSION_LIST = "appdriver_session.list";
	/**
	 * セッションファイルの接頭辞
	 */
	private static final String SESSION_PREFIX = "appdriver_session_";
	/**
	 * 最後にサーバーが返したIPアドレスの保存先
	 */
	private static final String LAST_IP = "appdriver_last_ip";

	/**
	 * リファラ(直前に開いたURL)
	 */
	public String referrer;
	/**
	 * buildUrlで作られたURL
	 */
	public String url;
	/**
	 * イベントファイル名
	 */
	public String fileName;

	/**
	 * Only 1 and 2 are handled; it picks the cv or gyro path and is part of every file name.
	 */
	private int trackingMode;
	private int adType = 0;
	private String advertisement = "";
	/**
	 * Null means no requirement parameter or JSON key; only the three-argument advertisement
	 * constructor sets it.
	 */
	private String requirement;
	/**
	 * A non-null transaction marks a purchase: the event is named purchase_<transaction> and the
	 * purchase fields go into the URL and JSON.
	 */
	private String transaction;
	private String production;
	private float price;
	private int quantity;
	private String currency;
	private String itemType;
	private String date;

	/**
	 * With the empty advertisement the file name becomes "appdriver_<mode>__incomplete_data".
	 */
	public TrackingEvent(int mode) {
		this(mode, "");
	}

	public TrackingEvent(int mode, String advertisement) {
		this(mode, advertisement, null);
	}

	public TrackingEvent(int mode, String advertisement, String requirement) {
		this.trackingMode = mode;
		this.advertisement = advertisement;
		this.requirement = requirement;
		// Must follow the assignments, because fileNameOf reads advertisement and transaction.
		this.fileName = fileNameOf("incomplete_data");
	}

	public TrackingEvent(int mode, int adType, String advertisement) {
		this.trackingMode = mode;
		this.adType = adType;
		this.advertisement = advertisement;
		this.fileName = fileNameOf("incomplete_data");
	}

	/**
	 * 購入イベントのコンストラクタ
	 */
	public TrackingEvent(int mode, int adType, String transaction, String production, float price,
			int quantity, String currency, String itemType, String date) {
		// advertisement keeps its initial empty string, so buildUrl sends it empty and the event
		// name comes from the transaction alone.
		this.trackingMode = mode;
		this.adType = adType;
		this.transaction = transaction;
		this.production = production;
		this.price = price;
		this.quantity = quantity;
		this.currency = currency;
		this.itemType = itemType;
		this.date = date;
		this.fileName = fileNameOf("incomplete_data");
	}

	/**
	 * For example "appdriver_1_install_incomplete_data" or "appdriver_2_purchase_T1_sendComplete".
	 */
	private String fileNameOf(String suffix) {
		return "appdriver_" + trackingMode + "_" + eventName() + "_" + suffix;
	}

	/**
	 * The event's name: "purchase_<transaction>" for a purchase, else the advertisement.
	 */
	private String eventName() {
		return (transaction != null) ? "purchase_" + transaction : advertisement;
	}

	/**
	 * 
	 * このSDKで扱えないイベントかどうかを返します。GYROはサンドボックス環境で扱えません。
	 *
	 * 
	 * @return the boolean
	 */
	public boolean isUnsupported() {
		if (trackingMode != 1 && trackingMode != 2) {
			return true;
		}
		return trackingMode == 2 && "sandbox".equals(AppDriverUtils.getEnvironment());
	}

	/**
	 * 
	 * 送信済みのイベントかどうかを返します。
	 *
	 * 
	 * @return the boolean
	 */
	public boolean isDuplicate() {
		// Only the marker's existence matters, not the URL saved in it.
		return AppConfig.appContext.getFileStreamPath(fileNameOf("sendComplete")).exists();
	}

	/**
	 * 
	 * イベントを記録します。送信済みまたは扱えないイベントは記録しません。
	 *
	 * 
	 */
	public void process() {
		if (isUnsupported() || isDuplicate()) {
			return;
		}
		writeEventFile();
	}

	/**
	 * 
	 * ブラウザで開く計測URLを作り、イベントを送信済みにします。
	 *
	 * 
	 */
	public void buildUrl() {
		// Read once because the same identifier goes into both the query and the digest input.
		String identifier = AppConfig.getDeviceId();
		// getBaseUrl ends with "/", so "gyro" (mode 2) or "cv" is appended directly as the path.
		Uri.Builder builder = Uri.parse(AppDriverUtils.getBaseUrl() + (trackingMode == 2 ? "gyro" : "cv")).buildUpon();
		builder.appendQueryParameter("site_id", String.valueOf(AppConfig.appId));
		builder.appendQueryParameter("advertisement", advertisement);
		if (requirement != null)
			builder.appendQueryParameter("requirement", requirement);
		if (adType != 0)
			builder.appendQueryParameter("advertisement_type", String.valueOf(adType));
		if (transaction != null) {
			builder.appendQueryParameter("transaction", transaction);
			builder.appendQueryParameter("production", production);
			builder.appendQueryParameter("price", String.valueOf(price));
			builder.appendQueryParameter("quantity", String.valueOf(quantity));
			builder.appendQueryParameter("price_currency", currency);
			builder.appendQueryParameter("item_type", itemType);
			builder.appendQueryParameter("date", date);
		}
		builder.appendQueryParameter("identifier", identifier);
		builder.appendQueryParameter("user", AppConfig.userId);
		// When the click id file is absent the parameter is left out rather than sent empty.
		String clickId = AppDriverUtils.readFile("appdriver_click_id");
		if (clickId != null)
			builder.appendQueryParameter("click_id", clickId);
		if (referrer != null)
			builder.appendQueryParameter("referrer", referrer);
		if (AppConfig.clickUrlPrefix != null)
			builder.appendQueryParameter("redirect", AppConfig.clickUrlPrefix);
		builder.appendQueryParameter("carrier", AppConfig.networkOperator);
		builder.appendQueryParameter("sim", AppConfig.simOperator);
		if (AppConfig.privileged)
			builder.appendQueryParameter("privileged", "1");
		// Digest input is "<site_id>,<event name>,<identifier>,<siteKey>"
		builder.appendQueryParameter("digest", AppDriverUtils.hashString(AppConfig.appId + ","
				+ eventName() + "," + identifier + "," + AppConfig.siteKey));
		// For example, site 12, event "install", identifier "abc" and site key "k" give the digest
		// input "12,install,abc,k"; a purchase with transaction T1 puts "purchase_T1" second.
		url = builder.build().toString();

		// The event counts as sent from here on: its file goes, the marker stays.
		AppConfig.appContext.deleteFile(fileName);
		// From now on isDuplicate is true for any event with the same mode and name, so process
		// skips it.
		AppDriverUtils.saveValue(fileNameOf("sendComplete"), url);
	}

	/**
	 * 
	 * イベントをファイルに書き出します。
	 *
	 * 
	 */
	public void writeEventFile() {
		JSONObject json = new JSONObject();
		try {
			json.put("tracking_mode", trackingMode);
			json.put("advertisement", advertisement);
			if (requirement != null)
				json.put("requirement", requirement);
			json.put("advertisement_type", adType);
			if (transaction != null) {
				json.put("transaction", transaction);
				json.put("production", production);
				// The cast picks put(String, double); the float widens exactly, so 0.1f becomes
				// 0.10000000149011612.
				json.put("price", (double) price);
				json.put("quantity", quantity);
				json.put("price_currency", currency);
				json.put("date", date);
			}
			// Seconds, so that the value fits the int the replay sorts by
			json.put("timestamp", (int) (System.currentTimeMillis() / 1000L));
		} catch (JSONException e) {
			// On a JSON error nothing is written, so any earlier file for this event stays as it
			// was.
			AppDriverUtils.logException("AppDriverTrackingEvent", "writeEventFile", e);
			return;
		}
		// saveValue overwrites, so processing the same unsent event again replaces its JSON and
		// timestamp.
		AppDriverUtils.saveValue(fileName, json.toString());
	}

	/**
	 * 
	 * 最後にサーバーが返したIPアドレスを返します。
	 *
	 * 
	 * @return IPアドレス、まだない場合はnull
	 */
	public static String fetchIpAddress() {
		return AppDriverUtils.readFile(LAST_IP);
	}

	/**
	 * 
	 * セッション情報をファイルに書き出します。
	 *
	 * 
	 * @param sessionInfo
	 * @param sessionId
	 * @throws LogException
	 */
	public static void writeSessionInfo(JSONObject sessionInfo, String sessionId) throws LogException {
		// Unlike saveValue, an IOException here is rethrown wrapped in LogException so the caller
		// learns of it; each write replaces the session's file.
		try {
			FileOutputStream fo = AppConfig.appContext.openFileOutput(SESSION_PREFIX + sessionId,
					Context.MODE_PRIVATE);
			fo.write(sessionInfo.toString().getBytes("UTF-8"));
			fo.close();
		} catch (IOException e) {
			throw new LogException(e);
		}
	}

	/**
	 * 
	 * セッション送信の応答を処理します。応答のIPアドレスを保存し、セッション情報に反映します。
	 *
	 * 
	 * @param body
	 *            JSON, for example {"ip":"192.0.2.1"}
	 * @param sessionInfo
	 * @throws JSONException
	 */
	public static void processResponse(String body, JSONObject sessionInfo) throws JSONException {
		// A body that is not a JSON object throws JSONException to the caller; without an "ip" key
		// neither the file nor sessionInfo changes.
		JSONObject response = new JSONObject(body);
		if (response.has("ip")) {
			String ip = response.getString("ip");
			AppDriverUtils.saveValue(LAST_IP, ip);
			sessionInfo.put("ip", ip);
		}
	}

	/**
	 * 
	 * 送信済みのセッションのファイルを消し、一覧から外します。
	 *
	 * 
	 * @param sentIds
	 */
	public static void saveSendList(List sentIds) {
		// For example, list a, b, c with sentIds [b] deletes appdriver_session_b and rewrites the
		// list as "a\nc\n"; List.remove drops only the first match.
		List sids = listSessionFiles();
		for (Iterator itr = sentIds.iterator(); itr.hasNext();) {
			String sid = (String) itr.next();
			AppConfig.appContext.deleteFile(SESSION_PREFIX + sid);
			sids.remove(sid);
		}
		saveSidList(sids);
	}

	/**
	 * 
	 * 記録済みのセッションIDの一覧を返します。
	 *
	 * 
	 * @return the list
	 */
	public static List listSessionFiles() {
		List sids = new ArrayList();
		String data = AppDriverUtils.readFile(SESSION_LIST);
		if (data != null) {
			// saveSidList ends every id with a newline; empty pieces are skipped, so an empty list
			// file gives an empty list.
			String[] lines = data.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() > 0)
					sids.add(lines[i]);
			}
		}
		return sids;
	}

	/**
	 * 
	 * セッションファイルを読み込みます。
	 *
	 * 
	 * @param sessionId
	 * @return ファイルの内容、読み込めない場合はnull
	 */
	public static String readSessionInfo(String sessionId) {
		return AppDriverUtils.readFile(SESSION_PREFIX + sessionId);
	}

	/**
	 * 
	 * セッションIDの一覧を書き直します。
	 *
	 * 
	 * @param sids
	 */
	public static void saveSidList(List sids) {
		try {
			FileOutputStream fo = AppConfig.appContext.openFileOutput(SESSION_LIST, Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(fo, "UTF-8"));
			for (Iterator itr = sids.iterator(); itr.hasNext();) {
				String sid = (String) itr.next();
				// The live session id is null once the session has stopped
				if (sid != null)
					writer.append(sid + "\n");
			}
			writer.close();
			fo.close();
		} catch (IOException e) {
			AppDriverUtils.logException("AppDriverTrackingEvent", "saveSidList", e);
		}
	}
}
