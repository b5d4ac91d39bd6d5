package com.cyrodor.android.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cyrodor.android.novel.layout.NovelView;
import com.evvevia.android.Hoshinono.EngineRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A page of text laid out by NovelView and drawn by PageView: long text wraps at 28 half-width
 * columns, centred text sits in the middle of the line, and ruby is drawn above its glyph.
 * Measured on the pixels PageView draws for the text row (row 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageViewTextTest {
	/** Half cell of the horizontal page font (size 21). */
	static final int HALF = 11;

	NovelView novelView;
	PageView view;

	/** Lays out a horizontal page at once and draws the text row. */
	Bitmap page(String text, int alignment) {
		// Layout runs with the render loop paused, so no frame is drawn from a page that is only
		// half laid out.
		view.controller.pause();
		try {
			novelView.layoutPage(null, text, null, 0xFFFFFF, false, false, alignment, 1.0f, 5, true);
			novelView.setControlsVisible(true, false);
		} finally {
			view.controller.resume();
		}
		// Only row 10, the text row, is drawn, so pixels from other rows do not enter the
		// measurements.
		return PageProbe.drawRows(view, 10, 11);
	}

	/** Bright (text body) pixels: their bounding box. */
	static Rect ink(Bitmap b, int top, int bottom) {
		Rect r = null;
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				// Only the low byte of the pixel (blue) is read, and a pixel counts as ink above
				// 128.
				if ((b.getPixel(x, y) & 0xFF) > 128) {
					if (r == null) {
						r = new Rect(x, y, x + 1, y + 1);
					} else {
						r.union(x, y);
					}
				}
			}
		}
		// Null when no pixel in the range is bright.
		return r;
	}

	/** The y ranges [top, bottom) of the bands of rows holding text. */
	static List bands(Bitmap b) {
		List list = new ArrayList();
		int start = -1;
		// The loop runs one step past the last pixel row, so a band that reaches the bottom edge
		// is still closed and added.
		for (int y = 0; y <= b.getHeight(); y++) {
			boolean any = false;
			if (y < b.getHeight()) {
				for (int x = 0; x < b.getWidth() && !any; x++) {
					any = (b.getPixel(x, y) & 0xFF) > 128;
				}
			}
			if (any && start < 0) {
				start = y;
			} else if (!any && start >= 0) {
				list.add(new int[] { start, y });
				start = -1;
			}
		}
		return list;
	}

	static String repeat(String s, int n) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}

	@Test
	public void pageTextWrapsCentresAndCarriesRuby() {
		EngineRun run = EngineRun.start();
		try {
			// Cycle 11 is the title screen, and the page is used only once the engine has reached
			// it.
			assertTrue("title screen", run.awaitCycle(11, 20000));
			novelView = run.loop.novelView;
			view = ViewHost.pageView;

			// wrap: 40 full-width glyphs in lines of 28 half-width columns give 14 + 14 + 12
			Bitmap wrapped = page(repeat("\u3042", 40), 0);
			List lines = bands(wrapped);
			assertEquals(3, lines.size());
			int[] first = (int[]) lines.get(0);
			int[] last = (int[]) lines.get(2);
			Rect line1 = ink(wrapped, first[0], first[1]);
			Rect line3 = ink(wrapped, last[0], last[1]);
			assertEquals(line1.left, line3.left, 1);
			// the last line is two glyphs (4 columns) shorter
			assertEquals(4 * HALF, line1.right - line3.right, 2);

			// centring: three glyphs (6 columns) get (28 - 6) / 2 = 11 columns in front
			Rect full = ink(page(repeat("\u3042", 14), 0), 0, wrapped.getHeight());
			Rect left = ink(page("\u3042\u3044\u3046", 0), 0, wrapped.getHeight());
			Rect centred = ink(page("\u3042\u3044\u3046", 8), 0, wrapped.getHeight());
			assertEquals(full.left, left.left, 1);
			// 11 columns × HALF (11 px) = 121 px between the left-aligned start and the centred
			// start; alignment 8 centres the text.
			assertEquals(11 * HALF, centred.left - left.left, 1);
			assertEquals(full.centerX(), centred.centerX(), 3);

			// ruby: "kan" over the first glyph, drawn above the line and nowhere else
			Bitmap plainPage = page("\u6f22\u5b57\u3067\u3059", 0);
			Bitmap rubyPage = page("\u6f22&{\u304b\u3093}\u5b57\u3067\u3059", 0);
			List plainBands = bands(plainPage);
			List rubyBands = bands(rubyPage);
			assertEquals(1, plainBands.size());
			assertEquals(2, rubyBands.size());
			int[] rubyBand = (int[]) rubyBands.get(0);
			int[] textBand = (int[]) rubyBands.get(1);
			assertTrue(rubyBand[1] <= textBand[0]);
			// the text itself is where it is without ruby
			assertEquals(((int[]) plainBands.get(0))[0], textBand[0]);
			Rect text = ink(rubyPage, textBand[0], textBand[1]);
			Rect ruby = ink(rubyPage, rubyBand[0], rubyBand[1]);
			// size-10 ruby, smaller than the glyphs, centred over the first full-width cell
			assertTrue(ruby.height() < text.height());
			// The first cell spans text.left to text.left + 22 px, and the ruby must fit inside it
			// with a few px of slack.
			assertTrue(ruby.left >= text.left - 2 && ruby.right <= text.left + 2 * HALF + 3);
		} finally {
			run.stop();
		}
	}
}
