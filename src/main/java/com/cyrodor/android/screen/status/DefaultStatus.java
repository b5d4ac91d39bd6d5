package com.cyrodor.android.screen.status;

import com.cyrodor.android.screen.BaseScreen;

/**
 * This class solely exists to make abstract methods available.
 *
 */
public class DefaultStatus extends Status {

    public DefaultStatus(BaseScreen screen) {
        super(screen);
    }

    /**
     * The status is always disabled by default.
     */
    public boolean isEnabled(){
        return false;
    }

    public void start(){
    }

}
