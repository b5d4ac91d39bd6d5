package com.cyrodor.android.graphics;

import com.cyrodor.android.input.Element;

/**
 * A row of slots bound to an element. It keeps the row bounds and handles
 * hit testing against them.
 * 
 */
public final class Row {
	/**
	 * Static and shared by all rows; every Row constructor rewrites the same settings.
	 */
	private static Furigana sharedStyle = new Furigana();

	// phase of execution
	private int phase;

	// overall row geometry.
	Bounds bounds = new Bounds();

	// slot offsets for both modes.
	private int plainX;
	private int plainY;
	private int flipX;
	private int flipY;
	int alpha;

	// true if the row needs to be rendered.
	boolean dirty;

	// animation state.
	private boolean stable;

	// dynamic row elements.
	private Slot[] slots;

	private Board board;

	public static int iconDataMode = 0;

	private int slotCount;

	public Element element = null;

	Row(Board board, int slotsPerRow) {
		slotCount = slotsPerRow;
		slots = new Slot[slotsPerRow];

		// allocate all elements.
		for (int slot = 0; slot < slotsPerRow; ++slot) {
			slots[slot] = new Slot(this);
		}

		// setup the shared style.
		sharedStyle.textSize = 16;
		sharedStyle.color = 13421772;
		sharedStyle.hasShadow = true;

		this.board = board;
		resetState();
	}

	/*
	 * Do not touch the default slot.
	 */
	private final void setSlotGeometry(int slot, int width, int height,
			boolean isNext, boolean enabled) {
		slots[slot].setGeometry(width, height, isNext, enabled, board.stage);

		// reset geometry.
		recomputeBounds();

		dirty = true;
		board.changed = true;
	}

	/*
	 * Update the pressure status of this row.
	 */
	private final boolean updateFraction(int x, int y) {
		boolean changed = true;
		if (bounds.contains(x, y)) {
			// set the relative position of the pointer.
			Element element = this.element;
			// Fraction of the row width left of the pointer, for example x 150 in bounds 100..300
			// gives 0.25; a zero-width row divides by zero.
			element.pointerFraction = (float) (x - bounds.left) / bounds.width();

			if (element.locked)
				element.target.active = element.pointerFraction < 0.5;
		} else {
			changed = false;
		}
		return changed;
	}

	/*
	 * Returns true if the slots already hold the content of the given element.
	 */
	private final boolean fitsElement(Element element) {
		// An element carrying raw data never fits, so its slots are always rebuilt.
		return element.iconData == null && slots[0].image.matchesKey(element.name)
				&& slots[1].image.matchesKey(element.title)
				&& slots[2].image.matchesKey(element.caption)
				&& slots[3].image.matchesKey(element.hint);
	}

	/*
	 * This method compute the dynamic bounds of this layout.
	 */
	private final void recomputeBounds() {
		// compute bounds of slots.
		bounds.clear();
		final int slotCount = this.slotCount;
		for (int slot = 0; slot < slotCount; ++slot) {
			Slot current = this.slots[slot];

			// include the slot into the bounds rectangle.
			int x = current.x;
			int y = current.y;
			// Slots with zero size still extend the bounds to their position.
			bounds.union(x, y, x + current.width, y + current.height);
		}
	}

	/*
	 * Updates the stable flag for the given mode.
	 */
	private final void updateStable(int mode) {
		// setup the stable flag based on current mode.
		switch (phase) {
		// Phases 0 and 1 are stable only when the board stage equals the phase; every other phase,
		// including the -1 from resetState, counts as stable.
		case 0:
		case 1:
			// indicate if the page is in stable mode.
			stable = (mode == phase);
			break;
		default:
			stable = true;
			break;
		}
	}

	/*
	 * Sets the layout phase. The Row class adapt to different phases of
	 * execution.
	 */
	final void setPhase(int localPhase) {
		// change the phase
		phase = localPhase;

		// recompute stable mode.
		updateStable(board.stage);
	}

	/*
	 * Sets the mode of a slot.
	 */
	public final void setSlotMode(int id, int mode) {
		slots[id].setMode(mode, board.stage);

		// reset geometry.
		recomputeBounds();

		board.changed = true;
	}

	public final void setSlotAlpha(int slot, int color, int alpha) {
		slots[slot].setColor(color, alpha);

		// reset geometry.
		recomputeBounds();

		dirty = true;
		board.changed = true;
	}

	public final void setBounds(int plainX, int plainY, int flipX, int flipY) {
		// store the offsets and apply them to every slot.
		this.plainX = plainX;
		this.plainY = plainY;
		this.flipX = flipX;
		this.flipY = flipY;

		final int mode = board.stage;
		final int slotCount = this.slotCount;
		for (int slot = 0; slot < slotCount; ++slot) {
			slots[slot].setOffsets(plainX, plainY, flipX, flipY, mode);
		}

		recomputeBounds();
		board.changed = true;
	}

	public final void setSlotText(int slot, int mode, String value) {
		slots[slot].setText(mode, value, board.stage);
		recomputeBounds();
		dirty = true;
		board.changed = true;
	}

	public final void setSlotBytes(int slot, int type, byte[] value) {
		slots[slot].setBytes(type, value, board.stage);
		recomputeBounds();
		dirty = true;
		board.changed = true;
	}

	public final void setSlotValue(int slot, Object bitmap) {
		slots[slot].setValue(bitmap);
		recomputeBounds();
		dirty = true;
		board.changed = true;
	}

	public final void setSlotLabel(int slot, String name, Furigana style) {
		// reattach style and text pointer.
		slots[slot].setLabelStyle(name, style);
		dirty = true;
		board.changed = true;

	}

	/*
	 * Set the object rendition in visible/invisible.
	 */
	final void setSlotVisible(int id, boolean status) {
		if (!slots[id].isEmpty()) {
			slots[id].dirty = status;
		}
		board.changed = true;
	}

	public final boolean isReady() {
		return stable && dirty;
	}

	public final boolean handleHit(int x, int y, boolean capture) {
		boolean apply = false;
		if (element != null) {
			if (capture && updateFraction(x, y)) {
				apply = true;
			}

			if (element.active) {
				if (!slots[1].isEmpty()) {
					slots[1].dirty = apply;
				}
				board.changed = true;
			}
		}
		return apply;
	}

	/*
	 * If possible, reuse slots of this row and apply element. Otherwise reset
	 * all slots for later recycling and release the element.
	 */
	public final boolean applyElement(Element element) {
		// an unbound row always accepts the element.
		boolean changed = this.element == null;
		if (!changed && fitsElement(element) == false) {
			// walk slots and setup labels.
			for (int slot = 0; slot < slotCount; ++slot) {
				this.slots[slot].setLabel(element.getLabel(slot));
			}

			// reset bounds.
			bounds.clear();
			this.element = null;
			resetState();
			changed = true;
			board.changed = true;
		}
		return changed;
	}

	/*
	 * Returns the slot.
	 */
	final Slot getSlot(int id) {
		return slots[id];
	}

	final void resetState() {
		// default offsets for this row.
		plainX = 0;
		plainY = 0;
		flipX = 0;
		flipY = 0;
		alpha = 0xFF;
		dirty = false;
		phase = -1;
		stable = true;
	}

	final void bindElement(Element element) {
		if (this.element == null || !fitsElement(element)) {
			// try to fit elements into slots.
			this.element = element;

			// the target is set and the position is valid.
			boolean hasTarget = !element.target.isIdle();
			// A zero coordinate on either axis counts as no position.
			boolean validPoint = element.posX != 0 && element.posY != 0;

			// walk slots and setup labels.
			if (element.name != null) {
				setSlotText(0, element.index, element.name);
			} else if (hasTarget && validPoint) {
				setSlotGeometry(0, element.posX, element.posY,
						false, element.active);
			}

			if (element.title != null) {
				setSlotText(1, element.index, element.title);
			} else if (hasTarget && validPoint && element.active) {
				setSlotGeometry(1, element.posX, element.posY,
						true, true);
			}

			// hide the title slot.
			slots[1].dirty = false;
			if (element.iconData != null) {
				// The data slot is loaded with Row.iconDataMode as its mode rather than the element
				// index.
				setSlotBytes(2, Row.iconDataMode, element.iconData);
			} else if (element.caption != null) {
				setSlotText(2, element.index, element.caption);
			}

			// update hint text, if valid.
			if (element.hint != null) {
				setSlotText(3, element.index, element.hint);
			}

			// update geometry for element
			setBounds(Board.measurer.measureWidth(0, bounds,
					element), Board.measurer.measureHeight(0,
					bounds, element), Board.measurer.measureWidth(
					1, bounds, element), Board.measurer
					.measureHeight(1, bounds, element));
		} else {
			this.element = element;
		}

		// apply the key label with the shared style.
		if (element.key != null) {
			setSlotLabel(2, element.key, sharedStyle);
		}

		// attach style if valid.
		if (element.style.text != null) {
			setSlotLabel(3, null, element.style);
		}

		// update page translucence and phase.
		setPhase(element.hoverIndex);
		alpha = element.opacity;
		refresh(board.stage);
		board.changed = true;
	}

	public final void clearAll() {
		for (int slot = 0; slot < slotCount; ++slot) {
			slots[slot].reset();
		}
		bounds.clear();
		element = null;
		resetState();
		board.changed = true;
	}

	final void refresh(int currentMode) {
		if (element != null)
			slots[1].dirty = false;

		// check if density changed.
		if (PageView.hasDensityChanged()) {
			// without an element, relayout the non-empty slots.
			if (element == null) {
				final int slotCount = this.slotCount;
				for (int slot = 0; slot < slotCount; ++slot) {
					Slot current = this.slots[slot];
					if (!current.isEmpty()) {
						// just recompute geometry.
						current.relayout(currentMode);
					}
				}
			} else {
				setBounds(Board.measurer.measureWidth(0, bounds,
						element), Board.measurer.measureHeight(0,
						bounds, element), Board.measurer.measureWidth(
						1, bounds, element), Board.measurer
						.measureHeight(1, bounds, element));
			}
		}

		// regenerate offsets.
		final int slotCount = this.slotCount;
		for (int slot = 0; slot < slotCount; ++slot) {
			// update all slots based on their positions.
			slots[slot].selectPosition(currentMode);
		}

		// update bounds and dirty status of row.
		recomputeBounds();
		updateStable(currentMode);
		board.changed = true;
	}

	public final boolean handleRelease(int x, int y, boolean capture) {
		if (element != null && element.active) {
			slots[1].dirty = false;
			board.changed = true;
			// A release counts as captured only when capture was requested and the point lies
			// inside the row.
			if (!capture || updateFraction(x, y) == false) {
				capture = false;
			} else {
				capture = true;
			}
		} else {
			capture = false;
		}
		return capture;
	}

	public final void clearSlot(int slot) {
		// reset a specific slot.
		slots[slot].reset();

		// update bounds and dirty status of row.
		recomputeBounds();
		board.changed = true;
	}

	/*
	 * Returns <code>true</code> if this row is dirty, opaque and has no offset
	 * in the current mode, <code>false</code> otherwise.
	 */
	public final boolean isIdle() {
		final boolean active = (board.stage == 0);
		// Stage 0 reads the plain offsets, any other stage the flipped ones.
		final int boundValueX = (active ? plainX : flipX);
		final int boundValueY = (active ? plainY : flipY);

		return dirty && alpha == 0xFF && boundValueX == 0 && boundValueY == 0;
	}

	public final boolean handleDrag(int x, int y, boolean inRange) {
		// handle the dragging event.
		// update the row status as necessary.
		if (element != null && element.active) {
			if (inRange && updateFraction(x, y) == false) {
				inRange = false;
			}

			if (!slots[1].isEmpty()) {
				slots[1].dirty = inRange;
			}
			// annotate this page as modified.
			board.changed = true;
		}
		return inRange;
	}

	/*
	 * Returns a description of the slots of this row.
	 */
	@Override
	public final String toString() {
		StringBuffer out = new StringBuffer("");
		for (int slot = 0; slot < slotCount; ++slot) {
			if (slot != 0) {
				out.append(", ");
			}
			out.append(slots[slot].toString());
		}
		return out.toString();
	}
}
