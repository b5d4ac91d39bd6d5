package com.cyrodor.android.graphics;

/**
 * Tracks the frames of a frame based animation.
 * 
 */
public final class Animation {
	public int priority;

	boolean paused;

	public int animationId;

	// current position within animation.
	int position;
	int end;
	int total;

	private int frames;
	private int[] frameEnds;
	String[] frameNames;
	boolean[] frameVisible;

	/*
	 * Transforms milliseconds into frames of 32 ms.
	 */
	public static int toFrames(int ms) {
		// non-positive durations yield two frames.
		return (ms <= 0 ? 2 : Math.round(ms / 32f));
	}

	Animation(int numFrames) {
		// allocate resources for executing animations.
		frames = numFrames;
		frameEnds = new int[numFrames];
		frameNames = new String[numFrames];
		frameVisible = new boolean[numFrames];

		// initialize all frame properties.
		reset();
	}

	/*
	 * Resets the animation layout time.
	 */
	public final void reset() {
		animationId = -1;
		priority = 0;
		this.paused = false;

		this.position = 0;
		this.total = 0;
		this.end = 0;
	}

	/**
	 * Sets up the animator frame.
	 * 
	 */
	public final void setup(int animationId, int priority, String pattern,
			String name, boolean reverse, int length) {
		// reset layout timer.
		reset();

		// fill with default values.
		this.animationId = animationId;
		this.priority = priority;

		// prepare all layout frames.
		for (int idx = 0; idx < frames; ++idx) {
			// With reverse the names run from the last index down, while timing stays in forward
			// order.
			frameNames[idx] = pattern + "/"
					+ (reverse ? (frames - idx - 1) : idx)
					+ name;

			// compute the current offset of the frame.
			frameEnds[idx] = idx * length + length;
			frameVisible[idx] = false;
		}

		// compute the total frame layout.
		this.position = 0;
		this.total = length * frames;
		this.end = total;
	}

	/*
	 * Returns the name of the given frame.
	 */
	public String getFrameName(int idx) {
		return frameNames[idx];
	}

	/*
	 * Returns <code>true</code> if this animation is active,
	 * <code>false</code> otherwise.
	 */
	public final boolean isActive() {
		return animationId != -1;
	}

	/*
	 * Returns <code>true</code> if this animation is running,
	 * <code>false</code> (i.e. reached the end) otherwise.
	 */
	public final boolean isRunning() {
		return animationId != -1 && position < end;
	}

	/*
	 * Returns the current visibility status of the given frame.
	 */
	boolean isFrameVisible(int idx) {
		return frameVisible[idx];
	}

	/*
	 * Returns <code>true</code> if this animation reached its end,
	 * <code>false</code> otherwise.
	 */
	public final boolean isFinished() {
		// Also true after reset, when position and end are both 0.
		return position == end;
	}

	/*
	 * Returns <code>true</code> if this animation has the given id,
	 * <code>false</code> otherwise.
	 */
	public final boolean isCurrent(int id) {
		return id == animationId;
	}

	/*
	 * Advances the animation by one step.
	 */
	final void advance() {
		++position;

		// cap at final position.
		if (position > end) {
			position = end;
		}
	}

	public final void skipToEnd() {
		position = end;
	}

	// Defines the visible state of the frames.
	final void updateVisibility() {
		// the animation has finished.
		if (position >= end) {
			// mark last frame as visible.
			final int idx = frames - 1;
			// Once finished only the last frame stays visible; frames must be at least 1.
			for (int frame = 0; frame < idx; ++frame) {
				frameVisible[frame] = false;
			}
			frameVisible[idx] = true;
		} else {
			// check visibility of frames.
			int beg = 0;
			for (int idx = 0; idx < frames; ++idx) {
				// A frame is visible while position lies in its half-open span.
				frameVisible[idx] = position >= beg && position < frameEnds[idx];
				beg = frameEnds[idx];
			}
		}
	}

}
