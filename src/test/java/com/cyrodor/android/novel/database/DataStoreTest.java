/*
 * Writes small dic.db and scr.db files into the test application's database directory, then loads
 * GameData over them with a MainLoop on a stub activity and keeps its DataStore. The tests write
 * and read through the store and check ply.db rows directly with SQL, or walk the script player
 * across the scr tables. The padding step makes each file at least as long as its bundled chunks.
 */
package com.cyrodor.android.novel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.MainActivity;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.screen.BaseScreen;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saves, loads and the backlog, over dic/scr databases made here and the ply.db the engine makes. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private Context context;
	private DataStore store;

	/** The engine's activity over the test context; it stops MainLoop's boot before the engine parts. */
	static class TestActivity extends MainActivity {
		/**
		 * Attaching the test application as base context lets the activity's context calls reach
		 * it.
		 */
		TestActivity(Context base) {
			attachBaseContext(base);
		}

		@Override
		protected BaseScreen createAssetLoader() {
			throw new IllegalStateException("no engine in this test");
		}
	}

	private SQLiteDatabase open(String name) {
		return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
	}

	/** Makes the database at least as long as its bundled chunks, so ensureDatabase keeps it. */
	private void pad(SQLiteDatabase db, String name) throws IOException {
		// Sums the sizes of db/NAME_0.tmp, db/NAME_1.tmp and so on up to the first missing index;
		// chunks of 100 and 50 bytes give a 150-byte blob, and no chunks give an empty one.
		long size = 0;
		for (int i = 0; AssetDatabase.assetExists("db/" + name + "_" + i + ".tmp"); i++) {
			InputStream is = AssetDatabase.openAsset("db/" + name + "_" + i + ".tmp");
			size += is.available();
			is.close();
		}
		db.execSQL("create table pad(b blob)");
		// The blob alone has that length, so the file, with its table pages added, ends up longer
		// than all the chunks together.
		db.execSQL("insert into pad values(zeroblob(?))", new Object[] {size});
	}

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// openOrCreateDatabase needs the directory to exist; the name x serves only to reach it.
		context.getDatabasePath("x").getParentFile().mkdirs();
		MainActivity activity = new TestActivity(context);
		AssetDatabase.setActivity(activity);
		SQLiteDatabase dic = open("dic.db");
		String[] tables = {"version", "scripts", "chapters", "conditions", "colors", "layouts", "actions"};
		for (int i = 0; i < tables.length; i++) {
			dic.execSQL("create table " + tables[i] + "(_id integer, _value text)");
		}
		dic.execSQL("insert into version values(0, '1')");
		// Row ids 1 and 2 name scripts s1 and s2; the backlog test reads them back as the history
		// 1,2.
		dic.execSQL("insert into scripts values(0, '-'), (1, 's1'), (2, 's2')");
		dic.execSQL("insert into chapters values(0, '-'), (1, 'c1')");
		dic.execSQL("insert into conditions values(0, null)");
		dic.execSQL("insert into colors values(0, '0')");
		dic.execSQL("create table vars(_id integer, _name text, _ptype integer, _dtype integer, _default text)");
		dic.execSQL("insert into vars values(0, 'G', 0, 0, '3'), (1, 'L', 1, 0, '2')");
		pad(dic, "dic");
		dic.close();
		// scr: one table per script, 23 columns read by index; column 4 is the page text
		SQLiteDatabase scr = open("scr.db");
		scr.execSQL("create table version(_id integer, _value text)");
		scr.execSQL("insert into version values(0, '1')");
		StringBuffer columns = new StringBuffer("_id integer");
		for (int i = 1; i < 23; i++) {
			columns.append(", c").append(i);
		}
		for (int s = 1; s <= 2; s++) {
			scr.execSQL("create table s" + s + "(" + columns + ")");
			for (int i = 0; i < 3; i++) {
				// Page text is stored as bytes, one row for each id from 0 to 2, so s1 row 2 holds
				// s1-2, as the backlog test expects.
				scr.execSQL("insert into s" + s + "(_id, c4) values(?, ?)", new Object[] {i, ("s" + s + "-" + i).getBytes()});
			}
		}
		pad(scr, "scr");
		scr.close();

		ConfigStore.set("script_version", "1");
		GameData game = new GameData(new MainLoop(activity));
		game.load();
		store = game.dataStore;
	}

	@Test
	public void savesToSlotAndLoadsItBackIntoTheAutosaveRow() {
		store.local.putInt("_sctb", 2);
		store.local.putInt("_scpg", 1);
		store.local.putInt("L", 7);
		store.syncSlots(0, 1);
		store.selectSlot(0);
		assertEquals(3, store.saveCurrent(1, new byte[] {1, 2}));
		store.local.reload();

		store.syncSlots(0, 1);
		store.selectSlot(0);
		store.loadCurrent();
		store.flush();
		SQLiteDatabase ply = open("ply.db");
		// Read straight from ply.db after flush, so these are the values DataStore wrote to disk
		// for row 0.
		Cursor c = ply.rawQuery("select _datt, _sctb, _scpg, L, _bytes from local where _id = 0", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		assertEquals(2, c.getInt(1));
		assertEquals(1, c.getInt(2));
		assertEquals(7, c.getInt(3));
		// Two bytes, the array handed to saveCurrent, so the blob came back whole.
		assertEquals(2, c.getBlob(4).length);
		c.close();
		ply.close();
	}

	@Test
	public void checksumResetsATamperedRow() {
		store.local.putInt("_sctb", 2);
		store.local.putInt("_scpg", 1);
		assertEquals(2, store.saveNew(1, null));
		SQLiteDatabase ply = open("ply.db");
		// Changes the saved row outside DataStore, from page 1 to 2; the asserts expect slot 0 to
		// come back fresh with page 0 rather than the changed value.
		ply.execSQL("update local set _scpg = 2 where _datt = 1 and _sctb = 2");
		ply.close();
		store.syncSlots(0, 1);
		assertTrue(store.slotAt(0).isFresh());
		assertEquals(0, store.slotAt(0).getInt("_scpg"));
	}

	@Test
	public void reQueryReopensTheFilteredRowsAtTheSavedRow() {
		DbHelper scr = new DbHelper("scr", 1);
		// All three s1 rows, ids 0 to 2, match the filter; after reQuery the asserts expect two
		// rows with the cursor on id 2.
		scr.queryWhere("s1", "_id >= 0", 0);
		scr.moveTo(1);
		scr.closeCursor();
		scr.reQuery();
		assertEquals(2, scr.getCount());
		assertEquals(2, scr.getIntByName("_id"));
		scr.closeCursor();
	}

	@Test
	public void backlogWalksBackAndForthAcrossTwoScripts() {
		ScriptPlayer player = store.player;
		player.startScript("s1");
		player.seekTo(2);
		player.startScript("s2");
		player.seekTo(1);
		assertEquals("1,2", store.local.getString("_scrh"));

		// Review starts at index 0 of the current script s2; retreating reaches s1 at its last
		// seek, index 2, and stepping forward crosses back to s2 at 0.
		player.beginReview();
		assertEquals(0, player.index);
		assertTrue(player.retreatToPreviousChoice());
		assertEquals("s1", player.scriptName);
		assertEquals(2, player.index);
		assertEquals("s1-2", player.scene.text);
		assertTrue(player.stepForward());
		assertEquals("s2", player.scriptName);
		assertEquals(0, player.index);
		// Ending review returns to index 1, where seekTo left s2 before the review began.
		player.endReview();
		assertEquals(1, player.index);
		assertEquals("s2-1", player.scene.text);
	}
}
