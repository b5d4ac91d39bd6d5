/*
 * Builds the "global" table row: nine built-in integer columns set to 0, then custom integer
 * columns with their given values, plus optional text columns, all passed to init. customValues
 * must be at least as long as customNames, and extraValueArgs at least as long as extraNameArgs.
 */
package com.cyrodor.android.novel.database.model;

public final class GlobalTable extends DataTable {
	static final String[] builtinNames = {
		"CLEAR", "CLEARBG", "CLEARBGM", "_MGMS", "_SCRS", "_SLSL", "_SLCC", "_SLCE", "_GSVT"
	};
	private String[] names;
	private int[] values;
	private String[] extraNames;
	private String[] extraValues;

	public GlobalTable(String[] customNames, int[] customValues,
			String[] extraNameArgs, String[] extraValueArgs) {
		tableName = "global";
		
		int builtinLen = builtinNames.length;
		int customLen = (customNames == null) ? 0 : customNames.length;
		names = new String[builtinLen + customLen];
		values = new int[names.length];
		int i;
		for (i = 0; i < builtinLen; i ++) {
			names[i] = builtinNames[i];
			values[i] = 0;
		}
		for (i = 0; i < customLen; i ++) {
			names[(i + builtinLen)] = customNames[i];
			values[(i + builtinLen)] = customValues[i];
		}
		
		// With no extra names, init receives null and creates no text columns.
		if (extraNameArgs == null) {
			extraNames = null;
			extraValues = null;
		} else {
			extraNames = new String[extraNameArgs.length];
			extraValues = new String[extraNames.length];
			for (i = 0; i < extraNameArgs.length; i ++) {
				extraNames[i] = extraNameArgs[i];
				extraValues[i] = extraValueArgs[i];
			}
		}
		
		super.init(names, values, extraNames, extraValues);
	}
}
