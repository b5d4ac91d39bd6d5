package com.cyrodor.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Line breaking keeps Japanese line-start and line-end rules. */
public class TextLayoutTest {

	private static String wrap(String text) {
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
}
