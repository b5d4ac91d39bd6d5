/*
 * Keeps the save data and handles saving and loading. load must run first, because it builds the
 * global, local, shown and chapter tables from the variable definitions and opens the "ply"
 * SaveDatabase, and every other method except the constructor uses db or those tables. flush
 * writes each dirty table to row _id 0. An explicit save goes through saveRecord, which stamps
 * local, picks a target row and writes it there. syncSlots reads a save page of four rows into
 * slots, selectSlot picks one of them, and saveCurrent and loadCurrent then act on that pick.
 */
package com.cyrodor.android.novel.database;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.MainActivity;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.novel.database.model.ChapterTable;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.novel.database.model.ShowedTable;

/**
 * High level access point for the save data. Holds the save database, all of
 * its tables, and the four slots of the current save page, and handles
 * saving and loading.
 */
public final class DataStore {
    MainActivity activity;
    GameData gameData;

    private SaveDatabase db = null;

    public ConfigTable settings;
    public GlobalTable global;
    public LocalTable local;
    public ShowedTable shown;
    public ChapterTable chapters;
    public ScriptPlayer player;
    /**
     * The four LocalTables of the visible save page, refilled by syncSlots; every entry is null
     * until load builds them.
     */
    public LocalTable[] slots = new LocalTable[4];

    /**
     * Index into slots set by selectSlot. While it is still -1, saveCurrent and loadCurrent fail
     * with an index error.
     */
    private int currentSlot = -1;
    /**
     * _id of the newest save row found by refreshActive; 0 when that query found no row.
     */
    private int activeSlot = 0;

    public DataStore(final MainActivity act, final GameData data) {
        this.activity = act;
        this.gameData = data;
        this.settings = new ConfigTable();
        this.player = new ScriptPlayer();
    }

    /**
     * Writes local and the blob to one row and tells how the row was chosen. 0 means an exception.
     * 1 means rows matched local.buildWhere(column) and the oldest of them by _date was replaced.
     * 2 means none matched and the oldest row of the column with nonzero _sctb was replaced. 3
     * means requestedSlot was above 0 and named the row itself.
     */
    private final int saveRecord(int requestedSlot, final int column, byte[] blob) {
        int outcome = 0;
        try {
            // The timestamp and the _datt tag go on before the write, so the chosen row stores its
            // date and its column.
            local.saveTimestamp(player);
            local.setBytes(blob);
            local.putInt("_datt", column);
            if (requestedSlot <= 0) {
                // _id != 0 keeps the autosave row out of the search.
                db.queryWhere(this.local.getTableName(), this.local.buildWhere(column), 0);
                if (0 == this.db.getCount()) {
                    // If this query is empty as well, findMinId below throws and the method
                    // returns 0.
                    db.queryExcluding(this.local.getTableName(), "_datt", column, "_id", 0, "_date", true);
                    outcome = 2;
                } else {
                    outcome = 1;
                }
                // Takes the row with the smallest _date string from whichever query is open; dates
                // "b" and "a" pick the row holding "a".
                requestedSlot = this.db.findMinId("_date");
                this.db.closeCursor();
            } else {
                outcome = 3;
            }
            this.db.writeRows(this.local, requestedSlot);
            // Clearing the blob and setting _datt back to 0 keeps a later flush of local to row 0
            // from carrying this save's data or column.
            this.local.setBytes((byte[]) null);
            this.local.putInt("_datt", 0);
        } catch (final Exception ex) {
            // wrote no db
            DebugLog.logException("DB", ex);
            outcome = 0;
        }
        return outcome;
    }

    public final int saveNew(final int column, byte[] blob) {
        // -1 lets saveRecord choose the row itself.
        return saveRecord(-1, column, blob);
    }

    public final void resetAll() {
        player.normalMode = true;
        shown.autoUpdate = true;
        // Needs load to have run, since shown is created there.
        player.reset();
    }

    /**
     * Fills the four slots from page offset, four rows per page. Example: offset 2 with 10 rows
     * moves to rows 8 and 9 for slots 0 and 1, and slots 2 and 3 are reloaded instead. Errors are
     * logged and can leave the page partly filled.
     */
    public final void syncSlots(final int offset, final int column) {
        try {
            // When setting "e_s_t" is nonzero and the column is not 2, every row of the column is
            // listed in _id order. Otherwise only rows with nonzero _sctb are listed, newest _date
            // first.
            if (column != 2 && settings.getInt("e_s_t") != 0) {
                db.queryBy(this.local.getTableName(), "_datt", column, "_id", false);
            } else {
                db.queryExcluding(this.local.getTableName(), "_datt", column, "_sctb", 0, "_date", true);
            }
            int total = this.db.getCount();
            int cursor = offset * 4;
            for (int i = 0; i < 4; i++) {
                if (cursor < total) {
                    this.db.moveTo(cursor++);
                    this.db.fillTable(this.slots[i]);
                } else {
                    this.slots[i].reload();
                }
                // A fresh slot gets the page-based number offset*4+i+1, so on page 2 these are 9
                // to 12.
                if (this.slots[i].isFresh()) {
                    this.slots[i].setSlot(offset * 4 + i + 1);
                }
            }
            this.db.closeCursor();
        } catch (Exception ex) {
            DebugLog.logException("DB", ex);
        }
    }

    /**
     * Sorts the variable definitions by pointer kind and data kind into four name and default
     * array pairs. A pair with no variables stays null and is passed on as null.
     */
    public final void load(final VariableTable vars, final String[] scriptNames, final String[] chapterNames, final DbHelper scriptDb) {
        VariableDef[] defs;
        String[] globalIntNames = null;
        int[] globalIntDefaults = null;
        defs = vars.find(0, 0);
        if (defs != null) {
            globalIntNames = new String[defs.length];
            globalIntDefaults = new int[defs.length];
            for (int i = 0; i < defs.length; i++) {
                globalIntNames[i] = defs[i].name;
                try {
                    // A default that doesn't parse as an int becomes 0.
                    globalIntDefaults[i] = Integer.parseInt(defs[i].defaultValue);
                } catch (Exception ex) {
                    globalIntDefaults[i] = 0;
                }
            }
        }
        String[] globalStrNames = null;
        String[] globalStrDefaults = null;
        defs = vars.find(0, 1);
        if (defs != null) {
            globalStrNames = new String[defs.length];
            globalStrDefaults = new String[defs.length];
            for (int i = 0; i < defs.length; i++) {
                globalStrNames[i] = defs[i].name;
                try {
                    globalStrDefaults[i] = defs[i].defaultValue;
                } catch (Exception ex) {
                    globalStrDefaults[i] = "";
                }
            }
        }
        String[] localIntNames = null;
        int[] localIntDefaults = null;
        defs = vars.find(1, 0);
        if (defs != null) {
            localIntNames = new String[defs.length];
            localIntDefaults = new int[defs.length];
            for (int i = 0; i < defs.length; i++) {
                localIntNames[i] = defs[i].name;
                try {
                    localIntDefaults[i] = Integer.parseInt(defs[i].defaultValue);
                } catch (Exception ex) {
                    localIntDefaults[i] = 0;
                }
            }
        }
        String[] localStrNames = null;
        String[] localStrDefaults = null;
        defs = vars.find(1, 1);
        if (defs != null) {
            localStrNames = new String[defs.length];
            localStrDefaults = new String[defs.length];
            for (int i = 0; i < defs.length; i++) {
                localStrNames[i] = defs[i].name;
                try {
                    localStrDefaults[i] = defs[i].defaultValue;
                } catch (Exception ex) {
                    localStrDefaults[i] = "";
                }
            }
        }
        this.global = new GlobalTable(globalIntNames, globalIntDefaults, globalStrNames, globalStrDefaults);
        this.local = new LocalTable(localIntNames, localIntDefaults, localStrNames, localStrDefaults);

        for (int i = 0; i < 4; ++i) {
            // Each slot is its own LocalTable, built from the same local definitions as local.
            this.slots[i] = new LocalTable(localIntNames, localIntDefaults, localStrNames, localStrDefaults);
        }
        this.shown = new ShowedTable(scriptNames);
        this.chapters = new ChapterTable(chapterNames);
        // The extra LocalTable is used only by SaveDatabase.onCreate to insert the starting rows.
        this.db = new SaveDatabase("ply", this.settings, this.global, this.local, this.shown, this.chapters, new LocalTable(localIntNames, localIntDefaults, localStrNames, localStrDefaults), 1);
        // Reads settings as well, which the constructor created before load.
        this.db.loadAll();
        this.player.attach(this, scriptDb);
    }

    public final boolean hasSaves(final int column) {
        // True when countRows finds at least one row.
        return this.countSlots(column) > 0;
    }

    public final boolean isActiveSlot(final LocalTable slot) {
        return slot.getSlot() == this.activeSlot;
    }

    public final int saveCurrent(final int column, byte[] blob) {
        // If the selected slot's getSlot() is 0 or below, saveRecord picks the row itself, as
        // saveNew does.
        return saveRecord(slots[currentSlot].getSlot(), column, blob);
    }


    /**
     * Writes each dirty table to row _id 0 and clears its flag. local is written only when
     * autoSave is also set, and it is first tagged with column 0 and a fresh timestamp.
     */
    public final void flush() {
        if (this.settings.dirty) {
            this.db.writeRows(this.settings, 0);
            this.settings.dirty = false;
        }
        if (this.global.dirty) {
            this.db.writeRows(this.global, 0);
            this.global.dirty = false;
        }
        if (this.local.dirty && this.local.autoSave) {
            this.local.putInt("_datt", 0);
            this.local.saveTimestamp(this.player);
            this.db.writeRows(this.local, 0);
            this.local.dirty = false;
        }
        if (this.shown.dirty) {
            this.db.writeRows(this.shown, 0);
            this.shown.dirty = false;
        }
        if (this.chapters.dirty) {
            this.db.writeRows(this.chapters, 0);
            this.chapters.dirty = false;
        }
    }

    /**
     * Returns true only when countRows(column) reaches 40 and, for column 1, no row other than _id
     * 0 matches local.buildWhere(column); below 40 it returns false. 40 is the number of rows per
     * column that SaveDatabase.onCreate inserts.
     */
    public final boolean canStore(final int column) {
        int total = this.countRows(column);
        if (total >= 40) {
            int used = 0;
            if (column == 1) {
                this.db.queryWhere(this.local.getTableName(), this.local.buildWhere(column), 0);
                used = this.db.getCount();
                this.db.closeCursor();
            }
            if (used != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final int countRows(final int column) {
        // Counts the rows of the column whose _sctb is nonzero.
        this.db.queryExcluding(this.local.getTableName(), "_datt", column, "_sctb", 0, "_date", true);
        int total = this.db.getCount();
        this.db.closeCursor();
        return total;
    }

    public final void loadCurrent() {
        // Needs selectSlot to have run; _datt is then reset so local keeps the autosave tag.
        this.local.copyFrom(this.slots[this.currentSlot]);
        this.local.putInt("_datt", 0);
    }

    public final int countSlots(final int column) {
        int total = this.countRows(column);
        // Counts pages of four rows: 9 rows give 3 pages and 0 rows give 0.
        return (int) Math.ceil(total / 4.0);
    }

    public final LocalTable slotAt(final int cursor) {
        // Unlike selectSlot, leaves currentSlot unchanged.
        return this.slots[cursor];
    }

    public final LocalTable selectSlot(int i) {
        this.currentSlot = i;
        return this.slots[i];
    }

    public final void refreshActive(final int column) {
        // Rows come newest _date first, so the first row's _id is the latest save, which
        // isActiveSlot then matches. The cursor stays open until the next query closes it.
        this.db.queryExcluding(this.local.getTableName(), "_datt", column, "_sctb", 0, "_date", true);
        if (this.db.getCount() == 0) {
            this.activeSlot = 0;
        } else {
            this.db.moveToFirstRow();
            this.activeSlot = this.db.getIntByName("_id");
        }
    }

    @Override
    public final String toString() {
        return "[LOCAL DATA]\n" + this.local.toString() + "\n[GLOBAL DATA]\n" + this.global.toString() + "\n" + this.shown.describe(this.player.scriptName);
    }
}
