/*
 * Hosts the billing screen: it sets up the layout, starts the static billing helpers, and routes
 * numbered dialog ids and button taps to them. onCreate initialises BillingUtils, onResume
 * registers the observer and checks billing support, onPause unregisters it, and onDestroy closes
 * the helpers, so the observer is registered only while the screen is in the foreground. Dialog
 * ids 100 to 103 are built by BillingUtils; id 103 needs a bundle carrying the result code, and
 * other ids go to the superclass.
 */
package com.evvevia.android_ex.billing;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.cyrodor.android.screen.Counter;
import com.evvevia.android_ex.ui.ExDialogWorker;

public class BillingActivity extends ExDialogWorker{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before bindViews and setLayout, which work on the views it
		// inflates.
		setContentView(Counter.count);
		BillingLog.info( "BillingMode", "onCreate()" );
		bindViews();
		setLayout();
		// BillingUtils keeps this activity in a static field and builds its service and observer
		// here, before onResume calls register and checkSupported.
		BillingUtils.init(this);
		// With no network, dialog id 1 is shown; no case below handles it, so the superclass
		// builds it.
		if ( !isNetworkConnected(this) )
		    showDialog(1);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BillingLog.info( "BillingMode", "onDestroy()" );
        // Unregisters the observer and unbinds the billing service.
        BillingUtils.close();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 100:
            dialog = BillingUtils.createNotSupportedDialog();
            break;

        case 102:
            dialog = BillingUtils.createPurchaseSuccessDialog();
            break;

        case 101:
            dialog = BillingUtils.createBackConfirmDialog();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case 103:

            // Id 103 must be shown with a bundle holding "code": a null bundle throws here, and a
            // null code throws at the first equals in createPurchaseErrorDialog.
            String code = args.getString("code");
            dialog = BillingUtils.createPurchaseErrorDialog(code);
            break;

        default:
            // Every other id, with or without a bundle, goes through the one-argument overload
            // above, so ids 100 to 102 work either way.
            dialog = onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit confirmation instead of leaving; super.onKeyDown is not called for
        // this key.
        if (keyCode ==  KeyEvent.KEYCODE_BACK ) {
            showDialog(101);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BillingLog.info( "BillingMode", "onResume()" );
        BillingUtils.register();

        // The purchase button stays disabled while offline, and the support check, which talks to
        // the billing service, runs only when connected.
        if ( isNetworkConnected(this) ) {
            BillingUtils.checkSupported();
            leftButton.setEnabled( true );
        } else {
            leftButton.setEnabled( false );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        BillingLog.info( "BillingMode", "onPause()" );
        BillingUtils.unregister();
    }

    @Override
    public void onClick( View view ) {
        // && binds tighter than ||, so this returns when the view is null or is none of the three
        // buttons.
        if( (view == null)
                || (view.equals(leftButton)==false)
                        && (view.equals(middleButton)==false)
                        && (view.equals(rightButton)==false)) {
            return;
        }

        String tag = (String)view.getTag();
        if( TextUtils.isEmpty( tag )) {
            return;
        }
        // Cancel asks for confirmation like the back key; every other tag, including the purchase
        // tag set in setLayout, is handled by the superclass.
        if (tag.equals("dialog_button_cancel")){
            showDialog(101);
        }
        else{
            super.onClick(view);
        }

    }


    public String getPurchaseItemID() {
        BillingLog.info( "BillingMode", "getPurchaseItemID() purchaseItemID=" + purchaseItem );
        return purchaseItem;
    }

    private void setLayout() {
        BillingLog.info( "BillingMode", "setLayout()" );
        topLayout.setVisibility( View.GONE );
        bottomLayout.setVisibility( View.VISIBLE );

        // The tags double as keys into lang for the button labels and as the values onClick
        // compares against.
        leftButton.setTag("dialog_button_purchase");
        middleButton.setTag("dialog_button_cancel");

        leftButton.setText(lang.get("dialog_button_purchase"));
        middleButton.setText(lang.get("dialog_button_cancel"));

        webView.loadUrl( productUrl );
    }
    /**
     * Stores the flag under "init_restore" in this activity's private preferences; commit writes
     * synchronously before returning.
     */
    public void setRestoreInitialized( boolean enabled ) {
        SharedPreferences prefs = getPreferences(0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("init_restore", enabled);
        edit.commit();
    }
}
