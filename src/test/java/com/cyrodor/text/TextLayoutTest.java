package com.cyrodor.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Line breaking keeps Japanese line-start and line-end rules; tags and line reading. */
public class TextLayoutTest {

	private static String wrap(String text) {
		// Width 18 is in half-width columns, so 9 full-width kana fill a line.
		return TextLayout.wrapLines(new StringBuffer(text), 18).toString();
	}

	@Test
	public void breaksLinesByKinsokuRules() {
		// an opening bracket never ends a line
		assertEquals("あいうえおかきく\n「さ", wrap("あいうえおかきく「さ"));
		// a closing mark is pulled back onto the full line
		assertEquals("あいうえおかきくけ。\n", wrap("あいうえおかきくけ。"));
		// a small kana takes the character before it to the next line
		assertEquals("あいうえおかきく\nけっ", wrap("あいうえおかきくけっ"));
	}

	@Test
	public void tagsWithLongOrEqualMarkers() {
		TextFormatter upper = new TextFormatter() {
			public String format(String token, int width, int indent) {
				return token.toUpperCase();
			}
		};
		// the whole two-character close marker is dropped
		assertEquals("aXb", TextLayout.expandTags("a{{x}}b", "{{", "}}", upper));
		// a tag between equal markers is held whole on its line
		TextLayout.setMarkers("|", "|");
		try {
			// The tag follows nine kana that already fill 18 columns, yet it stays on that line;
			// only こ moves.
			assertEquals("あいうえおかきくけ|abcdef|\nこ", wrap("あいうえおかきくけ|abcdef|こ"));
		} finally {
			TextLayout.setMarkers(null, null);
		}
	}

	@Test
	public void linesReadAfterLayout() {
		TextBlock block = new TextBlock();
		block.setText("ab\ncdef");
		block.center(8, false, false);
		// (8 - 2) / 2 = 3 spaces go in front of "ab", and (8 - 4) / 2 = 2 in front of "cdef".
		assertEquals("   ab\n  cdef", block.toString());
		block.moveToNextLine();
		assertEquals("  cdef", block.getLine());
		block.setText("ab\ncd");
		block.centerVertically(6);
		assertEquals(4, block.getTotalLines());
		// a leading separator starts no line
		LineCursor cursor = new LineCursor();
		cursor.setText("\nab\ncd");
		assertEquals(2, cursor.getLineCount());
		assertEquals("ab", cursor.getLine());
	}
}
