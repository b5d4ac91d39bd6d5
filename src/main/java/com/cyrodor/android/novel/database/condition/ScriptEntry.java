/*
 * Holds one entry's text fields, item list and status code, where status 0 alone means success.
 */
package com.cyrodor.android.novel.database.condition;

import java.util.Vector;

public final class ScriptEntry {
	public int status;
	public String title;
	public String path;
	public Vector items = null;
	public String text;
	public String voice;

	ScriptEntry() {
		reset();
		// reset sets items to null, so the Vector must be created after it.
		items = new Vector();
	}

	final void reset()
	{
		title = null;
		path = null;
		if(items != null)
		{
			items.clear();
		}
		items = null;
		text = null;
		voice = null;
		status = 0;
	}

	public final boolean isSuccess()
	{
		if(status == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
