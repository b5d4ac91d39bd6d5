/*
 * Base push message service that shows a notification for each received message, but only after
 * the push server accepts a receive log for the device. A message or a deleted-messages event
 * calls showNotification. That method first posts the app id and the hashed IMEI and MAC to the
 * server, and shows the notification only when the reply is exactly "1". Subclasses supply the
 * icon, the title resource and the activity to open, and registration ids passed to c are
 * forwarded to DeviceRegistration.register.
 */
package com.evvevia.android_ex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class GcmBaseService extends GCMBaseIntentService {
	/**
	 * Holds the reply to the latest receive log post; it is shared by all instances and
	 * overwritten on each post.
	 */
	public static String lastResponse = "";

	public GcmBaseService() {
		// Passes the sender id to GCMBaseIntentService.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void d(Context context, String id) {
		GCMRegistrar.h(context);
	}

	@Override
	protected boolean a(Context context, String errorId) {
		return super.a(context, errorId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		// A deleted-messages event shows the fixed text DELETE_GCM_SERVER.
		showNotification(context, "DELETE_GCM_SERVER");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The text comes from the "message" extra.
		String message = intent.getStringExtra("message");

		showNotification(context, message);
	}

	@Override
	protected void c(Context context, String registrationId) {
		// The server's reply from register is discarded.
		DeviceRegistration.register(context, registrationId);
	}

	@Override
	public void b(Context context, String id) {
	}

	private String postReceiveLog(Context context) {
		Uri.Builder b = new Uri.Builder();
		b.scheme("http");
		b.encodedAuthority("service.example/");
		// The resulting path is /push/put_receivelog.php.
		b.path(String.format("/push/%s", "put_receivelog.php"));

		final String url = b.build().toString();

		final HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("User-Agent", "Android");

		DefaultHttpClient httpClient = new DefaultHttpClient();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The form fields are app_id (the package name after its last dot) and my_imei and my_mac,
		// each a hash or "1"; reading the MAC may turn Wi-Fi on briefly.
		nameValuePairs.add(new BasicNameValuePair("app_id", context.getPackageName().substring(context.getPackageName().lastIndexOf(".") + 1)));
		nameValuePairs.add(new BasicNameValuePair("my_imei", DeviceRegistration.getImei(context)));
		nameValuePairs.add(new BasicNameValuePair("my_mac", DeviceRegistration.getMacAddress(context)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Uses the same codes as register: the body on 200, "-1" on 404, "-97" for other
			// statuses, and "-98" or "-99" on failure.
			lastResponse = (String) httpClient.execute(httpPost, new LogResponseHandler(this));
		} catch (ClientProtocolException e) {
			lastResponse = "-98";
		} catch (IOException e) {
			lastResponse = "-99";
		} finally {
			final ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			connectionManager.shutdown();
		}

		return lastResponse;
	}

	private void showNotification(Context context, String message) {
		String result = postReceiveLog(context);
		// Any other reply, including the error codes, drops the message without a notification.
		if (result.equals("1")) {
			final int icon = getNotificationIcon();
			final long when = System.currentTimeMillis();
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final Notification notification = new Notification(icon, message, when);
			// The ongoing flag is combined with auto-cancel below, so the notification stays until
			// it is tapped.
			notification.flags = Notification.FLAG_ONGOING_EVENT;

			final String title = context.getString(getNotificationTitleId());
			final Intent notificationIntent = new Intent(context, getNotificationActivity());
			notificationIntent.putExtra("mode", "NewProductInfoMode");
			notificationIntent.putExtra("product_url", "http://service.example/list/new_work.txt");
			// CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity on
			// the stack and delivers the intent to it.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			final PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, title, message, intent);
			// The notification id is 0, so each new notification replaces the previous one.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// send notification
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Subclasses return the icon resource used for the notification.
	 */
	public abstract int getNotificationIcon();

	public abstract int getNotificationTitleId();

	public abstract Class getNotificationActivity();
}
