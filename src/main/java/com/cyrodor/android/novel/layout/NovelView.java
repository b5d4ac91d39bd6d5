/*
 * Drives the layered game screen. It owns a Board of rows and slots and wires it to the PageView,
 * FrameLoop render thread and AnimationManager that ViewHost supplies. It fills those rows with
 * page text, title and dialog bars, menus and debug text. Page text goes through layoutPage, which
 * records it in PendingText, expands @{ tags through format against GameData.cache, wraps and
 * shrinks it to fit, and hands it to the animator for a timed reveal. Surface and lifecycle
 * callbacks pause and resume the render thread and lay the pending text out again when the display
 * density changes. The busy flag serialises onSurfaceChanged, and ready turns true only after that
 * method completes.
 */
package com.cyrodor.android.novel.layout;

import com.cyrodor.text.TextBlock;
import com.cyrodor.text.TextFormatter;
import com.cyrodor.text.TextLayout;
import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.debug.ThemeCycle;
import com.cyrodor.android.graphics.Animation;
import com.cyrodor.android.graphics.AnimationListener;
import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.graphics.FrameLoop;
import com.cyrodor.android.graphics.Furigana;
import com.cyrodor.android.graphics.ImageCache;
import com.cyrodor.android.graphics.PageView;
import com.cyrodor.android.graphics.RandomUtil;
import com.cyrodor.android.graphics.Row;
import com.cyrodor.android.graphics.SurfaceTouchController;
import com.cyrodor.android.graphics.Tween;
import com.cyrodor.android.graphics.TouchListener;
import com.cyrodor.android.graphics.ViewHost;
import com.cyrodor.android.input.GestureDetector;
import com.cyrodor.android.novel.IntListener;
import com.cyrodor.android.novel.MainActivity;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.condition.Scene;
import com.cyrodor.android.novel.database.model.DataTable;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.android.novel.ui.NovelUiController;

public final class NovelView implements TextFormatter, AnimationListener, TouchListener, IntListener {
   public GestureDetector gestureDetector;
   public Board layers;
   public AnimationManager animator;
   MainActivity activity;
   PageView screen;
   SurfaceTouchController gestures;
   FrameLoop renderThread;
   private int orientation;
   private boolean topBarShown = false;
   private int shadowAlpha = 0xFF;
   private int shadowOffset;
   /**
    * Scratch buffers reused by every layoutPage call; each call resets them from the raw strings
    * instead of allocating new ones.
    */
   private TextBlock subtextBuffer = new TextBlock();
   private TextBlock textBuffer = new TextBlock();
   private Furigana lineBuffer = new Furigana();
   private Furigana currentPage = new Furigana();
   private Furigana titleBox = null;
   private Furigana debugPage;
   private boolean ready = false;
   private boolean resuming = false;
   /**
    * While true, format copies each tag into currentPage and returns an empty string instead of
    * looking the key up. layoutPage clears it first, so the @{ expansions in a call never see it
    * set, and sets it just before expanding &{ tags.
    */
   private boolean inOverlay = false;
   public boolean needsRefresh = false;
   private DataTable settings;
   /**
    * Holds the arguments of the last layoutPage call so restorePending can redo the layout after a
    * density change.
    */
   private PendingText pending = new PendingText(this);
   /**
    * Guards onSurfaceChanged against overlapping runs; a second caller spins until the first
    * clears it.
    */
   private boolean busy = false;
   MainLoop host;
   private DataStore session;
   NovelUiController uiController;

   public NovelView(MainLoop mainLoop) {
      this.debugPage = null;
      this.activity = mainLoop.activity;
      this.host = mainLoop;
      this.uiController = mainLoop.uiController;
      this.settings = mainLoop.dataStore.settings;
      this.layers = new Board(30, 4, new PositionCalculator(), 12, 27);
      this.layers.rowCount = 28;
      // createViews fills ViewHost's static controller, pageView and model, so they can only be
      // read after this call.
      ViewHost.createViews(this.activity, this, this.layers);
      this.renderThread = ViewHost.controller;
      this.screen = ViewHost.pageView;
      this.animator = ViewHost.model;
      this.gestureDetector = new GestureDetector(this.renderThread, this.uiController, this.layers, 12, 27);
      this.screen.focusedLine = 1;
      this.gestures = new SurfaceTouchController(this, this.screen);
      this.titleBox = new Furigana();
      this.titleBox.textSize = 16;
      this.session = mainLoop.dataStore;
      // Registers the &{ } pair that layoutPage later treats as overlay tags.
      TextBlock.setMarkers("&{", "}");
      Row.iconDataMode = 24;
      ImageCache.markHighlight(40, true);
      ImageCache.markHighlight(41, true);
      ImageCache.markHighlight(10, true);
      ImageCache.markHighlight(14, true);
      ImageCache.markHighlight(20, true);
      ImageCache.markHighlight(21, true);
      ImageCache.markHighlight(1, false);
      ImageCache.markHighlight(2, false);
      ImageCache.markHighlight(3, false);
      ImageCache.markHighlight(4, false);
      ImageCache.markHighlight(5, false);
   }

   public final byte[] thumbnail() {
      // Forces orientation and stage 0 for the capture, then restores the current orientation. The
      // page is released on both sides so the layout is rebuilt before and after.
      this.screen.releasePage(false);
      this.screen.setOrientation(0);
      this.layers.setStage(0);
      // (viewWidth - 320) / 2 centres a 320-wide span horizontally; a viewWidth of 480 gives an
      // offset of 80.
      byte[] data = this.screen.captureThumbnail(false, 5, 27, 60, 20, (PageView.viewWidth - 320) / 2, "ui/load/thumb.tcp");
      this.screen.setOrientation(this.orientation);
      this.layers.setStage(this.orientation);
      this.screen.releasePage(false);
      return data;
   }

   public final void showDebugInfo() {
      // Created once, on first use, and then reused.
      if (this.debugPage == null) {
         this.debugPage = new Furigana();
         this.debugPage.textSize = 13;
         this.debugPage.spacing = 0;
         this.debugPage.hasShadow = true;
      }

      // Index 0 turns the debug row off. Indexes 1 to 6 each pick one dump, and any other index
      // shows the error log.
      if (ThemeCycle.colorIndex == 0) {
         this.layers.setRowDirty(29, false);
      } else {
         this.debugPage.color = ThemeCycle.currentColor();
         switch (ThemeCycle.colorIndex) {
            case 1:
               this.debugPage.text = "[SYSTEM]\n" + this.host.toString();
               break;
            case 2:
               this.debugPage.text = this.session.toString();
               break;
            case 3:
               this.debugPage.text = "[SCRIPT]\n" + this.session.player.toString() + "\n\n" + this.session.player.scene.toDebugString(this.textBuffer);
               break;
            case 4:
               this.debugPage.text = "[LAYERS]\n" + this.layers.toString();
               break;
            case 5:
               this.debugPage.text = "[CACHES] Bitmap\n" + ImageCache.describeBitmapCache();
               break;
            case 6:
               this.debugPage.text = "[CACHES] File\n" + ImageCache.describeByteCache();
               break;
            default:
               this.debugPage.text = ThemeCycle.errorLog();
         }

         this.layers.setSlotAlpha(29, 0, 0, this.shadowOffset);
         this.layers.setSlotLabel(29, 1, null, this.debugPage);
         this.layers.setRowDirty(29, true);
      }

      // Resumes rendering on every path, so drawView can rely on this method to restart the render
      // thread.
      this.renderThread.resume();
   }

   public final int layoutPage(String name, String text, String subtext, int color, boolean vertical, boolean ruby, int alignment, float scale, int speed, boolean immediate) {
      // Recorded before any layout so restorePending can replay the call.
      this.pending.setPending(name, text, subtext, color, vertical, ruby, alignment, scale, speed, immediate);
      this.inOverlay = false;
      this.lineBuffer.reset();
      this.currentPage.reset();
      this.currentPage.color = color;
      this.currentPage.hasShadow = true;
      if (vertical) {
         this.currentPage.originX = 24;
         this.currentPage.spacing = 3;
         this.currentPage.textSize = 19;
      } else {
         this.currentPage.originX = 3;
         this.currentPage.spacing = 6;
         this.currentPage.textSize = 21;
         this.lineBuffer.copyFrom(this.currentPage);
         // The name is expanded with inOverlay already false, so its tags are looked up in
         // GameData.cache.
         this.lineBuffer.text = TextLayout.expandTags(name, "@{", "}", this);
         this.lineBuffer.originX += 5;
         // Lifts the name line above the page by one line height plus 2.
         this.lineBuffer.originY -= this.lineBuffer.textSize + this.lineBuffer.spacing + 2;
      }

      int lineWidth = 28;
      // With scale 1.5 on horizontal text, the size becomes 31 and the width (320 - 31) / 31 * 2 =
      // 9 * 2 = 18. The integer division happens before the doubling.
      if (scale != 1.0F) {
         this.currentPage.textSize = (int)((float)this.currentPage.textSize * scale);
         lineWidth = (320 - this.currentPage.textSize) / this.currentPage.textSize * 2;
      }

      Row backgroundRow = this.layers.getRow(9);
      Row textRow = this.layers.getRow(10);
      if (vertical) {
         this.currentPage.isBold = true;
         textRow.clearSlot(1);
         textRow.setSlotMode(2, 11);
      } else {
         textRow.setSlotMode(1, 12);
         textRow.setSlotMode(2, 13);
      }

      boolean hasSubtext = subtext != null;

      this.textBuffer.setText(text);
      this.textBuffer.expandTags("@{", "}", this);
      if (hasSubtext) {
         this.subtextBuffer.setText(subtext);
         this.subtextBuffer.expandTags("@{", "}", this);
      }

      this.textBuffer.wordWrap(lineWidth);
      int lineCount = this.textBuffer.getTotalLines();
      this.textBuffer.moveToFirstLine();
      int maxLines;
      if (vertical) {
         maxLines = 14;
      } else {
         maxLines = 4;
      }

      // Too many lines: shrink the font and line spacing, then lay the text out again.
      if (lineCount > maxLines) {
         this.currentPage.textSize -= lineCount - maxLines;
         if (this.currentPage.textSize < 16) {
            this.currentPage.textSize = 16;
         }

         this.currentPage.spacing -= lineCount - maxLines;
         if (this.currentPage.spacing < 0) {
            this.currentPage.spacing = 0;
         }

         // The buffers are reset from the raw strings because the earlier wordWrap has already
         // changed them. The second pass must start from unwrapped text.
         this.textBuffer.setText(text);
         if (hasSubtext) {
            this.subtextBuffer.setText(subtext);
         }

         // Tags are expanded again only when the main text has them; the subtext follows the same
         // test.
         if (text.indexOf("@{") != -1) {
            this.textBuffer.expandTags("@{", "}", this);
            if (hasSubtext) {
               this.subtextBuffer.expandTags("@{", "}", this);
            }
         }

         // Unlike the first pass, this width also subtracts originX: (320 - 3 - 19) / 19 * 2 = 15
         // * 2 = 30 for the example above.
         lineWidth = (320 - this.currentPage.originX - this.currentPage.textSize) / this.currentPage.textSize * 2;
         this.textBuffer.wordWrap(lineWidth);
         lineCount = this.textBuffer.getTotalLines();
      }

      // 8 centres and 16 right-aligns against the current line width; any other value leaves the
      // lines as wrapped.
      switch (alignment) {
         case 8:
            this.textBuffer.center(lineWidth, true, true);
            break;
         case 16:
            this.textBuffer.alignRight(lineWidth, true, true);
            break;
         default:
            break;
      }

      if (text.indexOf("&{") != -1) {
         this.inOverlay = true;
         this.textBuffer.expandTags("&{", "}", this);
         if (hasSubtext) {
            // The subtext gets a null formatter here, unlike the text, so its overlay tags go
            // through no lookup.
            this.subtextBuffer.expandTags("&{", "}", (TextFormatter)null);
         }
      }

      this.currentPage.text = this.textBuffer.toString();
      int top;
      if (vertical) {
         top = this.currentPage.spacing;
      } else {
         top = 0;
      }

      int bottom;
      if (vertical) {
         bottom = this.currentPage.spacing;
      } else {
         bottom = 0;
      }

      // Runs only when the text fits. For vertical text the limit is one below maxLines; for
      // horizontal text it is maxLines itself.
      if (this.currentPage.lineNumbers != null
            && (vertical && this.textBuffer.getTotalLines() < maxLines - 1 || !vertical && this.textBuffer.getTotalLines() <= maxLines)) {
         int size = this.currentPage.lineNumbers.size();
         for (int index = 0; index < size; ++index) {
            // In vertical text each entry equal to 1 adds 4 to the bottom margin. In either mode,
            // the first entry above 1 widens spacing by 4 once and ends the loop.
            if (vertical && ((Integer)this.currentPage.lineNumbers.get(index)).intValue() == 1) {
               bottom += 4;
            } else if (((Integer)this.currentPage.lineNumbers.get(index)).intValue() > 1) {
               this.currentPage.spacing += 4;
               break;
            }
         }
      }

      if (!vertical) {
         // Four horizontal lines at 21 + 6 give 108. Top stays at 0 and bottom becomes -54; the
         // margins go negative once the height passes 108 and 54.
         int textHeight = (this.currentPage.textSize + this.currentPage.spacing) * lineCount;
         if (textHeight > 108) {
            top -= textHeight - 108;
         }

         if (textHeight > 54) {
            bottom -= textHeight - 54;
         }

         backgroundRow.setBounds(0, top, 0, bottom);
      }

      textRow.setBounds(0, top, 0, bottom);
      if (this.lineBuffer.text != null) {
         textRow.setSlotLabel(1, null, this.lineBuffer);
      }

      // Reveal time grows with the text width: speed 3 and width 20 give (5 - 3) * 10 * 20 = 400.
      // Speed 5 gives 0, and the text is placed at once.
      int duration = (5 - speed) * 10 * (hasSubtext ? this.subtextBuffer.getWidth() : this.textBuffer.getWidth());
      if (!immediate && duration != 0) {
         int offset;
         if (hasSubtext) {
            // With subtext, the reveal starts after the leading part of the page: a 30-character
            // page with a 10-character subtext starts at 20.
            offset = this.currentPage.text.length() - this.subtextBuffer.toString().length();
         } else {
            offset = 0;
         }

         textRow.setSlotLabel(2, "", this.currentPage);
         this.animator.setText(10, 2, this.currentPage.text, offset);
         this.animator.setDuration(duration);
      } else {
         textRow.setSlotLabel(2, null, this.currentPage);
      }

      return duration;
   }

   @Override
   public final String format(String key, int start, int end) {
      if (this.inOverlay) {
         this.currentPage.addText(key, start, end - 1);
         return "";
      } else {
         return GameData.cache.containsKey(key) ? (String)GameData.cache.get(key) : "";
      }
   }

   @Override
   public final void onSurfaceChanged() {
      try {
         // Waits in 10 ms steps for any run already in progress to clear busy.
         while(this.busy) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
         }

         // onTouchBegan and onTouchCancelled bracket the whole update.
         this.uiController.onTouchBegan();
         this.busy = true;
         this.pauseRender();
         // A finished animation is applied before the orientation switch so its final state goes
         // into the new layout.
         if (this.animator.isFinished()) {
            this.animator.apply();
         }

         this.orientation = this.activity.getOrientation();
         // The touch that accompanies the surface change is dropped.
         this.gestureDetector.skipNextTouch();
         this.screen.setOrientation(this.orientation);
         this.layers.setStage(this.orientation);
         // Relays the stored page immediately, because sizes computed for the old density no
         // longer match.
         if (PageView.hasDensityChanged()) {
            this.restorePending();
         }

         // resuming is set by reloadSettings, so only the first surface change after it waits the
         // extra 500 ms.
         if (this.resuming) {
            try {
               Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }

            this.resuming = false;
         }

         this.drawView();
         this.busy = false;
         this.ready = true;
         this.uiController.onTouchCancelled();
      } catch (Exception e) {
         // Clearing busy here keeps later calls from spinning forever. ready stays as it was, so
         // isReady does not report a failed first run as ready.
         this.busy = false;
         DebugLog.logExceptionDetail("VIEW", "surfaceChanged", e);
      }

   }

   @Override
   public final void onValue(int value) {
      // 2 and 4 stop input and rendering, and 3 restores them; any other value is ignored.
      // Failures are logged and not rethrown.
      switch (value) {
         case 2:
         case 4:
            try {
               this.gestures.disable();
               this.renderThread.stop();
            } catch (Exception e) {
               DebugLog.logException("VIEW", e);
            }
            break;
         case 3:
            try {
               this.applyOptions();
               this.gestures.enable();
               this.screen.releasePage(true);
            } catch (Exception e) {
               DebugLog.logException("VIEW", e);
            }
      }

   }

   public final void setHighlight(int mode, int duration) {
      // Mode 1 sets a range effect and mode 2 picks an effect index, both timed by duration. Any
      // other mode only releases the page, which is what resetHighlight relies on.
      switch (mode) {
         case 1:
            this.animator.setRange(28, 255, 0);
            this.animator.setDuration(duration);
            return;
         case 2:
            this.animator.setEffectIndex(28);
            this.animator.setDuration(duration);
            return;
         default:
            this.screen.releasePage(true);
      }
   }

   @Override
   public final void onEvent(Tween tween) {
      // The tween is kept as pageMarks only when computeSlot accepts it for the current scene;
      // onUpdate then consumes it.
      if (PlacementHelper.computeSlot(tween, this.session.player.scene)) {
         this.screen.pageMarks = tween;
      }

   }

   @Override
   public final void onAnimationStart(Animation animation) {
      // The row index comes from the animation's id. Each of its four slots gets a frame name and
      // starts hidden.
      this.layers.resetRow(animation.animationId);
      int rowIndex = animation.animationId;

      for(int slot = 0; slot < 4; ++slot) {
         this.layers.setSlotText(rowIndex, slot, animation.priority, animation.getFrameName(slot));
         this.layers.setSlotVisible(rowIndex, slot, false);
      }

      // Recorded so onUpdate can end the animation if it is still set.
      this.screen.visibilityFilter = animation;
   }

   public final void setTitle(String title) {
      // Nothing is rebuilt when the title is unchanged.
      if (this.titleBox.text == null || !this.titleBox.text.equals(title)) {
         this.titleBox.text = title;
         // Centres the title in a 568-wide bar. A width count of 20 at size 16 gives (568 - 20 / 2
         // * 16) / 2 = (568 - 160) / 2 = 204.
         int originX = (568 - TextLayout.countWidth(this.titleBox.text, false, false) / 2 * this.titleBox.textSize) / 2;
         this.titleBox.originX = originX;
         this.layers.setSlotLabel(7, 1, null, this.titleBox);
      }

   }

   public final void showTitle(String title, boolean withShadow) {
      this.layers.resetRow(7);
      if (withShadow) {
         this.layers.setSlotAlpha(7, 0, 0, this.shadowOffset);
      }

      this.layers.setSlotText(7, 1, 40, "ui/top/bg.tcp");
      // Clearing the text makes setTitle redo the layout even when the title is the same as
      // before.
      this.titleBox.text = null;
      this.setTitle(title);
      this.topBarShown = true;
   }

   public final void setBarVisible(boolean visible) {
      // The bar only comes back if showTitle or showTopBar has marked it shown since the last
      // hideTopBar.
      this.layers.setRowDirty(7, visible && this.topBarShown);
   }

   public final void setControlsVisible(boolean textVisible, boolean backgroundVisible) {
      this.layers.setRowDirty(10, textVisible);
      this.layers.setRowDirty(9, backgroundVisible);
   }

   @Override
   public final boolean onPointer(int action, int x, int y) {
      return this.host.onTouch(action, x, y);
   }

   public final void onStateChange(int state) {
      // State 23 shows the wait icon only when a page has text. States 23 and 25 go on to the
      // curtain check below, and every other state clears the icon and returns before it.
      switch (state) {
         case 23:
            this.hideTopBar();
            if (this.currentPage.text == null) {
               this.layers.clearSlot(10, 0);
               break;
            }

            this.layers.setSlotText(10, 0, 14, "sys/text/icon.tcp");
            break;
         case 25:
            break;
         default:
            this.layers.clearSlot(10, 0);
            return;
      }

      // After a state change, a negative wait type picks a random curtain type.
      if (this.session.player.scene.waitType < 0) {
         this.screen.setCurtainType(RandomUtil.nextIndex());
      }

   }

   @Override
   public final void onAnimationEnd(Animation animation) {
      // Only an active animation is cleared, so a second call for the same animation does nothing.
      if (animation.isActive()) {
         this.screen.visibilityFilter = null;
         this.layers.resetRow(animation.animationId);
         animation.reset();
      }

   }

   public final void setCurtain(boolean skipAll) {
      if (skipAll) {
         // skipAll passes -1 for both ends; otherwise the range is 1 to 6.
         this.screen.setSkipRange(-1, -1);
      } else {
         this.screen.setSkipRange(1, 6);
      }

   }

   public final boolean isPortrait() {
      return this.orientation == 0;
   }

   public final Thread startRenderThread() {
      // The FrameLoop is given its thread before the thread starts, and priority 10 is
      // Thread.MAX_PRIORITY.
      Thread thread = new Thread(this.renderThread, "NE:V");
      this.renderThread.start(thread);
      thread.setPriority(10);
      thread.start();
      return thread;
   }

   public final void setShadowLevel(int level) {
      // The blur gets the raw level, while alpha and offset use the level capped at 5.
      this.screen.setShadowBlurLevel(level);
      if (level > 5) {
         level = 5;
      }

      // Level 0 gives alpha 0 and level 1 gives 84. Level 5, or any higher level after the cap,
      // gives 252, and level 3 gives an offset of 126.
      if (level == 0) {
         this.shadowAlpha = 0;
      } else {
         this.shadowAlpha = (level + 1) * 42;
      }

      this.layers.setRowAlpha(9, this.shadowAlpha);
      this.shadowOffset = level * 42;
   }

   public final void showOptions(boolean skipAll) {
      // Does nothing unless the o_c_v setting is true.
      if (this.settings.isTrue("o_c_v")) {
         if (skipAll) {
            this.setCurtain(true);
            return;
         }

         int rangeEnd = 5;
         int rangeStart = 1;
         Scene scene = this.session.player.scene;
         // imageY 1 to 3 picks a one-slot range after the scene's other slot, 4 gives 4 to 5, and
         // 5 starts after the highest slot value and keeps the end at 5. Any other value keeps 1
         // to 5.
         switch (scene.imageY) {
            case 1:
            case 2:
            case 3:
               rangeStart = scene.getOtherSlot(scene.imageY) + 1;
               rangeEnd = rangeStart + 1;
               break;
            case 4:
               rangeEnd = 5;
               rangeStart = 4;
               break;
            case 5:
               rangeStart = scene.getMaxSlotValue() + 1;
         }

         this.screen.setSkipRange(rangeStart, rangeEnd);
      }

   }

   public final void reloadSettings(boolean applySaved) {
      // Makes the next onSurfaceChanged wait 500 ms before drawing.
      this.resuming = true;
      this.applyOptions();
      PositionCalculator.setEnabled(this.settings.isTrue("u_r"));
      if (applySaved) {
         this.setCurtain(this.settings.isTrue("o_c_v"));
         this.setShadowLevel(this.settings.getInt("t_b_a"));
      } else {
         // Without saved settings the curtain range is always skipped entirely.
         this.setCurtain(true);
      }

      this.screen.releasePage(false);
      this.renderThread.needsDraw = true;
   }

   public final boolean isReady() {
      // ready is set only by a successful onSurfaceChanged, so this also waits for the first
      // surface change.
      return this.ready && this.screen.isSurfaceReady();
   }

   public final void requestRedraw() {
      this.renderThread.needsDraw = true;
   }

   @Override
   public final void onUpdate() {
      this.screen.releasePage(false);
      this.screen.releasePage(true);
      this.screen.clearCurl();
      Tween marks = this.screen.pageMarks;
      // A held tween passes false to setRowDirty for each row from rangeStart up to, but not
      // including, rangeEnd. Row 4 inside that range also raises needsRefresh.
      if (marks != null && marks.hasHold()) {
         for(int rowIndex = marks.rangeStart; rowIndex < marks.rangeEnd; ++rowIndex) {
            this.layers.setRowDirty(rowIndex, false);
            if (rowIndex == 4) {
               this.needsRefresh = true;
            }
         }
      }

      this.animator.resetTween();
      this.screen.pageMarks = null;
      // A reveal animation still registered is ended here so its row is reset before the host
      // resumes.
      if (this.screen.visibilityFilter != null) {
         this.onAnimationEnd(this.screen.visibilityFilter);
      }

      this.host.resumeFromPause();
   }

   public final void showTopBar() {
      this.layers.setSlotAlpha(7, 0, 0, this.shadowOffset);
      this.layers.setRowDirty(7, true);
      this.topBarShown = true;
   }

   public final void showBottomBar() {
      this.layers.setSlotText(7, 3, 41, "ui/bottom/bg.tcp");
   }

   public final void hideTopBar() {
      this.titleBox.text = null;
      this.layers.resetRow(7);
      this.topBarShown = false;
   }

   public final void showDialog() {
      Row row = this.layers.getRow(11);
      row.clearAll();
      String icon;
      // The icon is chosen by kind but is used only in the non-mode-1 branch.
      switch (ChoiceMenu.kind) {
         case 1:
            icon = "ui/dialog/icon/alert.tcp";
            break;
         case 2:
            icon = "ui/dialog/icon/confirm.tcp";
            break;
         case 3:
            icon = "ui/dialog/icon/tips.tcp";
            break;
         default:
            icon = "ui/dialog/icon/info.tcp";
      }

      // Mode 1 also shows the top bar and uses the second background, with the hint at priority
      // 50. Other modes place the hint at 51, add the icon at 52, and attach the top and bottom
      // lines.
      if (ChoiceMenu.mode == 1) {
         this.showTopBar();
         row.setSlotText(0, 50, "ui/dialog/bg2.tcp");
         if (ChoiceMenu.hint != null) {
            row.setSlotText(1, 50, ChoiceMenu.hint);
         }
      } else {
         row.setSlotText(0, 50, "ui/dialog/bg.tcp");
         if (ChoiceMenu.hint != null) {
            row.setSlotText(1, 51, ChoiceMenu.hint);
         }

         row.setSlotText(2, 52, icon);
         row.setSlotLabel(2, null, ChoiceMenu.topLine);
         row.setSlotLabel(0, null, ChoiceMenu.bottomLine);
      }

   }

   public final void hideDialog() {
      this.layers.resetRow(11);
   }

   /**
    * A page with choices waits on its buttons, not on a tap, so the wait icon that onStateChange(23)
    * set is taken away.
    */
   public final void prepareSelections() {
      this.layers.clearSlot(10, 0);
   }

   public final void showMenu() {
      Row row = this.layers.getRow(8);
      row.clearAll();
      // The menu is rendered as a page into row 8; showHistory does the same with row 28.
      row.setSlotValue(0, this.screen.renderPage(false, 8, 27));
   }

   public final void showHistory() {
      Row row = this.layers.getRow(28);
      row.clearAll();
      row.setSlotValue(0, this.screen.renderPage(true, 28, 27));
   }

   public final void refreshScreen() {
      this.screen.releasePage(false);
   }

   public final void resetHighlight() {
      this.setHighlight(0, 0);
   }

   public final void flushScreen() {
      this.screen.releasePage(false);
      this.screen.releasePage(true);
   }

   public final void showTextBackground() {
      this.layers.setSlotText(9, 0, 10, "sys/text/bg.tcp");
      // Reapplies the alpha last computed by setShadowLevel, 0xFF if it has never run.
      this.layers.setRowAlpha(9, this.shadowAlpha);
   }

   public final void clearText() {
      this.layers.resetRow(10);
      // Dropping the pending page keeps a later density change from bringing cleared text back.
      this.pending.clear();
   }

   public final void restorePending() {
      if (this.pending.pending) {
         // The readiness of the text and background rows is read before the relayout and restored
         // after it, so the relayout leaves them as they were.
         boolean textVisible = this.layers.getRow(10).isReady();
         boolean backgroundVisible = this.layers.getRow(9).isReady();
         String name = this.pending.name;
         String text = this.pending.text;
         String subtext = this.pending.subtext;
         int color = this.pending.color;
         boolean vertical = this.pending.vertical;
         boolean ruby = this.pending.ruby;
         int alignment = this.pending.alignment;
         float scale = this.pending.scale;
         int speed = this.pending.speed;
         // Passed as immediate so the restored text appears without a reveal animation.
         this.layoutPage(name, text, subtext, color, vertical, ruby, alignment, scale, speed, true);
         this.setControlsVisible(textVisible, backgroundVisible);
      }

   }

   public final void blinkCursor() {
      if (this.layers.isRowReady(12)) {
         int alpha;
         // Flashes once per second: the first 500 ms of each second use alpha 63 and the rest use
         // 255. A clock ending in 1234 ms gives 234 and so 63.
         if ((int)(System.currentTimeMillis() % 1000L) < 500) {
            alpha = 63;
         } else {
            alpha = 255;
         }

         this.layers.setRowAlpha(12, alpha);
      }

   }

   public final void applyUserOption() {
      this.activity.setOrientation(this.settings.getInt("u_o"));
   }

   public final void applyOptions() {
      // A nonzero u_o forces the saved orientation; 0 returns to the activity's default handling.
      if (this.settings.getInt("u_o") != 0) {
         this.applyUserOption();
      } else {
         this.activity.resetOrientation();
      }

   }

   public final void pauseRender() {
      this.renderThread.pause();
   }

   public final void drawView() {
      // Both paths resume rendering, since showDebugInfo resumes the render thread itself.
      if (ThemeCycle.enabled) {
         this.showDebugInfo();
      } else {
         this.renderThread.resume();
      }

   }

   public final void resumeRender() {
      this.renderThread.pause();
      this.renderThread.resume();
   }

   public final void reset() {
      // Reapplies the current orientation to the screen and the board, and requests a frame.
      this.screen.setOrientation(this.orientation);
      this.layers.setStage(this.orientation);
      this.renderThread.needsDraw = true;
   }
}
