package com.cyrodor.android.screen;

/**
 * This interface provides handy checking of the generic screen behaviors.
 *
 */
public interface Listener {

    /**
     * Called when a screen finishes; cancel tells whether it ended cancelled.
     */
    public void onFinish(boolean cancel);

    public void onCancel();

}
