/*
 * Holds one option of a selection prompt: reset clears it, and parse fills it from the tab fields
 * of a selection command.
 */
package com.cyrodor.android.novel.database.condition;

import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.text.LineCursor;

public final class Selection {
	public int index;
	public int kind;
	public String label, target;
	public boolean visible;
	public String selectPath;
	public String selectFile;
	public int cellX;
	public int cellY;
	Selection(int id) {
		index = id;
		reset();
	}
	final void reset() {
		kind = 0;
		label = null;
		target = null;
		visible = false;
		selectPath = null;
		selectFile = null;
		cellX = 0;
		cellY = 0;
	}
	/**
	 * Reads label, target and a condition id, and visible records whether that condition holds.
	 */
	final void parse(LineCursor parser) {
		kind = 0;
		label = parser.getLine();
		parser.moveToNextLine();
		target = parser.getLine();
		parser.moveToNextLine();
		visible = GameData.isConditionMet(Integer.parseInt(parser.getLine()));
		//optional image fields: folder, file, cell x, cell y
		if(parser.moveToNextLine()) {
			// Kind 1 marks an option that has image fields, read as folder, file, cell x and cell
			// y.
			kind = 1;
			selectPath = "res/@sel/"+parser.getLine()+"/";
			parser.moveToNextLine();
			selectFile = parser.getLine()+".tcp";
			parser.moveToNextLine();
			cellX = Integer.parseInt(parser.getLine());
			parser.moveToNextLine();
			cellY = Integer.parseInt(parser.getLine());
		}
	}
}
