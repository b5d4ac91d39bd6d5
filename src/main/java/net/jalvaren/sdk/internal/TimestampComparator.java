/*
 * Orders File objects by the integer "timestamp" in the JSON each file holds, read by file name
 * through AppDriverUtils.readFile. Any parse failure or null makes the pair compare equal.
 */
package net.jalvaren.sdk.internal;

import java.io.File;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TrackerThread内コンパレータ
 */
final class TimestampComparator implements Comparator {

	TimestampComparator(TrackerThread outer) {
	}

	/**
	 * 
	 * ファイル内容のタイムスタンプで比較します。読み込めない場合は0を返します。
	 * 
	 * 
	 * @param f1
	 *            the f1
	 * @param f2
	 *            the f2
	 * @return the int
	 */
	private static int compare(File f1, File f2) {
		int compare_result = 0;
		try {
			String data = AppDriverUtils.readFile(f1.getName());
			JSONObject json1 = new JSONObject(data);
			data = AppDriverUtils.readFile(f2.getName());
			JSONObject json2 = new JSONObject(data);

			// Example: timestamps 100 and 50 give 1, so Collections.sort places the file stamped
			// 50 first, giving oldest-to-newest order.
			if (json1.getInt("timestamp") > json2.getInt("timestamp")) {
				compare_result = 1;
			} else if (json1.getInt("timestamp") < json2.getInt("timestamp")) {
				compare_result = -1;
			} else {
				compare_result = 0;
			}
		} catch (JSONException e) {
			// nop
		} catch (NullPointerException e) {
			// nop
		}

		return compare_result;
	}

	/* (非 Javadoc)
	 * 
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public final int compare(Object f1, Object f2) {
		// Both arguments are cast to File, so this comparator only suits lists of File.
		return compare((File) f1, (File) f2);
	}
}
