/*
 * Holds one save slot's kind, file path, number and key. The constructor derives the path and key
 * from its arguments, and clear empties every field.
 */
package com.cyrodor.android.novel.database.condition;

import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.database.GameData;

public final class SaveSlot {
	public int kind;
    public String fileName;
    public int slotNumber;
    public String key;

    static final int SYSTEM = 0;
    static final int NORMAL = 1;
    static final int ONETIME = 2;

	SaveSlot(int kn, String file, int number) {
		// Any kind other than the three constants leaves kind at its default, SYSTEM.
		switch(kn){
		case SYSTEM:
		case NORMAL:
		case ONETIME:
			kind = kn;
		}
		fileName = UiAssetPaths.dirCreditImg + file + ".tcp";
		slotNumber = number;
		key = GameData.getString(4, number);
	}

	final void clear()
	{
		kind = SYSTEM;
		fileName = null;
		slotNumber =0;
		key = null;
	}
}
