package com.cyrodor.android.graphics;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A {@link SurfaceTouchController} uses touch events and a {@link TouchListener} to
 * interact with a {@link PageView}.
 *	
 */
public final class SurfaceTouchController implements SurfaceHolder.Callback,
		View.OnTouchListener {
	private TouchListener listener;
	private PageView view;

	private boolean pressed = false;

	// the listener is invoked with page view space coordinates.
	public SurfaceTouchController(TouchListener listener, PageView view) {
		// register for surface callbacks.
		this.listener = listener;
		this.view = view;
		// Registration happens in the constructor, so surfaceChanged can reach the listener before
		// enable is called.
		view.holder.addCallback(this);
	}

	public final void enable() {
		view.setFocusable(true);
		view.setOnTouchListener(this);
	}

	/**
	 * Touch input stops, but the surface callback stays registered and keeps forwarding surface
	 * changes.
	 */
	public final void disable() {
		view.setFocusable(false);
		view.setOnTouchListener(null);
	}

	/*
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// don't handle event when it belongs to multi-touch.
		boolean result = false;
		// Events with two or more pointers are ignored entirely, so a multi-touch gesture never
		// reaches the listener and returns false.
		if (event.getPointerCount() == 1) {
			int left = view.toPageX(event.getX());
			int top = view.toPageY(event.getY());

			switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				// An up, cancel or outside event without a preceding down reports nothing, so the
				// listener never sees an unmatched release.
				if (pressed) {
					pressed = false;
					// pointer up
					result = listener.onPointer(2, left, top);
				}

				break;
			case MotionEvent.ACTION_MOVE:
				// pointer move
				result = listener.onPointer(1, left, top);
				break;
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				// pointer down
				result = listener.onPointer(0, left, top);
				break;
			default:
				break;
			}
		}

		return result;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// nothing to do
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// nothing to do
	}

	/**
	 * Every size or format change is forwarded without checking the new dimensions.
	 */
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		// forward event to the listener
		listener.onSurfaceChanged();
	}

}
