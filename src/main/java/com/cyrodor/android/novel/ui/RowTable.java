/*
 * Holds a table as three parallel arrays with one entry per row: five text cells, two ints and an
 * optional flag. removeRows rebuilds all three without the rows whose second int matches, keeps
 * the order of the rest, and leaves the arrays passed to the constructor unchanged.
 */
package com.cyrodor.android.novel.ui;

class RowTable {
	String[][] cells;
	int[][] indices;
	boolean[] flags;

	RowTable(String[][] cellsRef, int[][] indicesRef, boolean[] flagsRef) {
		cells = cellsRef;
		indices = indicesRef;
		flags = flagsRef;
	}

	// Drops every row whose second index equals target
	final void removeRows(int target) {
		// Counts first to size the new arrays; second ints 1, 2, 1 with target 1 keep one row.
		// Each cell row needs at least five entries.
		int total = indices.length;
		int kept = total;
		for (int row = 0; row < total; row++) {
			if (indices[row][1] == target) {
				kept--;
			}
		}

		String[][] nextCells = new String[kept][5];
		int[][] nextIndices = new int[kept][2];
		boolean[] nextFlags = flags == null ? null : new boolean[kept];
		int destRow = 0;
		for (int row = 0; row < total; row++) {
			if (indices[row][1] != target) {
				for (int col = 0; col < 5; col++) {
					nextCells[destRow][col] = cells[row][col];
				}
				nextIndices[destRow][0] = indices[row][0];
				nextIndices[destRow][1] = indices[row][1];
				if (flags != null) {
					nextFlags[destRow] = flags[row];
				}
				destRow++;
			}
		}
		cells = nextCells;
		indices = nextIndices;
		flags = nextFlags;
	}
}
