/*
 * Hosts the novel engine on Android. onCreate wires the vibrator, the ringer-mode receiver and the
 * asset database to this activity and builds the MainLoop, and the lifecycle callbacks start,
 * pause and end that loop. Hardware keys reach the loop through dispatchKeyEvent. It maps back,
 * menu and (when enabled) the volume keys to small codes and makes one onKey call per press. The
 * flags inputDialogOpen and hasPendingEvent are left here for MainLoop.run to consume the next
 * time the loop starts.
 */
package com.cyrodor.android.novel;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.ui.InputDialogWorker;
import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.DefaultScreen;

public class MainActivity extends Activity {
	public MainLoop mainLoop;
	private RingerModeReceiver ringerReceiver = new RingerModeReceiver(this);
	private Vibrator vibrator;
	/**
	 * Set when the input dialog activity is launched; MainLoop.run clears it on the next start and
	 * posts a Target(76) event.
	 */
	boolean inputDialogOpen;
	/**
	 * Read and cleared by MainLoop.run, which then posts the asset loader's current state as an
	 * event.
	 */
	public boolean hasPendingEvent;
	/**
	 * True while a mapped key is down, so auto-repeated ACTION_DOWN events do not call onKey again
	 * until release or until the volume-key hold timeout clears it.
	 */
	private boolean keyHeld;
	/**
	 * Time the current volume key went down, or 0 when none is held; reset on ACTION_UP.
	 */
	private long keyDownTime;

	public MainActivity() {
		inputDialogOpen = false;
		hasPendingEvent = false;
		keyHeld = false;
		keyDownTime = 0L;
	}

	protected BaseScreen createAssetLoader() {
		return new DefaultScreen(this);
	}

	/**
	 * Mode 1 locks portrait, 2 locks landscape, and any other value locks whichever of the two the
	 * screen shows now.
	 */
	public final void setOrientation(int mode) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (mode) {
		case 1:
			break;
		case 2:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		default:
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				break;
			}
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}
		this.setRequestedOrientation(orientation);
	}

	public final void vibrate(long millis) {
		this.vibrator.vibrate(millis);
	}

	final void openUrl(String url) {
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public final int getOrientation() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			return 0;
		return 1;
	}

	public final void resetOrientation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	final void startInputDialog() {
		inputDialogOpen = true;
		Intent intent = new Intent(this.getApplicationContext(),
				InputDialogWorker.class);
		this.startActivityForResult(intent, 0);
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatched;
		// While the loop is not in state 1, keys are neither mapped nor passed to super, and false
		// is returned.
		if (!mainLoop.isRunning()) {
			isDispatched = false;
			return isDispatched;
		} 
		int keyCode;
		switch (event.getKeyCode()) {
		default:
			keyCode = 0;
			break;
		case KeyEvent.KEYCODE_BACK:
			keyCode = 2;
			break;
		case KeyEvent.KEYCODE_MENU:
			keyCode = 3;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// With setting "e_v_k" at 0 the volume keys map to 0 and fall through to super, so
			// they keep changing the system volume.
			if (mainLoop.dataStore.settings.getInt("e_v_k") == 0) {
				keyCode = 0;
			} else {
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
					keyCode = 4;
				} else {
					keyCode = 5;
				}
				switch (event.getAction()) {
				case KeyEvent.ACTION_UP:
					keyDownTime = 0L;
					break;
				case KeyEvent.ACTION_DOWN:
					if (keyDownTime == 0L) {
						keyDownTime = System.currentTimeMillis();
					} else {
						// Once a volume key has been held longer than 1400 ms, and input is
						// outside its 128 ms debounce, keyHeld is cleared so the same repeat
						// reaches onKey below: a down at t=0 and a repeat at t=1500 give a second
						// onKey.
						if (mainLoop.isInputAllowed()) {
							if (System.currentTimeMillis() - keyDownTime > 1400L)
								keyHeld = false;
						}
					}
					break;
				default:
					break;
				}
			}
			break;
		}

		// Unmapped keys get the default handling; mapped keys are reported as consumed on release
		// as well as on press.
		if (keyCode == 0) {
			isDispatched = super.dispatchKeyEvent(event);
			return isDispatched;
		} else {
			switch (event.getAction()) {
			case KeyEvent.ACTION_UP:
				keyHeld = false;
				break;
			case KeyEvent.ACTION_DOWN:
				if (!keyHeld) {
					keyHeld = true;
				} else {
					break;
				}
				mainLoop.onKey(keyCode);
				break;
			default:
				break;
			}
			isDispatched = true;
		}
		return isDispatched;
	}

	final void exitActivity() {
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.RINGER_MODE_CHANGED");
		// Registered before mainLoop exists; the receiver checks mainLoop for null before
		// forwarding.
		this.registerReceiver(ringerReceiver, filter);
		this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		DebugLog.setVibrator(vibrator);
		AssetDatabase.setActivity(this);
		this.mainLoop = new MainLoop(this);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Marks the loop for exit (state 4), then ends the whole process with status -1.
		this.mainLoop.requestExit();
		System.exit(-1);
	}

	@Override
	public final void onLowMemory() {
		this.mainLoop.releaseResources();
		super.onLowMemory();
		System.gc();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Blocks the UI thread until the loop thread leaves its run loop.
		this.mainLoop.pause();
		System.gc();
	}

	@Override
	public final void onResume() {
		super.onResume();
		System.gc();
		// Creates new loop and render threads on every resume, after pause has stopped the
		// previous loop.
		this.mainLoop.start();
	}

	@Override
	public final void onStart() {
		super.onStart();
		System.gc();
	}

	@Override
	public final void onStop() {
		super.onStop();
		System.gc();
	}
}
