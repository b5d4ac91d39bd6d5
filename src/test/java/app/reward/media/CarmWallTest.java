package app.reward.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.reward.security.UuidCipher;

import com.evvevia.android.Hoshinono.EngineRun;
import com.evvevia.android.Hoshinono.Start;
import com.evvevia.android_ex.reward.RewardMode;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.CarmServer;
import server.RewardServer;

/** The CA Reward wall: launched from the wall list, an ad's Play reports the action with the device's uuid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarmWallTest {
	/**
	 * The ad detail page; the ad number is appended, as in DETAIL + "77".
	 */
	static final String DETAIL = "http://web.adnetwork.example/spg/spnew/5501/6601/detail.php?ad=";

	/** The wall's layout: its web view, once set up. */
	static ViewGroup layout(CarmIntentActivity wall) {
		// The first child of the content view is the wall's layout. On a rooted device it has no
		// children.
		return (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The wall's page follows the link, as on a tap, and the work it starts in the background ends. */
	static void follow(CarmIntentActivity wall, String url) {
		WebView view = (WebView) layout(wall).getChildAt(0);
		// Calls the client directly, as a tap would, instead of loading the page.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		// Waits for the background work the link started, so the assertions see its result.
		EngineRun.settleTasks();
	}

	static String stored(Context c) {
		// Gives "" when the device holds no uuid.
		return c.getSharedPreferences("CAReward_Media", Context.MODE_PRIVATE).getString("CARMUid", "");
	}

	static String user() {
		// Expected user id: imei@mac@3@Hoshinono@@ followed by the mac's first five characters.
		// myMac must have at least five.
		return RewardMode.myImei + "@" + RewardMode.myMac + "@3@Hoshinono@@" + RewardMode.myMac.substring(0, 5);
	}

	/** Opens the wall from the reward screen's wall list (row 3). */
	static CarmIntentActivity open(EngineRun run) {
		assertTrue(run.awaitCycle(11, 60000));
		run.playAll("exchange ticket_01, open, press Offers, press Offers 3, open");
		// The wall is the activity on top after the last "open".
		return (CarmIntentActivity) run.top();
	}

	@Test
	public void wallFromTheListReportsThePlayedAd() throws Exception {
		RewardServer reward = Start.sampleRewards(RewardServer.start());
		CarmServer server = Start.sampleWall(CarmServer.start());
		EngineRun run = EngineRun.start();
		try {
			CarmIntentActivity wall = open(run);
			Intent intent = wall.getIntent();
			assertEquals("http://car.mobadme.jp/spg/spnew/5501/6601/index.php", intent.getStringExtra("url"));
			assertEquals(user(), intent.getStringExtra("user_id"));
			assertEquals("carm-api-key", intent.getStringExtra("api_key"));
			assertEquals("carm-app-key", intent.getStringExtra("app_key"));

			// the player opens an ad's page in the wall and plays it: the afid, a new uuid (kept on the
			// device and by the server, dated by the server's clock in Japan time), the action, the game
			run.playAll("link Star Quest, link Play now");
			WebView view = (WebView) layout(wall).getChildAt(0);
			assertEquals(DETAIL + "77", shadowOf(view).getLastLoadedUrl());
			String af = server.afid(user(), "77");
			String[] uuid = server.uuid("3", "5501", user());
			// The device and the server hold the same uuid.
			assertEquals(stored(wall), uuid[0]);
			// The uuid is URL-encoded before decryption; its plain text ends with "_" and the
			// server's date.
			assertTrue(new UuidCipher().decrypt(URLEncoder.encode(uuid[0], "UTF-8")).endsWith("_" + uuid[1]));
			SimpleDateFormat japan = new SimpleDateFormat("yyyyMMddHHmmss");
			japan.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
			// The date is read in GMT+9 and must be within two minutes of now.
			assertTrue(Math.abs(japan.parse(uuid[1]).getTime() - System.currentTimeMillis()) < 120000);
			assertEquals(1, server.actions().size());
			// An action is the ad, the afid and the uuid, joined by spaces.
			assertEquals("77 " + af + " " + uuid[0], join((String[]) server.actions().get(0)));
			Intent game = shadowOf(wall).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, game.getAction());
			assertEquals("starquest://start", game.getDataString());

			// played again: the same uuid, and the action stays one
			run.play("link Play now");
			assertEquals(uuid[0], stored(wall));
			assertEquals(1, server.actions().size());
		} finally {
			run.stop();
			reward.stop();
			server.stop();
		}
	}

	static String join(String[] a) {
		return a[0] + " " + a[1] + " " + a[2];
	}

	@Test
	public void uuidKeyAndGates() throws Exception {
		RewardServer reward = Start.sampleRewards(RewardServer.start());
		CarmServer server = Start.sampleWall(CarmServer.start());
		EngineRun run = EngineRun.start();
		try {
			CarmIntentActivity wall = open(run);
			run.play("link Star Quest");
			String user = user();

			// a key the server does not know: no afid, nothing stored or reported
			server.addMedia("5501", "6601", "another-key");
			follow(wall, "starquest-nosdk://start");
			assertNull(server.afid(user, "77"));
			assertNull(server.uuid("3", "5501", user));
			assertEquals("", stored(wall));
			server.addMedia("5501", "6601", "carm-api-key");

			// a game that is not on the device: nothing asked
			follow(wall, DETAIL + "78");
			follow(wall, "tiletown-nosdk://start");
			assertNull(server.afid(user, "78"));

			// a detail page without its ad: nothing asked
			follow(wall, DETAIL.substring(0, DETAIL.indexOf('?')));
			follow(wall, "starquest-nosdk://start");
			assertNull(server.afid(user, "77"));

			// the server's uuid and none on the device (a new install): the device takes it
			String serverUuid = cipher("9d1c7e44-1b0a-4c55-a7f3-3e2b8c6d1f00_20240105100000");
			server.putUuid("3", "5501", user, serverUuid, "20240105100000");
			follow(wall, DETAIL + "77");
			follow(wall, "starquest-nosdk://start");
			assertEquals(serverUuid, stored(wall));
			assertEquals(serverUuid, ((String[]) server.actions().get(0))[2]);

			// two different: the older one wins on both sides
			String older = cipher("0b6e2f1a-93c4-4d7e-8a21-5f4c3b2a1908_20231201090000");
			// The device holds the older uuid, and the server's copy is moved to it, date
			// included.
			prefs(wall).putString("CARMUid", older).commit();
			follow(wall, "starquest-nosdk://start");
			assertEquals(older, server.uuid("3", "5501", user)[0]);
			assertEquals("20231201090000", server.uuid("3", "5501", user)[1]);
			// Now the device holds the newer uuid, and it is moved back to the older one.
			prefs(wall).putString("CARMUid", serverUuid).commit();
			follow(wall, "starquest-nosdk://start");
			assertEquals(older, stored(wall));

			// the servers slow to answer: the tap returns at once, and the device gets the uuid after
			prefs(wall).remove("CARMUid").commit();
			WebView view = (WebView) layout(wall).getChildAt(0);
			long tap = System.currentTimeMillis();
			// The tap is timed while this thread holds the server's monitor; it must return within
			// 5 seconds.
			synchronized (server) {
				shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "starquest-nosdk://start");
				assertTrue(System.currentTimeMillis() - tap < 5000);
			}
			// Once the monitor is released, the background work is awaited, and the device ends up
			// with the server's older uuid.
			EngineRun.settleTasks();
			assertEquals(older, stored(wall));

			// a rooted device: the wall sets up nothing
			PackageInfo su = new PackageInfo();
			su.packageName = "eu.chainfire.supersu";
			shadowOf(wall.getPackageManager()).installPackage(su);
			// A new wall is built after the su package is installed; its layout must stay empty.
			CarmIntentActivity rooted = Robolectric.buildActivity(CarmIntentActivity.class, wall.getIntent()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, layout(rooted).getChildCount());
		} finally {
			run.stop();
			reward.stop();
			server.stop();
		}
	}

	@Test
	public void aLongAnswerIsReadWhole() throws Exception {
		CarmServer server = Start.sampleWall(CarmServer.start());
		try {
			// Twenty ads push the page past 1024 characters, and it must still end with the
			// closing tags.
			for (int i = 0; i < 20; i++) {
				server.addAd(String.valueOf(100 + i), "Game " + i, "game" + i);
			}
			String page = new CarmCommon().getHttpResult("http://car.mobadme.jp/spg/spnew/5501/6601/index.php", 10000);
			assertTrue(page, page.length() > 1024 && page.endsWith("</ul></body></html>"));
		} finally {
			server.stop();
		}
	}

	static String cipher(String plain) throws Exception {
		// The decoded form is the one the device and the server store.
		return java.net.URLDecoder.decode(UuidCipher.encrypt(plain), "UTF-8");
	}

	static SharedPreferences.Editor prefs(Context c) {
		return c.getSharedPreferences("CAReward_Media", Context.MODE_PRIVATE).edit();
	}
}
