/*
 * Base for popup handlers bound to a screen. Subclasses decide which tokens are allowed and react
 * to open, message and close events, while the Listener callbacks do nothing by default.
 */
package com.cyrodor.android.screen.popup;

import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.Listener;

/**
 * This abstract class defines the generic popup processing.
 *
 */
public abstract class Popup implements Listener {

    protected BaseScreen screen;

    public Popup(BaseScreen screen){
        this.screen = screen;
    }

    public abstract boolean isAllowed(String token);

    public abstract void onOpen();

    public abstract void onMessage(String message);

    public abstract void onClose(String message);

    public void onFinish(boolean cancel){
    }

    public void onCancel(){
    }

}
