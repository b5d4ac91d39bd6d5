/*
 * Base for screens that own a page, a status and a popup handler, each created with defaults in
 * the constructor and replaceable through public fields. finish and cancel record the outcome and
 * notify the optional listener. currentState maps the recorded flags to one of three StyleKeys
 * targets.
 */
package com.cyrodor.android.screen;

import android.app.Activity;

import com.cyrodor.android.input.Target;
import com.cyrodor.android.novel.ui.StyleKeys;
import com.cyrodor.android.screen.asset.AssetPage;
import com.cyrodor.android.screen.asset.DefaultAssetPage;
import com.cyrodor.android.screen.popup.DefaultPopup;
import com.cyrodor.android.screen.popup.Popup;
import com.cyrodor.android.screen.status.DefaultStatus;
import com.cyrodor.android.screen.status.Status;

/**
 * This abstract class defines the generic screen behaviors and features for customization.
 *
 */
public abstract class BaseScreen {

    private boolean finished = false;
    private boolean cancelled = false;
    protected Activity activity;
    public AssetPage pageHandler = null;
    public Status statusHandler = null;
    public Popup popupHandler = null;
    protected Listener listener = null;

    public BaseScreen(Activity activity){
        this.activity = activity;

        this.pageHandler = new DefaultAssetPage(this);
        this.statusHandler = new DefaultStatus(this);
        this.popupHandler = new DefaultPopup(this);
    }

    public abstract boolean isActive();

    public Activity getActivity(){
        return this.activity;
    }

    /**
     * Notifies the listener and then drops it, so a listener hears onFinish at most once. Later
     * calls reach no listener until another one is set.
     */
    public void finish(boolean cancel){
        this.finished = true;
        this.cancelled = cancel;
        if (this.listener != null){
            this.listener.onFinish(cancel);
            this.listener = null;
        }
    }

    /**
     * Unlike finish, this clears finished and keeps the listener, so repeated cancels notify each
     * time.
     */
    public void cancel(){
        this.finished = false;
        this.cancelled = true;
        if (this.listener != null){
            this.listener.onCancel();
        }
    }

    /**
     * 現在の状態がどれに該当するか判定する。
     */
    public final Target currentState(){
        // finished with cancelled gives TYPE_10, finished alone gives TYPE_20, and not finished,
        // including after cancel(), gives TYPE_21.
        return (this.finished ? (this.cancelled ? StyleKeys.TYPE_10 : StyleKeys.TYPE_20) : StyleKeys.TYPE_21);
    }

}
