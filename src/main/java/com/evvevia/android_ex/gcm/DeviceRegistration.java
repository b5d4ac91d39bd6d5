/*
 * Registers the device for push messages and derives device identifiers for the push server.
 * getImei and getMacAddress each hash a hardware id with md5Hex, or return "1" when the id is
 * missing. register sends those values, the registration id and the app name as query parameters
 * of an HTTP POST, and returns the server's reply or a negative error code. ensureGcmRegistered
 * calls register on GCMRegistrar only when the value from GCMRegistrar.e is empty.
 */
package com.evvevia.android_ex.gcm;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.evvevia.android_ex.billing2.DebugLog;

import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

public final class DeviceRegistration {
	public static String getImei(Context context) {
		DebugLog.logInfo("PushGCM", "makeMyIMEI()");
		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String rtnImei = mTelephonyManager.getDeviceId();
		// A device without a telephony id gets "1" instead of a hash.
		if (rtnImei == null) {
			rtnImei = "1";
		} else {
			rtnImei = md5Hex(rtnImei);
		}

		return rtnImei;
	}

	public static String register(Context context, String deviceId) {
		String appName = "";
		String myImei = "";
		String myMac = "";

		// Any exception in this block leaves the remaining values as empty strings, and the
		// request is still sent.
		try {
			// The app name is the part of the package name after its last dot, so "com.foo.game"
			// gives "game"; with no dot, the whole name is kept.
			appName = context.getPackageName().substring(context.getPackageName().lastIndexOf(".") + 1);
			myImei = getImei(context);
			myMac = getMacAddress(context);
		} catch (Exception e) {
		}

		String result;

		Uri.Builder b = new Uri.Builder();
		b.scheme("http");
		b.encodedAuthority("service.example/push");
		b.path("message_register.php");
		b.appendQueryParameter("deviceId", deviceId);
		b.appendQueryParameter("appName", appName);
		b.appendQueryParameter("my_imei", myImei);
		b.appendQueryParameter("my_mac", myMac);

		final String url = b.build().toString();

		// All data travels in the URL query; the POST has no body.
		final HttpPost httpPost = new HttpPost(url);

		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			// The registered-on-server flag is set before the request, so it stays set even when
			// the request fails.
			GCMRegistrar.setRegisteredOnServer(context, true);
			// The result is the response body on HTTP 200, "-1" on 404 and "-97" on any other
			// status; the catches below give "-98" for protocol failures and "-99" for I/O
			// failures.
			result = (String) httpClient.execute(httpPost, new RegisterResponseHandler());
		} catch (ClientProtocolException e) {
			result = "-98";
		} catch (IOException e) {
			result = "-99";
		} finally {
			// The connection manager is shut down on every path, releasing the client's
			// connections.
			final ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			connectionManager.shutdown();
		}

		return result;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of src, "unknownID" for null, or "" if MD5 is
	 * unavailable.
	 */
	public static String md5Hex(String src)
	{
		if (src != null)
		{
			MessageDigest md5 = null;

			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}	

			char[] chars = src.toCharArray();
			byte[] bytes = new byte[chars.length];

			for (int i = 0; i < chars.length; i++)
			{
				// Each char is cast to a byte, keeping only its low 8 bits, so ASCII text hashes
				// the same as its ASCII bytes.
				bytes[i] = (byte)chars[i];
			}

			byte[] baMd5Hash = md5.digest(bytes);

			StringBuffer sb = new StringBuffer();

			for ( int i = 0; i < baMd5Hash.length ; i ++ )
			{
				// Masking turns a signed byte such as -1 into 255, which becomes "ff".
				int positiveValue = baMd5Hash[i] & 0x000000ff;

				// Pads single-digit values so that 10 becomes "0a" rather than "a", giving every
				// byte two digits.
				if ( positiveValue < 0x10 )
				{
					sb.append("0");
				}

				sb.append(Integer.toHexString(positiveValue));
			}

			return sb.toString();
		}
		else
		{
			return "unknownID";
		}
	}

	public static String getMacAddress(Context context) {
		DebugLog.logInfo("PushGCM", "makeMyMAC()");
		WifiManager mConWifiManager;
		boolean wifiStateOff = false;

		mConWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is turned on when it is off, and wifiStateOff makes sure it is turned off again
		// before returning.
		if (mConWifiManager.isWifiEnabled() == false) {
			mConWifiManager.setWifiEnabled(true);
			wifiStateOff = true;
		}

		WifiManager mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWiFiManager.getConnectionInfo();

		String rtnMac = mWifiInfo.getMacAddress();

		// A missing MAC gives "1" instead of a hash.
		if (rtnMac == null) {
			rtnMac = "1";
		} else {
			rtnMac = md5Hex(rtnMac);
		}

		if (wifiStateOff == true) {
			mConWifiManager.setWifiEnabled(false);
		}

		return rtnMac;
	}
	
	public static void ensureGcmRegistered(Context context)
    { 
    	// 혹시몰라 널체크해준다..
    	if ("service.example/push" == null || "YOUR_GCM_SENDER_ID" == null)
    	{
    		return;
    	}
    	
    	GCMRegistrar.a(context);
		GCMRegistrar.b(context);
		
		final String registrationId = GCMRegistrar.e(context);
		// Registration with the sender id happens only when registrationId is an empty string.
		if (registrationId.equals(""))
		{
			GCMRegistrar.register(context, new String[]{"YOUR_GCM_SENDER_ID"});
		}
    }
}
