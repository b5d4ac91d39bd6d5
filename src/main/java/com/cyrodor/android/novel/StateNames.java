/*
 * Turns a state code into its readable name, returning "?" for codes that StateNameTable lacks.
 */
package com.cyrodor.android.novel;

import java.util.HashMap;

public final class StateNames {
	
	private static HashMap names = new StateNameTable();
	
	/**
	 * 指定したステータスの名前を返す
	 */
	public static String nameOf(int state) {
		
		return (names.containsKey(Integer.valueOf(state))) ? (String) names.get(Integer.valueOf(state)) : "?";
	
	}
	
}
