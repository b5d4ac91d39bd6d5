package com.cyrodor.android.graphics;

import com.cyrodor.android.input.Element;

public interface Measurer {

	/**
	 * The layoutMode argument selects one of the two layout modes, 0 or 1.
	 */
	public int measureWidth(int layoutMode, int slotMode, int width);

	public int measureHeight(int layoutMode, int slotMode, int height);

	public int measureWidth(int layoutMode, Bounds boundary, Element element);

	public int measureHeight(int layoutMode, Bounds boundary, Element element);
}
