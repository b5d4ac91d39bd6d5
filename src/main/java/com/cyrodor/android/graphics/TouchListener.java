package com.cyrodor.android.graphics;

/**
 * Receives pointer events and surface changes from a
 * {@link SurfaceTouchController}.
 * 
 */
public interface TouchListener {
	// type is 0 for pointer down, 1 for move and 2 for up.
	public boolean onPointer(int type, int x, int y);

	public void onSurfaceChanged();
}
