/*
 * Steps a ConfigTable setting with synthetic key targets and checks its value after each step.
 */
package com.cyrodor.android.novel.database.model;

import static org.junit.Assert.assertEquals;

import com.cyrodor.android.input.Target;

import org.junit.Test;

/** A stepped settings key moves up and down and wraps at both ends. */
public class ConfigTableTest {

	/**
	 * The label picks the setting; as the asserts show, active true steps it down and false steps
	 * it up.
	 */
	private static Target key(String label, boolean down) {
		Target t = new Target();
		t.label = label;
		t.active = down;
		return t;
	}

	@Test
	public void keyStepsUpDownAndWraps() {
		ConfigTable s = new ConfigTable();
		assertEquals(3, s.getInt("t_s"));
		s.onKey(key("t_s", false));
		s.onKey(key("t_s", false));
		assertEquals(5, s.getInt("t_s"));
		s.onKey(key("t_s", false));
		// Stepping up from 5 wraps to 0, and stepping down from 0 wraps to 5.
		assertEquals(0, s.getInt("t_s"));
		s.onKey(key("t_s", true));
		assertEquals(5, s.getInt("t_s"));
		s.onKey(key("t_s", true));
		assertEquals(4, s.getInt("t_s"));
	}
}
