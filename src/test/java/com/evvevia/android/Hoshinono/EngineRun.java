package com.evvevia.android.Hoshinono;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.EditText;

import com.cyrodor.android.graphics.PageView;
import com.cyrodor.android.graphics.ViewHost;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.ui.InputDialogWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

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
		return start(readSettings());
	}

	/** Starts with the given settings text in place of the sample game's. */
	public static EngineRun start(byte[] text) {
		EngineRun run = new EngineRun();
		run.controller = Robolectric.buildActivity(NovelEngine.class);
		run.activity = (NovelEngine) run.controller.get();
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
	 * "key back|menu|up|down", "type TEXT" (into the input dialog), "wait STATE" (until the state
	 * machine reaches it), "sleep MS"; then lets the engine settle.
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
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (a[0].equals("type")) {
			// the host runs the input dialog the engine started, the player types and decides, and
			// comes back to the game
			Robolectric.buildActivity(InputDialogWorker.class, shadowOf(activity).getNextStartedActivity()).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(a.length > 1 ? a[1] : "");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			controller.pause().resume();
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
				return SystemClock.uptimeMillis() >= until && loop.dialogScene.isReady();
			}
		}, until - SystemClock.uptimeMillis() + 5000);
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
