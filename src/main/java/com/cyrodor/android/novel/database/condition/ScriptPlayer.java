/*
 * Steps through the rows of a script table read through DbHelper. Each visited row is loaded into
 * scene, and the furthest row seen is recorded in ShowedTable. Review mode saves the current
 * position, walks back and forth over choice rows, moving across scripts through the local history
 * when it passes an end, and restores the position on exit. attach must be called first, since db,
 * local and shown stay null until then.
 */
package com.cyrodor.android.novel.database.condition;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.DbHelper;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.database.model.ShowedTable;
import com.cyrodor.crypto.KeyedCipher;

public final class ScriptPlayer {

	// Script Engine
	private DbHelper db;
	private ShowedTable shown;
	/**
	 * Shared by every instance; when set, readText decrypts each blob before building the string.
	 */
	private LocalTable local;

	// Optional decoder for script text
	public static KeyedCipher decoder = null;

	// Actual State
	public int index = 0;
	/**
	 * Set by savePosition. During review, canGoForward and isAtLatest treat it as the latest
	 * reachable row.
	 */
	private int savedIndex;
	public String scriptName;
	private String savedScript;
	public boolean normalMode = true;
	boolean reviewing = false;
	public boolean rewinding = false;
	public boolean paused = false;

	// Number of lines in the loaded script.
	private int totalLine;

	/**
	 * Only resets index and row count; the cursor is not moved and no scene is loaded, so callers
	 * follow with moveToStart, moveToEnd or seekTo.
	 */
	private final void loadScript(String name) {
		scriptName = name;
		index = 0;
		db.queryAll( scriptName );
		totalLine = db.getCount();
		return;
	}
	//===============================================================
	private final void savePosition() {
		savedScript = scriptName;
		savedIndex = index;
	}
	//===============================================================
	private final void restorePosition() {
		if (scriptName.equals(savedScript) == false) {
			// The table is reloaded only when review has moved to another script.
			loadScript(savedScript);
		}
		index = savedIndex;
		seekTo(index);
	}
	//===============================================================
	private final void refresh() {
		// Every row landed on is loaded and recorded, including rows that search loops pass over.
		scene.load( index );
		shown.updateIfGreater( scriptName, index );
		// Clear temporary history when not reviewing
		if (reviewing == false && scene.skipAllowed != false)
			local.clearHistory();
	}
	//===============================================================
	public final void reset() {
		// previousScene is the parent of scene, so both are cleared.
		previousScene.clearFields();
		scene.clearFields();
	}
	//===============================================================
	public final void seekTo(int target) {
		// Out of range and in review mode.
		if (reviewing == true && (target < 0 || target >= totalLine))
		{
			// Out-of-range targets are handled only in review mode. -1 lands on the last row of
			// the previous script in history, and totalLine lands on the first row of the next.
			if (target < 0)
			{
				local.history.previousScript();
			}
			else
			{
				local.history.nextScript();
			}

			String newTable =
				GameData.scriptForTable(
					local.history.currentTableName()
				);
			if (newTable == null)
			{
				// The position is left unchanged when history names a table with no script.
				DebugLog.logError("SCRIPT", "Table not exists in Script DB.");
			}
			else
			{
				loadScript(newTable);
				if (target < 0)
				{
					moveToEnd();
				}
				else
				{
					moveToStart();
				}
			}
		}
		// Move in one script
		else
		{
			// Outside review, the target goes straight to the cursor, and index takes whatever row
			// it reports.
			index = db.moveTo(target);
			refresh();
		}
	}
	//===============================================================
	public final void attach(DataStore session, DbHelper scriptDb) {
		local = session.local;
		shown = session.shown;
		db = scriptDb;
		// Must run before any navigation; scene receives the same session.
		scene.attach(session);
	}
	//===============================================================
	public final void startScript(String name) {
		loadScript(name);
		moveToStart();
		// Also records the script name in the local table.
		local.saveScript(name);
	}
	//===============================================================
	public final int readInt(int column) {
		return db.getIntAt(column);
	}
	//===============================================================
	public Scene previousScene = new Scene( this, null );
	public Scene scene = new Scene( this, previousScene );
	//===============================================================
	public final void clearLog() {
		scene.restoreVoice();
	}
	//===============================================================
	// Decodes the line's bytes with the platform charset, decrypting first when a decoder is set.
	public final String readText(int column)
	{
		String result;
		byte[] rawBytes;
		rawBytes = db.getBlob( column );
		result = rawBytes == null ? null : new String(decoder != null ? decoder.decode(rawBytes) : rawBytes);
		return result;
	}
	//===============================================================
	public final boolean isBusy() {
		// && binds tighter than ||, so the last clause means waitType >= 0 with a negative
		// transition.
		return
			reviewing == true ||
			scene.waitType < 0 ||
			paused == true ||
			scene.waitType >= 0 &&
			scene.transition < 0;
}
	//===============================================================
	public final void beginReview() {
		reviewing = true;
		normalMode = false;
		shown.autoUpdate = false;
		local.history.syncCursor();
		// The position is saved before retreating, so savedIndex marks where review began.
		savePosition();
		retreatToPreviousChoice();
		rewinding = true;
	}
	//===============================================================
	public final void endReview() {
		// reviewing is cleared first, so the seekTo inside restorePosition moves within one
		// script.
		reviewing = false;
		normalMode = true;
		shown.autoUpdate = true;
		local.history.syncCursor();
		restorePosition();
		rewinding  = false;
	}
	//===============================================================
	public final void moveToStart() {
		index = db.moveToFirstRow();
		refresh();
	}
	//===============================================================
	public final void moveToEnd() {
		index = db.moveToLastRow();
		refresh();
	}
	//===============================================================
	public final boolean hasNext() {
		// With 0 rows this is false, because the last valid index is totalLine - 1.
		return index < totalLine - 1;
	}
	//===============================================================
	public final boolean advanceToNextChoice()
	{
		int oldIndex;
		if( hasNext() != false )
		{
			oldIndex = index;
			seekTo( index + 1 );
			// Scans forward for a row with a condition. If the end comes first, it returns to the
			// starting row and reports false.
			while( scene.hasCondition() != true )
			{
				if( hasNext() == false )
				{
					seekTo( oldIndex );
					return false;
				}
				seekTo( index + 1 );
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	//===============================================================
	public final boolean hasPrevious() {
		// The earlier-script case is only reachable through seekTo in review mode.
		return index > 0 || local.history.hasPreviousScript();
	}
	//===============================================================
	public final boolean canGoForward() {
		return index < savedIndex || local.history.hasNextScript();
	}
	//===============================================================
	public final boolean isAtLatest() {
		return local.history.hasNextScript() == false && index >= savedIndex;
	}
	//===============================================================
	public final boolean retreatToPreviousChoice()
	{
		int oldIndex;
		if( hasPrevious() != false )
		{
			rewinding = true;
			oldIndex = index;
			seekTo( index - 1 );
			// Skips rows without a condition and plain-text rows. If none is found, it returns to
			// the starting row.
			while( (scene.hasCondition() != true) || scene.isPlainText() == true )
			{
				if( hasPrevious() == false )
				{
					seekTo( oldIndex );
					return false;
				}
				seekTo( index - 1 );
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	//===============================================================
	public final boolean stepForward()
	{
		if( canGoForward() != false )
		{
			rewinding = false;
			seekTo( index + 1 );
			// Stops at the first conditional non-plain row or at the latest point. Reaching the
			// latest point returns false even though the position moved.
			while(( scene.hasCondition() != true) || scene.isPlainText() == true )
			{
				if( isAtLatest() == true )
					break;
				seekTo( index + 1 );
			}
		}
		else
		{
			return false;
		}
		if( isAtLatest() != false )
			return false;
		return true;
	}
	//===============================================================
	public final String getLocationKey()
	{
		// For example, script "a" at index 12 gives "a#12".
		return scriptName + "#" + index;
	}
	//===============================================================
	@Override
	public final String toString() {
		StringBuffer string = new StringBuffer("\"");
		string.append(scriptName).append("\"(").append(GameData.getScriptIndex(scriptName)).append(")");
		string.append(" #").append(index);
		string.append("\n\nHistory: ").append(local.history.toText(true));
		return string.toString();
	}
}
