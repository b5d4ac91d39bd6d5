package com.cyrodor.android.novel.database.model;

import java.util.HashMap;

/**
 * Values also act as the wrap limit for kind-4 keys in ConfigTable.onKey.
 */
class SettingsDefaults extends HashMap {
	SettingsDefaults() {
		put("u_t_t", new Integer(4));
		put("u_o", new Integer(2));
		put("e_s_s", new Integer(2));
		put("e_a_s_l", new Integer(2));
		put("e_v_k", new Integer(3));
		put("e_m_k", new Integer(5));
	}
}
