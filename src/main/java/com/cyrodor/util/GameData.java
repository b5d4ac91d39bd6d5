package com.cyrodor.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <h2>Bounded least-recently-used map.</h2>
 * <p>Holds at most <code>capacity</code> entries; putting one more drops the entry used
 * longest ago. Values may be <code>null</code> (a <code>get</code> then answers
 * <code>null</code> as for a missing key).</p>
 */
public class GameData {
	private final int capacity;
	private final LinkedHashMap entries;

	/**
	 * @param	capacity	-	The most entries kept.
	 */
	public GameData(int capacity) {
		this.capacity = capacity;
		// access order: every get moves the entry to the newest end
		this.entries = new LinkedHashMap(16, 0.75f, true) {
			// Called after each put. With capacity 0 or less, every new entry is dropped at once.
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > GameData.this.capacity;
			}
		};
	}

	/**
	 * A read changes the eviction order, so this is not a pure lookup.
	 */
	public Object get(Object key) {
		return entries.get(key);
	}

	public void put(Object key, Object value) {
		entries.put(key, value);
	}

	public void clear() {
		entries.clear();
	}

	/** Lists the keys, the one used longest ago first. */
	@Override
	public String toString() {
		// For example, "2/5" followed by one key per line.
		StringBuffer b = new StringBuffer("");
		b.append(entries.size()).append("/").append(capacity);
		for (Iterator i = entries.keySet().iterator(); i.hasNext(); ) {
			b.append("\n ").append(i.next());
		}
		return b.toString();
	}
}
