package com.cyrodor.android.screen;

/**
 * This class holds a shared counter: the layout id of the extension dialog, which the
 * application sets before any extension screen is shown.
 *
 */
public final class Counter {

    /**
     * Shared mutable state with no synchronization.
     */
    public static int count = 0;

}
