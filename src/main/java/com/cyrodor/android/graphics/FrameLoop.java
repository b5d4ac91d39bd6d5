package com.cyrodor.android.graphics;

import com.cyrodor.android.debug.DebugLog;

/**
 * Runs the frame loop that advances animations and redraws the view.
 * 
 */
public final class FrameLoop implements Runnable {
	// control variables.
	private volatile boolean running = false;
	private volatile boolean paused = false;

	public PageView view;

	private long threadId;
	public boolean needsDraw; 
	private boolean drawing;
	private volatile boolean idle;

	private AnimationListener listener;
	public AnimationManager simulation;
	Board board;

	public FrameLoop(AnimationManager animator, AnimationListener listener,
			Board board) {
		this.simulation = animator;
		this.listener = listener;
		this.board = board;

		// register in Animator.
		animator.scheduler = this;
	}

	/*
	 * Stops the loop.
	 */
	public final void stop() {
		// mark the loop as stopped.
		running = false;
	}

	/*
	 * Remembers the loop thread and enables the loop.
	 */
	public final void start(Thread thread) {
		threadId = thread.getId();

		// request an initial draw.
		needsDraw = true;
		running = true;
		// The loop starts paused and only runs after resume; set before the thread starts, so a
		// resume that comes as it starts isn't undone.
		paused = true;
	}

	/*
	 * Suspends the execution of the scheduler.
	 */
	public final synchronized void pause() {
		// mark thread as paused.
		if (Thread.currentThread().getId() != threadId) {
			// Only a caller on another thread waits; from the loop thread it would never become
			// idle, so the call does nothing there.
			while (idle == false) {
				// wait until the loop is idle.
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// ignore exception and go on.
				}
			}
			paused = true;
		}
		// do not inform listener about new state.
	}

	/*
	 * Resumes the execution of the scheduler.
	 */
	public final synchronized void resume() {
		if (Thread.currentThread().getId() != threadId) {
			while (idle == false) {
				// wait until the loop is idle.
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// ignore exception and go on.
				}
			}
			// Forces a redraw on the first iteration after resuming.
			drawing = true;
			paused = false;
		}
		// do not inform listener about new state.
	}

	/*
	 * Handles the execution of the thread.
	 */
	@Override
	public final void run() {
		try {
			// initialize state information.
			drawing = false;
			idle = true;
			int lag = 0;

			// the game thread in loop while running flag is true.
			while (running) {
				// suspend the thread if it was paused.
				if (paused) {
					// sleep until resumed.
					try {
						// sleep for 1 ms.
						Thread.sleep(1);
					} catch (final InterruptedException ex) {
						// just wake up and continue.
					}
					continue;
				}

				// start measuring time spent in actual rendering.
				idle = false;
				long start = System.currentTimeMillis();

				// redraw if the board changed.
				if (board.changed) {
					needsDraw = true;
					board.changed = false;
				}

				// tween if needed.
				boolean finished = simulation.isFinished();
				// Frames are advanced only while simulation reports finished, passing the carried
				// lag.
				if (finished) {
					lag = simulation.advanceFrame(lag);
					needsDraw = true;
				}

				if (needsDraw) {
					needsDraw = false;
					drawing = true;
				}

				// redraw the view.
				if (drawing) {
					view.refresh();
					drawing = false;
				}

				// if there was something to tween, notify the listener about
				// the remaining time.
				if (finished && simulation.isFinished() == false) {
					listener.onUpdate();
				}

				// mark the loop as idle.
				idle = true;

				// Stop looping if we're in the end.
				if (running == false) {
					return;
				}

				// compute time spent in actual update. This value is used for
				// adjusting the upcoming 32 ms timeslot.
				if ((lag += (System.currentTimeMillis() - start)) > 32) {
					lag -= 32;

				} else {
					// Sleeps out the rest of the slot, for example 20 ms spent gives a 12 ms
					// sleep.
					start = 32 - lag;
					lag = 0;

					if (paused == false) {
						try {
							Thread.sleep(start);
						} catch (InterruptedException e) {
							// that's ok, keep on going.
						}
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logException("LOOP", e);
		}
	}
}
