/*
 * Steps a 2D offset over whole 32 ms frames, either by reading x,y rows from a table or by linear
 * interpolation between two points. Tables come from TweenTable's built-in curves under negative
 * ids and from loadTables under ids from 1 up. start() looks a table up, and startCustom() sets up
 * a linear run under id -11. advance() moves frame toward frameCount, currentX and currentY read
 * the offset at that frame, and hasHold reports a per-id flag kept in a static map.
 */
package com.cyrodor.android.graphics;

import com.cyrodor.text.LineCursor;

import java.util.HashMap;

public final class Tween {
    /**
     * Zero means no tween; isActive needs both channel and animationId to be nonzero.
     */
    public int channel;
    int animationId;
    /**
     * Half-open frame range checked by isFrameInRange; -1 means no range is set.
     */
    public int rangeStart;
    public int rangeEnd;
    /**
     * Marks that the tween has already been handed to a listener, so it is not announced twice.
     */
    boolean queued;
    int frame;
    /**
     * Index of the last frame: frames.length - 1 for tables, so frame runs from 0 to frameCount
     * inclusive.
     */
    int frameCount;
    Integer[][] frames;
    private int startX;
    private int startY;
    private int deltaX;
    private int deltaY;
    /**
     * Rows are {x, y}; this curve moves x from -240 back to 0 over eight frames.
     */
    static final Integer[][] CURVE_DECEL_LONG = {new Integer[]{Integer.valueOf(-240), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-160), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-120), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-80), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-50), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-25), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-12), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-4), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(0), Integer.valueOf(0)}};
    static final Integer[][] CURVE_DECEL_SHORT = {new Integer[]{Integer.valueOf(0), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-30), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-60), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-100), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-160), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(-240), Integer.valueOf(0)}};
    static final Integer[][] CURVE_ACCEL_LONG = {new Integer[]{Integer.valueOf(240), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(160), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(120), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(80), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(50), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(25), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(12), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(4), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(0), Integer.valueOf(0)}};
    static final Integer[][] CURVE_ACCEL_SHORT = {new Integer[]{Integer.valueOf(0), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(30), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(60), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(100), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(160), Integer.valueOf(0)}, new Integer[]{Integer.valueOf(240), Integer.valueOf(0)}};
    /**
     * Offsets alternate in sign and shrink down to {0, 0}.
     */
    static final Integer[][] SHAKE_CURVE = {new Integer[]{Integer.valueOf(20), Integer.valueOf(4)}, new Integer[]{Integer.valueOf(-12), Integer.valueOf(8)}, new Integer[]{Integer.valueOf(-6), Integer.valueOf(-4)}, new Integer[]{Integer.valueOf(12), Integer.valueOf(-8)}, new Integer[]{Integer.valueOf(6), Integer.valueOf(4)}, new Integer[]{Integer.valueOf(2), Integer.valueOf(-2)}, new Integer[]{Integer.valueOf(0), Integer.valueOf(0)}};
    /**
     * Shared by all tweens; loadTables adds entries at run time.
     */
    private static final HashMap TWEEN_TABLES = new TweenTable();
    private static final HashMap HOLD_FLAGS = new HashMap();
    private static int X_COLUMN = 0;
    private static int Y_COLUMN = 1;

    Tween() {
        reset();
    }

    /**
     * Entry 0 is skipped, and each non-null entry i becomes table id i. Rows are split on "\t\t"
     * and the two columns of a row on "\t", and each column is parsed as an int. A malformed
     * number throws NumberFormatException out of this method.
     */
    public static final void loadTables(String[] tableTexts) {
        LineCursor rows = new LineCursor();
        LineCursor columns = new LineCursor();
        int tableCount = tableTexts.length;
        for (int id = 1; id < tableCount; id++) {
            if (tableTexts[id] != null) {
                rows.setTextWithSeparator(tableTexts[id], "\t\t");
                Integer[][] table = new Integer[rows.getLineCount()][2];
                int i = 0;
                do {
                    columns.setTextWithSeparator(rows.getLine(), "\t");
                    table[i][X_COLUMN] = Integer.valueOf(Integer.parseInt(columns.getLine()));
                    columns.moveToNextLine();
                    table[i][Y_COLUMN] = Integer.valueOf(Integer.parseInt(columns.getLine()));
                    i++;
                } while (rows.moveToNextLine());
                TWEEN_TABLES.put(Integer.valueOf(id), table);
                int lastIndex = i - 1;
                // Hold is true when the last row ends more than 320 from zero on either axis, e.g.
                // a last row of 400 and 0.
                HOLD_FLAGS.put(Integer.valueOf(id), Boolean.valueOf(Math.abs(table[lastIndex][X_COLUMN].intValue()) > 320 || Math.abs(table[lastIndex][Y_COLUMN].intValue()) > 320));
            }
        }
    }

    public final void reset() {
        this.channel = 0;
        this.animationId = 0;
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.frame = 0;
        this.frameCount = 0;
        this.frames = null;
        this.queued = false;
    }

    final void start(int channel, int animationId) {
        reset();
        // An unknown id leaves frames null and channel and animationId at 0, so the tween stays
        // inactive.
        this.frames = (Integer[][]) TWEEN_TABLES.get(Integer.valueOf(animationId));
        if (this.frames != null) {
            this.channel = channel;
            this.animationId = animationId;
            this.frameCount = this.frames.length - 1;
        }
    }

    final void startCustom(int channel, int sx, int sy, int ex, int ey, int durationMs, boolean hold) {
        reset();
        // -11 marks a linear tween between two points instead of a table
        this.animationId = -11;
        this.channel = channel;
        // 500 ms gives 15 frames. Under 32 ms gives 0, and the move then sits at its end point at
        // once.
        this.frameCount = durationMs / 32;
        this.startX = sx;
        this.startY = sy;
        this.deltaX = ex - sx;
        this.deltaY = ey - sy;
        // All custom tweens share the hold flag for id -11, so the latest one sets it for all of
        // them.
        HOLD_FLAGS.put(Integer.valueOf(this.animationId), Boolean.valueOf(hold));
    }

    final boolean isFrameInRange(int frameNum) {
        return this.rangeStart != -1 && frameNum >= this.rangeStart && frameNum < this.rangeEnd;
    }

    final boolean isActive() {
        return this.channel != 0 && this.animationId != 0;
    }

    final boolean isComplete() {
        // True right after reset, since both counters are 0.
        return this.frame == this.frameCount;
    }

    final void advance() {
        // A zero-length tween never moves; otherwise frame stops at frameCount.
        if (this.frameCount != 0) {
            this.frame++;
            if (this.frame > this.frameCount) {
                this.frame = this.frameCount;
            }
        }
    }

    final void skipToEnd() {
        this.frame = this.frameCount;
    }

    final int currentX() {
        if (this.animationId == -11) {
            if (this.deltaX == 0) {
                return this.startX;
            }
            // The step is deltaX / frameCount in integer division, then multiplied by frame.
            // deltaX 100 over 15 frames steps 6 per frame, reaches 84 at frame 14 and jumps to 100
            // at frame 15. frameCount 0 takes the end branch, so there is no division by zero.
            return this.frame >= this.frameCount ? this.startX + this.deltaX : this.startX + ((this.deltaX / this.frameCount) * this.frame);
        }
        // Table tweens need frames set; frame never exceeds frameCount, so the row index stays
        // inside the table.
        return this.frames[this.frame][X_COLUMN].intValue();
    }

    final int currentY() {
        if (this.animationId == -11) {
            if (this.deltaY == 0) {
                return this.startY;
            }
            return this.frame >= this.frameCount ? this.startY + this.deltaY : this.startY + ((this.deltaY / this.frameCount) * this.frame);
        }
        return this.frames[this.frame][Y_COLUMN].intValue();
    }

    public final boolean hasHold() {
        // Ids with no recorded flag report false.
        return HOLD_FLAGS.containsKey(Integer.valueOf(this.animationId)) ? ((Boolean) HOLD_FLAGS.get(Integer.valueOf(this.animationId))).booleanValue() : false;
    }
}
