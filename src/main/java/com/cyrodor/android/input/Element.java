/*
 * Plain data record for one interactive element on screen: position, size, drag offsets, text
 * fields, images, style, hit areas and the Target it selects. The constructor creates the nested
 * Furigana, Bounds and Target objects once. reset() returns every field to its default and resets
 * those objects in place rather than replacing them, so outside references to them stay valid.
 */
package com.cyrodor.android.input;

import com.cyrodor.android.graphics.Furigana;
import com.cyrodor.android.graphics.Bounds;

public class Element {
    public int dragX;
    public int dragY;
    public int width;
    public int height;
    public int flags;
    public int originTarget;
    public int scalePct;
    public int index;
    /**
     * -1 after reset means nothing is hovered.
     */
    public int hoverIndex;
    public String caption;
    public String name;
    public String label;
    public String description;
    /** Image shown while the element is pressed. */
    public String title;
    /** Image that shows the element's current value. */
    public String hint;
    /**
     * Starts at 1 after reset, not 0.
     */
    public int state;
    public int offsetX;
    public int offsetY;
    public int rotation;
    public int opacity;
    public float pointerFraction;
    public Furigana style;
    public int count;
    /**
     * Hit and press rectangles; reset clears both.
     */
    protected Bounds hitArea;
    protected Bounds pressArea;
    public boolean active;
    /**
     * isIdle is true only while this is 0.
     */
    public int mode;
    public byte[] iconData;
    public int phase;
    public String key;
    public boolean locked;
    public int originX;
    public Target target;
    public int layer;
    public Element parent;
    public int posX;
    public int posY;

    public Element() {
        this.style = new Furigana();
        this.hitArea = new Bounds();
        this.pressArea = new Bounds();
        this.pointerFraction = 0.0f;
        this.locked = false;
        this.target = new Target();
        reset();
    }

    public void reset() {
        this.active = false;
        this.state = 1;
        this.mode = 0;
        this.phase = 0;
        this.style.reset();
        this.caption = null;
        this.name = null;
        this.label = null;
        this.description = null;
        this.title = null;
        this.hint = null;
        this.iconData = null;
        this.key = null;
        this.posX = 0;
        this.posY = 0;
        this.hitArea.clear();
        this.pressArea.clear();
        // Full opacity is 255.
        this.opacity = 255;
        this.rotation = 0;
        this.width = 0;
        this.height = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.index = 0;
        this.hoverIndex = -1;
        this.scalePct = 0;
        this.originX = 0;
        this.originTarget = 0;
        this.flags = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.count = 0;
        this.pointerFraction = 0.0f;
        this.locked = false;
        this.parent = null;
        this.target.reset();
    }

    public boolean isIdle() {
        return this.mode == 0;
    }

    /**
     * Selects a text field by number: 0 caption, 1 name, 2 label, 3 description; any other value
     * gives null.
     */
    public String getLabel(int f) {
        switch (f) {
            case 0:
                return this.caption;
            case 1:
                return this.name;
            case 2:
                return this.label;
            case 3:
                return this.description;
            default:
                return null;
        }
    }
}
