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
	IntListener[] scenes = new IntListener[4];
	private GestureDetector touchHandler;
	private AnimationManager timer;
	Thread mainThread = null;
	Thread subThread = null;
	private boolean pauseRequested = false;
	private boolean running = false;
	private int state = 0;
	private long lastInputTime = 0L;
	private boolean eventPending = false;
	private Target pendingEvent = null;
	private long holdStartTime = 0L;
	private int touchDownX = 0;
	private int touchDownY = 0;
	private boolean waitingRelease = false;
	private boolean longPressed = false;
	private long threadId;

	/**
	 * Boot order matters: config and skin paths are set before scenes are built, and dataStore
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
			touchHandler = this.novelView.layout;
			timer = this.novelView.drawer;
			// Scene order here is the order notifyScenes delivers state codes.
			scenes[0] = this.gameData;
			scenes[1] = this.soundPlayer;
			scenes[2] = this.uiController;
			scenes[3] = this.novelView;
			DebugLog.setSession(this.dataStore);
		} catch (Exception e) {
			DebugLog.logExceptionDetail("MAIN", "boot", e);
		}
	}

	private final void notifyScenes(int paramInt) {
		for (int i = 0;; i++) {
			if (i >= this.scenes.length) {
				return;
			}
			this.scenes[i].onValue(paramInt);
		}
	}

	/**
	 * Only the loop thread may block itself here; it spins in 4 ms steps until resumeFromPause
	 * clears the flag or paramInt ms pass, then stops the timer itself.
	 */
	private final void pauseMainThread(int paramInt) {
		if (Thread.currentThread().getId() != this.threadId) {
			DebugLog.logError("LOOP", "pauseMainThread: Thread ID that calls and is unauthorized ("
					+ Thread.currentThread().getId() + " != "+ this.threadId + ")");
			return;
		}
		long l = System.currentTimeMillis();
		this.pauseRequested = true;
		while (true) {
			if (this.pauseRequested) {
				try {
					Thread.sleep(4L);
				} catch (InterruptedException localInterruptedException) {
				}
				if (System.currentTimeMillis() - l <= paramInt) {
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
	 * threadId is read before the thread starts so pauseMainThread can check the caller from the
	 * first iteration.
	 */
	final void start() {
		notifyScenes(3);
		state = 1;
		running = true;
		this.mainThread = new Thread(this, "NE:M");
		threadId = this.mainThread.getId();
		subThread = this.novelView.startRenderThread();
		this.mainThread.start();
	}

	public final void onKey(int paramInt) {
		if (state == 1) {
			if (stateMachine.isAutoOrSkip() == true) {
				stateMachine.handleKey(paramInt);
			} else {
				stopTimer();
				// Keys are dropped while a touch or long-press event is still queued, so one
				// gesture never produces two events.
				if ((eventPending != true) && (pendingEvent == null)
						&& (uiController.isReady() == true)) {
					stateMachine.handleKey(paramInt);
				}
			}
		}
	}

	public final void postEvent(Target Event) {
		// Only one event is held at a time; later posts are ignored until run consumes it, and
		// events with state 0 are never queued.
		if (eventPending != true) {
			if (Event == null) {
				DebugLog.warn("UI", "UIEvent is not exists.("
						+ stateMachine.state + "/"
						+ stateMachine.previousState + ")");
			} else if (Event.state != 0) {
				this.pendingEvent = Event;
				this.eventPending = true;
			}
		}
	}

	public final void onRingerModeChanged(boolean paramBoolean) {
		soundPlayer.setInGame(paramBoolean);
	}

	public final boolean onTouch(int paramInt1, int paramInt2, int paramInt3) {
		boolean isTouched = false;
		if (state == 1) {
			try {
				// tap in the top-left corner
				if ((ThemeCycle.enabled) && (isInputAllowed()) && (!timer.isFinished()) && (stateMachine.state != 1)
						&& (paramInt3 < 20) && (paramInt2 < 80)) {
					markInputTime();
					playAlertSound();
				} else {
					// After a long-press skip, all touch actions but a new press (0) are
					// swallowed.
					if (waitingRelease) {
						if (paramInt1 == 0) {
							waitingRelease = false;
						} else {
							return isTouched;
						}
					}

					Target Event = stateMachine.handleBack();
					if (Event != null) {
						markInputTime();
						postEvent(Event);
					} else if (isInputAllowed() == true) {
						if (timer.isFinished()) {
							if (dataStore.settings.isTrue("e_a_s")) {
								markInputTime();
								stopTimer();
							}
							switch (paramInt1) {
							case 0:
								touchDownX = paramInt2;
								touchDownY = paramInt3;
								if (holdStartTime == 0L) {
									holdStartTime = System.currentTimeMillis();
								}
								longPressed = true;
								isTouched = true;
								break;
							}
						} else if (uiController.isReady() == true) {
							switch (paramInt1) {
							case 0:
								touchDownX = paramInt2;
								touchDownY = paramInt3;
								if (holdStartTime == 0L) {
									holdStartTime = System.currentTimeMillis();
								}
								longPressed = false;
								touchHandler.onTouchDown(paramInt2, paramInt3);
								isTouched = true;
								break;
							case 1:
								// Moving more than 40 px from the press point cancels the 1400 ms
								// long-press timer.
								if ((Math.abs(touchDownX - paramInt2) > 40L)
										|| (Math.abs(touchDownY - paramInt3) > 40L)) {
									holdStartTime = 0L;
								}
								touchHandler.onTouchMove(paramInt2, paramInt3);
								isTouched = true;
								break;
							case 2:
								markInputTime();
								holdStartTime = 0L;
								// A press that began while the timer was finished is not passed up
								// as a tap.
								if (longPressed) {
									longPressed = false;
								} else {
									touchHandler.onTouchUp(paramInt2, paramInt3);
								}
								break;
							}
						}
					}
				}
			} catch (Exception localException) {
				DebugLog.logExceptionDetail("UI", "onTouch", localException);
			}
		}
		return isTouched;
	}

	/**
	 * Blocks the calling thread until run sees state 2 and clears running, which also joins the
	 * render thread.
	 */
	final void pause() {
		this.stateMachine.requestRefresh();
		this.stopTimer();
		ImageCache.clearCaches();
		state = 2;
		try {
			while (this.running) {
				Thread.sleep(4L);
			}
		} catch (InterruptedException localInterruptedException) {
		}

	}

	final void requestExit() {
		this.state = 4;
	}

	final void releaseResources() {
		ImageCache.clearCaches();
	}

	/**
	 * Input is refused for 128 ms after markInputTime; the first call after that window resets the
	 * stamp.
	 */
	public final boolean isInputAllowed() {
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
		if (timer.isPending() == true) {
			// The wait allows one second beyond the timer's duration before giving up.
			int paramInt = timer.getDuration() + 1000;
			timer.finish();
			this.pauseMainThread(paramInt);
		}
	}

	public final void stopTimer() {
		if (timer.isFinished() == true) {
			timer.apply();
		}
	}

	public final void resumeFromPause() {
		this.clearPauseFlag();
	}

	public final boolean isRunning() {
		return this.state == 1;
	}

	@Override
	public final void run() {
		boolean isnt_started = false;
		try{
		this.notifyScenes(1);
		if (activity.inputDialogOpen == true) {
			activity.inputDialogOpen = false;
			eventPending = false;
			postEvent(new Target(76));
		}

		if (this.activity.hasPendingEvent == true) {
			this.activity.hasPendingEvent = false;
			this.postEvent(assetLoader.currentState());
		}

		this.novelView.drawView();
		while (running) {
			// Input handling starts only after the view first reports ready and a redraw was
			// requested.
			if (isnt_started != false) {
				if ((eventPending == true) && (pendingEvent != null)) {
					uiController.onTouchBegan();
					// The event is taken before the flag clears, so a touch posted meanwhile stays queued.
					Target event = pendingEvent;
					pendingEvent = null;
					eventPending = false;
					stateMachine.handleEvent(event);
				} else if (stateMachine.hasPendingState() == true) {
					stateMachine.advanceState();
				} else if (holdStartTime != 0) {
					// long press
					if (System.currentTimeMillis() - holdStartTime > 1400) {
						holdStartTime = 0;
						if ((eventPending != true) &&
								(uiController.isReady() == true)) {
							Target t = stateMachine.getSkipEvent();
							if (t != null) {
								uiController.onTouchBegan();
								touchHandler.clearSelection();
								// ignore touches until the next press
								waitingRelease = true;
								this.postEvent(t);
							}
						}
					}
				}
			} else if (this.novelView.isReady()) {
				this.novelView.requestRedraw();
				isnt_started = true;
			}

			switch (this.state) {
			case 2:
			case 4:
				this.notifyScenes(this.state);
				this.running = false;
				// Waits for the render thread so it is stopped before pause returns.
				try {
					this.subThread.join();
				} catch (InterruptedException localInterruptedException) {
				}
				break;
			default:
				try {
					Thread.sleep(4);
				} catch (InterruptedException localInterruptedException1) {
				}
				break;
			}
		}
		} catch (Exception e) {
			DebugLog.logException("MAIN", e);
			running = false;
			activity.exitActivity();
			}
	}

	@Override
	public final String toString() {
		StringBuffer sbf = new StringBuffer(String.valueOf(ConfigStore.describe()));
		sbf.append("\n");
		sbf.append("current_cycle: "
				+ StateNames.nameOf(stateMachine.state));
		return sbf.toString();
	}
}
