/*
 * Runs the novel engine's logic thread. start notifies the listeners, starts a render thread from
 * NovelView, then starts a loop thread that executes run. Every 4 ms that loop hands one queued
 * event, one pending state advance or one long-press check to NovelStateMachine. Touch and key
 * input arrive on other threads through onTouch and onKey, which filter by debounce, timer and UI
 * readiness and queue at most one Target through postEvent. pause and requestExit set state 2 or
 * 4; the loop then passes that code to the listeners, clears running and joins the render thread,
 * and pause waits for this.
 */
package com.cyrodor.android.novel;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.debug.ThemeCycle;
import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.graphics.ImageCache;
import com.cyrodor.android.input.GestureDetector;
import com.cyrodor.android.input.Target;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.android.novel.ui.ButtonSet;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.android.novel.ui.NovelUiController;
import com.cyrodor.android.screen.BaseScreen;

public final class MainLoop implements Runnable {
	public MainActivity activity;
	public GameData gameData;
	public SoundPlayer soundPlayer;
	public NovelView novelView;
	public NovelUiController uiController;
	public DataStore dataStore;
	public NovelStateMachine stateMachine;
	public BaseScreen assetLoader;
	/**
	 * Filled in the constructor with gameData, soundPlayer, uiController and novelView, in that
	 * order.
	 */
	IntListener[] listeners = new IntListener[4];
	private GestureDetector gestureDetector;
	private AnimationManager timer;
	Thread mainThread = null;
	Thread renderThread = null;
	/**
	 * Set by pauseMainThread on the loop thread; cleared by resumeFromPause from another thread,
	 * or on timeout.
	 */
	private boolean pauseRequested = false;
	private boolean running = false;
	/**
	 * 0 before the first start, 1 running, 2 paused, 4 exiting; only 1 lets input through.
	 */
	private int state = 0;
	/**
	 * Time of the last accepted input, or 0 once the 128 ms debounce window has passed.
	 */
	private long lastInputTime = 0L;
	/**
	 * eventPending and pendingEvent form a one-slot queue: postEvent fills it only when it is
	 * empty, and run drains it.
	 */
	private boolean eventPending = false;
	private Target pendingEvent = null;
	/**
	 * Start of the current press in ms, or 0 when no long press is being timed.
	 */
	private long holdStartTime = 0L;
	private int touchDownX = 0;
	private int touchDownY = 0;
	/**
	 * Set after a long-press skip event so that touches are dropped until the next down.
	 */
	private boolean waitingRelease = false;
	/**
	 * Set on a down that arrives while the timer is finished, so that the matching up skips
	 * gestureDetector.onTouchUp.
	 */
	private boolean longPressed = false;
	/**
	 * Id of the loop thread, taken in start before the thread runs.
	 */
	private long threadId;

	/**
	 * Boot order matters: config and skin paths are set before listeners are built, and dataStore
	 * comes from gameData, so GameData must be created first. Any exception is only
	 * logged, leaving later fields null.
	 */
	public MainLoop(MainActivity activity) {
		try {
			this.activity = activity;
			ConfigStore.load();
			String language = ConfigStore.get("language");
			UiAssetPaths.setSkinDirectory(language);
			UiStrings.loadStrings(language);
			if (ConfigStore.isEnabled("title_bgm")) {
				UiAssetPaths.setTitleBgm(ConfigStore.get("title_bgm"));
			}
			ChoiceMenu.reset();
			ButtonSet.initSets();
			assetLoader = activity.createAssetLoader();
			gameData = new GameData(this);
			dataStore = this.gameData.dataStore;
			soundPlayer = new SoundPlayer(this);
			uiController = new NovelUiController(this);
			novelView = new NovelView(this);
			this.dataStore.settings.attach(this.soundPlayer, this.novelView);
			stateMachine = new NovelStateMachine(activity, this);
			gestureDetector = this.novelView.gestureDetector;
			timer = this.novelView.animator;
			// Listener order here is the order notifyListeners delivers state codes.
			listeners[0] = this.gameData;
			listeners[1] = this.soundPlayer;
			listeners[2] = this.uiController;
			listeners[3] = this.novelView;
			DebugLog.setSession(this.dataStore);
		} catch (Exception e) {
			DebugLog.logExceptionDetail("MAIN", "boot", e);
		}
	}

	/**
	 * Calls every listener in slot order with the same code.
	 */
	private final void notifyListeners(int cycle) {
		for (int i = 0;; i++) {
			if (i >= this.listeners.length) {
				return;
			}
			this.listeners[i].onValue(cycle);
		}
	}

	/**
	 * Only the loop thread may block itself here; it spins in 4 ms steps until resumeFromPause
	 * clears the flag or timeout ms pass, then stops the timer itself.
	 */
	private final void pauseMainThread(int timeout) {
		if (Thread.currentThread().getId() != this.threadId) {
			DebugLog.logError("LOOP", "pauseMainThread: Thread ID that calls and is unauthorized ("
					+ Thread.currentThread().getId() + " != "+ this.threadId + ")");
			return;
		}
		long startTime = System.currentTimeMillis();
		this.pauseRequested = true;
		while (true) {
			if (this.pauseRequested) {
				try {
					Thread.sleep(4L);
				} catch (InterruptedException ignored) {
				}
				if (System.currentTimeMillis() - startTime <= timeout) {
					continue;
				}
				this.stopTimer();
				this.pauseRequested = false;
			}
			return;
		}
	}

	private final void clearPauseFlag() {
		pauseRequested = false;
	}

	/**
	 * threadId is recorded before the thread starts, so pauseMainThread can recognise calls on
	 * that thread; the render thread is started first.
	 */
	final void start() {
		notifyListeners(3);
		state = 1;
		running = true;
		this.mainThread = new Thread(this, "NE:M");
		threadId = this.mainThread.getId();
		renderThread = this.novelView.startRenderThread();
		this.mainThread.start();
	}

	public final void onKey(int keyCode) {
		// Keys are ignored outside state 1. In auto or skip mode they go straight to the state
		// machine; otherwise stopTimer runs and the key is handled only when no event is queued
		// and the UI is ready.
		if (state == 1) {
			if (stateMachine.isAutoOrSkip()) {
				stateMachine.handleKey(keyCode);
			} else {
				stopTimer();
				if ((!eventPending) && (pendingEvent == null)
						&& (uiController.isReady())) {
					stateMachine.handleKey(keyCode);
				}
			}
		}
	}

	public final void postEvent(Target event) {
		// The first queued event wins and later ones are dropped until run takes it; events whose
		// state is 0 are never queued.
		if (!eventPending) {
			if (event == null) {
				DebugLog.warn("UI", "UIEvent is not exists.("
						+ stateMachine.state + "/"
						+ stateMachine.previousState + ")");
			} else if (event.state != 0) {
				this.pendingEvent = event;
				this.eventPending = true;
			}
		}
	}

	public final void onRingerModeChanged(boolean silent) {
		soundPlayer.setRingerSilent(silent);
	}

	public final boolean onTouch(int action, int x, int y) {
		boolean isTouched = false;
		if (state == 1) {
			try {
				// tap in the top-left corner
				if ((ThemeCycle.enabled) && (isInputAllowed()) && (!timer.isFinished()) && (stateMachine.state != 1)
						&& (y < 20) && (x < 80)) {
					markInputTime();
					playAlertSound();
				} else {
					// A down clears waitingRelease and is then handled as usual; moves and ups
					// before it are dropped.
					if (waitingRelease) {
						if (action == 0) {
							waitingRelease = false;
						} else {
							return isTouched;
						}
					}

					// Any event from handleBack is queued and this touch goes no further, so the
					// result stays false.
					Target event = stateMachine.handleBack();
					if (event != null) {
						markInputTime();
						postEvent(event);
					} else if (isInputAllowed()) {
						// While the timer is finished only downs are handled, and with setting
						// "e_a_s" each touch is also marked and calls stopTimer.
						if (timer.isFinished()) {
							if (dataStore.settings.isTrue("e_a_s")) {
								markInputTime();
								stopTimer();
							}
							switch (action) {
							case 0:
								touchDownX = x;
								touchDownY = y;
								if (holdStartTime == 0L) {
									holdStartTime = System.currentTimeMillis();
								}
								longPressed = true;
								isTouched = true;
								break;
							}
						} else if (uiController.isReady()) {
							switch (action) {
							case 0:
								touchDownX = x;
								touchDownY = y;
								if (holdStartTime == 0L) {
									holdStartTime = System.currentTimeMillis();
								}
								longPressed = false;
								gestureDetector.onTouchDown(x, y);
								isTouched = true;
								break;
							case 1:
								// Moving more than 40 px on either axis cancels long-press timing:
								// a down at (100,100) and a move to (150,100) give 50 > 40, so
								// holdStartTime returns to 0.
								if ((Math.abs(touchDownX - x) > 40L)
										|| (Math.abs(touchDownY - y) > 40L)) {
									holdStartTime = 0L;
								}
								gestureDetector.onTouchMove(x, y);
								isTouched = true;
								break;
							case 2:
								// Releases return false; a release after a flagged down only
								// clears longPressed.
								markInputTime();
								holdStartTime = 0L;
								if (longPressed) {
									longPressed = false;
								} else {
									gestureDetector.onTouchUp(x, y);
								}
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				DebugLog.logExceptionDetail("UI", "onTouch", e);
			}
		}
		return isTouched;
	}

	final void pause() {
		this.stateMachine.requestRefresh();
		this.stopTimer();
		ImageCache.clearCaches();
		state = 2;
		try {
			// Waits on the calling thread until run sees state 2, notifies the listeners and
			// clears running; returns at once if the loop is not running.
			while (this.running) {
				Thread.sleep(4L);
			}
		} catch (InterruptedException ignored) {
		}

	}

	final void requestExit() {
		this.state = 4;
	}

	final void releaseResources() {
		ImageCache.clearCaches();
	}

	public final boolean isInputAllowed() {
		// 128 ms debounce after markInputTime: marked at 1000, a call at 1100 gives false, and one
		// at 1200 gives true and clears the mark.
		if (lastInputTime != 0L) {
			if (System.currentTimeMillis() - lastInputTime <= 128L) {
				return false;
			}
			lastInputTime = 0L;
		}
		return true;
	}

	final void markInputTime() {
		lastInputTime = System.currentTimeMillis();
	}

	public final void playAlertSound() {
		this.soundPlayer.playEffect("sys/se/alert.ogg");
		markInputTime();
		ThemeCycle.advance();
		novelView.showDebugInfo();
	}

	public final int getCycle() {
		return stateMachine.state;
	}

	public final synchronized void pauseForTimer() {
		// The wait is the timer's duration plus 1000 ms, so 500 becomes 1500; finish comes before
		// the wait, which only happens on the loop thread.
		if (timer.isPending()) {
			int timeout = timer.getDuration() + 1000;
			timer.finish();
			this.pauseMainThread(timeout);
		}
	}

	public final void stopTimer() {
		if (timer.isFinished()) {
			timer.apply();
		}
	}

	/**
	 * Lets a pauseMainThread wait end before its timeout.
	 */
	public final void resumeFromPause() {
		this.clearPauseFlag();
	}

	public final boolean isRunning() {
		return this.state == 1;
	}

	@Override
	public final void run() {
		boolean started = false;
		try{
		this.notifyListeners(1);
		// eventPending is cleared first so that the dialog result is not blocked by an event left
		// over from before the pause.
		if (activity.inputDialogOpen) {
			activity.inputDialogOpen = false;
			eventPending = false;
			postEvent(new Target(76));
		}

		if (this.activity.hasPendingEvent == true) {
			this.activity.hasPendingEvent = false;
			// Dropped if the dialog event above already filled the queue.
			this.postEvent(assetLoader.currentState());
		}

		this.novelView.drawView();
		// Nothing is dispatched until NovelView reports ready; the pass that sees it ready only
		// requests a redraw.
		while (running) {
			if (started) {
				// At most one of these three runs per pass: a queued event comes before a state
				// advance, and both come before the long-press check.
				if ((eventPending) && (pendingEvent != null)) {
					uiController.onTouchBegan();
					// The event is taken before the flag clears, so a touch posted meanwhile stays queued.
					Target event = pendingEvent;
					pendingEvent = null;
					eventPending = false;
					stateMachine.handleEvent(event);
				} else if (stateMachine.hasPendingState()) {
					stateMachine.advanceState();
				} else if (holdStartTime != 0) {
					// long press
					if (System.currentTimeMillis() - holdStartTime > 1400) {
						// After more than 1400 ms without release or a 40 px move, the state
						// machine is asked for a skip event; clearing the time first means one
						// hold asks only once.
						holdStartTime = 0;
						if ((!eventPending) &&
								(uiController.isReady())) {
							Target t = stateMachine.getSkipEvent();
							if (t != null) {
								uiController.onTouchBegan();
								gestureDetector.clearSelection();
								// ignore touches until the next press
								waitingRelease = true;
								this.postEvent(t);
							}
						}
					}
				}
			} else if (this.novelView.isReady()) {
				this.novelView.requestRedraw();
				started = true;
			}

			// State 2 or 4 ends the loop after this pass: the listeners get the code, running
			// clears (which releases pause), and the render thread is joined.
			switch (this.state) {
			case 2:
			case 4:
				this.notifyListeners(this.state);
				this.running = false;
				try {
					this.renderThread.join();
				} catch (InterruptedException ignored) {
				}
				break;
			default:
				try {
					Thread.sleep(4);
				} catch (InterruptedException ignored) {
				}
				break;
			}
		}
		} catch (Exception e) {
			// Any exception stops the loop and finishes the activity.
			DebugLog.logException("MAIN", e);
			running = false;
			activity.exitActivity();
			}
	}

	@Override
	public final String toString() {
		// The result is the config description, a newline, then the name of the state machine's
		// current state.
		StringBuffer sbf = new StringBuffer(ConfigStore.describe());
		sbf.append("\n");
		sbf.append("current_cycle: "
				+ StateNames.nameOf(stateMachine.state));
		return sbf.toString();
	}
}
