package com.cyrodor.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Test access to what the page holds: a row's laid-out bounds, and the drawing of a range of
 * rows by PageView into a bitmap of the page's size.
 */
public final class PageProbe {

	public static Bounds boundsOf(Row row) {
		return row.bounds;
	}

	/** Draws rows first..limit-1 as PageView draws them, with the render loop held. */
	public static Bitmap drawRows(PageView view, int first, int limit) {
		Bitmap bitmap = Bitmap.createBitmap(view.pageWidth, view.pageHeight, Bitmap.Config.ARGB_8888);
		// The render loop is paused so it does not draw the page while the rows are drawn here;
		// the finally resumes it even if drawing throws.
		view.controller.pause();
		try {
			view.drawRange(new Canvas(bitmap), first, limit);
		} finally {
			view.controller.resume();
		}
		return bitmap;
	}
}
