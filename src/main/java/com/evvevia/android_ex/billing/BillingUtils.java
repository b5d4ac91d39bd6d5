/*
 * Holds the billing screen's shared static state and builds its dialogs. init must run first: it
 * stores the activity, creates the handler, service and observer, and loads the localized dialog
 * texts from an asset, and every other method reads those fields. register and unregister attach
 * and detach the observer from BillingHandler, and close also unbinds the service. The dialog
 * builders attach listeners that call back into the stored activity to finish it or set its
 * result.
 */
package com.evvevia.android_ex.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.screen.asset.Decoder;
import com.cyrodor.text.KeyValueStore;

public class BillingUtils {
    /**
     * Package-visible so the dialog listeners can finish the activity and set its result.
     */
    static BillingActivity activity;
    private static Handler handler;
    static BillingService billingService;
    private static BillingObserver observer;
    private static KeyValueStore resourceBundle;

    /**
     * Localized dialog texts, all filled from the language asset in init.
     */
    private static String titleError;
    private static String messageItemUnavailable;
    private static String buttonOk;
    private static String titleConfirm;
    private static String titleCancel;
    private static String backTitle;
    private static String buttonYes;
    private static String buttonNo;
    private static String messageNotSupported;
    private static String messagePurchaseSuccess;
    private static String messageUserCanceled;
    private static String messageBillingUnavailable;
    private static String messageDeveloperError;
    private static String messageError;
    private static String messageServiceUnavailable;

    /**
     * Starts from the generic error title, icon and message and narrows the message by matching
     * code against ResponseCode names; an unmatched code keeps the generic text, and a null code
     * throws at the first equals.
     */
    public static Dialog createPurchaseErrorDialog( String code) {
        BillingLog.info( "BillingUtils", "createPurchaseErrorResultDialog() code=" + code );
        String message = messageError;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(titleError);

        // User cancellation is shown as information, not as an error, with its own title and icon.
        if ( code.equals("RESULT_USER_CANCELED") ) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(titleCancel);
            message = messageUserCanceled;
        } else if ( code.equals("RESULT_BILLING_UNAVAILABLE") ) {
            message = messageBillingUnavailable;
        } else if ( code.equals("RESULT_ITEM_UNAVAILABLE") ) {
            message = messageItemUnavailable;
        } else if ( code.equals("RESULT_DEVELOPER_ERROR") ) {
            message = messageDeveloperError;
        } else if ( code.equals("RESULT_ERROR") ) {
            message = messageError;
        } else if ( code.equals("RESULT_SERVICE_UNAVAILABLE") ) {
            message = messageServiceUnavailable;
        }

        builder.setMessage( message );
        // DismissClickListener closes the dialog on this positive button.
        builder.setPositiveButton( buttonOk, new DismissClickListener() );

        return builder.create();
    }

    public static boolean checkSupported() {
        BillingLog.info( "BillingUtils", "check()" );
        boolean billingSuccess = true;
        // When unsupported, an alert built from the error title and the item-unavailable text is
        // shown immediately and false is returned.
        if ( billingService.checkBillingSupported() == false ) {
            createAlertDialog( titleError, messageItemUnavailable).show();
            billingSuccess = false;
        }
        BillingLog.info( "BillingWorker", "suported=" + billingSuccess );

        return billingSuccess;
    }

    public static boolean isItemPurchased(Context context, String itemId) {
                 // Opens a fresh database for each call and closes it before returning.
                 BillingDatabase db = new BillingDatabase( context );
        boolean  ret = db.queryPurchase2( itemId );
        db.close();
        BillingLog.info( "BillingUtils", "isBillingStatus() item_id=" + itemId + " ret=" + ret );
        return ret;
    }

    private static Dialog createAlertDialog(String title, String text) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
        .setIcon(android.R.drawable.stat_sys_warning)
        .setMessage(text)
        .setCancelable(false)
        .setPositiveButton(buttonOk, null);

        return builder.create();
    }

    public static void init(BillingActivity activity) {

        BillingLog.info( "BillingUtils", "init()" );

        BillingUtils.activity = activity;
                   // Handler() uses the calling thread's looper, so init must run on a thread that
                   // has one, such as the main thread.
                   handler    = new Handler();
        billingService = new BillingService();
        billingService.setContext(activity);

        // The observer gets the same handler and service that this class keeps.
        observer       = new BillingObserver( activity, handler, billingService );

        // AssetDatabase needs the activity before readAssetText is called below.
        AssetDatabase.setActivity( activity );

        resourceBundle = new KeyValueStore();
        resourceBundle.load(AssetDatabase.readAssetText("ex/dlg.lang"));

        titleError           = resourceBundle.get("dialog_title_error");
        titleConfirm         = resourceBundle.get("dialog_title_confirm");
        titleCancel          = resourceBundle.get("dialog_title_cancel");
        backTitle            = resourceBundle.get("dialog_msg_back_title");
        buttonOk             = resourceBundle.get("dialog_button_ok");
        buttonYes            = resourceBundle.get("dialog_button_yes");
        buttonNo             = resourceBundle.get("dialog_button_no");
        messageNotSupported  = resourceBundle.get("message_not_support");
        messagePurchaseSuccess    = resourceBundle.get("dialog_msg_purchase_success");
        messageUserCanceled       = resourceBundle.get("message_result_user_canceled");
        messageBillingUnavailable = resourceBundle.get("message_result_billing_unavailable");
        messageItemUnavailable    = resourceBundle.get("message_result_item_unavailable");
        messageDeveloperError     = resourceBundle.get("message_result_developer_error");
        messageError              = resourceBundle.get("message_result_error");
        messageServiceUnavailable = resourceBundle.get("message_result_service_unavailable");


    }


    public static void register() {
        BillingLog.info( "BillingUtils", "register()" );
        // Paired with unregister in onPause and in close.
        BillingHandler.register(observer);
    }

    public static void unregister() {
        BillingLog.info( "BillingUtils", "unregister()" );
        BillingHandler.unregister(observer);
    }

    public static void close() {
        BillingLog.info( "BillingUtils", "close()" );
        unregister();
        billingService.unbind();
    }

    public static String getPublicKey() {
        BillingLog.info( "BillingUtils", "getPublicKey()" );
        // The key is assembled at call time from the Decoder chunk array and index table rather
        // than kept in a field.
        String publicKey   = Decoder.decryptChunks(Decoder.chunks, Decoder.indexTable);
        return publicKey;
    }

    public static Dialog createNotSupportedDialog() {
        BillingLog.info( "BillingUtils", "createNotSupportedDialog()" );
        return createAlertDialog( titleError, messageNotSupported );
    }

    public static Dialog createBackConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(titleConfirm);
        builder.setMessage(backTitle);
        // Yes finishes the activity through ExitConfirmListener; No only dismisses through
        // CancelClickListener.
        builder.setPositiveButton(buttonYes, new ExitConfirmListener());
        builder.setNegativeButton(buttonNo, new CancelClickListener());

        return builder.create();
    }
    public static Dialog createPurchaseSuccessDialog() {
        BillingLog.info( "BillingUtils", "createPurchaseSuccessDialog()" );

        String message = messagePurchaseSuccess;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(titleConfirm);
        builder.setMessage( message );
        // SuccessClickListener sets RESULT_OK and finishes the activity when OK is tapped.
        builder.setPositiveButton( buttonOk, new SuccessClickListener());

        return builder.create();
    }

}
