/*
 * Loads the game's read-only data and serves it through static lookups. load calls
 * AssetDatabase.ensureDatabase for dic and scr, then reads every string table, condition, color,
 * layout, action table and variable definition from dic, opens scr, and passes the variables,
 * script and chapter names and the script helper to DataStore.load. The lookups are static fields
 * filled by load, and flush reaches the last constructed store through activeStore. onValue
 * reopens or closes the script cursor on request, and flush re-evaluates the conditions and copies
 * the current variable values into cache.
 */
package com.cyrodor.android.novel.database;

import com.cyrodor.text.LineCursor;
import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.graphics.Tween;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.IntListener;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.database.condition.ConditionList;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.layout.PositionCalculator;

import java.util.HashMap;

/**
 * Facade over the dictionary and script databases. Owns the string tables,
 * conditions, colors, variable definitions and the save data store.
 */
public final class GameData implements IntListener {
    public DataStore dataStore;
    MainLoop mainLoop;

    // ---- string tables (selected by table id in tableFor) -------
    private static String[] systemNames;
    private static String[] scriptNames;
    private static String[] imageNames;
    private static String[] soundNames;
    private static String[] characterNames;
    private static String[] chapterNames;
    private static String[] tipNames;

    private static VariableTable variables;
    /**
     * Filled by flush from the local table first and then the global table.
     */
    public static HashMap cache = new HashMap();

    /**
     * Indexed by condition id; an id whose row was null holds null.
     */
    private static ConditionList[] conditionLists;
    private static int[] colors;

    /** script name -> index in the scripts table */
    private static HashMap scriptIndex;

    /**
     * Set by each constructor, so the static flush works on the latest instance's store.
     */
    private static DataStore activeStore;
    private DbHelper scriptDb = null;

    public GameData(MainLoop loop) {
        mainLoop = loop;
        // Set before anything builds a DbHelper, because the helper constructor passes this
        // activity on as its context.
        DbHelper.setActivity(loop.activity);
        dataStore = new DataStore(loop.activity, this);
        activeStore = dataStore;
    }

    /**
     * Resolve a string id within one of the string tables.
     */
    public static String getString(int table, int index) {
        String[] source = tableFor(table);
        // Null for ids with no table (1, 2, 6 and any other unlisted id), for tables not yet read,
        // and for indexes past the end.
        if (source == null || index >= source.length) {
            return null;
        }
        return source[index];
    }

    /**
     * Evaluates every condition against the global and local tables and
     * copies both tables into the shared map.
     */
    public static final void flush() {
        GlobalTable global = activeStore.global;
        LocalTable local = activeStore.local;
        int n = conditionLists.length;
        for (int i = 0; i < n; i++) {
            // Null entries are skipped.
            if (conditionLists[i] != null) {
                conditionLists[i].evaluate(global, local);
            }
        }
        local.fillMap(cache);
        global.fillMap(cache);
    }

    /**
     * Whether the given name is in the scripts table.
     */
    public static boolean hasScript(String name) {
        return (name != null) && scriptIndex.containsKey(name);
    }

    public static int getColor(int id) {
        // An id past the end falls back to color 0.
        return (colors != null && id < colors.length) ? colors[id] : colors[0];
    }

    public static int getScriptIndex(String name) {
        // -1 for names not in the scripts table.
        return scriptIndex.containsKey(name) ? ((Integer) scriptIndex.get(name)).intValue() : -1;
    }

    public static String getScriptName(int index) {
        return GameData.getString(3, index);
    }

    /**
     * Script name for an entry of the script history, which holds script indices as text.
     * Returns null for no entry.
     */
    public static String scriptForTable(String entry) {
        // The entry must be decimal digits; anything else throws NumberFormatException.
        return (entry == null) ? null : getScriptName(Integer.parseInt(entry));
    }

    private final void loadDictionary() {
        DbHelper dic;
        try {
            dic = new DbHelper("dic", 1);
            dic.queryAll("version");
            long version = Long.parseLong(dic.getStringByName("_value"));
            dic.closeCursor();
            // A failure reading the stored version, or a value that differs from "script_version"
            // in ConfigStore, lands in the catch. The catch calls ensureDatabase with true and
            // reopens the helper, and the thrown Exception only routes a mismatch there.
            if (version != Long.parseLong(ConfigStore.get("script_version"))) {
                throw new Exception();
            }
        } catch (Exception ex) {
            AssetDatabase.ensureDatabase("dic", true);
            dic = new DbHelper("dic", 1);
        }

        GameData.systemNames = dic.readTable("system");
        GameData.scriptNames = dic.readTable("scripts");
        GameData.imageNames = dic.readTable("images");
        GameData.soundNames = dic.readTable("sounds");
        GameData.characterNames = dic.readTable("names");
        GameData.chapterNames = dic.readTable("chapters");
        GameData.tipNames = dic.readTable("tips");

        String[] raw = dic.readTable("conditions");
        GameData.conditionLists = new ConditionList[raw.length];
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] != null) {
                GameData.conditionLists[i] = new ConditionList(raw[i]);
            }
        }

        String[] colorText = dic.readTable("colors");
        GameData.colors = new int[colorText.length];
        for (int i = 0; i < colorText.length; i++) {
            // Colors are decimal integers, and a missing entry gives 0.
            GameData.colors[i] = (colorText[i] == null) ? 0 : Integer.parseInt(colorText[i]);
        }

        String[] layout = dic.readTable("layouts");
        LineCursor lc = new LineCursor();
        for (int i = 0; i < layout.length; i++) {
            if (layout[i] != null) {
                // Each layout row holds five tab-separated integers, the type followed by four
                // values for register; "2\t10\t20\t30\t40" registers type 2 with 10, 20, 30 and
                // 40.
                lc.setTextWithSeparator(layout[i], "\t");
                int type = Integer.parseInt(lc.getLine());
                lc.moveToNextLine();
                int bg1 = Integer.parseInt(lc.getLine());
                lc.moveToNextLine();
                int bg2 = Integer.parseInt(lc.getLine());
                lc.moveToNextLine();
                int bg3 = Integer.parseInt(lc.getLine());
                lc.moveToNextLine();
                int bg4 = Integer.parseInt(lc.getLine());
                PositionCalculator.register(type, bg1, bg2, bg3, bg4);
            }
        }

        GameData.scriptIndex = new HashMap();
        for (int i = 0; i < scriptNames.length; i++) {
            // Maps each name to its position; if a name repeats, the later index wins.
            GameData.scriptIndex.put(scriptNames[i], i);
        }

        Tween.loadTables(dic.readTable("actions"));
        // Reads the vars table of dic through the same helper.
        GameData.variables = new VariableTable(dic);
    }

    private final void loadScripts() {
        try {
            // Kept in the field, because DataStore.load receives it and onValue reopens or closes
            // its cursor.
            scriptDb = new DbHelper("scr", 1);
            scriptDb.queryAll("version");
            long version = Long.parseLong(scriptDb.getStringByName("_value"));
            scriptDb.closeCursor();
            if (version != Long.parseLong(ConfigStore.get("script_version"))) {
                throw new Exception();
            }
        } catch (Exception ex) {
            AssetDatabase.ensureDatabase("scr", true);
            scriptDb = new DbHelper("scr", 1);
        }
    }

    public static boolean isConditionMet(int id) {
        // id 0 means no condition and counts as met.
        return (id == 0) ? true : conditionLists[id].isSatisfied();
    }

    /**
     * @param table string table index
     * @return array of names in id order (id to String)
     */
    private static String[] tableFor(int table) {
        switch (table) {
            case 0: // system
                return systemNames;
            case 3: // scripts
                return scriptNames;
            case 4: // images
                return imageNames;
            case 5: // sounds
                return soundNames;
            case 7: // character names
                return characterNames;
            case 8: // chapters
                return chapterNames;
            case 9: // tips
                return tipNames;
            default: // 1, 2, 6: no table
        }
        return null;
    }

    @Override
    public final void onValue(int what) {
        try {
            // Code 1 reopens the script query at its saved position, codes 2 and 4 close the
            // cursor and its database, and other codes are ignored; failures are logged.
            switch (what) {
                case 1: {
                    if (scriptDb != null) {
                        scriptDb.reQuery();
                    }
                }
                break;
                case 2:
                case 4: {
                    if (scriptDb != null) {
                        scriptDb.closeCursor();
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception ex) {
            DebugLog.logExceptionDetail("DB", "onSystemCycle[" + what + "]", ex);
        }
    }

    public final void load() {
        // The order matters: the dictionary must be read before DataStore.load, which uses
        // variables, scriptNames and chapterNames, and loadScripts must come before it to supply
        // scriptDb.
        AssetDatabase.ensureDatabase("dic", false);
        AssetDatabase.ensureDatabase("scr", false);
        loadDictionary();
        loadScripts();
        dataStore.load(variables, scriptNames, chapterNames, scriptDb);
    }
}
