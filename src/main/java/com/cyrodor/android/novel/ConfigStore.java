/*
 * Holds the program's settings as a static string-to-string table filled from an encoded block.
 * setEncodedData turns an int array into bytes and decodes it into text. load then splits that
 * text into tab-separated key/value lines and derives the advert flag, the ThemeCycle debug fields
 * and the ticket entries from it. setEncodedData must run before load, since configData starts
 * null. get, set, isEnabled and describe all read or change the same shared table.
 */
package com.cyrodor.android.novel;

import com.cyrodor.text.LineCursor;
import com.cyrodor.android.debug.ThemeCycle;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.screen.asset.PageConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * コンフィグス情報リスト。
 */
public final class ConfigStore {
	/**
	 * 設定リスト格納テーブル
	 */
	private static HashMap settings = new HashMap();

	/**
	 * エンコードされた設定情報
	 */
	private static String configData = null;

	public static boolean advertEnabled = false;

	/**
	 * チケットの設定用
	 */
	public static PageConfig ticket = new PageConfig();

	public final static void load() {
		LineCursor lines = new LineCursor();
		LineCursor fields = new LineCursor();
		lines.setText(configData);
		do {
			// Each line is split on tabs: the first field is the key and the next one the value; a
			// later line with the same key overwrites the earlier one.
			fields.setTextWithSeparator(lines.getLine(), "\t");
			String key = fields.getLine();
			fields.moveToNextLine();
			String value = fields.getLine();
			settings.put(key, value);
		} while (lines.moveToNextLine());

		// 広告表示可否
		advertEnabled = isEnabled("advert");

		// デバッグ用設定を読み込む
		if (get("debug").indexOf("http://") == 0) {
			ThemeCycle.enabled = false;
			ThemeCycle.title = get("debug");
		} else {
			ThemeCycle.enabled = isEnabled("debug");
		}

		// チケット設定を読み込む
		if (isEnabled("ticket")) ticket.parseEntries(get("ticket"));
	}

	public final static void set(String key, String value) {
		settings.put(key, value);
	}

	public final static void setEncodedData(int[] data) {
		byte buffer[] = new byte[data.length];
		// Each int is narrowed to its low 8 bits, so a value of 256 becomes 0 before decoding.
		for (int i = 0; i < buffer.length; i++) buffer[i] = (byte) data[i];
		configData = new String(ScriptPlayer.decoder.decode(buffer));
	}

	/**
	 * 指定した項目がオンかどうか返す。
	 * @param	key	項目名
	 * @return	オンだとtrue、オフだとfalse
	 */
	public final static boolean isEnabled(String key) {
		// A key is on when it exists with any value other than "0", so "1" or "yes" both count as
		// on and a missing key is off.
		return settings.containsKey(key) && !((String) settings.get(key)).equals("0");
	}

	/**
	 * 設定内容を文字列に展開
	 */
	public final static String describe() {
		StringBuffer text = new StringBuffer("");
		String key;
		Set keys = settings.keySet();
		// Output follows HashMap iteration order, not the order of the decoded lines; the ticket
		// key is printed from the parsed PageConfig rather than from its raw value.
		for (Iterator i = keys.iterator(); i.hasNext(); ) {
			key = (String) i.next();
			if (key.equals("ticket")) {
				text.append(key); text.append(":\n");
				text.append(ticket.toString());
			} else {
				text.append(key); text.append(": "); text.append(get(key)); text.append("\n");
			}
		}
		return text.toString();
	}

	public final static String get(String key) {
		return ((String) settings.get(key));
	}

}
