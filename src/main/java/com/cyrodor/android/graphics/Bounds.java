package com.cyrodor.android.graphics;

/**
 * A simple integer rectangle that remembers whether it has been set.
 * 
 */
public final class Bounds {
	/**
	 * False after clear. The next union then replaces the box instead of growing it.
	 */
	private boolean valid = false;

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Bounds() {
		clear();
	}

	public final void clear() {
		valid = false;
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
	}

	public final void set(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;

		// Any set, even one to a zero-size box, marks the rect valid, so later unions grow from
		// it.
		valid = true;
	}

	/**
	 * Marks this rect valid even when other is not.
	 */
	public final void set(Bounds other) {
		set(other.left, other.top, other.right, other.bottom);
	}

	/**
	 * Returns whether this {@link Bounds} contains a given point.
	 * 
	 * @param x
	 *            Specifies the x-coordinate of the point to test.
	 * @param y
	 *            Specifies the y-coordinate of the point to test.
	 * @return <code>true</code> if the rectangle contains the point,
	 *         <code>false</code> otherwise.
	 */
	/* package */final boolean contains(int x, int y) {
		// Edges are inclusive on all four sides, so a point on right or bottom counts as inside.
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * Negative if right lies left of left, since no ordering is enforced by set.
	 */
	public final int width() {
		return right - left;
	}

	public final int height() {
		return bottom - top;
	}

	/**
	 * The first union after clear adopts the given box as is, so an empty rect never drags the
	 * result toward the origin.
	 */
	public final void union(int l, int t, int r, int b) {
		// Grows to cover both boxes. For example, (0,0,10,10) with (5,-2,20,8) gives (0,-2,20,10).
		if (valid) {
			if (l < left) {
				left = l;
			}

			if (t < top) {
				top = t;
			}

			if (r > right) {
				right = r;
			}

			if (b > bottom) {
				bottom = b;
			}
		} else {
			// just set this rect to the given coordinates.
			set(l, t, r, b);
		}
	}

	public final void union(Bounds rect) {
		// Takes the coordinates even when rect is not valid, so a cleared rect adds the box
		// (0,0,0,0).
		union(rect.left, rect.top, rect.right, rect.bottom);
	}
}
