/*
 * Base for status handlers bound to a screen. Subclasses report whether they are enabled and
 * implement start, while the Listener callbacks do nothing by default.
 */
package com.cyrodor.android.screen.status;

import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.Listener;

/**
 * This class defines the generic status processing.
 *
 */
public abstract class Status implements Listener {

    protected BaseScreen screen;

    public Status(BaseScreen screen){
        this.screen = screen;
    }

    public abstract boolean isEnabled();

    public abstract void start();

    public void onFinish(boolean cancel){
    }

    public void onCancel(){
    }

}
