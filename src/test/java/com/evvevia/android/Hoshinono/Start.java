package com.evvevia.android.Hoshinono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.evvevia.android_ex.ui.ExDialogWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import server.CarmServer;
import server.PromotionServer;
import server.PushServer;
import server.RewardServer;
import server.TrackingServer;

/**
 * The app's start under its host: boots NovelEngine with the sample game to the title screen (or
 * to a dialog that stops the boot), then plays the inputs given in -Dstart.inputs, and writes a PNG
 * of the screen after the title and after each input (to -Dstart.out, target/start by default);
 * its line names the state, the open screen, the links handed to the browser, the music and sound
 * that play with their volume, and whether the app is finishing. Not part of the test run:
 * README's start command runs it by name.
 * <p>Inputs, separated by commas: "tap X Y" (screen pixels), "swipe X1 Y1 X2 Y2",
 * "hold X Y MS" (a long press of MS ms),
 * "key back|menu|up|down" (to the open screen, if any), "type TEXT" (into the input dialog), "leave" (the app is paused and resumed),
 * "lowmemory", "restart" (the app is left and started again on the same files; then "wait 11" or "wait 23"),
 * "open" (the host runs the screen the game or an open screen started: purchase screen, new-work popup, product list,
 * product page, web page dialog), "press LABEL" (a button of the open screen or its dialog; a screen that closes
 * hands its result back to the game), "page METHOD ARG..." (the open
 * screen's page calls its bridge, e.g. "page onClickBanner Sample2 http://127.0.0.1:8111/list/Sample2"),
 * "start CLASS KEY=VALUE..." (the host starts an Activity by class name with string extras, e.g. "start
 * com.evvevia.android_ex.billing2.TicketStore purchase_item=ticket_01 product_url=file:///android_asset/ex/bll/ticket_01.html";
 * after its Buy, "open" runs the billing stand-in's buy page, which ends the purchase unpaid),
 * "wait STATE" (until the state machine reaches it), "sleep MS", "push TEXT" (GCM delivers a push message; the
 * notification it shows is printed), "notification" (the player taps it; the host runs the screen it opens),
 * "ringer N" (the ringer mode changes: 0 silent, 1 vibrate, 2 normal).
 * While a screen is open, its PNG shows that screen.</p>
 * <p>The stand-in promotion server (stubs/server/PromotionServer) runs on 127.0.0.1:8111 with two works, the
 * stand-in reward servers (stubs/server/RewardServer) on 127.0.0.1:80 with the sample game's ticket and four
 * offer walls, the stand-in CA Reward servers (stubs/server/CarmServer) on 127.0.0.1:80 and :443 with the
 * wall's two ads, the stand-in tracking endpoint (stubs/server/TrackingServer) on 127.0.0.1:80 with the AppDriver
 * wall's site, the stand-in push server (stubs/server/PushServer) on 127.0.0.1:80 as service.example with the
 * same two works.</p>
 * <p>-Dstart.settings=FILE starts (and restarts) with that settings file in place of the sample game's.</p>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		// Screenshots go to target/start unless -Dstart.out is given. mkdirs creates the directory
		// if needed.
		File dir = new File(System.getProperty("start.out", "target/start"));
		dir.mkdirs();
		String inputs = System.getProperty("start.inputs", "").trim();
		String settings = System.getProperty("start.settings");
		PromotionServer promotion = PromotionServer.start(new String[] {"Sample3", "Sample2"});
		RewardServer reward = sampleRewards(RewardServer.start());
		CarmServer carm = sampleWall(CarmServer.start());
		TrackingServer tracking = TrackingServer.start();
		tracking.addSite(4401, "appdriver-secret");
		PushServer push = PushServer.start(new String[] {"Sample3", "Sample2"});
		// A settings file given by -Dstart.settings replaces the sample game's settings for this
		// run.
		final EngineRun run = settings == null ? EngineRun.start() : EngineRun.start(java.nio.file.Files.readAllBytes(new File(settings).toPath()));
		try {
			// the title, or a dialog that stops the boot (the inputs answer it)
			EngineRun.await(new EngineRun.Condition() {
				public boolean holds() {
					return run.loop.stateMachine != null && (run.loop.getCycle() == 11 || run.loop.getCycle() == 80)
							&& run.loop.uiController.isReady();
				}
			}, 60000);
			shot(run, new File(dir, run.loop.getCycle() == 11 ? "00-title.png" : "00-no-title.png"));
			System.out.println("push server: devices registered " + push.devices("Hoshinono"));
			// Inputs are split on every comma, so no single input, "type TEXT" included, can
			// contain one. A blank property plays nothing.
			String[] steps = inputs.length() == 0 ? new String[0] : inputs.split(",");
			for (int i = 0; i < steps.length; i++) {
				String step = steps[i].trim();
				run.play(step);
				// Files are numbered from 01, and runs of non-word characters become "_". Input 1
				// "tap 160 226" is saved as "01-tap_160_226.png", and input 10 gets "10-".
				shot(run, new File(dir, (i < 9 ? "0" : "") + (i + 1) + "-" + step.replaceAll("\\W+", "_") + ".png"));
			}
		} finally {
			run.stop();
			promotion.stop();
			reward.stop();
			carm.stop();
			tracking.stop();
			push.stop();
		}
	}

	/** The sample game's ticket for points and the four offer walls. */
	public static RewardServer sampleRewards(RewardServer reward) {
		reward.addTicket("ticket_01", "Chapter 2", 100);
		// The Java literal "\\n" holds a backslash followed by n, not a line break.
		reward.addWall("GREE", 1, 3, "Install an app\\nfor points");
		reward.addWall("AppDriver", 2, 0, "Closed");
		reward.addWall("CAReward", 3, 2, "Play a game");
		reward.addWall("Metaps", 4, 1, "Answer a survey");
		return reward;
	}

	/**
	 * The CA Reward wall's media (the start's keys) with two ads; the first ad's game is installed on
	 * the device (it opens links of its scheme).
	 */
	public static CarmServer sampleWall(CarmServer carm) {
		carm.addMedia("5501", "6601", "carm-api-key");
		carm.addAd("77", "Star Quest", "starquest");
		carm.addAd("78", "Tile Town", "tiletown");
		// Registering an activity with a VIEW filter for the "starquest" scheme makes links of
		// that scheme resolve. The second ad's scheme has no handler.
		ComponentName game = new ComponentName("com.example.starquest", "com.example.starquest.Main");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(game);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("starquest");
		packages.addIntentFilterForActivity(game, filter);
		return carm;
	}

	private static void shot(EngineRun run, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Activity top = run.top();
		Bitmap bitmap;
		// If a host screen is on top, its window is drawn into a bitmap the size of the game
		// screen. Otherwise the game screen is copied under its lock.
		if (top != null) {
			bitmap = Bitmap.createBitmap(run.screen.getWidth(), run.screen.getHeight(), Bitmap.Config.ARGB_8888);
			top.getWindow().getDecorView().draw(new Canvas(bitmap));
		} else {
			synchronized (run.screen) {
				bitmap = run.screen.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		// the dialogs of the screen (or of the game), over it in the middle
		Canvas canvas = new Canvas(bitmap);
		List dialogs = EngineRun.dialogs(top == null ? run.activity : top);
		for (int i = 0; i < dialogs.size(); i++) {
			View d = ((Dialog) dialogs.get(i)).getWindow().getDecorView();
			canvas.save();
			// Dialogs are centred with integer division. A 280-wide dialog on a 320-wide bitmap is
			// drawn from x 20.
			canvas.translate((bitmap.getWidth() - d.getWidth()) / 2, (bitmap.getHeight() - d.getHeight()) / 2);
			d.draw(canvas);
			canvas.restore();
		}
		// PNG is lossless, so the quality of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Only the most recently posted active notification's text is printed.
		StatusBarNotification[] notes = ((NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getActiveNotifications();
		String links = run.browsed();
		System.out.println("screen: " + file.getAbsolutePath() + " (state " + run.loop.getCycle()
				+ (notes.length == 0 ? "" : "; notification: "
						+ notes[notes.length - 1].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT))
				+ (top == null ? "" : "; " + top.getClass().getSimpleName())
				+ (top instanceof ExDialogWorker ? " " + ((ExDialogWorker) top).webView.getUrl() : "")
				+ (links.length() == 0 ? "" : "; browser: " + links) + sounds(run)
				+ (run.activity.isFinishing() ? "; finishing" : "") + ")");
	}

	/** The music and the page's sound that play, with their volume: "; music: NAME 0.6; se: NAME 0.6". */
	static String sounds(EngineRun run) {
		// Both players are read through private fields, engine, musicPlayer and ambientPlayer.
		// Only players that are playing are listed.
		Object engine = ReflectionHelpers.getField(run.loop.soundPlayer, "engine");
		MediaPlayer music = (MediaPlayer) ReflectionHelpers.getField(engine, "musicPlayer");
		MediaPlayer se = (MediaPlayer) ReflectionHelpers.getField(engine, "ambientPlayer");
		return (music.isPlaying() ? "; music: " + ReflectionHelpers.getField(run.loop.soundPlayer, "currentSound") + " "
				+ shadowOf(music).getLeftVolume() : "")
				+ (se.isPlaying() ? "; se: " + run.loop.dataStore.player.scene.sePath + " " + shadowOf(se).getLeftVolume() : "");
	}
}
