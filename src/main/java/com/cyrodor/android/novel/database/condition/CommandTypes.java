/*
 * Holds the single shared command code table, built once at class load.
 */
package com.cyrodor.android.novel.database.condition;

import java.util.HashMap;

public final class CommandTypes {
	public static final HashMap types = new CommandTypeTable();
}
