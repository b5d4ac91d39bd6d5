/*
 * Shared Target constants, each built once from a fixed code, so callers can pass and compare the
 * same instances.
 */
package com.cyrodor.android.novel.ui;

import com.cyrodor.android.input.Target;

public final class StyleKeys {
	public static final Target NONE = new Target(0);
	public static final Target TYPE_10 = new Target(10);
	public static final Target TYPE_20 = new Target(20);
	public static final Target TYPE_21 = new Target(21);
	public static final Target TYPE_22 = new Target(22);
	public static final Target TYPE_30 = new Target(30);
	public static final Target TYPE_31 = new Target(31);
	public static final Target TYPE_11 = new Target(11);
}
