/*
 * Holds global debug state: an enabled flag read by DebugLog, an index that advance steps from 0
 * to 7 and wraps, and an error buffer. currentColor maps the index to a value, and errorLog
 * exposes the buffer only while the index is 7.
 */
package com.cyrodor.android.debug;

/**
 * This class controls temporary status for debugging and testing.
 *
 */
public final class ThemeCycle {

    public static boolean enabled = false;

    public static int colorIndex = 0;

    public static String title = null;

    private static StringBuffer errors = new StringBuffer("[ERRORS]\n");

    public static final void advance(){
        colorIndex += 1;
        if (colorIndex >= 8){
            colorIndex = 0;
        }
    }

    public static final int currentColor(){
        switch(colorIndex){
            case  1: return 0x99FFFF;
            case  2: return 0xFFCCFF;
            case  3: return 0x99FFCC;
            case  4: return 0xFFFF99;
            // Indexes 5 and 6 share a value. Index 0, and any out-of-range value set directly,
            // fall to the default.
            case  5: case 6: return 0x66FFCC;
            case  7: return 0xFF9999;
            default: return 0xFFFFFF;
        }
    }

    public static final void appendError(String e){
        errors.append(e).append("\n");
    }

    public static String errorLog(){
        switch(colorIndex){
            case  7: return errors.toString();
            default: return null;
        }
    }
}
