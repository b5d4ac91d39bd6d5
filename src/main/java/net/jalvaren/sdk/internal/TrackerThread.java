/*
 * Runs conversion tracking on its own thread and opens a browser through the handler its creator
 * passes in. The constructor sets mode 1. In mode 1 it processes conversion and click events
 * according to the flag bits, may request a session, and then replays the stored incomplete
 * tracking files, oldest first. Each file becomes a TrackingEvent, and a built URL replaces the
 * previous redirect URL, so only the last usable URL is opened. Modes 2 to 4 write one or two
 * events to files and replay just those files.
 */
package net.jalvaren.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.jalvaren.sdk.SessionStarter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * コンバージョン計測を行うスレッドクラス
 *
 * 
 */
public final class TrackerThread extends Thread {

	/**
	 * コンテキスト
	 */
	Context context;
	/**
	 * ハンドラ
	 */
	private Handler handler;
	/**
	 * 動作フラグ
	 */
	private int flags;
	/**
	 * イベント名
	 */
	private String eventName;
	/**
	 * 動作モード
	 */
	private int runMode;
	private float price;
	private int eventType;
	private int quantity;
	private String transactionId;
	private String productName;
	private String currency;
	private String referrer;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param handler
	 * @param flags
	 * @param eventName
	 */
	public TrackerThread(Context context, Handler handler, int flags, String eventName) {
		this.context = context;
		this.handler = handler;
		this.flags = flags;
		this.eventName = eventName;
		this.runMode = 1;
	}

	/**
	 * 
	 * ブラウザ起動します リダイレクト先URLを取得し、ブラウザアクティビティを呼び出します
	 *
	 * 
	 * @param files
	 *            the files
	 */
	private void launchBrowserFromFiles(List files) {
		String redirectUrl = null;
		Iterator itr = files.iterator();
		while (itr.hasNext()) {
			TrackingEvent track = null;
			File file = (File) itr.next();

			// An unreadable file is skipped, and the redirect URL gathered so far is kept.
			String content = AppDriverUtils.readFile(file.getName());
			if (content == null) {
				continue;
			}

			try {
				JSONObject json = new JSONObject(content);
				int trackingMode = json.getInt("tracking_mode");
				String aid = json.getString("ADVERTISEMENT".toLowerCase());
				String category = null;
				if (json.has("REQUIREMENT".toLowerCase())) {
					category = json.getString("REQUIREMENT".toLowerCase());
				}
				int adType = json.getInt("advertisement_type");

				// Mode 1 events take the previous file's redirect URL as their referrer, which
				// chains the files in list order.
				if (trackingMode == 1) {
					switch (adType) {
						case 1: {
							// The purchase fields come from the file. A missing key throws
							// JSONException, and the whole file is skipped.
							track = new TrackingEvent(trackingMode,
									adType,
									json.getString("transaction"),
									json.getString("production"),
									json.getInt("price"),
									json.getInt("quantity"),
									json.getString("price_currency"),
									"commodity",
									json.getString("date"));
							break;
						}
						default: {
							if (category != null) {
								track = new TrackingEvent(trackingMode, aid, category);
							} else {
								track = new TrackingEvent(trackingMode, aid);
							}
							break;
						}
					}
					track.referrer = redirectUrl;
				} else if (trackingMode == 2) {
					// In the sandbox environment, mode 2 files are skipped entirely.
					if (AppDriverUtils.getEnvironment().equals("sandbox")) {
						AppDriverUtils.logDebug("AppDriverTrackerThread", "GYRO don't support sandbox");
						continue;
					}

					switch (adType) {
						case 1: {
							track = new TrackingEvent(trackingMode, adType, aid);
							break;
						}
						case 2: {
							track = new TrackingEvent(trackingMode, adType, aid);
							break;
						}
						case 3: {
							track = new TrackingEvent(trackingMode,
									adType,
									json.getString("transaction"),
									json.getString("production"),
									json.getInt("price"),
									json.getInt("quantity"),
									json.getString("price_currency"),
									"commodity",
									json.getString("date"));
							break;
						}
						default: {
							// An unknown mode 2 type falls back to a generic mode 2 event that
							// also carries the previous redirect URL.
							track = new TrackingEvent(2);
							track.referrer = redirectUrl;
							break;
						}
					}
				}

				String url = null;
				// A tracking_mode other than 1 or 2 leaves track null, so that file contributes no
				// URL.
				if (AppConfig.httpAvailable != null && track != null) {
					// Unsupported or duplicate events produce no URL, so the previous redirect URL
					// stays in place.
					if (track.isUnsupported()) {
						url = null;
					} else if (track.isDuplicate()) {
						url = null;
					} else {
						track.buildUrl();
						url = track.url;
					}
				}

				if (url != null) {
					redirectUrl = url;
				}
			} catch (JSONException e) {
				AppDriverUtils.logException("AppDriverTrackerThread", "falied to parse json", e);
			}
		}

		if (redirectUrl != null && context != null) {
			AppDriverUtils.logInfo("AppDriverTrackerThread", "launch browser:" + redirectUrl);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
			// From an Activity the browser opens without history. Any other context needs a new
			// task, because Android requires that when an activity is started outside an Activity.
			if (context instanceof Activity) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// startActivity runs on the handler's thread, not on this worker thread.
			handler.post(new StartActivityTask(this, intent));
		}
	}

	/**
	 * 
	 * イベントをファイルに書き出し、そのファイルを元にブラウザ起動を行います
	 *
	 * 
	 * @param event
	 *            the event
	 */
	private void processEvent(TrackingEvent event) {
		// The event must be written first, because the replay reads it back from the file named by
		// event.fileName.
		event.writeEventFile();

		File file = AppConfig.appContext.getFileStreamPath(event.fileName);
		List files = new ArrayList();
		files.add(file);
		launchBrowserFromFiles(files);
	}

	/* (非 Javadoc)
	 * 
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		// Nothing is tracked until AppDriverUtils reports ready.
		if (!AppDriverUtils.isReady()) {
			return;
		}

		switch (runMode) {
		case 1: {
			if (eventName == null) {
				// Click events take the name "install" when none was given.
				eventName = "install";
			}

			// Example: flags 7 enables conversion (2), click (1) and session detection (4). Flags
			// 3 does the first two but requests no session.
			final boolean trackCv = (flags & 2) == 2;
			final boolean trackClick = (flags & 1) == 1;
			final boolean sessionDetection = (flags & 4) == 4;

			if (trackCv)
				new TrackingEvent(2).process();

			if (trackClick) {
				new TrackingEvent(1, eventName).process();
			}

			// This only sends an intent, so the session starts later in LogIntentService, not on
			// this thread.
			if (sessionDetection)
				SessionStarter.startSession();

			final File dir = AppConfig.appContext.getFilesDir();
			// Files left from earlier runs are sorted oldest first, so the newest usable URL is
			// the one finally opened.
			final File[] incomplete = dir.listFiles(new IncompleteDataFilter(this));
			List files = Arrays.asList(incomplete);
			Collections.sort(files, new TimestampComparator(this));
			launchBrowserFromFiles(files);

			break;
		}
		case 2: {
			if (referrer == null || "".equals(referrer)) {
				processEvent(new TrackingEvent(1, eventName));
			} else {
				processEvent(new TrackingEvent(1, eventName, referrer));
			}

			break;
		}
		case 3: {
			processEvent(new TrackingEvent(2, eventType, eventName));

			break;
		}
		case 4: {
			// Both purchase events share this one timestamp string.
			String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")).format(new Date());
			processEvent(new TrackingEvent(2,
					3,
					transactionId,
					productName,
					price,
					quantity,
					currency,
					"commodity",
					date));
			// The mode 2 purchase event is written and replayed before this mode 1 event. Each
			// replay can launch its own browser.
			processEvent(new TrackingEvent(1,
					1,
					transactionId,
					productName,
					price,
					quantity,
					currency,
					"commodity",
					date));

			break;
		}
		default: {
			break;
		}
		}
	}
}
