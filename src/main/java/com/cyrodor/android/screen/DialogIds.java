package com.cyrodor.android.screen;

/**
 * This class holds the view ids of the extension dialog layout.
 * The application sets them before any extension screen is shown.
 *
 */
public final class DialogIds {

    /**
     * These are non-final statics that any class can reassign. Each holds 0 until the application
     * assigns it.
     */
    public static int layoutRoot = 0;
    public static int layoutButton = 0;
    public static int layoutSingle = 0;
    public static int layoutDouble = 0;
    public static int webView = 0;
    public static int buttonPositive = 0;
    public static int buttonNegative = 0;
    public static int buttonSingle = 0;

}
