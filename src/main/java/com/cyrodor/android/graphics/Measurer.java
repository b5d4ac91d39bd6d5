package com.cyrodor.android.graphics;

import com.cyrodor.android.input.Element;

public interface Measurer {

	/**
	 * The slot argument selects one of the two layout modes, 0 or 1.
	 */
	public int measureWidth(int slot, int margin, int width);

	public int measureHeight(int slot, int margin, int height);

	public int measureWidth(int slot, Rect2 boundary, Element element);

	public int measureHeight(int slot, Rect2 boundary, Element element);
}
