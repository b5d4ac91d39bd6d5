package com.cyrodor.util;

/**
 * <h2>Bounded index over a count of items.</h2>
 * <p>Used for menu tabs, slot pages, album images, credits and selections.
 * Stepping past an end wraps round when the cursor was made with <code>wrap</code>;
 * otherwise the index stays and the step returns <code>false</code>.</p>
 * <p>Every move remembers the index before it (<code>getPrevious()</code>), so a caller can
 * tell the direction of the last move.</p>
 */
public class CursorIndex {
	private final boolean wrap;
	/**
	 * Starts at 0, so advance and retreat return false until setCount gives a positive count.
	 */
	private int count;
	private int index;
	private int previous;

	/**
	 * @param	wrap	-	<code>true</code> to wrap round at both ends.
	 */
	public CursorIndex(boolean wrap) {
		this.wrap = wrap;
	}

	/** Sets the number of items; the index is kept inside <code>0..count-1</code>. */
	public void setCount(int count) {
		this.count = count;
		if (index >= count) {
			// For example, count 3 with index 5 moves the index to 2. Count 0 leaves the index at
			// 0.
			index = count > 0 ? count - 1 : 0;
		}
	}

	public int getCount() {
		return count;
	}

	public int getIndex() {
		return index;
	}

	/** Moves to the given index. */
	public void setIndex(int index) {
		this.previous = this.index;
		// The index is not checked against count.
		this.index = index;
	}

	/** @return	the index before the last move. */
	public int getPrevious() {
		return previous;
	}

	/** Moves to the first item. */
	public void reset() {
		setIndex(0);
	}

	/**
	 * Steps to the next item.
	 * @return	<code>false</code> when the cursor stands on the last item and does not wrap.
	 */
	public boolean advance() {
		if (index < count - 1) {
			setIndex(index + 1);
			return true;
		}
		// For example, count 4 at index 3 wraps to 0.
		if (wrap && count > 0) {
			setIndex(0);
			return true;
		}
		// After a failed step previous equals the index, so getPrevious shows no move.
		previous = index;
		return false;
	}

	/**
	 * Steps to the previous item.
	 * @return	<code>false</code> when the cursor stands on the first item and does not wrap.
	 */
	public boolean retreat() {
		if (index > 0) {
			setIndex(index - 1);
			return true;
		}
		if (wrap && count > 0) {
			setIndex(count - 1);
			return true;
		}
		previous = index;
		return false;
	}
}
