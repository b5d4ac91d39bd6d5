package com.cyrodor.android.novel.database;

/**
 * One row of the "vars" table: a variable's name, whether it is global (0) or
 * local (1), whether it holds an int (0) or a string (1), and its default as
 * the raw text of the table.
 */
final class VariableDef {
    final String name;
    final int pointerType;
    final int dataType;
    /**
     * Kept as text whatever dataType says, so int variables must be parsed by the caller.
     */
    final String defaultValue;

    VariableDef(final String name, final int pointerType, final int dataType, final String defaultValue) {
        this.name = name;
        this.pointerType = pointerType;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }
}
