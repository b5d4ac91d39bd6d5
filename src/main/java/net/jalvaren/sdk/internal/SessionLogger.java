/*
 * Keeps one live session as a static instance. Each event is appended as a JSON object to the
 * session's event array, and the session file is rewritten after every event. startSession fetches
 * the IP address, builds the session header, logs "Session Start" and uploads up to ten stored
 * sessions. stopSession logs "Session Stop", clears the live fields, uploads stored sessions again
 * and then drops the instance. Logging calls made before a start, or after a stop, only warn. Each
 * upload POSTs every session as a repeated "data" form field and passes a 200 response to
 * TrackingEvent.
 */
package net.jalvaren.sdk.internal;

import android.content.Context;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * アプリ内のイベントをセッション単位でJSON形式で記録し、送信するクラス
 *
 * 
 */
public final class SessionLogger {
	/**
	 * インスタンス
	 */
	private static SessionLogger instance = null;
	/**
	 * IPアドレス
	 */
	private String ipAddress;
	/**
	 * セッションID
	 */
	private String sessionId;
	/**
	 * JSONのイベントオブジェクト
	 */
	private JSONArray eventList;
	/**
	 * セッション情報
	 */
	private JSONObject sessionInfo;
	/**
	 * 送信対象のセッションID一覧
	 */
	private List sidSendList = new ArrayList();

	/**
	 * 
	 * コンストラクタ
	 * 
	 */
	private SessionLogger() {
	}

	/**
	 *
	 * セッションを開始します。
	 *
	 * 
	 */
	public static void startSession() {
		// A second start without a stop only warns, and the existing session continues unchanged.
		if (instance == null) {
			AppDriverUtils.logDebug("AppDriverISLogEvent", "start session.");
			instance = new SessionLogger();
			try {
				instance.ipAddress = TrackingEvent.fetchIpAddress();
				// ipAddress must be set before this call, because initSession copies it into the
				// session header.
				instance.initSession();
				AppDriverUtils.logDebug("AppDriverISLogEvent", "lastIp: " + instance.ipAddress);
				// instance is already set here, so the start event goes into the new event array
				// and the session file is written before pending sessions are loaded and sent.
				logEvent("Session Start", null);
				instance.loadPendingSessions();
			} catch (LogException e) {
				// On any failure the instance is discarded, so later logEvent calls only warn
				// until a new startSession succeeds.
				instance = null;
				AppDriverUtils.logWarn("AppDriverISLogEvent", "startSession failed.");
			} catch (Exception e) {
				instance = null;
				AppDriverUtils.logWarn("AppDriverISLogEvent", "startSession failed.");
			}
		} else {
			AppDriverUtils.logWarn("AppDriverISLogEvent", "session is already started.");
		}
	}

	/**
	 *
	 * イベントを記録します。
	 *
	 * 
	 * @param eventType
	 *            the event type
	 */
	public static void logEvent(String eventType) {
		logEvent(eventType, null);
	}

	/**
	 * 
	 * エラーを記録します。
	 * 
	 * 
	 * @param errId
	 * @param message
	 * @param e
	 */
	public static void logError(String errId, String message, Throwable e) {
		if (instance != null) {
			final Map parameters = new HashMap();
			parameters.put("errID", errId);
			parameters.put("message", message);
			// A null Throwable makes toString throw NullPointerException. When the call comes from
			// LogIntentService, that exception is caught and logged there.
			parameters.put("name", e.toString());
			parameters.put("reason", e.getMessage());
			logEvent("Error", parameters);
			AppDriverUtils.logException("AppDriverISLogEvent", "logError", e);
		} else {
			AppDriverUtils.logWarn("AppDriverISLogEvent", "The session is not yet started.");
		}
	}

	/**
	 *
	 * イベントを記録します。
	 *
	 * 
	 * @param eventType
	 *            the event type
	 * @param parameters
	 *            the parameters
	 */
	public static void logEvent(String eventType, Map parameters) {
		if (instance != null) {
			try {
				Date time = new Date();
				// Uses the default time zone and ends with a numeric offset such as +0900.
				SimpleDateFormat outformat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss Z");
				String timestamp = outformat.format(time);

				JSONObject eventElem = new JSONObject();
				try {
					eventElem.put("event", eventType);
					eventElem.put("timestamp", timestamp);
					AppDriverUtils.logDebug("AppDriverISLogEvent", "event: " + eventType);
					AppDriverUtils.logDebug("AppDriverISLogEvent", "timestamp: " + timestamp);

					if (parameters != null)
						eventElem.put("info", new JSONObject(parameters));

					// eventList is the same array placed under "event" in sessionInfo, so
					// appending here also extends the header that is written below.
					instance.eventList.put(eventElem);
					AppDriverUtils.logDebug("AppDriverISLogEvent", "eventListNow: " + instance.eventList);

					// The whole session, with every event recorded so far, is rewritten on each
					// event.
					TrackingEvent.writeSessionInfo(instance.sessionInfo, instance.sessionId);
				} catch (JSONException e) {
					throw new LogException(e);
				}
			} catch (LogException e) {
				AppDriverUtils.logException("AppDriverISLogEvent", "The session is not yet started.", e);
			}
		} else {
			AppDriverUtils.logWarn("AppDriverISLogEvent", "The session is not yet started.");
		}
	}

	/**
	 * 
	 * セッションを送信します。
	 *
	 * 
	 * @param pendingSessions
	 *            the pending sessions
	 */
	private void sendPendingSessions(List pendingSessions) {
		final int HTTP_TIMEOUT_MS = 10000;
		int statusCode;
		HttpClient httpClient = null;

		// The request URL is the base URL plus "r?" with an empty query. All session data travels
		// in the POST body.
		StringBuilder postData = new StringBuilder(AppDriverUtils.getBaseUrl());
		postData.append("r");
		postData.append("?");

		List nameValuePairs = new ArrayList();
		for (Iterator item = pendingSessions.iterator(); item.hasNext();) {
			JSONObject session = (JSONObject) item.next();

			try {
				String session_id = session.getString("session_id");
				// Only the stored copy of the session that is still live gets is_incompleted =
				// "1". stopSession clears sessionId first, so sessions sent at stop carry no flag.
				if (this.sessionId != null && this.sessionId.equals(session_id))
					session.put("is_incompleted", "1");
			} catch (JSONException e) {
				AppDriverUtils.logException("AppDriverISLogEvent", "doInBackground", e);
			}

			AppDriverUtils.logDebug( "AppDriverISLogEvent", "send data: " + session.toString());

			// Each session becomes one "data" pair, so several sessions go out as repeated "data"
			// fields in one request.
			nameValuePairs.add(new BasicNameValuePair("data", session.toString()));
		}

		AppDriverUtils.logDebug("AppDriverISLogEvent", "postData: " + postData.toString());

		try {
			String uri = postData.toString();
			// A null httpAvailable, as before AppConfig.init, skips the request entirely, but the
			// list is still cleared below.
			if (AppConfig.httpAvailable != null) {
				httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT_MS);
				HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT_MS);

				HttpPost httpPost = new HttpPost(uri);
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new LogException(e);
				}

				try {
					HttpResponse response = httpClient.execute(httpPost);
					statusCode = response.getStatusLine().getStatusCode();
					AppDriverUtils.logDebug("AppDriverISLogEvent", "send status: "
							+ statusCode);

					// Only status 200 counts as success. Any other status leaves sidSendList
					// unsaved and unchanged.
					if (statusCode != HttpStatus.SC_OK) {
						AppDriverUtils.logWarn("AppDriverISLogEvent", "send data failed.");
					} else {
						String responseAsString = EntityUtils.toString(
								response.getEntity(), "UTF-8");
						AppDriverUtils.logDebug("AppDriverISLogEvent", "send data succeed. response: " + responseAsString);
						TrackingEvent.processResponse(responseAsString, this.sessionInfo);
						AppDriverUtils.logDebug("AppDriverISLogEvent", "sidSendList size is " + this.sidSendList.size());
						if (this.sessionId != null) {
							// Only the live session id is removed before the list is saved. With
							// sessionId null, as at stop, the list is saved as loaded.
							this.sidSendList.remove(this.sessionId);
						}
						TrackingEvent.saveSendList(this.sidSendList);
					}
				} catch (ClientProtocolException e) {
					throw new LogException(e);
				} catch (IOException e) {
					throw new LogException(e);
				} catch (JSONException e) {
					throw new LogException(e);
				}
			}
		} catch (LogException e) {
			AppDriverUtils.logException("AppDriverISLogEvent", "doInBackground", e);
		} finally {
			// The connection manager is shut down whether or not the request succeeded or was even
			// sent.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		// This empties the caller's list, which loadPendingSessions creates fresh on each call.
		pendingSessions.clear();
	}

	/**
	 *
	 * セッションを停止します。
	 *
	 * 
	 */
	public static void stopSession() {
		if (instance != null) {
			logEvent("Session Stop", null);

			try {
				JSONObject info = instance.sessionInfo;
				// Each header value is read back. A JSONException aborts the stop before the
				// instance is dropped, so the session stays live.
				JSONArray keys = info.names();
				for (int i = 0; i < keys.length(); ++i) {
					try {
						String key = (String) keys.get(i);
						info.get(key);
					} catch (JSONException e) {
						throw new LogException(e);
					}
				}

				// sessionId is cleared before loading, so the live session is sent without the
				// incomplete flag and is not removed from sidSendList.
				instance.sessionId = null;
				instance.eventList = null;
				instance.ipAddress = null;
				instance.sidSendList.clear();

				instance.loadPendingSessions();

				// The instance is dropped last, so the next startSession builds a fresh session
				// with a new id.
				instance = null;
			} catch (LogException e) {
				AppDriverUtils.logException("AppDriverISLogEvent", "stopSession", e);
			}
		} else {
			AppDriverUtils.logWarn("AppDriverISLogEvent", "session is not yet started.");
		}
	}

	/**
	 *
	 * 保存済みのセッション情報を読み込み、送信します。
	 *
	 * 
	 * @throws LogException
	 *             the log exception
	 */
	private void loadPendingSessions() throws LogException {
		// At most ten session files are read per call. Entries past the tenth are not read or sent
		// by this call.
		final int MAX_SESSIONS = 10;
		int invalid = 0;

		List fileNames = TrackingEvent.listSessionFiles();

		int n = fileNames.size();
		if (n > MAX_SESSIONS)
			n = MAX_SESSIONS;

		List sessions = new ArrayList();
		List sidList = new ArrayList();
		for (int i = 0; i < n; ++i) {
			String sid = (String) fileNames.get(i);
			String data = TrackingEvent.readSessionInfo(sid);
			// An unreadable session is skipped and counted, and its sid is not added to sidList.
			if (data == null) {
				invalid += 1;
				continue;
			}
			sidList.add(sid);

			try {
				JSONObject session = new JSONObject(data);
				// sid is replaced by the session_id stored inside the file. That value is what the
				// digest and sidSendList use.
				sid = session.getString("session_id");
				// Example: session_id "s1" with siteKey "k" hashes the string "s1,k".
				String digest = AppDriverUtils.hashString(sid + "," + AppConfig.siteKey);
				session.put("digest", digest);
				sessions.add(session);
				AppDriverUtils.logDebug("AppDriverISLogEvent", "addSessionItem " + sid);
				sidSendList.add(sid);
			} catch (JSONException e) {
				// One malformed JSON file aborts the whole load, so none of the sessions read so
				// far are sent.
				throw new LogException(e);
			}
		}

		// The list is rewritten only when some file was unreadable. It then holds the readable
		// sids plus the current sessionId, which is null at stop.
		if (invalid > 0) {
			sidList.add(sessionId);
			TrackingEvent.saveSidList(sidList);
		}
		fileNames.clear();

		sendPendingSessions(sessions);
	}

	/**
	 *
	 * セッションを初期化します。
	 *
	 * 
	 * @throws LogException
	 *             the log exception
	 */
	private void initSession() throws LogException {
		// Each start gets a new id, which is appended as one line to appdriver_session.list before
		// the header is built.
		this.sessionId = AppDriverUtils.generateSessionId();
		final String sessionId = this.sessionId;
		try {
			FileOutputStream fo = AppConfig.appContext.openFileOutput("appdriver_session.list",
					Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fo, "UTF-8");
			PrintWriter writer = new PrintWriter(osw);
			writer.append(sessionId + "\n");
			writer.close();
			fo.close();
		} catch (NullPointerException e) {
			AppDriverUtils.logException("LogEventFileUtils", "appendSessionId", e);
		} catch (UnsupportedEncodingException e) {
			AppDriverUtils.logException("LogEventFileUtils", "appendSessionId", e);
		} catch (FileNotFoundException e) {
			AppDriverUtils.logException("LogEventFileUtils", "appendSessionId", e);
		} catch (IOException e) {
			AppDriverUtils.logException("LogEventFileUtils", "appendSessionId", e);
		}

		this.eventList = new JSONArray();
		this.sessionInfo = new JSONObject();

		try {
			this.sessionInfo.put("session_id", this.sessionId);
			// The key written here is "site_id".
			this.sessionInfo.put("SITE_ID".toLowerCase(),
					AppConfig.appId);
			this.sessionInfo.put("user", AppConfig.userId);
			this.sessionInfo.put("model", Build.MODEL);
			this.sessionInfo.put("system", Build.VERSION.RELEASE);
			this.sessionInfo.put("ip", this.ipAddress);
			this.sessionInfo.put("version", "3.2");
			this.sessionInfo.put("sdk", "4.6.4");
			this.sessionInfo.put("app", AppConfig.appVersion);
			this.sessionInfo.put("locale", Locale.getDefault().toString());
			this.sessionInfo.put("event", this.eventList);

			// The privileged key is added only when the flag is set. Otherwise it is absent rather
			// than "0".
			if (AppConfig.privileged)
				this.sessionInfo.put("privileged", "1");
		} catch (JSONException e) {
			throw new LogException(e);
		}
	}
}
