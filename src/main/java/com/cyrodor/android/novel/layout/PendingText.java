package com.cyrodor.android.novel.layout;

/**
 * Keeps the last page arguments so the view can lay the page out again, for example after a
 * density change.
 */
class PendingText {
   final NovelView owner;
   boolean pending;
   private final boolean enabled;
   String text;
   String title;
   String subtext;
   int color;
   boolean vertical;
   boolean ruby;
   int indent;
   float scale;
   int density;

   PendingText(NovelView owner) {
      this.owner = owner;
      this.pending = false;
      this.enabled = true;
   }

   final void clear() {
      this.pending = false;
      this.text = null;
      this.title = null;
      this.subtext = null;
   }

   /**
    * The active flag is not stored. Relayout always passes immediate itself.
    */
   final void setPending(String text, String title, String subtext, int color, boolean vertical, boolean ruby, int indent, float scale, int density, boolean active) {
      this.pending = true;
      this.text = text;
      this.title = title;
      this.subtext = subtext;
      this.color = color;
      this.vertical = vertical;
      this.ruby = ruby;
      this.indent = indent;
      this.scale = scale;
      this.density = density;
   }
}
