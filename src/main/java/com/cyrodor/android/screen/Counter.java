package com.cyrodor.android.screen;

/**
 * This class holds a shared counter.
 *
 */
public final class Counter {

    /**
     * Shared mutable state with no synchronization.
     */
    public static int count = 0;

}
