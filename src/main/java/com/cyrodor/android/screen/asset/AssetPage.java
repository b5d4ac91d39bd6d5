/*
 * Base for page handlers attached to a screen. loadPage decrypts a key from Decoder's static
 * tables and hands it, together with the asset URL of the page's HTML, to the subclass's showPage.
 * The Listener callbacks do nothing by default.
 */
package com.cyrodor.android.screen.asset;

import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.Listener;

/**
 * This abstract class defines the generic asset page processing.
 *
 */
public abstract class AssetPage implements Listener {

    protected BaseScreen screen;

    public AssetPage(BaseScreen screen){
        this.screen = screen;
    }

    public abstract void showPage(String pageId, String key, String ex);

    public abstract boolean isPageAllowed(String pageId);

    public void onFinish(boolean cancel) {
    }

    public void onCancel(){
    }

    public final void loadPage(String pageId){
        // Decoder.chunks, indexTable and key must be set first; a null chunks array makes flatten
        // throw.
        this.showPage(pageId, Decoder.decryptChunks(Decoder.chunks, Decoder.indexTable), "file:///android_asset/ex/bll/"+pageId+".html");
    }

}
