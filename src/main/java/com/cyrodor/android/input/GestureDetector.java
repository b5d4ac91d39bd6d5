/*
 * Turns raw touch down, move and up events into row hits, drags, selections, swipes and taps for
 * the Board rows from firstIndex to lastIndex, and reports them to a GestureListener. Row handling
 * runs only while active: attachElements sets it from board.applyElements, and endGesture or
 * refreshElements clear it. Each pass over the rows goes from lastIndex down to firstIndex with
 * the screen paused. selectedIndex carries the row hit on touch down through the moves to the
 * release.
 */
package com.cyrodor.android.input;

import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.FrameLoop;
import com.cyrodor.android.graphics.Row;

public final class GestureDetector {
    FrameLoop screen;
    GestureListener listener;
    private Board board;
    private boolean active = false;
    private int firstIndex;
    private int lastIndex;
    private int selectedIndex = -1;
    /**
     * Set by skipNextTouch to drop the next release; onTouchDown clears it, so it only affects a
     * release that comes without a new press.
     */
    private boolean skipNext = false;
    private boolean dragging = false;
    /**
     * -1 means no press is being timed.
     */
    private double downTime = -1.0d;
    private int downX = 0;
    private int downY = 0;

    public GestureDetector(FrameLoop screen, GestureListener listener, Board board, int firstIndex, int lastIndex) {
        this.screen = screen;
        this.listener = listener;
        this.board = board;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
        // The listener receives the detector during construction, before any touch arrives.
        listener.onDetectorAttached(this);
    }

    public final void skipNextTouch() {
        this.skipNext = true;
        clearSelection();
    }

    public final void refreshElements(Element[] els) {
        if (this.active) {
            // Stays active only while fitElements returns false.
            this.active = !this.board.fitElements(els);
        }
    }

    public final void onTouchDown(int x, int y) {
        this.skipNext = false;
        this.dragging = false;
        this.downTime = System.currentTimeMillis();
        this.downX = x;
        this.downY = y;
        if (this.active && this.selectedIndex == -1) {
            this.screen.pause();
            for (int i = this.lastIndex; i >= this.firstIndex; i--) {
                Row row = this.board.getRow(i);
                // The third argument is true only until some row in this pass has been selected.
                if (row.isReady() && row.handleHit(x, y, this.selectedIndex == -1)) {
                    this.selectedIndex = i;
                }
            }
            this.screen.resume();
        }
    }

    public final void clearSelection() {
        this.selectedIndex = -1;
        this.downTime = -1.0d;
        this.dragging = false;
    }

    public final void attachElements(Element[] els) {
        this.active = this.board.applyElements(els);
        this.selectedIndex = -1;
    }

    public final void onTouchMove(int x, int y) {
        this.dragging = true;
        if (this.active && this.selectedIndex != -1) {
            this.screen.pause();
            for (int i = this.lastIndex; i >= this.firstIndex; i--) {
                Row row = this.board.getRow(i);
                if (row.isReady()) {
                    // Every ready row sees the drag, and only the selected row is told it is the
                    // drag target.
                    row.handleDrag(x, y, i == this.selectedIndex);
                }
            }
            this.screen.resume();
        }
    }

    public final void endGesture() {
        if (this.active) {
            this.board.resetRows();
            this.active = false;
        }
    }

    public final void onTouchUp(int x, int y) {
        if (this.skipNext) {
            this.skipNext = false;
            return;
        }
        int swipeDir = -1;
        Element released = null;
        boolean isSwipe = false;
        // A swipe needs movement since the press, a release within 1000 ms and more than 70 px on
        // some axis. The larger axis decides the direction: 0 for negative dx, 2 for positive, 1
        // for negative dy, 3 for positive, and ties go vertical. A press at (100,100) released at
        // (20,130) gives dx -80 and dy 30, so direction 0. The listener can still veto the swipe.
        if (this.dragging && this.downTime != -1.0d && System.currentTimeMillis() - this.downTime < 1000.0d) {
            int dx = x - this.downX;
            int dy = y - this.downY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            if (adx > 70 || ady > 70) {
                if (adx > ady) {
                    swipeDir = dx < 0 ? 0 : 2;
                } else {
                    swipeDir = dy < 0 ? 1 : 3;
                }
                isSwipe = this.listener.isSwipeAllowed(swipeDir);
            }
        }
        if ((this.active && this.selectedIndex != -1) || isSwipe) {
            this.screen.pause();
            this.listener.onTouchBegan();
            if (!isSwipe) {
                for (int i = this.lastIndex; i >= this.firstIndex; i--) {
                    Row row = this.board.getRow(i);
                    boolean selected = i == this.selectedIndex;
                    // Only the row picked on touch down can release an element, and only when it
                    // reports the release at this point.
                    if (selected && row.isReady() && row.handleRelease(x, y, selected) && !isSwipe) {
                        released = row.element;
                        this.listener.onTargetSelected(released.target);
                    }
                }
            }
            this.screen.resume();
            // The selection ends here whether or not an element was released.
            this.selectedIndex = -1;
            if (isSwipe) {
                if (!this.listener.onSwipe(swipeDir)) {
                    // A refused swipe resumes the screen again and cancels the touch.
                    this.screen.resume();
                    this.listener.onTouchCancelled();
                }
            } else if (released == null || released.target.state == 0) {
                this.listener.onTouchCancelled();
            } else {
                this.listener.onElementSelected(released);
            }
        } else if (this.screen.view.isWithinPage(x, y)) {
            this.listener.onTap();
        }
    }
}
