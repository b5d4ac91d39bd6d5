package com.cyrodor.android.graphics;

public interface AnimationListener {
	public void onEvent(Tween frameAction);

	public void onAnimationStart(Animation layout);

	public void onAnimationEnd(Animation layout);

	public void onUpdate();
}
