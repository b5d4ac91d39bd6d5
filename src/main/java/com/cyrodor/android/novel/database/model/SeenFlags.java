package com.cyrodor.android.novel.database.model;

import java.util.HashMap;

/**
 * Settings whose change makes ConfigTable reapply the player volume.
 */
class SeenFlags extends HashMap {
	SeenFlags() {
		put("s_m_v", Boolean.TRUE);
		put("s_b_v", Boolean.TRUE);
		put("s_s_v", Boolean.TRUE);
		put("s_m", Boolean.TRUE);
		put("e_m_o_m", Boolean.TRUE);
	}
}
