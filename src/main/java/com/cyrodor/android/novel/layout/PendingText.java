/*
 * Holds the arguments of the last NovelView.layoutPage call so restorePending can lay the same
 * page out again; pending says whether anything is stored.
 */
package com.cyrodor.android.novel.layout;

class PendingText {
   final NovelView owner;
   boolean pending;
   private final boolean enabled;
   String name;
   String text;
   String subtext;
   int color;
   boolean vertical;
   boolean ruby;
   int alignment;
   float scale;
   int speed;

   PendingText(NovelView owner) {
      this.owner = owner;
      this.pending = false;
      this.enabled = true;
   }

   /**
    * Only the flag and the strings are reset. The other fields keep old values, and restorePending
    * reads them only while pending is true.
    */
   final void clear() {
      this.pending = false;
      this.name = null;
      this.text = null;
      this.subtext = null;
   }

   /**
    * The immediate flag is not stored. Relayout always passes immediate itself.
    */
   final void setPending(String name, String text, String subtext, int color, boolean vertical, boolean ruby, int alignment, float scale, int speed, boolean immediate) {
      this.pending = true;
      this.name = name;
      this.text = text;
      this.subtext = subtext;
      this.color = color;
      this.vertical = vertical;
      this.ruby = ruby;
      this.alignment = alignment;
      this.scale = scale;
      this.speed = speed;
   }
}
