/*
 * Holds UNKNOWN_TIME, a shared long whose value is -1.
 */
package com.evvevia.android_ex.billing;

public class Consts
{
	public static long UNKNOWN_TIME = -1L;
}
