/*
 * Manages the writable save file. The first opening creates the tables and their starting rows,
 * loadAll then reads one row into each of the five tables, fillTable copies the current cursor row
 * into a table by column name, and writeRows writes a table back in one transaction. local gets 81
 * rows: _id 0 with _datt 0, _id 1 to 40 with _datt 1, and _id 41 to 80 with _datt 2. DataStore
 * searches and pages through these rows.
 */
package com.cyrodor.android.novel.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.database.model.ChapterTable;
import com.cyrodor.android.novel.database.model.DataTable;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.novel.database.model.ShowedTable;

/**
 * Writable save database holding the settings, global, local, shown and
 * chapter tables.
 */
public final class SaveDatabase extends DbHelper {
    public ConfigTable settings;
    public GlobalTable global;
    public LocalTable local;
    public ShowedTable shown;
    public ChapterTable chapters;
    /**
     * Used only by onCreate, to insert the starting rows without touching local.
     */
    private LocalTable scratch;

    SaveDatabase(String name, final ConfigTable settings, final GlobalTable global, final LocalTable local, final ShowedTable shown, final ChapterTable chapters, final LocalTable scratch, int version) {
        super(name, version);
        this.settings = settings;
        this.global = global;
        this.local = local;
        this.shown = shown;
        this.chapters = chapters;
        this.scratch = scratch;
    }

    /**
     * Loads the first row of the table's database table into it.
     */
    private final void loadTable(final DataTable table) {
        // The first getReadableDatabase inside queryAll also runs onCreate when the file is new.
        this.queryAll(table.getTableName());
        this.moveToFirstRow();
        this.fillTable(table);
        this.closeCursor();
    }

    final void fillTable(final DataTable table) {
        // Reads the row the caller has positioned the cursor on. Columns are matched by name: _id
        // sets the slot number, known int and string columns take their values, _bytes is read
        // only when the table has hasBytes, and other columns are skipped.
        int nCols = cursor.getColumnCount();
        for (int i = 0; i < nCols; ++i) {
            String name = cursor.getColumnName(i);
            if (name.equals("_id")) {
                table.setSlot(this.getIntAt(i));
            } else if (table.hasInt(name)) {
                table.putInt(name, this.getIntAt(i));
            } else if (table.hasString(name)) {
                table.putString(name, this.getString(i));
            } else if (table.hasBytes && name.equals("_bytes")) {
                table.setBytes(this.getBlob(i));
            }
        }
        table.onChanged();
    }

    final void writeRows(final DataTable table, final int firstID) {
        // Closes any open query first, so a cursor the caller left open, as in
        // DataStore.saveRecord, is gone after this call.
        this.closeCursor();
        table.onOpen();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            table.resetCursor();
            // buildUpdate runs once per step until advance returns false, so at least one
            // statement runs.
            do {
                db.execSQL(table.buildUpdate(firstID));
            } while (table.advance());
            if (table.hasBytes) {
                // The blob goes in through a separate update of row firstID, bound through
                // ContentValues rather than written into SQL text.
                ContentValues values = new ContentValues();
                values.put("_bytes", table.getBytes());
                db.update(table.getTableName(), values, "_id = " + firstID, null);
            }
            // Without this call, endTransaction rolls back every statement, which is what happens
            // after an exception, since the exception is only logged.
            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            DebugLog.logException("DB", ex);
        } finally {
            db.endTransaction();
        }
    }

    final void loadAll() {
        this.loadTable(settings);
        this.loadTable(global);
        this.loadTable(local);
        this.loadTable(shown);
        this.loadTable(chapters);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(this.settings.buildCreate());
            db.execSQL(this.settings.buildInsert(0));
            db.execSQL(this.global.buildCreate());
            db.execSQL(this.global.buildInsert(0));
            db.execSQL(this.local.buildCreate());
            this.scratch.putInt("_datt", 0);
            db.execSQL(this.scratch.buildInsert(0));
            this.scratch.putInt("_datt", 1);
            // 40 rows per column; DataStore.canStore checks against the same 40.
            for (int i = 1; i < 41; ++i) {
                db.execSQL(this.scratch.buildInsert(i));
            }
            this.scratch.putInt("_datt", 2);
            for (int i = 41; i < 81; ++i) {
                db.execSQL(this.scratch.buildInsert(i));
            }
            // Puts scratch back to column 0 once the rows are in.
            this.scratch.putInt("_datt", 0);
            db.execSQL(this.shown.buildCreate());
            db.execSQL(this.shown.buildInsert(0));
            db.execSQL(this.chapters.buildCreate());
            db.execSQL(this.chapters.buildInsert(0));
            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            DebugLog.logException("DB", ex);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.beginTransaction();
        try {
            // Only the settings table is dropped and rebuilt with a fresh row; saves and the other
            // tables survive a version change.
            db.execSQL(this.settings.buildDrop());
            db.execSQL(this.settings.buildCreate());
            db.execSQL(this.settings.buildInsert(0));
            db.setTransactionSuccessful();
        } catch (final Exception ex) {
            DebugLog.logException("DB", ex);
        } finally {
            db.endTransaction();
        }
    }
}
