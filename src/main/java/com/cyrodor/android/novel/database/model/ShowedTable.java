/*
 * Keeps an integer column for each script name after index 0, each holding the highest value seen.
 * updateIfGreater raises a value only while autoUpdate is on, and canShow compares against it
 * unless showAll is set.
 */
package com.cyrodor.android.novel.database.model;

public final class ShowedTable extends DataTable {
	public boolean autoUpdate = false;
	public boolean showAll = false;
	
	public ShowedTable(String[] scriptNames) {
		tableName = "showed";
		int len = scriptNames.length;
		// For example {"a","b","c"} gives the columns "b" and "c".
		String[] names = new String[len - 1];
		for (int i = 1; i < len; i ++) names[i - 1] = scriptNames[i];
		super.init(names, null, null, null);
	}
	
	public final boolean isShown(String label) {
		return getInt(label) > 0;
	}
	
	public final String describe(String label) {
		if (label == null) return "[SHOWED DATA]";
		else return new StringBuilder("[SHOWED DATA]\n")
				.append("\"").append(label).append("\": ").append(getInt(label)).toString();
	}
	
	public final void updateIfGreater(String label, int value) {
		// Values that are equal or lower are ignored, so a stored value never decreases.
		if (!autoUpdate || value <= getInt(label)) return;
		putInt(label, value);
	}
	
	public final boolean canShow(String label, int value) {
		return showAll ? true : value <= getInt(label);
	}
	
}
