package com.cyrodor.text;

import java.util.HashMap;

/**
 * Set of punctuation marks that aren't counted when they are the last character of a measured string.
 */
class BreakPunctuation extends HashMap {
	/**
	 * Checked only for the last character, and only when countWidth is called with breakAtEnd, so
	 * a trailing mark doesn't shift the alignment.
	 */
	BreakPunctuation() {
		this.put("、".codePointAt(0),true);
		this.put("。".codePointAt(0),true);
		this.put("，".codePointAt(0),true);
		this.put("．".codePointAt(0),true);
		this.put(",".codePointAt(0),true);
		this.put(".".codePointAt(0),true);
		this.put("-".codePointAt(0),true);
		this.put(" ".codePointAt(0),true);
	}
}
