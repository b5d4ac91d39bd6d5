package com.cyrodor.text;

import java.util.HashMap;

/** Opening punctuation codepoints are mapped to <code>Boolean.TRUE</code>. No line break is allowed after these marks.*/
class OpeningPunctuation extends HashMap {
	/**
	 * Code points wrapLines moves to the next line when they would end a full line.
	 */
	OpeningPunctuation() {
		// opening punctuation
		this.put("「".codePointAt(0),true);
		this.put("『".codePointAt(0),true);
		this.put("（".codePointAt(0),true);
		this.put("＜".codePointAt(0),true);
		this.put("≪".codePointAt(0),true);
		this.put("［".codePointAt(0),true);
		this.put("〔".codePointAt(0),true);
		this.put("｛".codePointAt(0),true);
		this.put("〈".codePointAt(0),true);
		this.put("《".codePointAt(0),true);
		this.put("【".codePointAt(0),true);
		// ASCII brackets are treated the same as the full-width ones.
		this.put("(".codePointAt(0),true);
		this.put("{".codePointAt(0),true);
		this.put("<".codePointAt(0),true);
	}
}
