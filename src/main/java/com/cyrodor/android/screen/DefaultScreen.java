package com.cyrodor.android.screen;

import android.app.Activity;

/**
 * This class solely exists to make abstract methods available.
 *
 */
public final class DefaultScreen extends BaseScreen {

    public DefaultScreen(Activity activity) {
        super(activity);
    }

    /**
     * This screen always reports itself as inactive.
     */
    @Override
    public boolean isActive() {
        return false;
    }

}
