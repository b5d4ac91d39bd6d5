/*
 * Wraps an array of chapter lines as a table whose integer columns "_1" to "_n-1" hold a flag for
 * each line after index 0. getText joins a range of lines and swaps in a placeholder for any line
 * whose flag is zero, and markRead sets a line's flag to 1.
 */
package com.cyrodor.android.novel.database.model;

public final class ChapterTable extends DataTable {
	String[] lines = null;
	
	public ChapterTable(String[] lines) {
		tableName = "chapter";
		this.lines = lines;
		int len = lines.length;
		// Index 0 of lines gets no column, so column "_i" pairs with lines[i]; for 4 lines the
		// names are "_1", "_2", "_3", and an empty array gives a negative array size.
		String[] names = new String[len - 1];
		for (int i = 1; i < len; i ++) names[i - 1] = "_" + i;
		super.init(names, null, null, null);
	}

	public final int getCount() {return lines.length - 1;}
	
	public final String getText(int from, int to) {
		StringBuffer text = new StringBuffer("");
		boolean isFirst = true;
		if (from < 1) from = 1;
		else if (from >= lines.length) return null;
		if (to >= lines.length) to = lines.length - 1;
		String fieldName;
		for (int i = from; i <= to; i ++) {
			if (isFirst) {isFirst = false; }
			else text.append("\n");
			fieldName = "_" + i;
			if (isTrue(fieldName)) {
				text.append(lines[i]);
			} else {
				text.append(" -- ? ? ? --");
			}
		}
		return text.toString();
	}

	public final void markRead(int index) {
		putInt("_" + index, 1);
	}
}
