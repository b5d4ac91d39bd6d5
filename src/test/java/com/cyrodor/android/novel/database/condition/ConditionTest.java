package com.cyrodor.android.novel.database.condition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;

import org.junit.Test;

/** Every condition operator compares as its name says, over global and local variables. */
public class ConditionTest {
	/**
	 * G is 3 and GS is "Foo"; L is 2 and LS is "bar". The assertions below depend on these values.
	 */
	private GlobalTable global = new GlobalTable(new String[] {"G"}, new int[] {3}, new String[] {"GS"}, new String[] {"Foo"});
	private LocalTable local = new LocalTable(new String[] {"L"}, new int[] {2}, new String[] {"LS"}, new String[] {"bar"});

	private boolean holds(String condition) {
		return new ConditionList(condition).evaluate(global, local);
	}

	@Test
	public void everyOperatorComparesAsNamed() {
		assertTrue(holds("G == 3"));
		assertFalse(holds("L == 3"));
		assertTrue(holds("G != L"));
		assertFalse(holds("L != 2"));
		assertTrue(holds("G > L"));
		assertFalse(holds("L > G"));
		assertTrue(holds("L < G"));
		assertFalse(holds("G < 3"));
		assertTrue(holds("G >= 3"));
		assertFalse(holds("L >= G"));
		assertTrue(holds("L <= 2"));
		assertFalse(holds("G <= L"));
		// =~ and !~ look for the left string as a "/" segment of the right text, ignoring case
		assertTrue(holds("GS =~ a/FOO/b"));
		assertFalse(holds("LS =~ a/foo/b"));
		assertTrue(holds("LS !~ a/foo/b"));
		// The whole text "foo" counts as one segment, so !~ fails.
		assertFalse(holds("GS !~ foo"));
		// "&" joins conditions, and all of them must hold.
		assertTrue(holds("G == 3&L == 2"));
		assertFalse(holds("G == 3&L == 3"));
	}
}
