package com.cyrodor.android.screen.asset;

import com.cyrodor.text.LineCursor;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class controls page configuration parameters.
 *
 */
public class PageConfig {

    private HashMap entries = new HashMap();
    private HashMap urls = new HashMap();

    private boolean loaded = false;

    /**
     * This method parses the page configuration and stores entries.
     * @param c The page configuration
     */
    public final void parseEntries(String c){
        LineCursor lines = new LineCursor();
        LineCursor tokens = new LineCursor();
        lines.setTextWithSeparator(c, ",");
        // Runs at least once, so even an empty input stores one entry.
        do {
            tokens.setTextWithSeparator(lines.getLine(), ":");
            String key = tokens.getLine();
            tokens.moveToNextLine();
            String value = tokens.getLine();
            tokens.moveToNextLine();
            String url = tokens.getLine();
            this.entries.put(key, value);
            this.urls.put(key, url);
        } while (lines.moveToNextLine());
        this.loaded = true;
    }

    /**
     * This method checks whether a specified entry exists.
     * @param key The entry key
     * @return True if exists
     */
    public final boolean hasEntry(String key){
        // Reports false until parseEntries has completed.
        return (this.loaded == true && this.entries.containsKey(key));
    }

    /**
     * This method looks up a value of an entry.
     * @param key The entry key
     * @return The value
     */
    public final String lookup(String key){
        // Does not check loaded; a missing key gives null.
        return (String)(entries.get(key));
    }

    /**
     * Writes two lines per entry: the value, then the key with its quoted url, in HashMap
     * iteration order.
     */
    public final String toString(){
        StringBuffer buffer = new StringBuffer("");
        for (Iterator i = this.entries.keySet().iterator(); i.hasNext(); ){
            String key = (String)i.next();
            String value = (String)(this.entries.get(key));
            buffer
                    .append("  ").append(value).append("\n")
                    .append("  (").append(key).append(" \"").append((String)(this.urls.get(key))).append("\")\n")
                    ;
        }
        return buffer.toString();
    }

}
