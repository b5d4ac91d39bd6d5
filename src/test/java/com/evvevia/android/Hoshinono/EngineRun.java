package com.evvevia.android.Hoshinono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.MarketBillingService;

import com.cyrodor.android.graphics.PageView;
import com.cyrodor.android.graphics.ViewHost;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.ui.InputDialogWorker;
import com.evvevia.android_ex.reward.RewardWallWorker;
import com.evvevia.android_ex.reward.RewardMode;
import com.evvevia.android_ex.ui.ExDialogWorker;
import com.evvevia.android_ex.billing.BillingService;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game as the host does: constructs NovelEngine, hands it the sample game's settings,
 * creates and resumes it, gives PageView a surface that draws into a bitmap and reports the
 * surface change. The loop and render threads are the engine's own.
 * Never destroy the activity (MainActivity.onDestroy ends the JVM).
 */
public final class EngineRun {
	public ActivityController controller;
	public NovelEngine activity;
	public MainLoop loop;
	/** What the surface shows. */
	public Bitmap screen;
	/** The extension screens the host runs over the game, the top one last. */
	public ArrayList screens = new ArrayList();

	/** An extension screen: its controller, the activity that started it, and how. */
	static final class Screen {
		ActivityController controller;
		Activity from;
		ShadowActivity.IntentForResult started;
	}
	/** How many of the started services the host has gone through. */
	int servicesSeen;
	/** The settings the run started with (a restart boots with them again). */
	byte[] settings;
	/** The links handed to the browser or the store that browsed() has named. */
	Set named = new HashSet();

	/** A surface holder whose canvas draws into a bitmap. */
	static final class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		/**
		 * Every lock draws into the same bitmap, so screen holds the last frame drawn and unlock
		 * has nothing to post.
		 */
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		/**
		 * The dirty rectangle is ignored, and the canvas covers the whole bitmap.
		 */
		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(bitmap);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}

	/** The offer walls' account keys (NAME@value..., comma-separated), which the start supplies with the settings. */
	public static final String WALL_KEYS = "GREE@1201@gree-app-key@gree-secret,APPDRIVER@3301@4401@appdriver-secret,"
			+ "METAPS@metaps-user@metaps-app-key@metaps-secret,CAREWARD@5501@6601@carm-api-key@carm-app-key";

	/** The sample game's settings (key TAB value lines), which the start supplies. */
	static byte[] readSettings() {
		try {
			InputStream in = EngineRun.class.getResourceAsStream("/sample-settings.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read() returns -1 at the end of the stream, which ends the loop; an IOException is
			// rethrown unchecked.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static EngineRun start() {
		return start(readSettings());
	}

	/** Starts with the given settings text in place of the sample game's. */
	public static EngineRun start(byte[] text) {
		// Set before anything of the engine is built.
		RewardMode.appSdkConfig = WALL_KEYS;
		// the host plays every sound asset (a minute long)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		EngineRun run = new EngineRun();
		run.settings = text;
		run.controller = Robolectric.buildActivity(NovelEngine.class);
		run.activity = (NovelEngine) run.controller.get();
		// Each byte goes into one int with Java's sign extension, so 0xE3 becomes -29.
		int[] data = new int[text.length];
		for (int i = 0; i < text.length; i++) {
			data[i] = text[i];
		}
		// Handed over before create(), so the engine boots with these settings.
		ConfigStore.setEncodedData(data);
		// Counted before create(), so services started by an earlier run in this JVM are not run
		// again by runServices.
		run.servicesSeen = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
		run.controller.create();
		run.loop = run.activity.mainLoop;

		// the device's id, the host's network (Wi-Fi, connected) and Google Play's billing services (stubs/)
		Settings.Secure.putString(run.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a1c2e9b7d4a60");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name that getTypeName() returns.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		Application app = run.activity.getApplication();
		// A bind to this intent reaches the stub service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(app, MarketBillingService.class),
				Robolectric.buildService(MarketBillingService.class).create().get().onBind(null));
		// and its billing v3 service
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, InAppBillingService.class),
				Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));

		// PageView's holder is replaced by one that draws into screen; the fake holder is kept
		// only for the callbacks registered on it.
		PageView view = ViewHost.pageView;
		ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		android.util.DisplayMetrics metrics = run.activity.getResources().getDisplayMetrics();
		// Sized from the display metrics, the same size reported to surfaceChanged below.
		run.screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		view.holder = new BitmapHolder(run.screen);

		run.controller.start().resume();
		// The callbacks are read after resume, so ones registered during start and resume are
		// included.
		Iterator it = fake.getCallbacks().iterator();
		while (it.hasNext()) {
			SurfaceHolder.Callback callback = (SurfaceHolder.Callback) it.next();
			callback.surfaceCreated(fake);
			// Created and then changed, in that order; RGB_565 is only the format passed on.
			callback.surfaceChanged(fake, PixelFormat.RGB_565, metrics.widthPixels, metrics.heightPixels);
		}
		// the broadcasts of the boot (the push registration) reach the services they start
		run.runServices();
		return run;
	}

	/** Stops the screens left open (a reward screen's thread runs while it is started) and pauses the activity, which stops the loop and render threads. */
	public void stop() {
		// Screens stop from the top down, the reverse of the order they opened.
		while (!screens.isEmpty()) {
			((Screen) screens.remove(screens.size() - 1)).controller.pause().stop();
		}
		// The activity is only paused, never destroyed.
		controller.pause();
	}

	/** Runs the main looper until the condition holds; false on timeout. */
	public static boolean await(Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The main looper runs every 10 ms. The final check after the deadline still counts a
		// condition that came true during the last sleep.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return condition.holds();
	}

	/**
	 * Plays one input as a player would: "tap X Y" (screen pixels), "swipe X1 Y1 X2 Y2",
	 * "hold X Y MS" (a long press),
	 * "key back|menu|up|down" (to the open screen, if any), "type TEXT" (into the input dialog), "leave" (pause and resume),
	 * "lowmemory", "restart" (a second NovelEngine; then wait for its state), "open" (the screen the game
	 * or an open screen started, e.g. the purchase screen), "press LABEL" (a button of the open screen
	 * or of its dialog; a screen that closes hands its result back), "page METHOD ARG..." (the
	 * open screen's page calls its bridge), "link TEXT" (the player taps that link on the open screen's
	 * web page), "exchange TICKET" (the reward wall opened for that ticket,
	 * RewardWallWorker.launchReward), "start CLASS KEY=VALUE..." (the host starts that Activity with
	 * those extras and runs it), "wait STATE" (until the state machine reaches it), "sleep MS",
	 * "push TEXT" (GCM delivers a push message), "notification" (the player taps the newest
	 * notification; the host runs the screen it opens), "ringer N" (the ringer mode changes to N);
	 * then lets the engine settle.
	 */
	public void play(String step) {
		// The step splits on runs of whitespace; press, link and push take the rest of the step,
		// so their text may contain spaces.
		String[] a = step.trim().split("\\s+");
		if (a[0].equals("tap")) {
			// A tap is a down and an up at the same point, with no move between them.
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
		} else if (a[0].equals("swipe")) {
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			// One move straight to the end point, then the up there.
			touch(MotionEvent.ACTION_MOVE, a[3], a[4]);
			touch(MotionEvent.ACTION_UP, a[3], a[4]);
		} else if (a[0].equals("hold")) {
			// a long press: down, held for MS without moving, then up
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			// The deadline is fixed before the wait. await runs the main looper during the hold
			// and gets 1 s beyond the deadline.
			final long up = System.currentTimeMillis() + Long.parseLong(a[3]);
			await(new Condition() {
				public boolean holds() {
					return System.currentTimeMillis() >= up;
				}
			}, Long.parseLong(a[3]) + 1000);
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
		} else if (a[0].equals("key")) {
			// Any name other than back, menu or up sends volume down.
			int code = a[1].equals("back") ? KeyEvent.KEYCODE_BACK : a[1].equals("menu") ? KeyEvent.KEYCODE_MENU
					: a[1].equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
			// Keys go to the top screen when one is open, and to the game otherwise.
			Activity to = screens.isEmpty() ? activity : top();
			to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (a[0].equals("type")) {
			// the host runs the input dialog the engine started, the player types and decides, and
			// comes back to the game
			Robolectric.buildActivity(InputDialogWorker.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
			// Also takes the start off the plain started-activity list, which records the same
			// start.
			shadowOf(activity).getNextStartedActivity();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(a.length > 1 ? a[1] : "");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Pausing and resuming brings the game back to the foreground after the dialog.
			controller.pause().resume();
		} else if (a[0].equals("leave")) {
			// the player leaves the app and comes back
			controller.pause().resume();
		} else if (a[0].equals("lowmemory")) {
			activity.onLowMemory();
		} else if (a[0].equals("restart")) {
			// the player leaves the app and starts it again: a second NovelEngine on the same files
			stop();
			EngineRun next = start(settings);
			// Fields are copied onto this object so callers holding it keep working; screens,
			// named and settings stay as they are.
			controller = next.controller;
			activity = next.activity;
			loop = next.loop;
			screen = next.screen;
			servicesSeen = next.servicesSeen;
		} else if (a[0].equals("open")) {
			open();
		} else if (a[0].equals("press")) {
			// substring(5) drops "press", and the trim removes the spaces after it.
			press(step.trim().substring(5).trim());
		} else if (a[0].equals("page")) {
			page(a);
		} else if (a[0].equals("link")) {
			link(step.trim().substring(4).trim());
		} else if (a[0].equals("exchange")) {
			// the ticket offered for reward points (nothing in the game offers it yet)
			RewardWallWorker.launchReward(a[1], activity);
		} else if (a[0].equals("start")) {
			Intent intent = new Intent().setClassName(activity, a[1]);
			for (int i = 2; i < a.length; i++) {
				// Each extra is a KEY=VALUE word split at its first '='; a word with no '='
				// throws.
				intent.putExtra(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
			}
			activity.startActivity(intent);
			open();
		} else if (a[0].equals("push")) {
			// GCM delivers a push message (the text after "push") to the registered app
			Bundle data = new Bundle();
			data.putString("message", step.trim().substring(4).trim());
			GCMRegistrar.send(activity, data);
			// Runs the GCM service that the delivery starts.
			runServices();
		} else if (a[0].equals("notification")) {
			// the player taps the newest notification: it goes (auto-cancel), the host runs the screen it opens
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			StatusBarNotification[] shown = manager.getActiveNotifications();
			if (shown.length == 0) {
				throw new AssertionError("no notification");
			}
			// The last active notification is taken as the newest.
			StatusBarNotification last = shown[shown.length - 1];
			try {
				last.getNotification().contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
				throw new RuntimeException(e);
			}
			if ((last.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				// Sending the intent does not remove the notification, so auto-cancel is applied
				// here.
				manager.cancel(last.getTag(), last.getId());
			}
			open();
		} else if (a[0].equals("ringer")) {
			// the player switches the phone's ringer mode (0 silent, 1 vibrate, 2 normal)
			activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
					.putExtra(AudioManager.EXTRA_RINGER_MODE, Integer.parseInt(a[1])));
		} else if (a[0].equals("wait")) {
			if (!awaitCycle(Integer.parseInt(a[1]), 30000)) {
				// The limit is 30 s, and the failure names the state actually reached.
				throw new AssertionError("state " + a[1] + " not reached; state " + loop.getCycle());
			}
		} else if (!a[0].equals("sleep")) {
			throw new IllegalArgumentException("unknown input: " + a[0]);
		}
		// Settling lasts at least 1 s (MS for sleep), then until a screen is open or the game's
		// buttons take input. If that never holds, play still returns after 5 s more.
		final long until = System.currentTimeMillis() + (a[0].equals("sleep") ? Long.parseLong(a[1]) : 1000);
		await(new Condition() {
			public boolean holds() {
				return System.currentTimeMillis() >= until && (!screens.isEmpty() || loop.uiController.isReady());
			}
		}, until - System.currentTimeMillis() + 5000);
	}

	/** The open extension screen, or null. */
	public Activity top() {
		return screens.isEmpty() ? null : (Activity) ((Screen) screens.get(screens.size() - 1)).controller.get();
	}

	/**
	 * The host runs the Activity that the game or an open screen started last (a link for the
	 * browser or the store is none: see browsed()), and the services its start sends for; the game
	 * pauses under the first screen. A page that closes at once is not kept.
	 */
	void open() {
		final Screen s = new Screen();
		if (!await(new Condition() {
			public boolean holds() {
				// Looks from the top screen down to the game (i == 0) and takes the first queued
				// start that names a component; a start with no component, such as a link, is
				// taken off and skipped.
				for (int i = screens.size(); i >= 0 && s.started == null; i--) {
					s.from = i == 0 ? activity : (Activity) ((Screen) screens.get(i - 1)).controller.get();
					s.started = shadowOf(s.from).getNextStartedActivityForResult();
					if (s.started != null && s.started.intent.getComponent() == null) {
						s.started = null;
					}
				}
				return s.started != null;
			}
		}, 30000)) {
			throw new AssertionError("no screen was started; state " + loop.getCycle());
		}
		// Takes the same start off the plain started-activity list as well.
		shadowOf(s.from).getNextStartedActivity();
		// Only the first screen pauses the game; screens over it leave the game paused.
		if (screens.isEmpty()) {
			controller.pause();
		}
		try {
			// setup() takes the screen from create through resume and makes it visible, with the
			// intent it was started with.
			s.controller = Robolectric.buildActivity(Class.forName(s.started.intent.getComponent().getClassName())
					.asSubclass(Activity.class), s.started.intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Activity started = (Activity) s.controller.get();
		// A screen that finished during setup answered at once and is not kept.
		if (started.isFinishing()) {
			// a page that answers at once (Play's buy page) answers the request of the intent sender
			ShadowActivity.IntentSenderRequest request = shadowOf(s.from).getLastIntentSenderRequest();
			// A negative request code means that no result is expected.
			if (request != null && request.requestCode >= 0) {
				shadowOf(s.from).callOnActivityResult(request.requestCode, shadowOf(started).getResultCode(),
						shadowOf(started).getResultIntent());
			}
			s.controller.pause().stop().destroy();
			if (screens.isEmpty()) {
				// The game resumes only if it was paused for this screen.
				controller.resume();
			}
		} else {
			screens.add(s);
		}
		// Runs the services that the screen's start sent for.
		runServices();
	}

	/** The dialogs that the activity shows, the newest last. */
	public static List dialogs(Activity owner) {
		ArrayList list = new ArrayList();
		List shown = ShadowDialog.getShownDialogs();
		for (int i = 0; i < shown.size(); i++) {
			Dialog d = (Dialog) shown.get(i);
			Context c = d.getContext();
			// Unwraps context wrappers down to the activity, so dialogs of other activities are
			// left out.
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && c == owner) {
				list.add(d);
			}
		}
		return list;
	}

	/**
	 * The links (ACTION_VIEW) that the app handed to the browser or the store since the last call,
	 * as a device opens them, separated by spaces; "" when none.
	 */
	public String browsed() {
		List started = (List) ReflectionHelpers.getField(
				ReflectionHelpers.callStaticMethod(ShadowContextWrapper.class, "getShadowInstrumentation"), "startedActivities");
		StringBuffer links = new StringBuffer();
		for (int i = 0; i < started.size(); i++) {
			Intent intent = (Intent) started.get(i);
			// named holds the Intent objects already reported; add() returns false for those, so
			// each link is reported by one call only.
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getComponent() == null && named.add(intent)) {
				links.append(links.length() == 0 ? "" : " ").append(intent.getDataString());
			}
		}
		return links.toString();
	}

	/**
	 * The player presses the button with that label (a disabled one does nothing) or taps the list
	 * row that shows it, on the newest dialog of the open screen (or of the game) that has one, or
	 * else on the open screen; the services it sends for run. When the screen closes, the host
	 * stops it, its result goes to the activity that started it for one, and the game resumes
	 * under the last.
	 */
	void press(String label) {
		Activity top = screens.isEmpty() ? activity : top();
		ArrayList windows = new ArrayList();
		List shown = dialogs(top);
		// Dialogs are searched newest first, and the screen itself last.
		for (int i = shown.size() - 1; i >= 0; i--) {
			windows.add(((Dialog) shown.get(i)).getWindow().getDecorView());
		}
		windows.add(top.getWindow().getDecorView());
		View button = null;
		for (int w = 0; w < windows.size() && button == null; w++) {
			// Within a window, a button is looked for before list rows.
			button = find((View) windows.get(w), Button.class, label);
			ListView list = (ListView) find((View) windows.get(w), ListView.class, null);
			for (int i = 0; button == null && list != null && i < list.getChildCount(); i++) {
				if (find(list.getChildAt(i), TextView.class, label) != null) {
					// The row is stored in button, which ends the search; it is no Button, so the
					// click below does not apply to it.
					list.performItemClick(button = list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				}
			}
			// A disabled button still counts as found, so no error is raised, but it is not
			// clicked.
			if (button instanceof Button && button.isEnabled()) {
				button.performClick();
			}
		}
		if (button == null) {
			throw new AssertionError("no button " + label + " on " + top.getClass().getSimpleName());
		}
		runServices();
		// Only an extension screen is closed here; when no screen is open, the game activity is
		// left as it is.
		if (top.isFinishing() && !screens.isEmpty()) {
			Screen s = (Screen) screens.remove(screens.size() - 1);
			s.controller.pause().stop().destroy();
			if (s.started.requestCode >= 0) {
				// The result goes back to the activity that started the screen, with the intent it
				// was started with.
				shadowOf(s.from).receiveResult(s.started.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			}
			if (screens.isEmpty()) {
				controller.resume();
			}
		}
	}

	/** The shown view of that type in the view tree with that label (any label when null). */
	static View find(View view, Class type, String label) {
		// Depth-first in child order, so the first match wins. Labels compare ignoring case, and a
		// non-null label needs a type that is a TextView.
		if (type.isInstance(view) && view.isShown()
				&& (label == null || ((TextView) view).getText().toString().equalsIgnoreCase(label))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type, label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The open screen's page calls METHOD(ARG...) of its bridge (window.android), as its script would. */
	void page(String[] a) {
		// The top screen must be an ExDialogWorker; the bridge is the object registered on its web
		// view as "android".
		Object bridge = shadowOf(((ExDialogWorker) top()).webView).getJavascriptInterface("android");
		// Every argument is a String, so "page buy 3" looks up buy(String) and passes "3".
		Class[] types = new Class[a.length - 2];
		Object[] args = new Object[a.length - 2];
		for (int i = 0; i < types.length; i++) {
			types[i] = String.class;
			args[i] = a[i + 2];
		}
		try {
			Method method = bridge.getClass().getMethod(a[1], types);
			// Needed when the bridge's class is not public, even though the method is.
			method.setAccessible(true);
			method.invoke(bridge, args);
		} catch (Exception e) {
			// Failures, including an exception thrown by the method itself, are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
		// Runs what the call posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The player taps the link with that text on the open screen's web page (its web view loads nothing
	 * here; the page comes from its server): the web view's client decides as on a tap, and a link that
	 * it keeps in the web view is loaded there; what the tap starts in the background ends.
	 */
	void link(String text) {
		final WebView[] view = new WebView[1];
		await(new Condition() {
			public boolean holds() {
				view[0] = (WebView) find(top().getWindow().getDecorView(), WebView.class, null);
				return view[0] != null && shadowOf(view[0]).getLastLoadedUrl() != null;
			}
		}, 10000);
		String url = null;
		try {
			URL page = new URL(shadowOf(view[0]).getLastLoadedUrl());
			InputStream in = page.openStream();
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				html.write(buffer, 0, n);
			}
			in.close();
			// Matches only <a href="...">text</a> with no tags inside; the first link whose text
			// is exactly equal wins.
			Matcher m = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>([^<]*)</a>").matcher(html.toString("UTF-8"));
			while (url == null && m.find()) {
				if (m.group(2).equals(text)) {
					// An href with no ':' is relative and is resolved against the page's URL.
					url = m.group(1).indexOf(':') < 0 ? new URL(page, m.group(1)).toString() : m.group(1);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (url == null) {
			throw new AssertionError("no link " + text + " on " + shadowOf(view[0]).getLastLoadedUrl());
		}
		// The client decides first, and only a false answer loads the link in the web view.
		if (!shadowOf(view[0]).getWebViewClient().shouldOverrideUrlLoading(view[0], url)) {
			view[0].loadUrl(url);
		}
		// Background work started by the tap ends before the step returns.
		settleTasks();
	}

	/** The app's background tasks (AsyncTask's serial executor) started so far have ended, and the main thread has run what they posted. */
	public static void settleTasks() {
		FutureTask done = new FutureTask(new Runnable() {
			public void run() {
			}
		}, null);
		// The serial executor runs tasks one at a time in order, so when this empty task is done,
		// every task queued before it is done.
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		try {
			// The limit is 60 s, and a timeout is rethrown unchecked.
			done.get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The main looper then runs what the tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays each input of a comma-separated list. */
	public void playAll(String inputs) {
		// The list is split on commas only, so no step can contain a comma.
		String[] steps = inputs.split(",");
		for (int i = 0; i < steps.length; i++) {
			play(steps[i]);
		}
	}

	/**
	 * Does the system's part for the app's broadcasts: the billing service the receiver starts runs
	 * each command, and what the threads it starts post to the main looper runs before the next;
	 * the GCM service runs each intent the GCM receiver hands it.
	 */
	public void runServices() {
		// Ends after 20 rounds of 10 ms (about 200 ms) with no new service; each service run
		// starts the count again.
		for (int quiet = 0; quiet < 20; quiet++) {
			shadowOf(Looper.getMainLooper()).idle();
			List started = shadowOf(activity.getApplication()).getAllStartedServices();
			if (servicesSeen < started.size()) {
				// Services are taken in start order, each once, by their index in the started
				// list.
				Intent intent = (Intent) started.get(servicesSeen++);
				// Services other than these two are counted as seen and not run.
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BillingService.class.getName())) {
					// Threads alive before the start are noted, so only the threads the service
					// starts are joined, each for at most 1 s.
					Set before = new HashSet(Thread.getAllStackTraces().keySet());
					// The start id is the service's position in the started list, counted from 1.
					Robolectric.buildService(BillingService.class, intent).create().startCommand(0, servicesSeen);
					Iterator it = Thread.getAllStackTraces().keySet().iterator();
					while (it.hasNext()) {
						Thread thread = (Thread) it.next();
						if (!before.contains(thread)) {
							try {
								thread.join(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				} else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
					// the GCM service handles the broadcast's intent on its own thread, then stops itself
					final ShadowService gcm = shadowOf(Robolectric.buildService(GCMIntentService.class, intent).create()
							.startCommand(0, servicesSeen).get());
					// Waits up to 30 s for the service to stop itself.
					await(new Condition() {
						public boolean holds() {
							return gcm.isStoppedBySelf();
						}
					}, 30000);
				}
				quiet = 0;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	static void touch(int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
		// The coordinates are screen pixels, passed unchanged to PageView, and the event is
		// recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		ViewHost.pageView.dispatchTouchEvent(event);
		event.recycle();
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits until the state machine is in the given state and the buttons take input. */
	public boolean awaitCycle(final int cycle, long ms) {
		return await(new Condition() {
			public boolean holds() {
				// stateMachine is null until it is built; checking it first keeps getCycle from
				// being read before then.
				return loop.stateMachine != null && loop.getCycle() == cycle && loop.uiController.isReady();
			}
		}, ms);
	}
}
