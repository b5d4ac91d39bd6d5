package com.cyrodor.android.screen;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * This class maps names to resource ids.
 * Names are "type.entry" resource names, e.g. "layout.reward_walls_list", and the values are
 * the ids of the application's resources.
 *
 */
public final class ColorTable {

    /**
     * The application's generated resource class; each of its nested classes is one type.
     */
    private static final String RESOURCE_CLASS = "com.evvevia.android.Hoshinono.R";

    private static HashMap ids = new HashMap();

    static {
        try {
            Class[] types = Class.forName(RESOURCE_CLASS).getClasses();
            for (int i = 0; i < types.length; i++) {
                Field[] fields = types[i].getFields();
                for (int j = 0; j < fields.length; j++) {
                    if (fields[j].getType() == int.class) {
                        ids.put(types[i].getSimpleName() + "." + fields[j].getName(),
                                Integer.valueOf(fields[j].getInt(null)));
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Unknown names yield 0 rather than null or an exception.
     */
    public static int idOf(String name){
        if (ids.containsKey(name)) {
            return ((Integer)ids.get(name)).intValue();
        } else {
            return 0;
        }
    }

}
