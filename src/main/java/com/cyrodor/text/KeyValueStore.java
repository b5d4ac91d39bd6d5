package com.cyrodor.text;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <h2>Tagged string store with key lookup.</h2>
 * <p>The class assumes that the most assigned string is associated (tagged) to an identifier string.</p>
 * <p>Thus "Hello World!" could be associated to a key like "text.test.1".</p>
 * <p>The entries can be looked up later using the <code>this.get(String)</code> method, e.g. <code>this.get("text.test.1")</code>.
 */
public class KeyValueStore {
	/**
	 * Keys map to String values; get() casts every value back to String, so only strings may be
	 * stored here.
	 */
	private HashMap entries = new HashMap();
	private Iterator iterator;
	private String currentKey, currentValue;
	
	public KeyValueStore() {
	}
	
	/** Clears all loaded strings.*/
	public void clear(){
		this.entries.clear();
		this.iterator=null;
		this.currentKey=null;
		this.currentValue=null;
	}
	/**
	 * <p>Loads key-value pairs from the input string.</p>
	 * <p>Invokes <code>this.clear()</code> before parsing the input data.</p>
	 * <p>The input string must have lines, each containing <b>one</b> key-value pair.</p>
	 * <p>Key and value must be separated by one or more tabulators; anything after a further tabulator is ignored.</p>
	 * <p>Examples: <code>"a\thello"</code>, <code>"a\ta good\tpair"</code></p>
	 * <p>The method trims trailing and leading ' ' from every key string. So <code>" abc \t 123"</code> is parsed to the key <code>abc</code> and the value <code>" 123"</code>.</p>
	 * <p>In values, a double backslash stands for a backslash and a backslash followed by n for a newline.</p>
	 * @param	data	-	A string or <code>null</code>.
	 */
	public void load(String data){
		// Loading replaces the store, so earlier keys never survive a second load.
		this.clear();
		if(data!=null){
			// Runs of CR and LF split as one break, so blank lines and CRLF endings give no empty
			// entries.
			String[] lines=data.split("[\\r\\n]+");
			String key,value;
			for(int i=0,s=lines.length;i<s;++i){
				if(!lines[i].equals("")){
					// Splitting on a run of tabs makes "a\t\thello" the same as "a\thello";
					// pair[2] and later are dropped.
					String[] pair=lines[i].split("\\t+");
					if(pair.length>=2){
						// Only spaces are trimmed here, and only from the key; the value keeps its
						// surrounding spaces.
						key=pair[0].replaceAll("^[ ]+|[ ]+$","");
						// A line whose key is blank after trimming is skipped rather than stored
						// under "".
						if(!key.equals("")){
							// A tab is used as a placeholder for an escaped backslash: "\\n" first
							// becomes tab+"n", so the newline rule can't see it, and the tab
							// becomes one backslash at the end. This relies on values never
							// holding a tab, which the split above ensures.
							value=pair[1].replaceAll("\\\\\\\\","\t").replaceAll("\\\\n","\n").replaceAll("\\t","\\\\");
							// A duplicate key keeps the value from its last line.
							this.entries.put(key,value);
						}
					}
				}
			}
		}
	}
	/** Returns the string value associated to <i>key</i>.*/
	public String get(String key){return this.entries.containsKey(key) ? (String)this.entries.get(key) : null;}
	/** Returns a listing of all stored key-value data in the format "[key]: [value]".*/
	public String toString(){
		StringBuffer s=new StringBuffer();
		Iterator i=this.entries.keySet().iterator();
		String key;
		while(i.hasNext())s.append((key=(String)i.next())+": "+(String)this.entries.get(key)+"\n");
		return s.toString();
	}
}
