package com.cyrodor.android.graphics;

/**
 * A slot represents part of an element.
 * 
 * 
 */
public final class Slot {
	/** <code>true</code> if the slot has changed, <code>false</code> otherwise. */
	boolean dirty;

	/** color when drawing the text. */
	boolean tinted;
	/**
	 * Packed as alpha in the top byte over a 24-bit RGB value, see setColor.
	 */
	int color;

	/** Actual image of element. */
	ImageCache image;
	Furigana style;

	/** geometry tells where the slot will be rendered. */
	int x;
	int y;

	/** the actual width/height of this element when rendered to the canvas. */
	int width;
	int height;

	/** the owner of this slot. */
	Row owner;

	/** position of the slot for each of the two modes. */
	private int[] xPositions;
	/**
	 * Index 0 and 1 hold the absolute position for mode 0 and mode 1; x and y copy one of them.
	 */
	private int[] yPositions;

	/** mode used to load and measure the content. */
	private int mode;

	// package scope
	Slot(Row owner) {
		this.image = new ImageCache();
		this.xPositions = new int[2];
		this.yPositions = new int[2];
		this.style = new Furigana();
		this.color = 0x00000000;

		// set the owner of this slot.
		this.owner = owner;
		// reset needs image, style and the position arrays allocated first.
		reset();
	}

	final void reset() {
		this.mode = 0;
		image.clear();

		xPositions[0] = 0;
		xPositions[1] = 0;

		yPositions[0] = 0;
		yPositions[1] = 0;

		style.reset();

		x = 0;
		y = 0;
		width = 0;
		height = 0;
		color = 0x00000000;

		tinted = false;
		dirty = false;
	}

	/*
	 * selects the correct geometry to be used for given mode.
	 */
	final void selectPosition(int mode) {
		// use current mode to assign the correct absolute coordinates.
		x = xPositions[mode];
		y = yPositions[mode];
	}

	/*
	 * Sets the slot text.
	 */
	final void setText(int mode, String string, int currentMode) {
		// The mode must be stored before relayout, which measures with it.
		this.mode = mode;
		image.load(string, mode);
		this.width = image.getWidth();
		this.height = image.getHeight();

		// recompute the element relative geometry.
		relayout(currentMode);
		dirty = true;
	}

	/*
	 * Sets the slot image from raw bytes.
	 */
	final void setBytes(int mode, byte[] data, int currentMode) {
		this.mode = mode;
		// Width and height are read back after loading, so they always match the cached image.
		image.setBytes(data, mode);
		this.width = image.getWidth();
		this.height = image.getHeight();

		// recompute the element relative geometry.
		relayout(currentMode);
		dirty = true;
	}

	/*
	 * Sets the slot mode.
	 */
	final void setMode(int mode, int currentMode) {
		this.mode = mode;

		// recompute the element relative geometry.
		relayout(currentMode);

		// mark this slot as changed.
		dirty = true;
	}

	/*
	 * Builds a button image of the given size.
	 */
	final void setGeometry(int width, int height, boolean isNext,
			boolean enabled, int currentMode) {
		// recompute the image bitmap.
		image.buildButton(width, height, isNext, enabled);

		// setup the rectangle to snap onto the image bounds.
		this.width = image.getWidth();
		this.height = image.getHeight();

		// recompute the element relative geometry.
		relayout(currentMode);

		// mark this slot as changed.
		dirty = true;
	}

	/*
	 * Sets the slot offsets for both modes.
	 */
	final void setOffsets(int xOffsetLeft, int yOffsetLeft, int xOffsetRight,
			int yOffsetRight, int currentMode) {
		// compute the new layout geometries.
		xPositions[0] = Board.measurer
				.measureWidth(0, mode, width)
				+ xOffsetLeft;
		yPositions[0] = Board.measurer.measureHeight(0,
				mode, height)
				+ yOffsetLeft;

		xPositions[1] = Board.measurer
				.measureWidth(1, mode, width)
				+ xOffsetRight;
		yPositions[1] = Board.measurer.measureHeight(1,
				mode, height)
				+ yOffsetRight;

		// directly select and setup the rect.
		selectPosition(currentMode);
	}

	/*
	 * Sets the slot bitmap.
	 */
	final void setValue(Object value) {
		// clear the slot to remove old information.
		reset();

		// set the element data.
		image.setBitmap(value);
		this.width = image.getWidth();
		this.height = image.getHeight();

		// mark this slot as changed.
		dirty = true;
	}

	/*
	 * Clears the slot, keeping the cached image only if it matches the given
	 * key.
	 */
	final void setLabel(String key) {
		// set default value for this slot.
		this.mode = 0;
		// Cached image survives only if it was built for the same key, which lets a rebound row
		// skip reloading it.
		if (!this.image.matchesKey(key))
			this.image.clear();
		this.style.reset();

		xPositions[0] = 0;
		xPositions[1] = 0;

		yPositions[0] = 0;
		yPositions[1] = 0;

		x = 0;
		y = 0;
		width = 0;
		height = 0;
		color = 0x00000000;

		tinted = false;
		dirty = false;
	}

	/*
	 * Sets the furigana text and style.
	 */
	final void setLabelStyle(String text, Furigana style) {
		// overwrite furigana style only if style is valid.
		if (style != null && this.style != style) {
			this.style.copyFrom(style);
		}

		// set new furigana text, but only if valid.
		if (text != null) {
			this.style.text = text;
		}

		// mark this slot as changed.
		dirty = true;
	}

	/*
	 * Compute new geometry under the assumption that element measure relies on
	 * its content.
	 */
	final void relayout(int currentMode) {
		// compute the new layout geometries.
		xPositions[0] = Board.measurer.measureWidth(0,
				mode, width);
		xPositions[1] = Board.measurer.measureWidth(1, mode,
				width);

		yPositions[0] = Board.measurer.measureHeight(0,
				mode, height);
		yPositions[1] = Board.measurer.measureHeight(1,
				mode, height);

		// directly select and setup the rect.
		selectPosition(currentMode);
	}

	/*
	 * Tints the element text with an given color.
	 */
	final void setColor(int c, int a) {
		// check/repair the parameters.
		if (c > 0xFFFFFF) {
			c = 0xFFFFFF;
		} else if (c < 0) {
			c = 0;
		}
		if (a > 0xFF) {
			a = 0xFF;
		} else if (a < 0) {
			a = 0;
		}

		// merge the alpha and color values.
		color = (a << 24) + c;

		tinted = true;
		dirty = true;
	}

	/*
	 * Returns <code>true</code> if this slot is empty,
	 * <code>false</code> otherwise.
	 */
	final boolean isEmpty() {
		// A tinted slot with no size still counts as non-empty.
		return this.width == 0 && this.height == 0 && style.text == null
				&& !tinted;
	}

	/*
	 * Returns a description of this slot.
	 */
	@Override
	public final String toString() {
		StringBuffer out = new StringBuffer(image.toString());

		// finally append the color information.
		if (tinted) {
			out.append("[C]");
		}

		// finally, append the furigana tag information.
		if (style.text != null) {
			out.append("[T]");
		}

		return out.toString();
	}
}
