/*
 * Accepts only file names that start with "appdriver_" and end with "incomplete_data", so
 * TrackerThread can find stored tracking data. The TrackerThread argument is ignored.
 */
package net.jalvaren.sdk.internal;

import java.io.File;
import java.io.FilenameFilter;

/**
 * TrackerThread内フィルタ
 */
final class IncompleteDataFilter implements FilenameFilter {

	IncompleteDataFilter(TrackerThread outer) {
	}

	/* (非 Javadoc)
	 * 
	 * 
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public final boolean accept(File dir, String name) {
		return name.matches("appdriver_.*incomplete_data");
	}
}
