/*
 * Callbacks for tween events, animation start and end, and per-frame updates.
 */
package com.cyrodor.android.graphics;

public interface AnimationListener {
	public void onEvent(Tween tween);

	public void onAnimationStart(Animation animation);

	public void onAnimationEnd(Animation animation);

	public void onUpdate();
}
