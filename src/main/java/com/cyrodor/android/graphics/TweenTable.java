/*
 * A map preloaded with the built-in curves under negative ids, which cannot clash with the ids
 * from 1 up that Tween.loadTables assigns.
 */
package com.cyrodor.android.graphics;

import java.util.HashMap;

class TweenTable extends HashMap {
    TweenTable() {
        put(-1, Tween.CURVE_DECEL_LONG);
        put(-2, Tween.CURVE_DECEL_SHORT);
        put(-3, Tween.CURVE_ACCEL_LONG);
        put(-4, Tween.CURVE_ACCEL_SHORT);
        put(-10, Tween.SHAKE_CURVE);
    }
}
