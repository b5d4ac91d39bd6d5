/*
 * Holds the app settings as one row of integer columns, named by keys and filled from keyDefaults.
 * onKey finds a key's kind through kindMap and then either steps the value with wraparound or
 * toggles it. After that it asks the attached SoundPlayer or NovelView to reapply, when the key is
 * listed in volumeKeys or viewKeys. The value "u_t_t" encodes the page mode: applyMode writes it
 * from category and direction, and getPageMode decodes it. saveMode stores a copy that
 * isModeLocked compares against.
 */
package com.cyrodor.android.novel.database.model;

import com.cyrodor.android.input.Target;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.sound.SoundPlayer;
import java.util.HashMap;

public final class ConfigTable extends DataTable {
	/**
	 * Array order fixes column order in the table, so positions in keyDefaults below must follow it.
	 */
	final static String[] keys = {"s_m_v", "s_b_v", "s_s_v", "s_m", "t_s", "t_a_s", "t_b_a",
		"t_s_a", "u_t_t", "u_r", "u_o", "o_c_v", "o_v", "o_c", "e_q_b", "e_a_k", "e_s_k",
		"e_s_s", "e_a_s_l", "e_s_o_p", "e_a_i_v", "e_m_o_m", "e_a_s", "e_m_a", "e_s_a",
		"e_s_t", "e_v_k", "e_m_k"};
	/**
	 * Passed to init as the integer defaults; unset positions default to 0.
	 */
	final static int[] keyDefaults;
	static {
		keyDefaults = new int[keys.length];
		keyDefaults[0] = 3;
		keyDefaults[1] = 5;
		keyDefaults[2] = 5;
		keyDefaults[4] = 3;
		keyDefaults[5] = 3;
		keyDefaults[6] = 3;
		keyDefaults[11] = 1;
		keyDefaults[12] = 1;
		keyDefaults[13] = 1;
		keyDefaults[14] = 1;
		keyDefaults[15] = 1;
		keyDefaults[20] = 1;
		keyDefaults[22] = 1;
		keyDefaults[23] = 1;
		keyDefaults[24] = 1;
	}
	private final static HashMap intDefaults = new SettingsDefaults();
	private final static HashMap volumeKeys = new SeenFlags();
	private final static HashMap viewKeys = new SkipFlags();
	private final static HashMap kindMap = new KeyKindMap();
	
	private SoundPlayer player = null;
	private NovelView screen = null;
	public int category = 0;
	public int direction = 0;
	private int savedMode;
	
	public ConfigTable() {
		tableName = "config";
		reset();
	}
	
	

	/**
	 * Null gives 1, a key in kindMap gives its mapped kind (2 or 4), and any other key gives 3,
	 * which onKey treats as a toggle.
	 */
	public final static int getKind(String key) {
		if (key == null) return 1;
		if (kindMap.containsKey(key)) return ((Integer) kindMap.get(key)).intValue();
		else return 3;
	}
	
	/**
	 * A key missing from intDefaults gives -1, the same value onKey uses for "no limit".
	 */
	public final static int getDefault(String key) {
		if (intDefaults.containsKey(key)) return ((Integer) intDefaults.get(key)).intValue();
		else return -1;
	}
	
	/**
	 * Vertical: "u_t_t" 2 or 4 gives 1, anything else 0. Horizontal: 1 or 2 gives 1, 3 or 4 gives
	 * 2, anything else 0. For example, 3 yields 2 horizontally and 0 vertically.
	 */
	public final int getPageMode(boolean isVertical) {
		if (isVertical) {
			switch (getInt("u_t_t")) {
			case 2:
			case 4:
				return 1;
			}
			return 0;
		} else {
			switch (getInt("u_t_t")) {
			case 1:
			case 2:
				return 1;
			case 3:
			case 4:
				return 2;
			}
		}
		return 0;
	}
	
	/**
	 * Rebuilds all columns from keyDefaults, then pushes the new values to any attached player and
	 * view.
	 */
	public final void reset() {
		super.init(keys, keyDefaults, null, null);
		if (player != null) player.applyVolume();
		if (screen != null) screen.reloadSettings(true);
	}
	
	/****************************************
	 * BUTTON LISTENER																						*
	 *****************************************/
	public final void onKey(Target key) {
		String tag = key.label;
		int limit = -1;
		if (tag == null) {
			// A key without a label acts only when its state is 45, yet dirty is still set at the
			// end.
			if (key.state == 45) reset();
		} else {
			switch (getKind(tag)) {
			case 2:
				// Kind-2 keys step within 0..5.
				limit = 5;
				break;
			case 3:
				toggle(tag);
				break;
			case 4:
				// Kind-4 keys take their upper bound from intDefaults; for example "e_v_k" steps
				// within 0..3.
				limit = ((Integer) intDefaults.get(tag)).intValue();
				break;
			default:
				return;
			}
			if (limit != -1) {
				// An active key steps down and any other steps up, with wraparound: at 5 with
				// limit 5, stepping up gives 6, which clamp turns into 0; at 0, stepping down
				// gives the limit.
				putInt(tag,
						clamp((key.active ? -1 : 1) + getInt(tag), limit, true));
			};
			// Dereferences player and screen without checks, so attach must run before any key in
			// those sets arrives.
			if (volumeKeys.containsKey(tag)) player.applyVolume();
			if (viewKeys.containsKey(tag)) screen.reloadSettings(true);
		}
		dirty = true;
	}

	public final void attach(SoundPlayer player, NovelView screen) {
		this.player = player;
		this.screen = screen;
	}



	public final void saveMode() { savedMode = getInt("u_t_t"); }
	// True when the current page mode differs from the one stored by saveMode().
	public final boolean isModeLocked() {
		// savedMode holds a raw "u_t_t" value, while the switch uses the decoded horizontal mode:
		// saved 1 or 2 matches mode 1, saved 3 or 4 matches mode 2, and saved 0 matches mode 0.
		boolean lock = true;
		switch(getPageMode(false)) {
		case 1:
			if ((savedMode == 1) || (savedMode == 2)) lock = false;
			break;
		case 2:
			if ((savedMode == 3) || (savedMode == 4)) lock = false;
			break;
		default:
			if (savedMode == 0) lock = false;
		}
		return lock;
	}

	@Override
	public final void onChanged() {
		// Records the current "u_t_t" as the baseline that isModeLocked compares against.
		saveMode();
	}



	public final void applyMode() {
		// Category 1 gives "u_t_t" 1 (direction 0) or 2, category 2 gives 3 or 4, and anything
		// else gives 0. So getPageMode(false) afterwards returns the category for 1 and 2.
		switch(category) {
		case 1:
			if (direction == 0) {
				putInt("u_t_t", 1);
			} else {
				putInt("u_t_t", 2);
			}
			break;
		case 2:
			if (direction == 0) {
				putInt("u_t_t", 3);
			} else {
				putInt("u_t_t", 4);
			}
			break;
		default:
			putInt("u_t_t", 0);
		}
	}
}
