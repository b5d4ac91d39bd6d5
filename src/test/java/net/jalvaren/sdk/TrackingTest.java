package net.jalvaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evvevia.android.Hoshinono.EngineRun;
import com.evvevia.android.Hoshinono.Start;
import com.evvevia.android_ex.reward.RewardMode;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import net.adways.appdriver.sdk.AppDriverPromotionActivity;
import net.jalvaren.sdk.internal.AppConfig;
import net.jalvaren.sdk.internal.TrackerThread;
import net.jalvaren.sdk.internal.TrackingEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import server.RewardServer;
import server.TrackingServer;

/** The AppDriver wall from the wall list, its conversion tracking and its session log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingTest {
	/**
	 * The same key is registered with addSite and passed to trackEvent.
	 */
	static final String KEY = "appdriver-secret";

	/** The tracker threads have ended and the main thread has run what they posted. */
	static void settle() throws InterruptedException {
		// This joins only the tracker threads alive at this snapshot, each for up to 10 seconds; a
		// timeout does not fail here. Callers must make sure the threads have started first.
		Iterator it = Thread.getAllStackTraces().keySet().iterator();
		while (it.hasNext()) {
			Thread t = (Thread) it.next();
			if (t instanceof TrackerThread) {
				t.join(10000);
			}
		}
		// Runs what the tracker threads posted to the main looper, now that they have ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host delivers the intent to the log service. */
	static void deliver(Intent intent) {
		ServiceController c = Robolectric.buildService(LogIntentService.class, intent).create();
		((LogIntentService) c.get()).onHandleIntent(intent);
		// onHandleIntent was called directly on this thread, so its effects are visible as soon as
		// deliver returns.
		c.destroy();
	}

	static Intent command(String command, LogEventData data) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogIntentService.class);
		intent.putExtra("command", command);
		// ex_object is added only for commands that carry data; the stop commands pass null.
		if (data != null) {
			intent.putExtra("ex_object", data);
		}
		return intent;
	}

	/** A browser opens the link and follows its redirects; the last page's status. */
	static int browse(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// getResponseCode sends the request. HttpURLConnection follows redirects between http URLs
		// by default, so this is the last page's status.
		int status = c.getResponseCode();
		c.disconnect();
		return status;
	}

	static String events(JSONObject session) throws Exception {
		JSONArray a = session.getJSONArray("event");
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < a.length(); i++) {
			// Names are joined by ", ", e.g. "Session Start, Session Stop"; a missing event array
			// throws.
			names.append(i > 0 ? ", " : "").append(a.getJSONObject(i).getString("event"));
		}
		return names.toString();
	}

	@Test
	public void offersRowTwoOpensTheAppDriverWallWithItsKeys() throws Exception {
		TrackingServer tracking = TrackingServer.start();
		tracking.addSite(4401, KEY);
		RewardServer server = Start.sampleRewards(RewardServer.start());
		EngineRun run = EngineRun.start();
		try {
			assertTrue(run.awaitCycle(11, 60000));
			// a conversion that an earlier run recorded and did not get to open
			FileOutputStream out = run.activity.openFileOutput("appdriver_1_install_incomplete_data", Context.MODE_PRIVATE);
			out.write("{\"tracking_mode\":1,\"advertisement\":\"install\",\"advertisement_type\":0,\"timestamp\":1}".getBytes("UTF-8"));
			out.close();

			run.playAll("exchange ticket_01, open, press Offers, press Offers 2");
			Activity reward = run.top();
			settle();
			// the browser (last started, below) and the wall
			Intent browser = shadowOf(reward).getNextStartedActivity();
			Intent wall = shadowOf(reward).getNextStartedActivity();
			assertEquals(AppDriverPromotionActivity.class.getName(), wall.getComponent().getClassName());
			// Exactly one activity resolves, so the wall is declared in the manifest.
			assertTrue("in the manifest", reward.getPackageManager().queryIntentActivities(wall, 0).size() == 1);
			assertEquals(3301, wall.getIntExtra("MEDIA_ID", 0));
			assertEquals(RewardMode.myImei + "@" + RewardMode.myMac + "@3@Hoshinono@@" + RewardMode.myMac.substring(0, 5),
					wall.getStringExtra("IDENTIFIER"));
			assertEquals(4401, AppConfig.appId);
			assertEquals(KEY, AppConfig.siteKey);

			// the tracker replayed the event: the browser opens its link, which the endpoint records
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://tracking.example/cv?site_id=4401&advertisement=install&"));
			assertEquals(200, browse(browser.getDataString()));
			// Entries read site, kind, advertisement, click id. This launch had no click id, hence
			// null.
			assertEquals(Arrays.asList(new String[] {"4401 cv install null"}), tracking.events());
			assertFalse(reward.getFileStreamPath("appdriver_1_install_incomplete_data").exists());
			run.playAll("press Cancel, wait 11");
		} finally {
			run.stop();
			server.stop();
			tracking.stop();
		}
	}

	@Test
	public void trackEventOpensTheClickAndConversionOncePerClick() throws Exception {
		TrackingServer tracking = TrackingServer.start();
		tracking.addSite(4401, KEY);
		try {
			// the app started from an ad's click link, then started again by hand, then from a second click
			Activity clicked = Robolectric.buildActivity(Activity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("app://launch/?click_id=c1"))).create().get();
			// a file that an SDK of another tracking mode left is passed over
			FileOutputStream out = clicked.openFileOutput("appdriver_9_x_incomplete_data", Context.MODE_PRIVATE);
			// This mode-9 file is left alone: the click yields exactly two events below.
			out.write("{\"tracking_mode\":9,\"advertisement\":\"x\",\"advertisement_type\":0,\"timestamp\":0}".getBytes("UTF-8"));
			out.close();
			AppDriverBridge.trackEvent(clicked, 4401, KEY, 3);
			settle();
			Intent browser = shadowOf(clicked).getNextStartedActivity();
			assertEquals(200, browse(browser.getDataString()));
			ArrayList events = tracking.events();
			assertEquals(2, events.size());
			assertTrue(events.contains("4401 cv install c1"));
			assertTrue(events.contains("4401 gyro  c1"));

			Activity plain = Robolectric.buildActivity(Activity.class).create().get();
			AppDriverBridge.trackEvent(plain, 4401, KEY, 3);
			settle();
			// There is no click id here and c1 was already tracked, so nothing is opened.
			assertNull("both were opened", shadowOf(plain).getNextStartedActivity());

			Activity again = Robolectric.buildActivity(Activity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("app://launch/?click_id=c2"))).create().get();
			AppDriverBridge.trackEvent(again, 4401, KEY, 3);
			settle();
			assertEquals(200, browse(shadowOf(again).getNextStartedActivity().getDataString()));
			// Events are kept in order, so c2's conversion is the third.
			assertEquals("4401 cv install c2", tracking.events().get(2));
			assertEquals(3, tracking.events().size());

			// a click tracked from a thread without a looper (a game engine's own thread)
			final Activity third = Robolectric.buildActivity(Activity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("app://launch/?click_id=c3"))).create().get();
			Thread caller = new Thread() {
				public void run() {
					AppDriverBridge.trackEvent(third, 4401, KEY, 3);
				}
			};
			caller.start();
			// The caller is joined before settle so the tracker threads exist when settle takes
			// its snapshot.
			caller.join();
			settle();
			assertEquals(200, browse(shadowOf(third).getNextStartedActivity().getDataString()));
			assertEquals("4401 cv install c3", tracking.events().get(3));
		} finally {
			tracking.stop();
		}
	}

	@Test
	public void theSessionAndItsCommandsReachTheEndpoint() throws Exception {
		TrackingServer tracking = TrackingServer.start();
		tracking.addSite(4401, KEY);
		Application app = RuntimeEnvironment.getApplication();
		try {
			// the session bit: the SDK asks the host to start its log service with "startSession"
			AppDriverBridge.trackEvent(app, 4401, KEY, 4);
			settle();
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals("startSession", start.getStringExtra("command"));
			deliver(start);
			ArrayList ids = tracking.sessions(4401);
			assertEquals(1, ids.size());
			String id = (String) ids.get(0);
			JSONObject session = tracking.session(id);
			assertEquals("Session Start", events(session));
			// "1" while the session is open; the key is gone once it stops.
			assertEquals("1", session.getString("is_incompleted"));

			// events are kept in the session's file until the session is sent
			deliver(command("logEvent", new LogEventData("Chapter 2", null)));
			HashMap info = new HashMap();
			info.put("points", "100");
			deliver(command("logEvents", new LogEventData("Exchange", info)));
			deliver(command("logError", new LogEventData("E1", "no ticket", new IllegalStateException("gone"))));
			// Only the start was posted; the three log commands were kept, not sent.
			assertEquals(1, tracking.posts(id));

			// stopSession stops only an app that is no longer in front
			ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
					app.getPackageName(), android.os.Process.myPid(), null);
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo[] {process}));
			// The app is in front, so stopSession does nothing and the post count stays 1.
			deliver(command("stopSession", null));
			assertEquals(1, tracking.posts(id));
			// Cached counts as no longer in front, so this stopSession sends the session.
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
			deliver(command("stopSession", null));
			session = tracking.session(id);
			assertEquals(2, tracking.posts(id));
			assertEquals("Session Start, Chapter 2, Exchange, Error, Session Stop", events(session));
			assertFalse(session.has("is_incompleted"));
			assertEquals("100", session.getJSONArray("event").getJSONObject(2).getJSONObject("info").getString("points"));
			JSONObject error = session.getJSONArray("event").getJSONObject(3).getJSONObject("info");
			// name is the exception's toString and reason is its message, hence "gone" twice.
			assertEquals("E1 no ticket java.lang.IllegalStateException: gone gone", error.getString("errID") + " "
					+ error.getString("message") + " " + error.getString("name") + " " + error.getString("reason"));
			assertEquals("127.0.0.1", session.getString("ip"));

			// the next session starts with the address the endpoint saw; forceStopSession stops it at once
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			deliver(command("startSession", null));
			// forceStopSession stops the session even though the process is in front again.
			deliver(command("forceStopSession", null));
			ids = tracking.sessions(4401);
			assertEquals(2, ids.size());
			// id is a String, so this is remove(Object), not removal by index.
			ids.remove(id);
			session = tracking.session((String) ids.get(0));
			assertEquals("Session Start, Session Stop", events(session));
			assertEquals("127.0.0.1", session.getString("ip"));
			assertEquals(2, tracking.posts((String) ids.get(0)));
		} finally {
			tracking.stop();
		}
	}

	@Test
	public void sessionsLeftUnsentAreSentOnceEach() throws Exception {
		TrackingServer tracking = TrackingServer.start();
		Application app = RuntimeEnvironment.getApplication();
		try {
			// ten sessions while the endpoint does not yet know the site: each is refused and kept
			AppDriverBridge.trackEvent(app, 4401, KEY, 0);
			settle();
			for (int i = 0; i < 10; i++) {
				deliver(command("startSession", null));
				deliver(command("forceStopSession", null));
			}
			assertEquals(0, tracking.sessions(4401).size());

			// the next session sends the ten kept ones (ten at most), then itself when it stops
			tracking.addSite(4401, KEY);
			deliver(command("startSession", null));
			// All ten kept sessions are sent when the next one starts. The new one is sent only at
			// its stop, making 11.
			assertEquals(10, tracking.sessions(4401).size());
			deliver(command("forceStopSession", null));
			ArrayList ids = tracking.sessions(4401);
			assertEquals(11, ids.size());
			for (int i = 0; i < ids.size(); i++) {
				// Each id was posted once: kept sessions are not sent again.
				assertEquals(1, tracking.posts((String) ids.get(i)));
			}
			assertTrue("none left", TrackingEvent.listSessionFiles().isEmpty());
		} finally {
			tracking.stop();
		}
	}
}
