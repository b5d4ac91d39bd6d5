/*
 * Holds one block of styled text plus optional per-character annotations, each keyed by a line
 * number and a character offset. The three parallel vectors texts, lineNumbers and charOffsets are
 * created together by addText or copyFrom, and those methods add to all three in step, so index j
 * in each describes the same annotation. reset restores the default style and empties the lists
 * but keeps them allocated. textAt scans the lists to find the annotation attached to one
 * character.
 */
package com.cyrodor.android.graphics;

import android.graphics.Color;

import java.util.Vector;

public final class Furigana {
    
    public String text;
    public int textSize;
    public int color;
    public int originX;
    public int originY;
    public int spacing;
    public boolean hasShadow;
    public boolean isBold;
    
    /**
     * Null until the first addText, or a copyFrom from an instance that has lists; after that,
     * reset only clears them. Line numbers and offsets are stored as boxed Integer values.
     */
    public Vector lineNumbers;
    public Vector charOffsets;
    public Vector texts;
    
    public Furigana() {
        reset();
    }
    
    /**
     * Linear search that returns the first entry matching both indices. Callers pass a 1-based
     * line number and a 0-based character offset within that line.
     */
    public final String textAt(int lineNumber, int charOffset) {
        // resolve text at offset
        if (texts == null || texts.size() == 0) {
            // This also covers the never-allocated case, because lineNumbers and charOffsets are
            // only read after texts is known to exist.
            return null;
        }
        
        // resolve text at offset
        String result = null;
        for (int j = 0, count = texts.size(); j < count; ++j) {
            if (((Integer) lineNumbers.get(j)).intValue() == lineNumber && ((Integer) charOffsets.get(j)).intValue() == charOffset) {
                result = (String) texts.get(j);
                break;
            }
        }
        return result;
    }
    
    public final void reset() {
        text = null;
        // Default style: 20 px text, white, 4 px extra line spacing, no shadow and no bold halo.
        textSize = 20;
        color = Color.WHITE;
        originX = 0;
        originY = 0;
        spacing = 4;
        hasShadow = false;
        isBold = false;
        
        // Only texts is tested, relying on the three lists always being allocated together.
        if (texts != null) {
            texts.clear();
            lineNumbers.clear();
            charOffsets.clear();
        }
    }
    
    public final void copyFrom(Furigana other) {
        text = other.text;
        textSize = other.textSize;
        color = other.color;
        originX = other.originX;
        originY = other.originY;
        spacing = other.spacing;
        hasShadow = other.hasShadow;
        isBold = other.isBold;
        
        // When other has no lists, this instance's existing annotations are left as they are
        // rather than cleared.
        if (other.texts != null) {
            // resolve target object
            if (this.texts == null) {
                this.texts = new Vector();
                this.lineNumbers = new Vector();
                this.charOffsets = new Vector();
            } else {
                this.texts.clear();
                lineNumbers.clear();
                charOffsets.clear();
            }
            
            // copy data
            for (int i = 0, count = other.texts.size(); i < count; ++i) {
                // Only element references are copied; String and Integer are immutable, so sharing
                // them between instances is harmless.
                this.texts.add(i, other.texts.get(i));
                this.lineNumbers.add(i, other.lineNumbers.get(i));
                this.charOffsets.add(i, other.charOffsets.get(i));
            }
        }
    }
    
    public final void addText(String text, int lineNumber, int charOffset) {
        // allocate lists on first use
        if (texts == null) {
            texts = new Vector();
            lineNumbers = new Vector();
            charOffsets = new Vector();
        }
        
        texts.add(text);
        lineNumbers.add(Integer.valueOf(lineNumber));
        charOffsets.add(Integer.valueOf(charOffset));
    }
    
    public final boolean hasTexts() {
        // False both before any annotation was ever added and after reset emptied the lists.
        return (texts != null && texts.size() != 0);
    }
    
}
