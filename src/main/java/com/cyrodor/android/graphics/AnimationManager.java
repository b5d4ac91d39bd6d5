/*
 * Runs one timed transition on a Board, made of up to three staged parts (a fade of one row's
 * alpha, a left-to-right reveal of a slot label, and a curl on effectHost) alongside a Tween and
 * an Animation hold. The setters stage targets and set dirty, restart or setDuration fix the
 * length in 32 ms frames, and finish() tells the listener about the tween and hold, then sets
 * finished. Only after that does advanceFrame step elapsed and the tween and draw values
 * interpolated by elapsed/duration. Once elapsed, tween and holder all reach their ends, the last
 * frame is drawn and every part is reset; the holder itself advances on every frame, finished or
 * not.
 */
package com.cyrodor.android.graphics;

import com.cyrodor.android.debug.DebugLog;

public final class AnimationManager {
    /**
     * Exclusive upper bound for the row, label and curl indices, taken from board.columns.
     */
    private int maxChannels;
    /**
     * setText accepts only an x below this, taken from board.slotsPerRow.
     */
    private int maxTextLength;
    FrameLoop scheduler;
    Animation holder;
    PageView effectHost;
    Board board;
    AnimationListener listener;
    Tween tween = new Tween();
    /**
     * Row faded from startValue to endValue; -1 means no fade is staged.
     */
    int targetIndex;
    int startValue;
    int endValue;
    /**
     * Index passed to effectHost.setCurl; -1 means no curl is staged.
     */
    int effectIndex;
    /**
     * Slot whose label advanceFrame reveals; -1 means no reveal is staged.
     */
    int textIndex;
    int textX;
    int textStart;
    int textEnd;
    String text;
    /**
     * Both count 32 ms frames, not milliseconds.
     */
    int elapsed;
    int duration;
    private boolean dirty = false;
    /**
     * Until finish() sets this, elapsed and the tween stay still and no staged part is drawn.
     */
    private boolean finished = false;

    public AnimationManager(AnimationListener listener, Board board) {
        this.listener = listener;
        this.board = board;
        this.maxChannels = board.columns;
        this.maxTextLength = board.slotsPerRow;
        this.holder = new Animation(board.slotsPerRow);
        // holder must exist before resetState, which calls holder.reset().
        resetState();
    }

    private void resetState() {
        this.elapsed = 0;
        this.duration = 0;
        this.targetIndex = -1;
        this.startValue = 0;
        this.endValue = 0;
        this.effectIndex = -1;
        this.textIndex = -1;
        this.textX = 0;
        this.textStart = 0;
        this.textEnd = 0;
        this.text = null;
        this.holder.reset();
        this.dirty = false;
        this.finished = false;
    }

    /**
     * Consumes dt in 32 ms steps and returns the leftover. One step always runs, then one more for
     * each pass while more than 32 ms remain: dt 100 steps at 100, 68 and 36 and returns 4, four
     * steps in all.
     */
    public final int advanceFrame(int dt) {
        int remaining = dt;
        try {
            if (this.finished) {
                this.elapsed++;
                this.tween.advance();
            }
            this.holder.advance();
            while (remaining > 32) {
                if (this.finished) {
                    this.elapsed++;
                    this.tween.advance();
                }
                this.holder.advance();
                remaining -= 32;
                if (remaining < 0) {
                    remaining = 0;
                }
            }
            boolean done = false;
            if (this.finished) {
                // Clamping keeps pct at most 1 when several steps overshoot the end.
                if (this.elapsed > this.duration) {
                    this.elapsed = this.duration;
                }
                // The elapsed time, the tween and the hold must all be at their ends on the same
                // frame before the transition counts as done.
                if (this.elapsed == this.duration && this.tween.isComplete() && this.holder.isFinished()) {
                    done = true;
                }
                float pct = ((float) this.elapsed) / ((float) this.duration);
                if (this.textIndex != -1) {
                    // Reveal length grows from textStart to textEnd: length 20, start 5 and pct
                    // 0.5 give 5 + (int) 7.5 = 12 characters.
                    int end = ((int) (((float) (this.textEnd - this.textStart)) * pct)) + this.textStart;
                    if (end > this.textEnd) {
                        end = this.textEnd;
                    }
                    this.board.setSlotLabel(this.textIndex, this.textX, this.text.substring(0, end), null);
                }
                if (this.targetIndex != -1) {
                    // Linear blend: start 0, end 255 and pct 0.5 give 127.
                    this.board.setRowAlpha(this.targetIndex, this.startValue + ((int) (((float) (this.endValue - this.startValue)) * pct)));
                }
                if (this.effectIndex != -1) {
                    this.effectHost.setCurl(this.effectIndex, pct);
                }
            }
            if (this.holder.isRunning()) {
                this.holder.updateVisibility();
            }
            if (done) {
                // The reset comes after the final values are drawn, so the end state is shown
                // before the parts are cleared.
                resetState();
            }
            return remaining;
        } catch (Exception ex) {
            DebugLog.logExceptionDetail("LOOP", "AnimationManager#onEnterFrame", ex);
            return remaining;
        }
    }

    public final void resetTween() {
        this.tween.reset();
    }

    public final void restart(int durationMs, boolean dirty) {
        System.gc();
        resetState();
        setDuration(durationMs);
        this.dirty = dirty;
    }

    /**
     * Marking the tween queued and announcing it at once keeps finish() from announcing it a
     * second time.
     */
    public final void startTween(int channel, int animationId) {
        this.tween.start(channel, animationId);
        this.tween.queued = true;
        this.listener.onEvent(this.tween);
    }

    public final void setRange(int index, int start, int end) {
        // Out-of-range indices change nothing and leave any earlier fade staged.
        if (index >= 0 && index < this.maxChannels) {
            this.targetIndex = index;
            this.startValue = start;
            this.endValue = end;
            this.dirty = true;
        }
    }

    public final void startCustomTween(int channel, int sx, int sy, int ex, int ey, int durationMs, boolean hold) {
        this.tween.startCustom(channel, sx, sy, ex, ey, durationMs, hold);
        this.tween.queued = true;
        this.listener.onEvent(this.tween);
    }

    public final void setHoldLabel(int animationId, int priority, String pattern, String name, boolean reverse, int length) {
        this.holder.setup(animationId, priority, pattern, name, reverse, length);
    }

    public final void setText(int index, int x, String text, int start) {
        if (index >= 0 && index < this.maxChannels && x < this.maxTextLength) {
            this.textIndex = index;
            this.textX = x;
            this.textEnd = text.length();
            this.text = text;
            // Start is clamped into the text; empty text gives 0.
            if (start < 0) {
                start = 0;
            } else if (start >= this.textEnd) {
                start = Math.max(this.textEnd - 1, 0);
            }
            this.textStart = start;
            this.dirty = true;
        }
    }

    public final void clear() {
        // cancelHold runs first, so its end notice reaches the listener before resetState calls
        // holder.reset().
        cancelHold();
        resetState();
    }

    public final void setDuration(int ms) {
        this.elapsed = 0;
        // Integer division into 32 ms frames with a floor of 1: 100 ms gives 3 frames, 20 ms gives
        // 1.
        this.duration = ms / 32;
        if (this.duration < 1) {
            this.duration = 1;
        }
    }

    /**
     * Takes the longest of the own duration, an active tween's frame count and an active hold's
     * end, then converts to ms: duration 3 with an 8-frame tween returns 256.
     */
    public final int getDuration() {
        int d = this.duration;
        if (this.tween.isActive() && this.tween.frameCount > d) {
            d = this.tween.frameCount;
        }
        if (this.holder.isActive() && this.holder.end > d) {
            d = this.holder.end;
        }
        return 32 * d;
    }

    public final void setEffectIndex(int index) {
        if (index >= 0 && index < this.maxChannels) {
            this.effectIndex = index;
            this.dirty = true;
        }
    }

    public final boolean isPending() {
        return !this.finished && (this.duration > 0 || this.tween.isActive() || this.holder.isActive());
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void finish() {
        // The queued and paused flags make each announcement happen once, even if startTween
        // already announced the tween or finish() is called again.
        if (this.tween.isActive() && !this.tween.queued) {
            this.tween.queued = true;
            this.listener.onEvent(this.tween);
        }
        if (this.holder.isActive() && !this.holder.paused) {
            this.holder.paused = true;
            this.listener.onAnimationStart(this.holder);
        }
        this.scheduler.resume();
        this.finished = true;
    }

    public final void apply() {
        // Jumps to the end only for a finished transition with staged parts; the next advanceFrame
        // then clamps elapsed back to duration and draws at pct 1.
        if (this.finished && this.dirty) {
            this.elapsed = this.duration;
            this.tween.skipToEnd();
            this.holder.skipToEnd();
        }
    }

    public final void cancelHold() {
        if (this.holder.isActive()) {
            this.listener.onAnimationEnd(this.holder);
            this.holder.reset();
        }
    }
}
