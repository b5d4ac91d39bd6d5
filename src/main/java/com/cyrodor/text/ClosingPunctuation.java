/*
 * Holds closing-punctuation code points, each mapped to true; TextLayout.wrapLines tests only the
 * keys. When a line overflows just before one of these marks, it hangs the mark at the line end. A
 * character followed by small kana stays put if it is in this set.
 */
package com.cyrodor.text;

import java.util.HashMap;

/** Closing punctuation codepoints are mapped to <code>Boolean.TRUE</code>. No line break is allowed before these marks.*/
class ClosingPunctuation extends HashMap {
	ClosingPunctuation() {
		// closing punctuation
		this.put("、".codePointAt(0),true);
		this.put("。".codePointAt(0),true);
		this.put("，".codePointAt(0),true);
		this.put("．".codePointAt(0),true);
		this.put("」".codePointAt(0),true);
		this.put("』".codePointAt(0),true);
		this.put("）".codePointAt(0),true);
		this.put("＞".codePointAt(0),true);
		this.put("≫".codePointAt(0),true);
		this.put("］".codePointAt(0),true);
		this.put("〕".codePointAt(0),true);
		this.put("｝".codePointAt(0),true);
		this.put("〉".codePointAt(0),true);
		this.put("》".codePointAt(0),true);
		this.put("】".codePointAt(0),true);
		this.put(",".codePointAt(0),true);
		this.put(".".codePointAt(0),true);
		this.put("-".codePointAt(0),true);
		// A space counts as closing too. So a line that overflows before a single space keeps that
		// space at its end.
		this.put(" ".codePointAt(0),true);
		this.put("\"".codePointAt(0),true);
		this.put("'".codePointAt(0),true);
		this.put(")".codePointAt(0),true);
		this.put("}".codePointAt(0),true);
		this.put(">".codePointAt(0),true);
	}
}
