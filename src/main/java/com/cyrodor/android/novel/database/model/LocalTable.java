/*
 * Holds one save slot: built-in integer and text columns followed by custom ones, plus a blob
 * column. The visited scripts are kept in a HistoryStack, which is stored as text in "_scrh" and
 * rebuilt from it on copyFrom and onChanged. savePage records the script index and position.
 * saveTimestamp stores the date, a text excerpt and a "_shsh" checksum computed from "_sctb",
 * "_scpg" and the seconds of the date. onChanged recomputes that checksum and calls reload on a
 * mismatch, which re-inits every column from the stored defaults and clears the history.
 */
package com.cyrodor.android.novel.database.model;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.debug.ThemeCycle;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.text.TextLayout;
import com.cyrodor.util.HistoryStack;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class LocalTable extends DataTable {
	static final String[] defaultKeys = {
		"_datt", "_sctb", "_scpg", "_scpt", "_scch", "_shsh", "RESULT"
	};
	static final String[] textKeys = {
		"_date", "_txts", "_scrh", "INPUT"
	};
	/**
	 * Positions line up with textKeys; the default "_date" ends in "00", so computeHash gets a
	 * seed of 1 for it.
	 */
	static final String[] defaultValues = {
		"0000/00/00 00:00:00", null, null, null
	};
	
	public boolean autoSave = true;
	public HistoryStack history = new HistoryStack(256, 0);
	
	private String[] keys;
	private int[] values;
	private String[] extraKeys;
	private String[] extraValues;


	public LocalTable(String[] customKeys, int[] customValues, String[] extraKeyArgs,
			String[] extraValueArgs) {
		tableName = "local";
		hasBytes = true;

		int builtinLen = defaultKeys.length;
		int customLen = (customKeys == null) ? 0 : customKeys.length;
		keys = new String[builtinLen + customLen];
		values = new int[keys.length];
		int i;
		for (i = 0; i < builtinLen; i ++) {
			keys[i] = defaultKeys[i];
			values[i] = 0;
		}
		for (i = 0; i < customLen; i ++) {
			keys[(i + builtinLen)] = customKeys[i];
			values[(i + builtinLen)] = customValues[i];
		}

		int textLen = textKeys.length;
		int textCustomLen = (extraKeyArgs == null) ? 0 : extraKeyArgs.length;
		extraKeys = new String[textLen + textCustomLen];
		extraValues = new String[textLen + textCustomLen];
		for (i = 0; i < textLen; i ++) {
			extraKeys[i] = textKeys[i];
			extraValues[i] = defaultValues[i];
		}
		for (i = 0; i < textCustomLen; i ++) {
			extraKeys[(i + textLen)] = extraKeyArgs[i];
			extraValues[(i + textLen)] = extraValueArgs[i];
		}
		
		// The merged arrays are kept in fields so that reload can restore these same defaults
		// later.
		reload();
	}

	// Checksum of the saved position, mixed with the seconds of the save timestamp.
	private final int computeHash(String date) {
		int len   = date.length();
		// The last two characters of the date are parsed as the seed: "…12:34:56" gives 57, so the
		// shifts are 57%16=9 and 57%8=1. A date that does not end in two digits throws.
		int seed  = Integer.parseInt(date.substring(len - 2, len)) + 1;
		int hash  = 0;
		hash += (  (getInt("_sctb") ^ 0x3f7603c2)  	 <<  (seed % 16) )
			 +  (  (getInt("_scpg") ^ 0xcc8930ab)  	 <<  (seed %  8) );
		return hash;
	}

	public final String buildWhere(int datt) {
		StringBuffer where = new StringBuffer("");
		boolean first = true;
		String label;
		// Covers every integer key, including custom ones, in HashMap order. "_shsh" is skipped
		// and "_datt" takes the argument, giving for example "_datt = 2 and _sctb = 5 and …".
		Iterator labelIter = ints.keySet().iterator();
		while (labelIter.hasNext()) {
			label = (String) labelIter.next();
			if (label.equals("_shsh")) continue;
			
			if (first) { first = false; }
			else { where.append(" and "); }
			if (label.equals("_datt")) {
				where.append(label).append(" = ").append(datt);
			} else {
				where.append(label).append(" = ").append(getInt(label));
			}
		}
		return where.toString();
	}
	public final String buildCaption(boolean isSave) {
		int chapter = getInt("_scch");
		// Chapter 0 means no title; otherwise the name from GameData is cut to 30 characters.
		String title = chapter == 0 ? null : TextLayout.truncate(GameData.getString(8, chapter), 30, "..");
		StringBuffer text = new StringBuffer("" + (title == null ? "" : title));
		// The save caption indents the date, and the load caption puts it in parentheses.
		text.append("\n").append(getString("_txts")).append("\n")
			 .append(isSave ? "            " : "      (").append(getString("_date"))
			 .append(isSave ? "" : ")");
		return text.toString();
	}

	public final void reload() {
		super.init(keys, values, extraKeys, extraValues);
		history.clear();
	}

	@Override
	public final void copyFrom(DataTable data) {
		super.copyFrom(data);
		// After copying, the history is rebuilt from the copied "_scrh" text.
		this.history.load(getString("_scrh"));
	}

	public final void savePage(ScriptPlayer script) {
		putInt("_sctb", GameData.getScriptIndex(script.scriptName));
		putInt("_scpg", script.index);
		// The timestamp and checksum are written only when ThemeCycle is enabled with a nonzero
		// colorIndex.
		if (ThemeCycle.enabled && ThemeCycle.colorIndex != 0) saveTimestamp(script);
	}
	public final void saveScript(String name) {
		int idx = GameData.getScriptIndex(name);
		// Index 0 counts as an unknown script, so the method logs and leaves the history
		// unchanged.
		if (idx == 0) {
			DebugLog.logError("SCRIPT", "Script table is not exists.'" + name + "'");
			return;
		}
		
		history.trim();
		// A push happens only when the top differs, so saving the same script twice adds one
		// entry; "_scrh" is rewritten only on a push.
		if (history.isEmpty()
				|| history.peek().intValue() != idx) {
			history.push(Integer.valueOf(idx));
			putString("_scrh", history.toString());
		}
	}
	public final void clearHistory() {
		history.clear();
	}
	 
	public final void saveTimestamp(ScriptPlayer script) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String timestamp = format.format(new Date());
		putString("_date", timestamp);
		putString("_txts", TextLayout.truncate(script.scene.getDisplayText(), 30, ".."));
		// The checksum uses the "_sctb" and "_scpg" values already stored, so savePage writes them
		// before calling this.
		putInt("_shsh", computeHash(timestamp));
	}


	public final boolean isFresh() {
		// "_sctb" stays at its default of 0 until savePage stores a script index.
		return getInt("_sctb") == 0;
	}
	
	@Override
	public final void onChanged() {
		history.load(getString("_scrh"));
		String date = getString("_date");
		// A checksum mismatch resets the slot to its defaults.
		if (getInt("_shsh") != computeHash(date)) {
			reload();
		};
	}
}
