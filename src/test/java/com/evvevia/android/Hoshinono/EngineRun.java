package com.evvevia.android.Hoshinono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.cyrodor.android.graphics.PageView;
import com.cyrodor.android.graphics.ViewHost;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.ui.InputDialogWorker;
import com.evvevia.android_ex.ui.ExDialogWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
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

		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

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

	/** The sample game's settings (key TAB value lines), which the start supplies. */
	static byte[] readSettings() {
		try {
			InputStream in = EngineRun.class.getResourceAsStream("/sample-settings.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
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
		EngineRun run = new EngineRun();
		run.controller = Robolectric.buildActivity(NovelEngine.class);
		run.activity = (NovelEngine) run.controller.get();
		byte[] text = readSettings();
		int[] data = new int[text.length];
		for (int i = 0; i < text.length; i++) {
			data[i] = text[i];
		}
		ConfigStore.setEncodedData(data);
		run.controller.create();
		run.loop = run.activity.mainLoop;

		PageView view = ViewHost.pageView;
		ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		android.util.DisplayMetrics metrics = run.activity.getResources().getDisplayMetrics();
		run.screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		view.holder = new BitmapHolder(run.screen);

		// the host's network (a connected Wi-Fi, with the type name a device gives it) and device id
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		Settings.Secure.putString(run.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
		// the host binds Play's billing v3 service to its stand-in
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(run.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(run.activity,
				InAppBillingService.class), Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind));
		run.controller.start().resume();
		Iterator it = fake.getCallbacks().iterator();
		while (it.hasNext()) {
			SurfaceHolder.Callback callback = (SurfaceHolder.Callback) it.next();
			callback.surfaceCreated(fake);
			callback.surfaceChanged(fake, PixelFormat.RGB_565, metrics.widthPixels, metrics.heightPixels);
		}
		return run;
	}

	/** Pauses the activity, which stops the loop and render threads. */
	public void stop() {
		controller.pause();
	}

	/** Runs the main looper until the condition holds; false on timeout. */
	public static boolean await(Condition condition, long ms) {
		long end = System.currentTimeMillis() + ms;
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
	 * "key back|menu|up|down" (to the open screen, if any), "type TEXT" (into the input dialog), "leave" (pause and resume),
	 * "lowmemory", "restart" (a second NovelEngine; then wait for its state), "open" (the screen the game
	 * or an open screen started), "press LABEL" (a button of the open screen or its dialog), "page METHOD ARG..." (the
	 * open screen's page calls its bridge), "start CLASS KEY=VALUE..." (the host starts that Activity with those extras
	 * and runs it), "wait STATE" (until the state machine reaches it), "sleep MS";
	 * then lets the engine settle.
	 */
	public void play(String step) {
		String[] a = step.trim().split("\\s+");
		if (a[0].equals("tap")) {
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
		} else if (a[0].equals("swipe")) {
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			touch(MotionEvent.ACTION_MOVE, a[3], a[4]);
			touch(MotionEvent.ACTION_UP, a[3], a[4]);
		} else if (a[0].equals("key")) {
			int code = a[1].equals("back") ? KeyEvent.KEYCODE_BACK : a[1].equals("menu") ? KeyEvent.KEYCODE_MENU
					: a[1].equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
			Activity to = screens.isEmpty() ? activity : top();
			to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (a[0].equals("type")) {
			// the host runs the input dialog the engine started, the player types and decides, and
			// comes back to the game
			Robolectric.buildActivity(InputDialogWorker.class, shadowOf(activity).getNextStartedActivity()).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(a.length > 1 ? a[1] : "");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			controller.pause().resume();
		} else if (a[0].equals("leave")) {
			// the player leaves the app and comes back
			controller.pause().resume();
		} else if (a[0].equals("lowmemory")) {
			activity.onLowMemory();
		} else if (a[0].equals("restart")) {
			// the player leaves the app and starts it again: a second NovelEngine on the same files
			stop();
			EngineRun next = start();
			controller = next.controller;
			activity = next.activity;
			loop = next.loop;
			screen = next.screen;
		} else if (a[0].equals("open")) {
			open();
		} else if (a[0].equals("press")) {
			press(step.trim().substring(5).trim());
		} else if (a[0].equals("page")) {
			page(a);
		} else if (a[0].equals("start")) {
			Intent intent = new Intent().setClassName(activity, a[1]);
			for (int i = 2; i < a.length; i++) {
				intent.putExtra(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
			}
			activity.startActivity(intent);
			open();
		} else if (a[0].equals("wait")) {
			if (!awaitCycle(Integer.parseInt(a[1]), 30000)) {
				throw new AssertionError("state " + a[1] + " not reached; state " + loop.getCycle());
			}
			return;
		} else if (!a[0].equals("sleep")) {
			throw new IllegalArgumentException("unknown input: " + a[0]);
		}
		final long until = SystemClock.uptimeMillis() + (a[0].equals("sleep") ? Long.parseLong(a[1]) : 1000);
		await(new Condition() {
			public boolean holds() {
				return SystemClock.uptimeMillis() >= until && (!screens.isEmpty() || loop.dialogScene.isReady());
			}
		}, until - SystemClock.uptimeMillis() + 5000);
	}

	/** The open extension screen, or null. */
	public Activity top() {
		return screens.isEmpty() ? null : (Activity) ((Screen) screens.get(screens.size() - 1)).controller.get();
	}

	/**
	 * The host runs the Activity that the game or an open screen started last; the game pauses
	 * under the first screen.
	 */
	void open() {
		final Screen s = new Screen();
		if (!await(new Condition() {
			public boolean holds() {
				for (int i = screens.size(); i >= 0 && s.started == null; i--) {
					s.from = i == 0 ? activity : (Activity) ((Screen) screens.get(i - 1)).controller.get();
					s.started = shadowOf(s.from).getNextStartedActivityForResult();
				}
				return s.started != null;
			}
		}, 30000)) {
			throw new AssertionError("no screen was started; state " + loop.getCycle());
		}
		shadowOf(s.from).getNextStartedActivity();
		if (screens.isEmpty()) {
			controller.pause();
		}
		try {
			s.controller = Robolectric.buildActivity(Class.forName(s.started.intent.getComponent().getClassName())
					.asSubclass(Activity.class), s.started.intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Activity started = (Activity) s.controller.get();
		if (started.isFinishing() && shadowOf(s.from).getLastIntentSenderRequest() != null) {
			// a page that answers at once (Play's buy page) answers the request of the intent sender
			shadowOf(s.from).callOnActivityResult(shadowOf(s.from).getLastIntentSenderRequest().requestCode,
					shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
			return;
		}
		screens.add(s);
	}

	/**
	 * The player presses the open screen's button with that label. When the screen closes, its
	 * result goes to the activity that started it for one, and the game resumes under the last.
	 */
	void press(String label) {
		Activity top = top();
		View button = find(top.getWindow().getDecorView(), label);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (button == null && dialog != null && dialog.isShowing()) {
			button = find(dialog.getWindow().getDecorView(), label);
		}
		if (button == null) {
			throw new AssertionError("no button " + label + " on " + top.getClass().getSimpleName());
		}
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		if (top.isFinishing()) {
			Screen s = (Screen) screens.remove(screens.size() - 1);
			if (s.started.requestCode >= 0) {
				shadowOf(s.from).receiveResult(s.started.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			}
			if (screens.isEmpty()) {
				controller.resume();
			}
		}
	}

	/** The shown button in the view tree with that label. */
	static View find(View view, String label) {
		if (view instanceof Button && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(label)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The open screen's page calls METHOD(ARG...) of its bridge (window.android), as its script would. */
	void page(String[] a) {
		Object bridge = shadowOf(((ExDialogWorker) top()).webView).getJavascriptInterface("android");
		Class[] types = new Class[a.length - 2];
		Object[] args = new Object[a.length - 2];
		for (int i = 0; i < types.length; i++) {
			types[i] = String.class;
			args[i] = a[i + 2];
		}
		try {
			Method method = bridge.getClass().getMethod(a[1], types);
			method.setAccessible(true);
			method.invoke(bridge, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays each input of a comma-separated list. */
	public void playAll(String inputs) {
		String[] steps = inputs.split(",");
		for (int i = 0; i < steps.length; i++) {
			play(steps[i]);
		}
	}

	static void touch(int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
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
				return loop.eventQueue != null && loop.getCycle() == cycle && loop.dialogScene.isReady();
			}
		}, ms);
	}
}
