/*
 * Small record of what an element selects: a state, an index, a label and an active flag, where
 * state 0 counts as idle.
 */
package com.cyrodor.android.input;

public final class Target {
    public boolean active;
    public String label;
    public int index;
    public int state;

    public Target() {
        reset();
    }

    /**
     * Sets only state; the other fields keep Java defaults.
     */
    public Target(int state) {
        this.state = state;
    }

    public final void reset() {
        this.state = 0;
        this.index = 0;
        this.label = null;
        this.active = false;
    }

    public final boolean isIdle() {
        return this.state == 0;
    }
}
