/*
 * Owns a fixed array of rows of slotsPerRow slots each and forwards slot and row edits to them by
 * index. Row edits set the changed flag, which the frame loop reads and clears to trigger a
 * redraw. Elements bind to rows from firstRow on.
 */
package com.cyrodor.android.graphics;

import com.cyrodor.android.input.Element;

/*
 * Holds the rows of the page and forwards updates to them.
 */
public final class Board {
	public int rowCount;

	// total number of rows in this layout.
	int columns;

	private Row[] rows;
	int slotsPerRow;

	private int firstRow;
	private int lastRow;

	int stage;
	boolean changed;

	public Board(int rowCount, int itemsPerRow, Measurer measurer,
			int firstRow, int lastRow) {
		this.columns = rowCount;
		this.changed = false;
		this.slotsPerRow = itemsPerRow;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		// Static, so the last constructed board sets the measurer that every row and slot uses.
		Board.measurer = measurer;

		// build a new array of rows.
		this.rowCount = rowCount;
		rows = new Row[rowCount];

		// create the rows.
		for (int row = 0; row < rowCount; ++row) {
			rows[row] = new Row(this, this.slotsPerRow);
		}
	}

	public final void resetAll() {
		for (int row = 0; row < rowCount; ++row) {
			rows[row].clearAll();
		}
	}

	public final void setStage(int newStage) {
		// Rows refresh with newStage while stage still holds the old value; newStage must be 0 or
		// 1, the two slot position modes.
		for (int row = 0; row < columns; ++row) {
			rows[row].refresh(newStage);
		}
		stage = newStage;
	}

	public final void clearSlot(int row, int slot) {
		rows[row].clearSlot(slot);
	}

	public final void setSlotAlpha(int row, int slot, int color, int alpha) {
		rows[row].setSlotAlpha(slot, color, alpha);
	}

	public final void setSlotText(int row, int slot, int mode, String text) {
		rows[row].setSlotText(slot, mode, text);
	}

	public final void setSlotLabel(int row, int slot, String label,
			Furigana style) {
		rows[row].setSlotLabel(slot, label, style);
	}

	public final void setSlotVisible(int row, int slot, boolean isVisible) {
		rows[row].setSlotVisible(slot, isVisible);
	}

	public final void setRowDirty(int row, boolean dirty) {
		rows[row].dirty = dirty;
	}

	static Measurer measurer;

	/*
	 * Binds the elements to consecutive rows, starting at the first row, until
	 * an idle element is found.
	 */
	public final boolean applyElements(Element[] elements) {
		boolean reuse = false;
		int row = firstRow;
		Element parent = null;

		// setup parent chain.
		for (Element element : elements) {
			if (element.isIdle()) {
				break;
			}
			element.parent = parent;
			rows[row].bindElement(element);
			parent = element;
			++row;
			reuse = true;
		}
		return reuse;
	}

	public final Row getRow(int row) {
		return rows[row];
	}

	public final void resetRows() {
		// reset all rows.
		for (int row = firstRow; row <= lastRow; ++row) {
			rows[row].clearAll();
		}
	}

	public final void setRowAlpha(int row, int a) {
		rows[row].alpha = a;
	}

	public final void resetRow(int row) {
		rows[row].clearAll();
	}

	public final void setRowPhase(int row, int phase) {
		rows[row].setPhase(phase);
	}

	public final boolean fitElements(Element[] elements) {
		// try to fit elements into rows.
		int idx = 0;
		boolean result = true;
		// Elements are indexed from 0 while rows run from firstRow to lastRow, and every row is
		// tried even after a false.
		for (int row = firstRow; row <= lastRow; ++row) {
			// applyElement returns false only when the row already holds an element whose slots
			// match.
			if (rows[row].applyElement(elements[idx]) == false) {
				result = false;
			}
			++idx;
		}
		return result;
	}

	public final int getSlotY(int row, int slot) {
		return rows[row].getSlot(slot).y;
	}

	public final boolean isRowReady(int row) {
		return rows[row].isReady();
	}

	public final int getSlotHeight(int row, int slot) {
		return rows[row].getSlot(slot).height;
	}

	public final boolean isRowIdle(int row) {
		return rows[row].isIdle();
	}

	/*
	 * Shows the raw page data.
	 */
	@Override
	public final String toString() {
		StringBuffer output = new StringBuffer();
		for (int row = 0; row < columns; ++row) {
			if (rows[row].isReady()) {
				// Lists only ready rows, padding one-digit indices so " 3:" lines up with "12:".
				if (row < 10) {
					output.append(" ");
				}
				output.append(row + ":" + rows[row].toString() + "\n");
			}
		}
		return output.toString();
	}
}
