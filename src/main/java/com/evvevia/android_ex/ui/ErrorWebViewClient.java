package com.evvevia.android_ex.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ErrorWebViewClient extends WebViewClient {
    final ExDialogWorker worker;
    ErrorWebViewClient(ExDialogWorker worker) {
        super();
        this.worker = worker;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        // Shows the localized network error title and message in place of the page and disables
        // the left button, where the screen has one; this needs ExDialogWorker.lang to be loaded.
        view.loadData("<h1 style='background-color:gray;color:white;font-size:1.5em;padding:0.2em 0;text-align:center;'>"+ ExDialogWorker.lang.get("dialog_title_network_error")+"</h1><p style='font-size:1.2em;'>"+ ExDialogWorker.lang.get("dialog_msg_network_error")+"</p>", "text/html; charset=utf-8", "UTF-8");
        if (worker.leftButton != null) {
            worker.leftButton.setEnabled(false);
        }
    }
}
