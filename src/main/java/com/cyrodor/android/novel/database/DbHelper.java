/*
 * Wraps one SQLite file with a single current cursor, opened with the context given to
 * setActivity. Each query method closes the previous cursor, runs new SQL, keeps that SQL and the
 * table name, and starts at the first row, and the accessors read from that row. closeCursor
 * records the position and closes the database too, and reQuery reruns the kept SQL at that
 * position. readTable uses its own cursor and leaves the current one untouched.
 */
package com.cyrodor.android.novel.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.MainActivity;

/**
 * SQLiteOpenHelper over one database file. Keeps one active cursor and
 * remembers its table and position so the query can be reopened.
 */
public class DbHelper extends SQLiteOpenHelper {
    private String fileName;
    private String currentTable = null;
    /**
     * The SQL of the active query, so reQuery reopens the same rows in the same order.
     */
    private String currentSql = null;
    /**
     * Position taken by the last closeCursor, or 0 after a new query; reQuery returns to it.
     */
    private int savedPosition = 0;
    protected Cursor cursor = null;
    /**
     * Shared by all helpers. setActivity must run before the first constructor, which hands this
     * value to the superclass as its context.
     */
    private static MainActivity activity;

    DbHelper(String name, int version) {
        super(activity, name + ".db", null, version);
        this.fileName = name + ".db";
    }

    public static void setActivity(final MainActivity act) {
        activity = act;
    }

    public int moveTo(final int position) {
        cursor.moveToPosition(position);
        return position;
    }

    void closeCursor() {
        // Does nothing when no cursor is open. It also closes the database through super.close(),
        // and the next getReadableDatabase reopens it.
        if (cursor != null) {
            this.savedPosition = cursor.getPosition();
            cursor.close();
            super.close();
            cursor = null;
        }
    }

    void queryWhere(final String table, final String sql, final int exclude) {
        this.closeCursor();
        // Example: table T, sql "a = 1" and exclude 0 give select * from "T" where _id != 0 and a
        // = 1;
        this.cursor = this.getReadableDatabase().rawQuery(this.currentSql = "select * from \"" + table + "\" where _id != " + exclude + " and " + sql + ";", null);
        this.cursor.moveToFirst();
        this.currentTable = table;
        this.savedPosition = 0;
    }

    void queryExcluding(final String table, final String equalColumn, final int value, final String excludeColumn, final int excludeValue, final String orderColumn, final boolean descending) {
        this.queryOrdered(table, equalColumn, value, excludeColumn, excludeValue, orderColumn, descending, null, false);
    }

    void queryOrdered(final String table, final String eqCol, final int value, final String excludeColumn, final int excludeValue, final String orderBy, final boolean descending, final String thenBy, final boolean thenDescending) {
        this.closeCursor();
        // Example: queryExcluding("T", "_datt", 1, "_sctb", 0, "_date", true) builds select * from
        // "T" where _datt = 1 and _sctb != 0 order by _date desc; column names are not quoted,
        // unlike the table name.
        this.cursor = this.getReadableDatabase().rawQuery(this.currentSql = "select * from \"" + table + "\"" + " where " + eqCol + " = " + value + (excludeColumn == null ? "" : " and " + excludeColumn + " != " + excludeValue) + " order by " + orderBy + (descending ? " desc" : " asc") + (thenBy == null ? "" : "," + thenBy + (thenDescending ? " desc" : " asc")) + ";", null);
        this.cursor.moveToFirst();
        this.currentTable = table;
        this.savedPosition = 0;
    }

    void queryBy(final String table, final String eqCol, final int value, final String orderBy, final boolean descending) {
        this.queryOrdered(table, eqCol, value, null, 0, orderBy, descending, null, false);
    }

    /**
     * Read every row of a value table into a String[] indexed by its _id
     * column.
     */
    public String[] readTable(final String table) {
        // Each value is stored at index _id, so the ids must run from 0 to count minus 1, and an
        // id outside that range throws. An SQLiteException leaves the result null, and an empty
        // table gives an empty array.
        String[] result = null;
        Cursor c = null;
        try {
            c = this.getReadableDatabase().rawQuery("select * from " + table, null);
            if (c.getCount() == 0) {
                result = new String[0];
            } else {
                result = new String[c.getCount()];
                int idCol = c.getColumnIndex("_id");
                int valCol = c.getColumnIndex("_value");
                c.moveToFirst();
                do {
                    result[c.getInt(idCol)] = c.getString(valCol);
                } while (c.moveToNext());
            }
        } catch (SQLiteException ex) {
            DebugLog.logExceptionDetail("DB", "DB open failed[" + fileName + "]", ex);
        } finally {
            if (c != null) {
                c.close();
            }
            // Closes the database as well as the cursor.
            super.close();
        }
        return result;
    }

    public int getIntAt(final int column) {
        // SQL NULL reads as 0.
        return cursor.isNull(column) ? 0 : cursor.getInt(column);
    }

    void reQuery() {
        if (this.currentTable != null) {
            // Reads the position stored by the last closeCursor before closing again, so the
            // current position of a cursor that is still open is not what gets restored. Does
            // nothing before the first query.
            final int position = this.savedPosition;
            this.closeCursor();
            this.cursor = this.getReadableDatabase().rawQuery(this.currentSql, null);
            this.cursor.moveToPosition(position);
        }
    }

    public void queryAll(final String table) {
        this.closeCursor();
        this.cursor = this.getReadableDatabase().rawQuery(this.currentSql = "select * from \"" + table + "\";", null);
        this.cursor.moveToFirst();
        this.currentTable = table;
        this.savedPosition = 0;
    }

    public int getCount() {
        return this.cursor.getCount();
    }

    /**
     * Returns the _id of the row whose orderColumn string sorts lowest, leaving out nulls. If every
     * value is null, lowestRow stays -1 and the move fails. An empty cursor throws.
     */
    int findMinId(final String orderColumn) {
        int lowestRow = -1;
        String lowest = null;
        this.cursor.moveToFirst();
        int idCol = this.cursor.getColumnIndex("_id");
        int orderCol = this.cursor.getColumnIndex(orderColumn);
        while (true) {
            final String value = this.cursor.getString(orderCol);
            if (value != null) {
                if (lowest == null) {
                    lowest = value;
                    lowestRow = cursor.getPosition();
                } else if (value.compareTo(lowest) < 0) {
                    lowest = value;
                    lowestRow = cursor.getPosition();
                }
            }
            if (!cursor.moveToNext()) {
                cursor.moveToPosition(lowestRow);
                return cursor.getInt(idCol);
            }
        }
    }

    public String getString(final int column) {
        return this.cursor.getString(column);
    }

    public int moveToFirstRow() {
        this.cursor.moveToFirst();
        return this.cursor.getPosition();
    }

    public int getIntByName(final String column) {
        return this.getIntAt(this.cursor.getColumnIndex(column));
    }

    public byte[] getBlob(final int column) {
        return cursor.getBlob(column);
    }

    public int moveToLastRow() {
        this.cursor.moveToLast();
        return this.cursor.getPosition();
    }

    public String getStringByName(final String column) {
        return this.getString(this.cursor.getColumnIndex(column));
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
