package com.cyrodor.android.novel.database.model;

import java.util.HashMap;

/**
 * Settings whose change makes ConfigTable reload the view settings.
 */
class SkipFlags extends HashMap {
	SkipFlags() {
		put("t_b_a", Boolean.TRUE);
		put("u_o", Boolean.TRUE);
		put("u_r", Boolean.TRUE);
		put("o_c_v", Boolean.TRUE);
	}
}
