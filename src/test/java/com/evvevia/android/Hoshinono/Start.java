package com.evvevia.android.Hoshinono;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.cyrodor.android.graphics.ViewHost;
import com.cyrodor.android.novel.ui.InputDialogWorker;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under its host: boots NovelEngine with the sample game to the title screen,
 * then plays the inputs given in -Dstart.inputs, and writes a PNG of the screen after the title
 * and after each input (to -Dstart.out, target/start by default). Not part of the test run:
 * README's start command runs it by name.
 * <p>Inputs, separated by commas: "tap X Y" (screen pixels), "swipe X1 Y1 X2 Y2",
 * "key back|menu|up|down", "type TEXT" (into the input dialog), "wait STATE" (until the state machine reaches it), "sleep MS".</p>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		File dir = new File(System.getProperty("start.out", "target/start"));
		dir.mkdirs();
		String inputs = System.getProperty("start.inputs", "").trim();
		EngineRun run = EngineRun.start();
		try {
			if (!run.awaitCycle(11, 60000)) {
				throw new AssertionError("no title screen; state " + run.loop.getCycle());
			}
			shot(run, new File(dir, "00-title.png"));
			String[] steps = inputs.length() == 0 ? new String[0] : inputs.split(",");
			for (int i = 0; i < steps.length; i++) {
				String step = steps[i].trim();
				play(run, step.split("\\s+"));
				shot(run, new File(dir, (i < 9 ? "0" : "") + (i + 1) + "-" + step.replaceAll("\\W+", "_") + ".png"));
			}
		} finally {
			run.stop();
		}
	}

	private static void play(final EngineRun run, String[] a) {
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
			run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else if (a[0].equals("type")) {
			// the host runs the input dialog the engine started, the player types and decides, and
			// comes back to the game
			Robolectric.buildActivity(InputDialogWorker.class, shadowOf(run.activity).getNextStartedActivity()).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(a.length > 1 ? a[1] : "");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run.controller.pause().resume();
		} else if (a[0].equals("wait")) {
			if (!run.awaitCycle(Integer.parseInt(a[1]), 30000)) {
				throw new AssertionError("state " + a[1] + " not reached; state " + run.loop.getCycle());
			}
			return;
		} else if (!a[0].equals("sleep")) {
			throw new IllegalArgumentException("unknown input: " + a[0]);
		}
		final long until = SystemClock.uptimeMillis() + (a[0].equals("sleep") ? Long.parseLong(a[1]) : 1000);
		EngineRun.await(new EngineRun.Condition() {
			public boolean holds() {
				return SystemClock.uptimeMillis() >= until && run.loop.dialogScene.isReady();
			}
		}, until - SystemClock.uptimeMillis() + 5000);
	}

	private static void touch(int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		ViewHost.pageView.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void shot(EngineRun run, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		synchronized (run.screen) {
			run.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		out.close();
		System.out.println("screen: " + file.getAbsolutePath() + " (state " + run.loop.getCycle() + ")");
	}
}
