/*
 * Gives the setting kinds that ConfigTable.getKind returns: 2 steps within 0..5, and 4 steps up to
 * the key's value in SettingsDefaults; unlisted keys count as toggles.
 */
package com.cyrodor.android.novel.database.model;

import java.util.HashMap;

class KeyKindMap extends HashMap {
	KeyKindMap() {
		put("s_m_v", new Integer(2));
		put("s_b_v", new Integer(2));
		put("s_s_v", new Integer(2));
		put("t_s", new Integer(2));
		put("t_a_s", new Integer(2));
		put("t_b_a", new Integer(2));
		put("u_t_t", new Integer(4));
		put("u_o", new Integer(4));
		put("e_s_s", new Integer(4));
		put("e_a_s_l", new Integer(4));
		put("e_v_k", new Integer(4));
		put("e_m_k", new Integer(4));
	}
}
