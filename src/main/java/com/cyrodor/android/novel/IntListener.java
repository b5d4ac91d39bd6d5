/*
 * Callback interface that receives a single int value.
 */
package com.cyrodor.android.novel;

public interface IntListener {
	public void onValue(int value);
}
