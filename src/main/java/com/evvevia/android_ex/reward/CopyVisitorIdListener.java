/*
 * Copies whatever text the given TextView shows to the clipboard when a dialog button is pressed.
 * It then shows a long toast with RewardMode's copy message on RewardMode's shared activity.
 */
package com.evvevia.android_ex.reward;

import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.TextView;
import android.widget.Toast;

class CopyVisitorIdListener implements DialogInterface.OnClickListener {

    final RewardMode.JavascriptInterface jsInterface;

    private final ClipboardManager clipboard;
    private final TextView textView;

    CopyVisitorIdListener(RewardMode.JavascriptInterface ji, ClipboardManager aClipboard, TextView aTextview) {
        jsInterface = ji;
        clipboard = aClipboard;
        textView = aTextview;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        // The text is read at click time, so it is whatever the view shows when the button is
        // pressed, not what it held when the listener was built.
        clipboard.setText(textView.getText().toString());

        // Uses the static RewardMode.activity and RewardMode.visitorIdCopyMessage, so both must be
        // set before any click.
        Toast.makeText(RewardMode.activity,
               RewardMode.visitorIdCopyMessage,
                Toast.LENGTH_LONG).show();
    }
}
