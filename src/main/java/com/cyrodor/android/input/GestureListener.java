/*
 * Callbacks through which GestureDetector reports touches, taps, swipes and selections, and
 * through which a swipe can be vetoed.
 */
package com.cyrodor.android.input;

public interface GestureListener {
    void onTouchBegan();

    void onTap();

    void onElementSelected(Element el);

    void onTouchCancelled();

    boolean isSwipeAllowed(int direction);

    boolean onSwipe(int direction);

    void onTargetSelected(Target t);

    void onDetectorAttached(GestureDetector detector);
}
