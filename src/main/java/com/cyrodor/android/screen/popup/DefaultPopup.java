package com.cyrodor.android.screen.popup;

import com.cyrodor.android.screen.BaseScreen;

/**
 * This class solely exists to make abstract methods available.
 *
 */
public class DefaultPopup extends Popup {

    public DefaultPopup(BaseScreen screen) {
        super(screen);
    }

    /**
     * No token is allowed by default.
     */
    public boolean isAllowed(String pageId){
        return false;
    }

    public void onOpen(){
    }

    public void onMessage(String message){
    }

    public void onClose(String message){
    }
}
