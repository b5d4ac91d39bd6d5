/*
 * Reads every row of the vars table once into VariableDef objects and answers filtered lookups on
 * them; DataStore.load asks for each pair of pointer kind and data kind.
 */
package com.cyrodor.android.novel.database;

/**
 * All variable definitions from the "vars" table. Queries filter by pointer
 * kind (global/local) and data kind (int/string).
 */
final class VariableTable {
    private VariableDef[] variables;

    VariableTable(final DbHelper db) {
        db.queryAll("vars");
        // Uses the helper's current cursor and closes it after the last row.
        int n = db.getCount();
        this.variables = new VariableDef[n];
        for (int i = 0; i < n; ++i) {
            db.moveTo(i);
            String name = db.getStringByName("_name");
            int pointerType = db.getIntByName("_ptype");
            int dataType = db.getIntByName("_dtype");
            String defaultValue = db.getStringByName("_default");
            this.variables[i] = new VariableDef(name, pointerType, dataType, defaultValue);
        }
        db.closeCursor();
    }

    final VariableDef[] find(final int pointerType, final int dataType) {
        // Counts the matches first to size the array, then fills it in table order; returns null,
        // not an empty array, when nothing matches.
        int n = 0;
        for (int i = 0; i < this.variables.length; ++i) {
            if (this.variables[i].pointerType == pointerType && this.variables[i].dataType == dataType) {
                ++n;
            }
        }
        if (0 != n) {
            VariableDef[] matches = new VariableDef[n];
            int cnt = 0;
            for (int i = 0; i < this.variables.length; ++i) {
                if (this.variables[i].pointerType == pointerType && this.variables[i].dataType == dataType) {
                    matches[cnt] = this.variables[i];
                    ++cnt;
                }
            }
            return matches;
        }
        return null;
    }
}
