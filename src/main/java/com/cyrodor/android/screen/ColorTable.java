package com.cyrodor.android.screen;

import java.util.HashMap;

/**
 * This class maps names to color values.
 *
 */
public final class ColorTable {

    private static HashMap colors = new HashMap();

    /**
     * Unknown names yield 0 rather than null or an exception.
     */
    public static int colorOf(String name){
        if (colors.containsKey(name)) {
            return ((Integer)colors.get(name)).intValue();
        } else {
            return 0;
        }
    }

}
