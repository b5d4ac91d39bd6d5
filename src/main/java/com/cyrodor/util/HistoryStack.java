package com.cyrodor.util;

import java.util.Vector;

/**
 * <h2>Script-visit history.</h2>
 * <p>A stack of script indices (ids in the scripts table), newest on top, kept in a save
 * row as its <code>toString()</code> form (indices separated by commas) and rebuilt from
 * it with <code>load(String)</code>.</p>
 * <p>A cursor walks the entries when the backlog moves from one script to the one before
 * or after it.</p>
 */
public class HistoryStack {
	private final int capacity;
	private final int start;
	private Vector entries = new Vector();
	/**
	 * Index into entries, or start while the history is empty. start need not be a valid index.
	 */
	private int cursor;

	/**
	 * @param	capacity	-	The most entries kept; the oldest go first.
	 * @param	start		-	The cursor's position when the history is empty.
	 */
	public HistoryStack(int capacity, int start) {
		this.capacity = capacity;
		this.start = start;
		this.cursor = start;
	}

	/** Removes every entry and puts the cursor back to its start. */
	public void clear() {
		entries.clear();
		cursor = start;
	}

	/**
	 * Rebuilds the history from the <code>toString()</code> form; the cursor stands on the newest
	 * entry.
	 * @param	data	-	A string or <code>null</code> (empty history).
	 */
	public void load(String data) {
		clear();
		if (data == null) return;
		int from = 0;
		while (from < data.length()) {
			int to = data.indexOf(',', from);
			if (to < 0) to = data.length();
			// Empty pieces from doubled or trailing commas are skipped. For example, "3,,7," loads
			// 3 and 7.
			if (to > from) {
				// Text that is not a number throws NumberFormatException, leaving only the entries
				// read before it.
				entries.add(Integer.valueOf(data.substring(from, to)));
			}
			from = to + 1;
		}
		syncCursor();
	}

	/** Drops the oldest entries so that one more push keeps the size within the capacity. */
	public void trim() {
		// For example, capacity 3 with 3 entries drops the oldest to leave 2. push does not trim
		// on its own.
		while (entries.size() >= capacity) {
			entries.remove(0);
		}
		// The cursor moves only when it has fallen past the end. Otherwise its index stays and now
		// points at a newer entry.
		if (cursor >= entries.size()) syncCursor();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/** @return	the newest entry. */
	public Integer peek() {
		// An empty history throws NoSuchElementException, so check isEmpty first.
		return (Integer) entries.lastElement();
	}

	/** Adds an entry on top; the cursor moves to it. */
	public void push(Integer scriptIndex) {
		entries.add(scriptIndex);
		syncCursor();
	}

	/** Puts the cursor on the newest entry. */
	public void syncCursor() {
		cursor = entries.isEmpty() ? start : entries.size() - 1;
	}

	public void previousScript() {
		if (hasPreviousScript()) cursor--;
	}

	public void nextScript() {
		if (hasNextScript()) cursor++;
	}

	public boolean hasPreviousScript() {
		// With an empty history the cursor is start, so a positive start makes this true.
		return cursor > 0;
	}

	public boolean hasNextScript() {
		return cursor < entries.size() - 1;
	}

	/**
	 * @return	the entry at the cursor as text (a script index), or <code>null</code> when the
	 * history is empty.
	 */
	public String currentTableName() {
		// Also null when the cursor lies outside the entries, such as a start past the end.
		if (cursor < 0 || cursor >= entries.size()) return null;
		return entries.get(cursor).toString();
	}

	/**
	 * Lists the entries oldest first, one per line.
	 * @param	markCursor	-	<code>true</code> to mark the entry at the cursor with "&gt;".
	 */
	public String toText(boolean markCursor) {
		StringBuffer b = new StringBuffer("");
		for (int i = 0; i < entries.size(); i++) {
			b.append((markCursor && i == cursor) ? "> " : "  ");
			b.append(entries.get(i)).append("\n");
		}
		return b.toString();
	}

	@Override
	public String toString() {
		// This is the form load reads back. For example, entries 4 and 9 give "4,9".
		StringBuffer b = new StringBuffer("");
		for (int i = 0; i < entries.size(); i++) {
			if (i != 0) b.append(",");
			b.append(entries.get(i));
		}
		return b.toString();
	}
}
