package com.cyrodor.android.graphics;

import android.app.Activity;

/**
 * Display host: creates and holds the animation model, the frame loop and
 * the page view.
 */
public final class ViewHost {
    
    // main controllers
    public static FrameLoop controller = null;
    public static PageView pageView = null;
    public static AnimationManager model = null;
    
    public static final void createViews(Activity activity,
            AnimationListener listener, Board board) {
        
        // Build order matters. PageView's constructor links itself into the controller and the
        // controller's simulation, so the controller has to exist first.
        model = new AnimationManager(listener, board);
        controller = new FrameLoop(model, listener, board);
        pageView = new PageView(activity, controller, board);
    }
    
}
