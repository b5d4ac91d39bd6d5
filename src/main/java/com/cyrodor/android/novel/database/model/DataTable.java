/*
 * Base class holding one table row as two HashMaps, ints and strings, keyed by the column names
 * that init sets, plus an optional byte array. The builders turn those column lists into SQL text
 * for create, insert, drop and single-column update. Integer columns always come before text
 * columns, and that combined order is the index that cursor walks. The getters catch failures, log
 * them and fall back to 0, false or null. Writes set dirty, and subclasses override the onChanged
 * and onOpen hooks.
 */
package com.cyrodor.android.novel.database.model;

import com.cyrodor.android.debug.DebugLog;
import java.util.HashMap;

public class DataTable {
	protected String tableName;
	/**
	 * Index over the integer columns followed by the text columns, used by buildUpdate.
	 */
	private int cursor;
	/**
	 * Total number of columns from the last init; advance stops at this count.
	 */
	private int count;
	private int slot;
	private String[] intColumns = null;
	private String[] textColumns = null;
	/**
	 * When set, create adds a "_bytes" blob column and insert adds a null in its place.
	 */
	public boolean hasBytes = false;
	
	protected HashMap ints = new HashMap();
	protected HashMap strings = new HashMap();
	private byte[] bytes = null;
	public boolean dirty = false;
	
	
	/**
	 * Copies only the columns this table declares, reading each one by name from data, so a
	 * missing name reads as 0 or null. The bytes array is shared by reference.
	 */
	public void copyFrom(DataTable data) {
		int count;
		int i;
		if (intColumns != null) {
			for (i = 0, count = intColumns.length; i < count; i ++) {
				putInt(intColumns[i], data.getInt(intColumns[i]));
			}
		}
		if (textColumns != null) {
			for (i = 0, count = textColumns.length; i < count; i ++) {
				putString(textColumns[i], data.getString(textColumns[i]));
			}
		}
		hasBytes = data.hasBytes;
		bytes = data.bytes;
		dirty = true;
	}
	
	
	public final void putInt(String name, int value) {
		try {
			ints.put(name, Integer.valueOf(value));
			dirty = true;
		} catch (Exception e) {
			DebugLog.logExceptionDetail("DB", "PlayData#setInt: [" + name + "]", e);
		}
	}
	public final void putString(String label, String text) {
		try {
			strings.put(label, text);
			dirty = true;
		} catch (Exception e) {
			DebugLog.logExceptionDetail("DB", "PlayData#setString: [" + label + "]", e);
		}
	}
	/**
	 * Integer columns go in as decimal strings and text columns as stored, which can be null.
	 */
	public final void fillMap(HashMap map) {
		int listSize;
		int i;
		if (intColumns != null) {
			for (i = 0, listSize = intColumns.length; i < listSize; i ++) {
				map.put(intColumns[i], String.valueOf(getInt(intColumns[i])));
			}
		}
		if (textColumns != null) {
			for (i = 0, listSize = textColumns.length; i < listSize; i ++) {
				map.put(textColumns[i], getString(textColumns[i]));
			}
		}
	}
	public final void setBytes(byte[] bytes) {
		this.bytes = bytes;
		dirty = true;
	}
	
	/**
	 * The maps are not cleared, so keys from an earlier init stay in them, and a null column list
	 * keeps the previous list. Each defaults array must be at least as long as its column list.
	 */
	protected final void init(String[] iColumns, int[] iDefaults, String[] sColumns, String[] sDefaults) {
		int listSize;
		int i;
		this.count = 0;
		if (iColumns != null) {
			intColumns = iColumns;
			boolean hasDefaults = (iDefaults != null);
			for (i = 0, listSize = iColumns.length; i < listSize; i ++) {
				ints.put(iColumns[i], 
						new Integer(hasDefaults ? iDefaults[i] : 0));
			}
			count += iColumns.length;
		}
		if (sColumns != null) {
			textColumns = sColumns;
			boolean hasDefaults = (sDefaults != null);
			for (i = 0, listSize = sColumns.length; i < listSize; i ++) {
				strings.put(sColumns[i], 
						hasDefaults ? sDefaults[i] : null);
			}
			count += sColumns.length;
		}
		dirty = true;
	}
	
	public final void setSlot(int slot) {
		this.slot = slot;
	}
	/**
	 * Values follow the create order after the id: integers, then quoted text or null, then null
	 * for the blob. For example id 7 with a=3 and text "it's" gives INSERT INTO "t"
	 * VALUES(7,3,'it''s');
	 */
	public final String buildInsert(int id) {
		StringBuffer sql = new StringBuffer("INSERT INTO ");
		sql.append("\"").append(tableName).append("\" VALUES(")
				.append(id);
		String value;
		int i;
		int listSize;
		if (intColumns != null) {
			for (i = 0, listSize = intColumns.length; i < listSize; i ++) {
				sql.append(",");
				sql.append(getInt(intColumns[i]));
			}
		}
		if (textColumns != null) {
			for (i = 0, listSize = textColumns.length; i < listSize; i ++) {
				sql.append(",");
				value = getString(textColumns[i]);
				if (value == null) {
					sql.append("null");
				} else {
					sql.append(quote(value));
				}
			}
		}
		if (hasBytes) {
			sql.append(",null");
		}
		sql.append(");");
		return sql.toString();
	}
	
	/**
	 * "_id" comes first, so the column order matches the value order in buildInsert.
	 */
	public final String buildCreate() {
		StringBuffer sql = new StringBuffer("CREATE TABLE ");
		sql.append(tableName).append("(")
				.append("_id").append(" integer primary key");
		int i;
		int listSize;
		if (intColumns != null) {
			for (i = 0, listSize = intColumns.length; i < listSize; i ++) {
				sql.append(",");
				sql.append(intColumns[i]).append(" integer");
			}
		}
		if (textColumns != null) {
			for (i = 0, listSize = textColumns.length; i < listSize; i ++) {
				sql.append(",");
				sql.append(textColumns[i]).append(" text");
			}
		}
		if (hasBytes) {
			sql.append(",").append("_bytes").append(" blob");
		}
		sql.append(");");
		return sql.toString();
	}
	public final String buildDrop() {
		return "drop table " + tableName + ";";
	}
	// Builds the update statement for the single column at the cursor position.
	public final String buildUpdate(int id) {
		StringBuffer sql = new StringBuffer("update ");
		sql.append(tableName).append(" set ");
		// A cursor inside the integer columns picks an integer column; past them, the cursor minus
		// the integer count picks a text column. With 3 integer and 2 text columns, cursor 4 gives
		// textColumns[1].
		int intOffset = -1;
		int strOffset = -1;
		if (intColumns != null) {
			if (cursor < intColumns.length) {
				intOffset = cursor;
				sql.append(intColumns[intOffset]).append(" = ")
						.append(getInt(intColumns[intOffset]));
			}
		}
		if (textColumns != null) {
			if ((intColumns == null && cursor < textColumns.length)
					|| (intColumns != null && cursor >= intColumns.length)) {
				strOffset = intColumns == null ? cursor : cursor - intColumns.length;
			}
		}
		if (strOffset != -1) {
			sql.append(textColumns[strOffset]).append(" = ")
					.append(quote(getString(textColumns[strOffset])));
		}
		sql.append(" where ").append("_id").append(" = ").append(id);
		sql.append(";");
		return sql.toString();
	}
	public final void resetCursor() {
		cursor = 0;
	}
	/**
	 * Because it increments before testing, the pattern resetCursor, then buildUpdate, then loop
	 * while advance() visits indexes 0..count-1.
	 */
	public final boolean advance() {
		cursor ++;
		return (cursor < count);
	}
	
	
	public final boolean isTrue(String key) {
		boolean val;
		try {
			// A missing key makes the cast's unboxing throw, which is caught and read as false.
			val = ((Integer) ints.get(key)).intValue() != 0;
		} catch (Exception e) {
			DebugLog.logExceptionDetail("DB", "PlayData#isTrue: [" + key + "]", e);
			val = false;
		}
		return val;
	}
	public final boolean toggle(String key) {
		boolean val = false;
		try {
			// A missing key reads as false, so toggling it stores 1.
			ints.put(key, isTrue(key) ? 0 : 1);
			dirty = true;
			val = isTrue(key);
		} catch (Exception e) {
			DebugLog.logExceptionDetail("DB", "PlayData#isTrue: [" + key + "]", e);
		}
		return val;
	}
	
	public final boolean hasInt(String key) {
		return ints.containsKey(key);
	}
	public final int getInt(String key) {
		int val;
		try {
			val = ((Integer) ints.get(key)).intValue();
		} catch (Exception e) {
			DebugLog.logExceptionDetail("DB", "PlayData#getInt: [" + key + "]", e);
			val = 0;
		}
		return val;
	}
	
	/**
	 * Empty by default; ConfigTable and LocalTable override onChanged.
	 */
	public void onChanged() {};
	public void onOpen() {};
	
	public final String getTableName() {return tableName;}
	public final int getSlot() {return slot;}
	public final boolean hasString(String key) {
		return strings.containsKey(key);
	}
	
	public final String getString(String key) {
		String val;
		try {
			val = (String) strings.get(key);
		} catch (Exception e) {
			DebugLog.logExceptionDetail("DB", "PlayData#getString: [" + key + "]", e);
			val = null;
		}
		return val;
	}
	public final byte[] getBytes() {return bytes;}
	@Override
	public final String toString() {
		StringBuffer text = new StringBuffer("");
		if (intColumns != null) {
			for (int i = 0; i < intColumns.length; i ++) {
				// Entries are separated by tabs with a newline after index 3, 6, 9 and so on, so
				// the first line holds four entries and later lines three.
				text.append("#").append(intColumns[i]).append(": ")
						.append(getInt(intColumns[i])).append((i > 0 && i % 3 == 0) ? "\n" : "\t");
			}
		}
		if (textColumns != null) {
			for (int i = 0; i < textColumns.length; i ++) {
				String val = getString(textColumns[i]);
				text.append("$").append(textColumns[i]).append(": ");
				if (val != null) {
					if (val.length() > 48) {
						StringBuffer buf = new StringBuffer("");
						int len = val.length();
						String c;
						for (int j = 0; j < len; j ++) {
							c = val.substring(j, j + 1);
							buf.append(c);
							// A newline follows the characters at index 48, 96 and so on, so the
							// first chunk is 49 characters long.
							if (j != 0 && (j % 48 == 0)) {
								buf.append("\n");
							}
						}
						val = buf.toString();
					}
					text.append("\"").append(val).append("\"");
				}
				text.append("\n");
			}
		}
		return text.toString();
	}
	public final String quote(String value) {
		if (value == null) return "null";
		StringBuffer quo = new StringBuffer("'");
		int code = "'".codePointAt(0);
		for (int i = 0, len = value.length(); i < len; i ++) {
			// Each single quote is doubled, so "it's" becomes 'it''s'.
			if (value.codePointAt(i) == code) {
				quo.appendCodePoint(code);
			}
			quo.append(value.substring(i, i + 1));
		}
		quo.append("'");
		return quo.toString();
	}
	// Keeps i within 0..limit; with wrap, values past either end jump to the other end.
	public final static int clamp(int i, int limit, boolean wrap) {
		// For example clamp(6, 5, true) is 0, clamp(-1, 5, true) is 5, and clamp(6, 5, false) is
		// 5.
		return (i < 0) ? (wrap ? limit : 0) : ((i > limit) ? (wrap ? 0 : limit) : i);
	}
	
	
}
