/*
 * Holds the code points that must not begin a line, each mapped to true. When a line would
 * overflow before one of them, TextLayout.wrapLines moves the current character to the new line
 * with it.
 */
package com.cyrodor.text;

import java.util.HashMap;

/** Small hiragana and katakana characters and other marks that shouldn't begin a line.*/
class SmallKana extends HashMap {
	SmallKana() {
		this.put("ぁ".codePointAt(0),true);
		this.put("ぃ".codePointAt(0),true);
		this.put("ぅ".codePointAt(0),true);
		this.put("ぇ".codePointAt(0),true);
		this.put("ぉ".codePointAt(0),true);
		this.put("っ".codePointAt(0),true);
		this.put("ゃ".codePointAt(0),true);
		this.put("ゅ".codePointAt(0),true);
		this.put("ょ".codePointAt(0),true);
		this.put("ァ".codePointAt(0),true);
		this.put("ィ".codePointAt(0),true);
		this.put("ゥ".codePointAt(0),true);
		this.put("ェ".codePointAt(0),true);
		this.put("ォ".codePointAt(0),true);
		this.put("ッ".codePointAt(0),true);
		this.put("ャ".codePointAt(0),true);
		this.put("ュ".codePointAt(0),true);
		this.put("ョ".codePointAt(0),true);
		// These last four entries are marks rather than small kana, but they are kept off a line
		// start in the same way.
		this.put("ー".codePointAt(0),true);
		this.put("～".codePointAt(0),true);
		this.put("―".codePointAt(0),true);
		this.put("…".codePointAt(0),true);
	}
}
