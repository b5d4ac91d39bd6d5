package com.cyrodor.android.screen.asset;

import com.cyrodor.android.screen.BaseScreen;

/**
 * This class solely exists to make abstract methods available.
 *
 */
public class DefaultAssetPage extends AssetPage {

    public DefaultAssetPage(BaseScreen screen) {
        super(screen);
    }

    /**
     * Every page is refused by default.
     */
    public boolean isPageAllowed(String pageId){
        return false;
    }

    public void showPage(String pageId, String key, String ex){
    }

}
