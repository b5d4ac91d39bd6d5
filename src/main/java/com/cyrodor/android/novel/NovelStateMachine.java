/*
 * Runs a numbered-state machine for a novel game. handleEvent maps the current state and an
 * incoming Target's state code to nextState. advanceState then commits nextState, records
 * previousState, clears nextState to 0 and runs the entry work for the new state, which may queue
 * a further state; hasPendingState lets the caller repeat until nothing is queued. Alongside the
 * state number, inputMode, skipActive, stopRequested and resumeSkip decide how auto and skip
 * playback start, stop and resume around interruptions. Dialogs are state 80, with yes and no
 * targets stored by showDialog, and handleKey and handleBack turn keys into events posted through
 * the loop.
 */
package com.cyrodor.android.novel;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.debug.ThemeCycle;
import com.cyrodor.android.graphics.AnimationManager;
import com.cyrodor.android.graphics.Board;
import com.cyrodor.android.input.Target;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.condition.Scene;
import com.cyrodor.android.novel.database.condition.ScriptEntry;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.novel.database.model.ShowedTable;
import com.cyrodor.android.novel.layout.NovelView;
import com.cyrodor.android.novel.layout.PositionCalculator;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.android.novel.ui.ButtonSet;
import com.cyrodor.android.novel.ui.ChoiceMenu;
import com.cyrodor.android.novel.ui.InputDialogWorker;
import com.cyrodor.android.novel.ui.NovelUiController;
import com.cyrodor.android.novel.ui.StyleKeys;
import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.util.CursorIndex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * One instance is built per MainLoop and registers itself as the UI controller's listener, so UI
 * callbacks arrive here.
 */
public final class NovelStateMachine {
   /**
    * State to return to when the hidden-window state 24 gets event 10; set only by hideWindow.
    */
   private int hideReturnState;
   /**
    * Targets that state 80 uses for a positive and a negative answer; showDialog is the only
    * writer, so a preset must be loaded before it is called.
    */
   private int dialogYesState;
   private int dialogNoState;
   /**
    * End point of the settings question chain 15 to 17; the value 21 means the chain began at new
    * game state 13 and forces the tutorial and greeting dialogs.
    */
   private int questionReturnState;
   /**
    * Selects how state 21 opens a script: 0 and 3 start fixed scripts from GameData strings (0,1)
    * and (0,2), while 1 and 2 restore the saved script and page.
    */
   private int startMode;
   /**
    * State re-entered after the web states 111 to 113 get any event; entering 11 or 12 also stores
    * the title state here.
    */
   private int resumeState;
   GlobalTable globals;
   LocalTable localData;
   /**
    * globals, localData and readLog stay null until boot assigns them in state 1, so nothing that
    * reads them may run before that.
    */
   ShowedTable readLog;
   // 0: normal, 1: auto, 2: text skip, 3: skip, 4: menu playback
   private int inputMode;
   /**
    * inputMode captured by interruptMode so that state 22 can restart auto or skip after a
    * blocking scene.
    */
   private int savedInputMode;
   /**
    * True only between startSkip and stopMode; auto mode 1 leaves it false, which is what routes
    * advanceScene to its auto-delay branch.
    */
   private boolean skipActive = false;
   /**
    * Set by requestStop or by any event in states 22 and 25; the stop itself happens at the next
    * advanceScene or state 22 entry.
    */
   boolean stopRequested = false;
   private boolean resumeSkip = false;
   /**
    * Whether the interrupted skip was text skip (mode 2); state 22 resumes only if the current
    * "t_s_a" setting still matches it.
    */
   private boolean resumeTextSkip = false;
   /**
    * Set when a skip was started automatically from auto play under "e_a_s_l" 2, so that hitting
    * unread text in state 25 switches back to auto.
    */
   private boolean autoAfterSkip = false;
   /**
    * State 0 with nextState 1 means the first advanceState runs boot; a nextState of 0 means no
    * transition is queued.
    */
   int state = 0;
   int nextState = 1;
   int previousState = 0;
   /**
    * True once state 23 is entered and false again on title states 11 and 12; it decides whether
    * backing out of load, save or config goes to menu 40 or to the title.
    */
   private boolean inGame = false;
   private boolean helpFromLoad = false;
   /**
    * Set when a save is resumed so that the first state 23 entry skips its selection autosave;
    * cleared on that entry.
    */
   boolean resumingSave = false;
   /**
    * skipFrame counts advanceScene calls and wraps to 0 at skipFrameInterval; isReadyForAdvance is
    * true only at 0, so an interval of 20 allows one advance in every 20 calls.
    */
   private int skipFrame = 0;
   private int skipFrameInterval = 1;
   /**
    * Caption last seen by trackCaption; reset to null whenever a skip starts or stops or the title
    * is returned to.
    */
   private String lastCaption = null;
   MainActivity activity;
   MainLoop loop;
   GameData scripts;
   NovelView view;
   SoundPlayer sound;
   NovelUiController ui;
   DataStore session;
   ConfigTable settings;
   ScriptPlayer player;
   Scene scene;
   Board board;
   AnimationManager animator;
   InputHandler inputHandler;
   ScreenUpdater screenUpdater;
   /**
    * Supplies the page, popup and status handlers that the web states 110 to 113 and the boot
    * check call.
    */
   public BaseScreen service;

   /**
    * Copies shared collaborators out of the loop and session, so loop.dataStore, its player and
    * scene, and the view's layers and animator must exist before construction. The data tables are
    * deliberately not read here; boot fetches them.
    */
   NovelStateMachine(MainActivity activity, MainLoop loop) {
      this.activity = activity;
      this.loop = loop;
      this.scripts = loop.gameData;
      this.view = loop.novelView;
      this.sound = loop.soundPlayer;
      this.ui = loop.uiController;
      this.ui.listener = this;
      this.session = loop.dataStore;
      this.settings = this.session.settings;
      this.player = this.session.player;
      this.scene = this.player.scene;
      this.board = this.view.layers;
      this.animator = this.view.animator;
      this.inputHandler = new InputHandler(this);
      this.screenUpdater = new ScreenUpdater(this);
      this.service = loop.assetLoader;
   }

   /**
    * Pauses rendering so the thumbnail is taken from a stable frame, then either overwrites the
    * selected slot (saveCurrent) or writes a new one (saveNew), and redraws. Slot type 1 is the
    * manual save from state 54 and also clears ui.gameRunning; type 2 is the selection autosave
    * from state 23. The session's result code goes back to state 54, which shows preset 20 for
    * codes 1 to 3 and preset 22 otherwise.
    */
   private final int saveGame(int slotType, boolean selected) {
      this.view.pauseRender();
      int result = selected ? this.session.saveCurrent(slotType, this.view.thumbnail()) : this.session.saveNew(slotType, this.view.thumbnail());
      if(slotType == 1) {
         this.ui.gameRunning = false;
      }

      this.view.drawView();
      return result;
   }

   /**
    * Text skip gives mode 2 and sets readLog.showAll and autoUpdate to true; plain skip gives mode
    * 3 and sets both to false, so readLog governs what counts as read. "e_s_s" picks the frame
    * interval: 1 gives 20, 2 gives 100, and anything else gives 1, meaning every call. Returns 25
    * for callers that move into the skip-step state; callers already heading to 22 discard it.
    */
   private final int startSkip(boolean textSkip) {
      this.inputMode = textSkip ? 2 : 3;
      this.skipActive = true;
      this.stopRequested = false;
      this.readLog.showAll = textSkip;
      this.readLog.autoUpdate = textSkip;
      this.skipFrame = 0;
      switch(this.settings.getInt("e_s_s")) {
      case 1:
         this.skipFrameInterval = 20;
         break;
      case 2:
         this.skipFrameInterval = 100;
         break;
      default:
         this.skipFrameInterval = 1;
         break;
      }

      this.lastCaption = null;
      this.view.showTitle(UiStrings.topInfoSkip, false);
      return 25;
   }

   /**
    * Jumps only when the path is non-null and GameData knows the script. It then rewinds to the
    * start and saves the page so a resume lands on the new script; the result tells callers
    * whether to treat this as a jump.
    */
   private final boolean jumpTo(String path) {
      boolean jumped = false;
      if(path != null && GameData.hasScript(path)) {
         this.player.startScript(path);
         this.player.moveToStart();
         this.localData.savePage(this.player);
         jumped = true;
      }

      return jumped;
   }

   /**
    * Stores where to come back to and returns 24, the hidden-window state, for the caller to
    * assign to nextState.
    */
   private final int hideWindow(int returnState) {
      this.hideReturnState = returnState;
      return 24;
   }

   /**
    * Post-processes the state that screenUpdater.update() proposed in state 22, in a fixed order.
    * The skip frame counter ticks. A pending stop turns a skip step (25) into the reading state
    * 23. A blocking scene interrupts the mode and waits at 23. A scene jump re-enters 22. Only
    * when not skipping are timed waits and auto delays applied. Otherwise next is returned
    * unchanged.
    */
   private final int advanceScene(int next) {
      if(this.skipActive) {
         ++this.skipFrame;
         if(this.skipFrame >= this.skipFrameInterval) {
            this.skipFrame = 0;
         }
      }

      // The stop is only honoured when the proposed state is the skip step 25, so other proposals
      // pass through with stopRequested still set for state 22 to handle.
      if(this.stopRequested && next == 25) {
         this.stopMode();
         next = 23;
      }

      if(this.scene.hasBlockingState()) {
         this.interruptMode();
         next = 23;
      } else if(this.tryJump()) {
         next = 22;
      } else if(!this.skipActive) {
         // A non-negative waitType marks a timed scene: a positive value runs the animator for
         // that long, then either pauses at 23 (autoPlay in normal mode) or moves to the next
         // choice, returning to the title at the end of the script.
         if(this.scene.waitType >= 0) {
            this.player.paused = false;
            if(this.scene.waitType > 0) {
               this.animator.restart(this.scene.waitType, false);
               this.waitForTimer();
            }

            if(this.scene.autoPlay && this.getInputMode() == 0) {
               this.player.paused = true;
               next = 23;
            } else if(!this.player.advanceToNextChoice()) {
               next = this.returnToTitle();
            } else {
               next = 22;
            }
         } else if(this.getInputMode() == 1) {
            this.animator.restart(4500 - this.settings.getInt("t_a_s") * 800, true);
            this.waitForTimer();
         }
      }

      return next;
   }

   /**
    * Saves the current mode, then shows the tutorial preset for "u_t_t": 51 for values 1 or 2, 52
    * for 3 or 4, and 50 otherwise. Both answers lead to next, so the dialog is informational.
    */
   private final int showTutorial(int next) {
      this.settings.saveMode();
      int result;
      switch(this.settings.getInt("u_t_t")) {
      case 1:
      case 2:
         ChoiceMenu.loadPreset(51);
         result = this.showDialog(next, next);
         break;
      case 3:
      case 4:
         ChoiceMenu.loadPreset(52);
         result = this.showDialog(next, next);
         break;
      default:
         ChoiceMenu.loadPreset(50);
         result = this.showDialog(next, next);
         break;
      }

      return result;
   }

   /**
    * Shows the boot image, loads all script data and measures the load in milliseconds. When
    * ThemeCycle.enabled, the time is recorded as text such as "850 msec.". Tables and saved cursor
    * positions ("_SLCC", "_SLCE") are restored before the UI is attached, because attach needs the
    * loaded session. The return value lets state 1 pad the boot screen to one second.
    */
   private final int boot() throws IOException {
      this.board.setSlotText(0, 0, 30, "sys/boot.tcj");
      this.view.applyUserOption();
      this.view.drawView();
      long startTime = System.currentTimeMillis();
      this.scripts.load();
      int bootTime = (int)(System.currentTimeMillis() - startTime);
      if(ThemeCycle.enabled) {
         ConfigStore.set("boot_time", bootTime + " msec.");
      }

      this.view.reloadSettings(false);
      this.sound.applyVolume();
      this.globals = this.session.global;
      this.localData = this.session.local;
      this.readLog = this.session.shown;
      this.ui.modeCursor.setIndex(this.globals.getInt("_SLCC"));
      this.ui.configCursor.setIndex(this.globals.getInt("_SLCE"));
      this.ui.attach(this.session, this.player);
      // When ThemeCycle.title is set, a GET is sent and its body closed unread; an unknown host or
      // missing resource is rethrown so that state 1 can show its own error preset for each case.
      if(ThemeCycle.title != null) {
         try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(ThemeCycle.title)).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            connection.getInputStream().close();
            connection.disconnect();
         } catch (UnknownHostException e) {
            throw e;
         } catch (FileNotFoundException e) {
            throw e;
         }
      }

      return bootTime;
   }

   /**
    * Auto mode sets no skip flag, so advanceScene's auto-delay branch applies; returns 25 for the
    * skip-step state.
    */
   private final int startAuto() {
      this.inputMode = 1;
      return 25;
   }

   /**
    * The scene's sceneName serves as the jump target; a null or unknown name means no jump.
    */
   private final boolean tryJump() {
      return this.jumpTo(this.scene.sceneName);
   }

   /**
    * Stops any active mode first so that the read log is updated, then reloads local data and
    * flushes the session before returning title state 10.
    */
   private final int returnToTitle() {
      if(this.inputMode != 0) {
         this.stopMode();
      }

      this.localData.reload();
      this.session.flush();
      this.lastCaption = null;
      return 10;
   }

   /**
    * Gives a scene jump priority; otherwise advances to the next choice and saves the page, and at
    * the end of the script returns the title state from returnToTitle instead of 22.
    */
   private final int proceed() {
      int next = 22;
      if(!this.tryJump()) {
         if(this.player.advanceToNextChoice()) {
            this.localData.savePage(this.player);
         } else {
            next = this.returnToTitle();
         }
      }

      return next;
   }

   /**
    * Fallback for unhandled events: redraws without changing state.
    */
   private final void refreshUi() {
      this.view.drawView();
      this.ui.refresh();
   }

   public final int getInputMode() {
      return this.inputMode;
   }

   /**
    * Returns the dialog state 80 for callers to assign to nextState. Passing the same state twice,
    * as many callers do, makes a dialog whose answers both lead to one place.
    */
   final int showDialog(int yesState, int noState) {
      this.dialogYesState = yesState;
      this.dialogNoState = noState;
      return 80;
   }

   final void setInputMode(int inputMode) {
      this.inputMode = inputMode;
   }

   /**
    * Only chooses nextState from the current state and event.state; the entry work runs later in
    * advanceState. The dispatch label lets an inner case leave the whole switch. Unmatched events
    * either call refreshUi or leave nextState as it was.
    */
   final void handleEvent(Target event) {
      dispatch:
      switch(this.state) {
      case 10:
         switch(event.state) {
         case 10:
            this.activity.exitActivity();
            break;
         default:
            break;
         }
         break;
      // Title menus 11 and 12. New game skips the intro state 20 once "_MGMS" is set, and state 21
      // sets it on a fresh start. With saved progress and "o_c" true, a confirm dialog first
      // offers a way back to 11.
      case 11:
      case 12:
         switch(event.state) {
         case 1:
            this.startMode = 0;
            if(this.globals.isTrue("_MGMS")) {
               this.nextState = 21;
            } else {
               this.nextState = 20;
            }

            if(!this.localData.isFresh() && this.settings.isTrue("o_c")) {
               ChoiceMenu.loadPreset(40);
               this.nextState = this.showDialog(this.nextState, 11);
            }
            break;
         case 2:
            this.startMode = 1;
            this.nextState = 21;
            break;
         case 3:
            this.nextState = 50;
            this.view.reloadSettings(true);
            break;
         case 4:
            this.view.reloadSettings(true);
            this.nextState = 70;
            break;
         // Event 6 starts script (0,2) via startMode 3; it asks to confirm only when "o_c" is true
         // and local data is not fresh.
         case 6:
            this.startMode = 3;
            if(this.settings.isTrue("o_c")) {
               if(this.localData.isFresh()) {
                  this.nextState = 21;
                  break;
               }

               ChoiceMenu.loadPreset(40);
               this.nextState = this.showDialog(21, 12);
               break;
            }

            this.nextState = 21;
            break;
         case 7:
            this.activity.openUrl(ConfigStore.get("web"));
            this.refreshUi();
            break;
         // Help opens the configured external page when "help" is enabled and the in-app help
         // state 100 otherwise.
         case 8:
            if(ConfigStore.isEnabled("help")) {
               this.activity.openUrl(ConfigStore.get("help"));
               this.refreshUi();
               break;
            }

            this.nextState = 100;
            break;
         case 10:
            this.activity.exitActivity();
            break;
         case 12:
            this.nextState = 11;
            break;
         case 13:
            this.nextState = 12;
            break;
         case 34:
            this.nextState = 51;
            this.view.reloadSettings(true);
            break;
         case 110:
            this.nextState = 112;
            break;
         case 111:
            this.nextState = 113;
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      // While auto or skip runs, any event in these states only flags a stop; advanceScene or
      // state 22 performs it.
      case 22:
      case 25:
         if(this.isAutoOrSkip()) {
            this.stopRequested = true;
         }
         break;
      // Reading state 23 runs four passes over the event. Advance, skip and auto are ignored while
      // the scene blocks. Events that leave the text flush the session. Events that leave or exit
      // clear resumeSkip. The last pass chooses nextState.
      case 23:
         switch(event.state) {
         case 20:
         case 31:
         case 32:
            if(this.scene.hasBlockingState()) {
               this.refreshUi();
               break dispatch;
            }
            break;
         default:
            break;
         }

         switch(event.state) {
         case 10:
         case 21:
         case 22:
         case 30:
         case 31:
         case 32:
         case 40:
            this.session.flush();
            break;
         default:
            break;
         }

         switch(event.state) {
         case 9:
         case 10:
         case 21:
         case 22:
         case 30:
            this.resumeSkip = false;
            break;
         default:
            break;
         }

         switch(event.state) {
         case 9:
            this.nextState = this.screenUpdater.showChoiceMenu(this.state);
            break;
         // Leaving from reading asks first when "o_c" is true (preset 1 or 0 by "e_q_b"); yes
         // reaches state 2, which exits, and no returns to 23.
         case 10:
            if(this.settings.isTrue("o_c")) {
               ChoiceMenu.loadPreset(this.settings.isTrue("e_q_b") ? 1 : 0);
               this.nextState = this.showDialog(2, 23);
               break;
            }

            this.activity.exitActivity();
            break;
         case 20:
            this.nextState = this.proceed();
            break;
         // The log review 30 opens only when there is an earlier line to show.
         case 21:
            if(this.player.hasPrevious()) {
               this.nextState = 30;
               break;
            }

            this.refreshUi();
            break;
         case 22:
            this.nextState = 40;
            break;
         case 30:
            this.nextState = this.hideWindow(this.state);
            break;
         // Without "t_s_a", skip may start only if the next line (index + 1) is already in the
         // read log; otherwise the event just redraws.
         case 31: {
            boolean textSkip = this.settings.isTrue("t_s_a");
            if(!textSkip && !this.readLog.canShow(this.player.scriptName, this.player.index + 1)) {
               this.refreshUi();
               break;
            }

            this.sound.playEffect("sys/se/info.ogg");
            this.nextState = this.startSkip(textSkip);
            break;
         }
         case 32:
            this.nextState = this.startAuto();
            break;
         // A selection whose target names a script jumps there. Otherwise its index is stored in
         // local "RESULT" before advancing, so scripts can branch on it.
         case 40: {
            this.view.refreshScreen();
            String target = this.scene.getSelection(event.index).target;
            if(GameData.hasScript(target)) {
               this.player.startScript(target);
               this.localData.savePage(this.player);
               this.nextState = 22;
               break;
            }

            this.localData.putInt("RESULT", event.index);
            GameData.flush();
            if(this.player.advanceToNextChoice()) {
               this.nextState = 22;
               break;
            }

            this.nextState = this.returnToTitle();
            break;
         }
         default:
            this.refreshUi();
            break;
         }

         // With "e_a_s_l" at 1, moving on to an already-read line starts a plain skip at once;
         // nextState stays 22 because startSkip's result is ignored.
         if(this.nextState == 22 && this.settings.getInt("e_a_s_l") == 1 && this.readLog.canShow(this.player.scriptName, this.player.index + 1)) {
            this.startSkip(false);
         }
         break;
      // In the hidden-window state, event 10 restores controls and the bar and returns to
      // hideReturnState; any other event just redraws, so the window stays hidden.
      case 24:
         switch(event.state) {
         case 10:
            this.view.setControlsVisible(this.scene.isTextOnly(), this.scene.isAutoPlayable());
            this.view.setBarVisible(true);
            this.nextState = this.hideReturnState;
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      // Log review: stepping forward past the newest line ends the review via 33, while stepping
      // back beyond the first available choice only redraws.
      case 32:
         switch(event.state) {
         case 9:
            this.nextState = this.screenUpdater.showChoiceMenu(this.state);
            break;
         case 10:
            this.nextState = 33;
            break;
         case 20:
            if(this.player.stepForward()) {
               this.nextState = 31;
               break;
            }

            this.nextState = 33;
            break;
         case 21:
            if(this.player.retreatToPreviousChoice()) {
               this.nextState = 31;
               break;
            }

            this.refreshUi();
            break;
         case 30:
            this.nextState = this.hideWindow(this.state);
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      case 40:
         switch(event.state) {
         case 3:
            this.nextState = 50;
            break;
         case 4:
            this.nextState = 70;
            break;
         case 10:
            this.nextState = 23;
            break;
         case 11:
            if(this.settings.isTrue("o_c")) {
               ChoiceMenu.loadPreset(2);
               this.nextState = this.showDialog(10, 40);
               break;
            }

            this.nextState = 10;
            break;
         case 30:
            this.nextState = this.hideWindow(23);
            break;
         case 31:
            this.nextState = this.startSkip(this.settings.isTrue("t_s_a"));
            break;
         case 32:
            this.nextState = this.startAuto();
            break;
         // With "e_s_t" at 1 the slot list 53 opens directly. Otherwise the first save ("_GSVT"
         // unset and a manual slot available) marks "_GSVT" and asks preset 23, where yes
         // quick-saves (54) and no offers slot mode (55); later saves go straight to 54.
         case 33:
            if(this.settings.getInt("e_s_t") == 1) {
               this.sound.playEffect("sys/se/info.ogg");
               this.nextState = 53;
               break;
            }

            if(!this.globals.isTrue("_GSVT") && this.session.canStore(1)) {
               this.globals.putInt("_GSVT", 1);
               ChoiceMenu.loadPreset(23);
               this.nextState = this.showDialog(54, 55);
               break;
            }

            this.nextState = 54;
            break;
         case 34:
            this.ui.subCursor.reset();
            this.nextState = 51;
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      // Slot lists share one handler: state 51 moves subCursor and states 50 and 53 move
      // mainCursor. Back goes to menu 40 in game and to title 11 otherwise.
      case 50:
      case 51:
      case 53: {
         CursorIndex cursor;
         if(this.state == 51) {
            cursor = this.ui.subCursor;
         } else {
            cursor = this.ui.mainCursor;
         }

         switch(event.state) {
         case 3:
            this.nextState = 50;
            break;
         case 10:
            if(this.inGame) {
               this.nextState = 40;
               break;
            }

            this.nextState = 11;
            break;
         case 34:
            this.ui.subCursor.reset();
            this.nextState = 51;
            break;
         // The slot is selected before branching so that both the save and load paths act on it.
         // In save list 53, event 41 asks to overwrite when "o_c" is true. In 50 and 51 the game
         // loads through 52 with startMode 2, after a dialog naming the slot when "o_c" is true; a
         // no returns to the same list.
         case 41:
         case 42: {
            LocalTable slot = this.session.selectSlot(event.index);
            if(this.state == 53) {
               if(event.state == 41 && this.settings.isTrue("o_c")) {
                  ChoiceMenu.loadPreset(25);
                  this.nextState = this.showDialog(54, 53);
                  break;
               }

               this.nextState = 54;
               break;
            }

            this.startMode = 2;
            if(this.settings.isTrue("o_c")) {
               ChoiceMenu.show(2, 1, UiStrings.dialogSubjectLoad, slot.buildCaption(false) + UiStrings.dialogMessageLoad);
               this.nextState = this.showDialog(52, this.state);
               break;
            }

            this.sound.playEffect("sys/se/click.ogg");
            this.nextState = 52;
            break;
         }
         // Setting nextState to the current state makes advanceState re-enter with sameState true,
         // which repaints the list through handleTouch.
         case 60:
            cursor.setIndex(event.index);
            this.nextState = this.state;
            break;
         case 61:
            cursor.advance();
            this.nextState = this.state;
            break;
         case 62:
            cursor.retreat();
            this.nextState = this.state;
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      }
      // Gallery. Back jumps to the script named by the scene's last choice marker (state 63), or
      // goes to the title when there is none. An item is picked as event.index + page * 4, so item
      // 1 on page 2 selects choice 9.
      case 61:
         switch(event.state) {
         case 10:
            if(this.jumpTo(GameData.getScriptName(this.scene.lastChoiceMarker()))) {
               this.nextState = 63;
               break;
            }

            this.nextState = this.returnToTitle();
            break;
         case 48:
            this.scene.selectChoice(event.index + this.ui.pageCursor.getIndex() * 4);
            this.nextState = 62;
            break;
         case 60:
            this.ui.pageCursor.setIndex(event.index);
            this.nextState = 61;
            break;
         case 61:
            this.ui.pageCursor.advance();
            this.nextState = 61;
            break;
         case 62:
            this.ui.pageCursor.retreat();
            this.nextState = 61;
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      // Any event other than back steps to the next image of the item; once choiceCursor cannot
      // advance, a cancel sound plays and the gallery page 61 returns.
      case 62:
         switch(event.state) {
         case 10:
            this.nextState = 61;
            break;
         default:
            if(this.scene.choiceCursor.advance()) {
               this.sound.playEffect("sys/se/click.ogg");
               this.nextState = 62;
               break;
            }

            this.sound.playEffect("sys/se/cancel.ogg");
            this.nextState = 61;
            break;
         }
         break;
      // Config. Back stores modeCursor in "_SLCC" and flushes. When the mode is locked and "u_t_t"
      // is 1 to 4, a tutorial dialog is put in front of the return target.
      case 70:
         if(event.state == 10) {
            this.globals.putInt("_SLCC", this.ui.modeCursor.getIndex());
            this.session.flush();
            if(this.inGame) {
               this.nextState = 40;
            } else {
               this.nextState = 12;
            }

            if(this.settings.isModeLocked()) {
               switch(this.settings.getInt("u_t_t")) {
               case 1:
               case 2:
               case 3:
               case 4:
                  this.nextState = this.showTutorial(this.nextState);
                  break;
               default:
                  break;
               }
            }
            break;
         }

         if(event.state == 5) {
            this.session.flush();
            this.nextState = 72;
            break;
         }

         // The config screen stays in state 70 for every remaining event; tab events 50 to 53
         // select cursor pages 1, 0, 2 and 3.
         this.nextState = 70;
         switch(event.state) {
         case 50:
            this.ui.modeCursor.setIndex(1);
            break;
         case 51:
            this.ui.modeCursor.setIndex(0);
            break;
         case 52:
            this.ui.modeCursor.setIndex(2);
            break;
         case 53:
            this.ui.modeCursor.setIndex(3);
            break;
         default:
            this.ui.modeCursor.setIndex(this.ui.modeCursor.getIndex());
            switch(event.state) {
            // Shows the preset for page mode plus 50; page mode 2, for example, loads preset 52.
            case 44:
               ChoiceMenu.loadPreset(this.settings.getPageMode(false) + 50);
               this.settings.saveMode();
               this.nextState = this.showDialog(this.state, this.state);
               break;
            case 45:
               if(this.settings.isTrue("o_c")) {
                  ChoiceMenu.loadPreset(10);
                  this.nextState = this.showDialog(71, this.state);
                  break;
               }

               this.settings.reset();
               break;
            // Runs the settings question chain from state 15 and comes back to config 70 when it
            // ends.
            case 46:
               this.questionReturnState = 70;
               this.nextState = 15;
               break;
            // Remaining keys go to settings.onKey; on the title screen a "u_r" key also rebuilds
            // the title layout.
            default:
               this.settings.onKey(event);
               if(!this.inGame && event.label != null && event.label.equals("u_r")) {
                  this.screenUpdater.updateTitleLayout();
               }
               break;
            }
            break;
         }
         break;
      // Extended config keeps its state except on back, which stores configCursor in "_SLCE",
      // flushes and returns to 70. Setting changes are applied with rendering paused and then
      // redrawn.
      case 72:
         this.nextState = 72;
         switch(event.state) {
         case 10:
            this.globals.putInt("_SLCE", this.ui.configCursor.getIndex());
            this.session.flush();
            this.nextState = 70;
            break;
         case 60:
            this.ui.configCursor.setIndex(event.index);
            break;
         case 61:
            this.ui.configCursor.advance();
            break;
         case 62:
            this.ui.configCursor.retreat();
            break;
         default:
            this.ui.configCursor.setIndex(this.ui.configCursor.getIndex());
            this.view.pauseRender();
            this.settings.onKey(event);
            this.view.drawView();
            break;
         }
         break;
      // Dialog state. Multi-page menus: event 74 turns a page, events 71 and 75 go back a page,
      // and from the first page they answer no only when ChoiceMenu.ready and dialogNoState is
      // non-zero, otherwise they redraw. Event 10 answers no in mode 1 and falls through to the
      // back-a-page logic in other modes, and any other event answers yes.
      case 80:
         if(ChoiceMenu.isMulti()) {
            switch(event.state) {
            case 10:
               if(ChoiceMenu.mode == 1) {
                  this.nextState = this.dialogNoState;
                  break dispatch;
               }
               break;
            case 71:
            case 75:
               break;
            case 74:
               ChoiceMenu.next();
               this.nextState = 80;
               break dispatch;
            default:
               this.nextState = this.dialogYesState;
               break dispatch;
            }

            if(!ChoiceMenu.hasPrevious() && this.dialogNoState != 0) {
               if(ChoiceMenu.ready) {
                  this.nextState = this.dialogNoState;
                  break;
               }

               this.refreshUi();
               break;
            }

            ChoiceMenu.previous();
            this.nextState = 80;
            break;
         }

         // Single-page menus: event 10 means yes at level 0 (only once ready) and no at levels 1
         // and 2; events 71 and 73 mean no and every other event means yes.
         switch(event.state) {
         case 10:
            switch(ChoiceMenu.level) {
            case 0:
               if(ChoiceMenu.ready) {
                  this.nextState = this.dialogYesState;
                  break;
               }

               this.refreshUi();
               break;
            case 1:
            case 2:
               this.nextState = this.dialogNoState;
               break;
            default:
               this.refreshUi();
               break;
            }
            break;
         case 71:
         case 73:
            this.nextState = this.dialogNoState;
            break;
         default:
            this.nextState = this.dialogYesState;
            break;
         }
         break;
      // After the text input closes, a result is either confirmed (83 stores it, 81 re-opens
      // input) or stored directly. With no result, preset 60 is shown and input re-opens through
      // 81.
      case 82:
         if(InputDialogWorker.hasResult()) {
            if(this.settings.isTrue("o_c")) {
               ChoiceMenu.show(2, 2, UiStrings.dialogSubjectUIInputConfirm, "\"" + InputDialogWorker.getResult() + "\" " + UiStrings.dialogMessageUIInputConfirm);
               this.nextState = this.showDialog(83, 81);
               break;
            }

            this.nextState = 83;
            break;
         }

         ChoiceMenu.loadPreset(60);
         this.nextState = this.showDialog(81, 81);
         break;
      // Help pages. Event 100 opens the preset at ButtonSet.gridIndices[page][button] and returns
      // to help; events 101 to 103 jump to pages 0 to 2.
      case 100:
         this.nextState = 100;
         switch(event.state) {
         case 10:
            this.nextState = this.helpFromLoad ? 12 : 11;
            break;
         case 61:
            this.ui.helpCursor.advance();
            this.nextState = this.state;
            break;
         case 62:
            this.ui.helpCursor.retreat();
            this.nextState = this.state;
            break;
         case 100:
            ChoiceMenu.loadPreset(ButtonSet.gridIndices[this.ui.helpCursor.getIndex()][event.index]);
            this.nextState = this.showDialog(this.state, this.state);
            break;
         case 101:
            this.ui.helpCursor.setIndex(0);
            break;
         case 102:
            this.ui.helpCursor.setIndex(1);
            break;
         case 103:
            this.ui.helpCursor.setIndex(2);
            break;
         default:
            this.refreshUi();
            break;
         }
         break;
      // Blocked-page state: event 10 goes to the title, event 20 retries through state 22 and its
      // ticket check, and anything else stays.
      case 110:
         switch(event.state) {
         case 10:
            this.nextState = 10;
            break;
         case 20:
            this.nextState = 22;
            break;
         default:
            this.nextState = 110;
            break;
         }
         break;
      // Web states 111 to 113 all return to resumeState on any event.
      case 111:
         this.nextState = this.resumeState;
         break;
      case 112:
         this.nextState = this.resumeState;
         break;
      case 113:
         this.nextState = this.resumeState;
         break;
      default:
         break;
      }
   }

   /**
    * Auto or skip is stopped by any key, and credits playback (mode 4) takes any key as a skip
    * request when allowed. Otherwise keys 2 and 3 may end in postBack, which posts TYPE_10 with an
    * optional cancel sound. Keys 4 and 5 act according to "e_v_k".
    */
   final void handleKey(int key) {
      boolean postBack = false;
      boolean playCancel = true;
      if(this.isAutoOrSkip()) {
         this.requestStop();
      } else if(this.inputMode == 4) {
         if(this.screenUpdater.isCreditsSkippable()) {
            this.sound.playEffect("sys/se/cancel.ogg");
            this.screenUpdater.waiting = true;
         }
      } else {
         switch(key) {
         // After the swap below: in state 23 TYPE_10 is posted with no cancel sound; in state 80
         // before ChoiceMenu.ready nothing is posted and no sound plays; in other states the sound
         // plays and TYPE_10 is posted.
         case 2: {
            switch(this.state) {
            case 23:
               break;
            case 80:
               if(!ChoiceMenu.ready) {
                  playCancel = false;
                  postBack = true;
                  break;
               }
            default:
               postBack = true;
               break;
            }

            this.loop.markInputTime();
            // the two flags trade places here
            boolean swap = postBack;
            postBack = playCancel;
            playCancel = swap;
            break;
         }
         // The action depends on "e_m_k": 0 opens load or config from the title, the menu from
         // reading, or backs out elsewhere; 1 hides the window; 2 asks to skip; 3 toggles "o_c_v";
         // 4 toggles "s_m"; 5 posts TYPE_20.
         case 3:
            menuKey:
            switch(this.settings.getInt("e_m_k")) {
            case 0:
               switch(this.state) {
               case 11:
                  this.sound.playEffect("sys/se/info.ogg");
                  this.nextState = 50;
                  break;
               case 12:
                  this.sound.playEffect("sys/se/info.ogg");
                  this.nextState = 70;
                  break;
               case 23:
                  this.sound.playEffect("sys/se/info.ogg");
                  this.loop.postEvent(StyleKeys.TYPE_22);
                  break;
               case 24:
               case 40:
               case 50:
               case 51:
               case 70:
               case 72:
               case 100:
                  postBack = true;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               switch(this.state) {
               case 23:
               case 32:
                  this.sound.playEffect("sys/se/info.ogg");
                  this.loop.postEvent(StyleKeys.TYPE_30);
                  break;
               case 24:
                  postBack = true;
                  break;
               default:
                  break;
               }
               break;
            case 2:
               switch(this.state) {
               case 23:
                  if(!this.scene.hasBlockingState()) {
                     this.loop.postEvent(StyleKeys.TYPE_31);
                  }
                  break;
               default:
                  break;
               }
               break;
            case 3:
               switch(this.state) {
               case 23:
               case 24:
               case 32:
                  if(this.settings.toggle("o_c_v")) {
                     this.sound.playEffect("sys/se/info.ogg");
                  } else {
                     this.sound.playEffect("sys/se/cancel.ogg");
                  }

                  this.view.reloadSettings(true);
                  this.view.drawView();
                  break;
               default:
                  break;
               }
               break;
            case 4: {
               this.settings.toggle("s_m");
               this.sound.applyVolume();
               this.sound.playEffect("sys/se/cancel.ogg");
               if(this.state == 70) {
                  this.ui.modeCursor.setIndex(this.ui.modeCursor.getIndex());
                  this.nextState = this.state;
               }
               break;
            }
            // Case 5 posts TYPE_20 only in review state 32 or in reading state 23 when the scene
            // does not block; every other state leaves through the menuKey label without posting.
            case 5:
               switch(this.state) {
               case 23:
                  if(!this.scene.hasBlockingState()) {
                     break;
                  }
                  break menuKey;
               case 32:
                  break;
               default:
                  break menuKey;
               }

               this.loop.postEvent(StyleKeys.TYPE_20);
               break;
            default:
               break;
            }

            this.loop.markInputTime();
            break;
         case 4:
         case 5: {
            boolean up;
            if(key == 4) {
               up = true;
            } else {
               up = false;
            }

            // "e_v_k" 1 changes "s_m_v" by one step through ConfigTable.clamp, and plays the click
            // and re-applies volume only if the value changed, so nothing happens at the limit.
            // Values 2 and 3 post TYPE_21 for up and TYPE_20 for down in states 23 and 32, with 3
            // swapping the direction. Other values ignore the key.
            volumeKey: {
               switch(this.settings.getInt("e_v_k")) {
               case 1: {
                  int volume = this.settings.getInt("s_m_v");
                  this.settings.putInt("s_m_v", ConfigTable.clamp((up ? 1 : -1) + volume, 5, false));
                  if(volume != this.settings.getInt("s_m_v")) {
                     this.sound.applyVolume();
                     this.sound.playEffect("sys/se/click.ogg");
                     if(this.state == 70) {
                        this.ui.modeCursor.setIndex(this.ui.modeCursor.getIndex());
                        this.nextState = this.state;
                     }
                  }
                  break volumeKey;
               }
               case 2:
                  break;
               case 3:
                  if(up) {
                     up = false;
                     break;
                  }

                  up = true;
                  break;
               default:
                  break volumeKey;
               }

               switch(this.state) {
               case 23:
               case 32:
                  this.loop.postEvent(up ? StyleKeys.TYPE_21 : StyleKeys.TYPE_20);
                  break;
               default:
                  break;
               }
            }

            this.loop.markInputTime();
            break;
         }
         default:
            break;
         }

         // Reached only when neither auto, skip nor credits playback took the key, so a key that
         // stops a skip never also posts TYPE_10.
         if(postBack) {
            if(playCancel) {
               this.sound.playEffect("sys/se/cancel.ogg");
            }

            this.loop.postEvent(StyleKeys.TYPE_10);
         }
      }
   }

   /**
    * True for auto (1) and both skip kinds (2 and 3); normal (0) and mode 4 give false.
    */
   public final boolean isAutoOrSkip() {
      boolean active;
      switch(this.inputMode) {
      case 1:
      case 2:
      case 3:
         active = true;
         break;
      default:
         active = false;
         break;
      }

      return active;
   }

   final boolean isSkipping() {
      return this.skipActive;
   }

   /**
    * Sets screenUpdater.waiting and flushes the session only in title, play and menu states, where
    * progress may have changed.
    */
   public final void requestRefresh() {
      this.screenUpdater.waiting = true;
      switch(this.state) {
      case 10:
      case 11:
      case 12:
      case 22:
      case 23:
      case 25:
      case 40:
         this.session.flush();
         break;
      default:
         break;
      }
   }

   /**
    * Event used when input is absent: in states 23 and 32 with "u_t_t" at 0, 3 or 4, reading
    * advances with TYPE_20 and review leaves with TYPE_10; gallery view 62 steps with TYPE_20;
    * other cases give null.
    */
   public final Target getDefaultEvent() {
      switch(this.state) {
      case 23:
      case 32:
         switch(this.settings.getInt("u_t_t")) {
         case 0:
         case 3:
         case 4:
            return this.state == 23 ? StyleKeys.TYPE_20 : StyleKeys.TYPE_10;
         default:
            return null;
         }
      case 62:
         return StyleKeys.TYPE_20;
      default:
         break;
      }

      return null;
   }

   /**
    * Callers keep calling advanceState while this holds, since entry work can queue another state.
    */
   final boolean hasPendingState() {
      return this.nextState != 0;
   }

   /**
    * Commits nextState, clears it and runs entry work. previousState changes only on a real
    * change, so re-entering a state keeps the earlier predecessor and entry branches can tell a
    * repaint (sameState) from an arrival. Rendering is paused before entry work, and input
    * handling is turned off unless "e_m_a" is true.
    */
   final void advanceState() {
      boolean sameState;
      if(this.nextState == this.state) {
         sameState = true;
      } else {
         sameState = false;
      }

      if(!sameState) {
         this.previousState = this.state;
         this.state = this.nextState;
      }

      this.nextState = 0;
      this.loop.markInputTime();
      this.view.pauseRender();
      this.inputHandler.updateState(sameState);
      if(!this.settings.isTrue("e_m_a")) {
         this.inputHandler.active = false;
      }

      // The title setup state 10 always moves on to menu 11 without waiting for input.
      if(this.state == 10) {
         this.screenUpdater.showTitle();
         this.nextState = 11;
      } else {
         // Returning from a dialog only hides it and skips the list refresh below, so slot cursors
         // keep their position.
         if(this.previousState == 80) {
            this.view.hideDialog();
         } else if(!sameState) {
            switch(this.state) {
            // Save and load lists refresh the manual slots. With "e_s_t" at 1 the list has 10
            // entries and restores the cursor from "_SLSL"; otherwise the cursor resets.
            case 50:
            case 53: {
               this.session.refreshActive(1);
               if(this.settings.getInt("e_s_t") == 1) {
                  this.ui.mainCursor.setCount(10);
                  this.ui.mainCursor.setIndex(this.globals.getInt("_SLSL"));
                  break;
               }

               this.ui.mainCursor.reset();
               break;
            }
            case 51:
               this.session.refreshActive(2);
               break;
            default:
               break;
            }
         }

         this.view.onStateChange(this.state);
         this.ui.onGameCycleChange(this.state);
         stateEntry:
         switch(this.state) {
         // With "e_q_b" true and saved progress, boot resumes the game directly. Otherwise the
         // boot screen is held until one second has passed (a 400 ms load waits another 600 ms)
         // and the title follows. A "web_new" popup can be put in front of either target through
         // state 111.
         case 1:
            try {
               int bootTime = this.boot();
               if(this.settings.isTrue("e_q_b") && !this.localData.isFresh()) {
                  this.startMode = 1;
                  this.nextState = 21;
               } else {
                  if(bootTime < 1000) {
                     this.view.resumeRender();
                     this.animator.restart(1000 - bootTime, true);
                     this.waitForTimer();
                  }

                  this.nextState = 10;
               }

               if(ConfigStore.isEnabled("web_new") && this.globals.isTrue("_MGMS") && this.service.isActive() && this.service.popupHandler.isAllowed(ConfigStore.get("web_new"))) {
                  this.resumeState = this.nextState;
                  this.nextState = 111;
               }
               break;
            } catch (UnknownHostException e) {
               ChoiceMenu.loadPreset(-2);
               this.nextState = this.showDialog(2, 2);
               break;
            } catch (FileNotFoundException e) {
               ChoiceMenu.loadPreset(-3);
               this.nextState = this.showDialog(2, 2);
               break;
            } catch (IOException e) {
               ChoiceMenu.loadPreset(-1);
               this.nextState = this.showDialog(2, 2);
               break;
            }
         case 2:
            this.activity.exitActivity();
            break;
         // Title menus reset inGame and remember themselves in resumeState. Arrivals from load,
         // config or help use the confirm-style input transition.
         case 11:
         case 12:
            this.resumeState = this.state;
            this.inGame = false;
            this.view.reloadSettings(false);
            this.view.hideTopBar();
            this.view.refreshScreen();
            switch(this.previousState) {
            case 50:
            case 70:
            case 100:
               this.inputHandler.onConfirm(true);
               break;
            default:
               this.inputHandler.onConfirm(false);
               break;
            }

            this.refreshUi();
            break;
         // New game setup: yes runs the settings questions (15) ending at game start 21, and no
         // goes straight to the greeting 18.
         case 13:
            ChoiceMenu.loadPreset(3);
            this.questionReturnState = 21;
            this.nextState = this.showDialog(15, 18);
            break;
         case 15:
            this.view.reloadSettings(true);
            this.view.showTitle(UiStrings.topInfoUISetting, true);
            ChoiceMenu.loadPreset(4);
            ChoiceMenu.setIndex(this.settings.getPageMode(false));
            this.nextState = this.showDialog(16, 16);
            break;
         // Category 0 skips the second question; categories 1 and 2 ask with presets 5 and 6, and
         // no goes back to 15.
         case 16:
            this.settings.category = ChoiceMenu.getIndex();
            if(this.settings.category == 0) {
               this.nextState = 17;
               break;
            }

            this.view.showTitle(UiStrings.topInfoUISetting2, true);
            if(this.settings.category == 1) {
               ChoiceMenu.loadPreset(5);
            } else {
               ChoiceMenu.loadPreset(6);
            }

            ChoiceMenu.setIndex(this.settings.getPageMode(true));
            this.nextState = this.showDialog(17, 15);
            break;
         // Applies the chosen direction. A normal return happens only when the mode is unlocked
         // and the chain did not start at new game. Otherwise the tutorial is shown, and for new
         // game its answers are redirected to the greeting 18 by a second showDialog that keeps
         // the preset just loaded.
         case 17:
            this.settings.direction = ChoiceMenu.getIndex();
            this.settings.applyMode();
            ChoiceMenu.clear();
            if(!this.settings.isModeLocked() && this.questionReturnState != 21) {
               this.nextState = this.questionReturnState;
               break;
            }

            this.nextState = this.showTutorial(this.questionReturnState);
            ChoiceMenu.ready = false;
            if(this.questionReturnState == 21) {
               this.nextState = this.showDialog(18, 18);
            }
            break;
         case 18:
            ChoiceMenu.clear();
            ChoiceMenu.setup(0, 0, UiStrings.dialogSubjectSceneGreeting, null, UiAssetPaths.caseTouchType3Image);
            ChoiceMenu.ready = false;
            this.nextState = this.showDialog(21, 21);
            break;
         case 20:
            this.view.reloadSettings(true);
            this.view.reset();
            ChoiceMenu.loadPreset(30);
            this.nextState = this.showDialog(13, 11);
            break;
         // Starts play. Sound, animation and session state are reset first so that nothing from a
         // previous game leaks into the script chosen by startMode.
         case 21:
            this.sound.stop();
            this.animator.clear();
            this.session.resetAll();
            this.resumeSkip = false;
            this.savedInputMode = 0;
            GameData.flush();
            switch(this.startMode) {
            case 0:
               this.resumingSave = false;
               this.globals.putInt("_MGMS", 1);
               this.localData.reload();
               this.player.startScript(GameData.getString(0, 1));
               this.player.moveToStart();
               this.player.clearLog();
               break;
            case 1:
            case 2:
               this.resumingSave = true;
               // Resume reads the script number "_sctb" and page "_scpg" from local data; any
               // failure returns to the title, and a quick resume (mode 1) also reloads local
               // data.
               try {
                  this.player.startScript(GameData.getString(3, this.localData.getInt("_sctb")));
                  this.player.seekTo(this.localData.getInt("_scpg"));
                  this.player.clearLog();
                  break;
               } catch (Exception e) {
                  if(this.startMode == 1) {
                     this.localData.reload();
                  }

                  this.nextState = 10;
                  break stateEntry;
               }
            case 3:
               this.resumingSave = false;
               this.localData.reload();
               this.player.startScript(GameData.getString(0, 2));
               this.player.moveToStart();
               break;
            default:
               break;
            }

            GameData.flush();
            this.view.reloadSettings(true);
            this.board.resetAll();
            this.view.setHighlight(1, 1000);
            this.waitForTimer();
            this.session.flush();
            this.nextState = 22;
            break;
         // Scripts listed in ConfigStore.ticket need permission from pageHandler; when it is
         // refused, autosave is turned off, any mode stops and state 110 shows the page.
         case 22: {
            if(ConfigStore.ticket.hasEntry(this.player.scriptName)) {
               if(!this.service.pageHandler.isPageAllowed(ConfigStore.ticket.lookup(this.player.scriptName))) {
                  this.localData.autoSave = false;
                  this.stopMode();
                  this.nextState = 110;
                  break;
               }

               this.localData.autoSave = true;
            } else {
               this.localData.autoSave = true;
            }

            if(this.scene.scriptLabel != null) {
               this.activity.openUrl(this.scene.scriptLabel);
            }

            // A pending stop wins. Otherwise a mode interrupted by a blocking scene resumes: auto
            // only if "e_a_k" is true, skip only if "e_s_k" is true and the text-skip setting
            // still matches the interrupted kind.
            if(this.stopRequested) {
               this.stopMode();
            } else if(this.resumeSkip) {
               this.resumeSkip = false;
               switch(this.savedInputMode) {
               case 1:
                  if(this.settings.isTrue("e_a_k")) {
                     this.startAuto();
                  }
                  break;
               case 2:
               case 3: {
                  boolean textSkip = this.settings.isTrue("t_s_a");
                  if(this.settings.isTrue("e_s_k") && textSkip == this.resumeTextSkip) {
                     this.startSkip(textSkip);
                  }
                  break;
               }
               default:
                  break;
               }
            }

            if(!this.skipActive) {
               this.view.refreshScreen();
            }

            this.ui.gameRunning = true;
            // silent is read before advanceScene because the update can change the scene; silent
            // scenes then pass their next state through showListMenu.
            boolean silent = this.scene.silent;
            this.nextState = this.advanceScene(this.screenUpdater.update());
            if(silent) {
               this.nextState = this.screenUpdater.showListMenu(this.nextState);
            }
            break;
         }
         // Reading state. Saves the page on every arrival. Scenes with selections autosave to slot
         // type 2 unless noSkip is set or a save was just resumed. Text input (81), choices (60)
         // and silent scenes (proceed) leave at once.
         case 23:
            this.inGame = true;
            this.localData.savePage(this.player);
            this.view.setControlsVisible(this.scene.isTextOnly(), this.scene.isAutoPlayable());
            if(this.scene.hasSelections()) {
               this.view.prepareSelections();
               if(this.scene.speakerName == null) {
                  this.view.showTitle(UiStrings.topInfoSelection, false);
               } else {
                  this.view.showTitle(this.scene.speakerName, false);
               }

               if(!this.resumingSave) {
                  if(!this.scene.noSkip) {
                     this.saveGame(2, false);
                  }

                  this.session.flush();
               }
            }

            this.resumingSave = false;
            if(this.scene.hasInputText()) {
               this.resumeSkip = false;
               InputDialogWorker.setup(this.scene.inputText, this.scene.inputDefault, this.scene.inputMaxLength);
               this.nextState = 81;
               break;
            }

            if(this.scene.hasChoices()) {
               this.resumeSkip = false;
               this.nextState = 60;
               break;
            }

            if(this.scene.silent) {
               this.nextState = this.proceed();
               break;
            }

            switch(this.previousState) {
            case 40:
            case 80:
               this.inputHandler.onConfirm(true);
               break;
            default:
               // From ordinary arrivals the session is flushed every 20 lines, for example at
               // index 40, to limit lost progress.
               if(this.player.index % 20 == 0) {
                  this.session.flush();
               }
               break;
            }

            this.refreshUi();
            break;
         case 24:
            this.view.setControlsVisible(false, false);
            this.view.setBarVisible(false);
            this.inputHandler.onConfirm(this.previousState == 40);
            this.refreshUi();
            this.loop.markInputTime();
            break;
         // Skip step. Interactive scenes end the skip. A line that is not in the read log ends it
         // with a cancel sound and switches to auto when autoAfterSkip is set. Otherwise the title
         // shows the voiceId or the skip caption. The read check uses the index after proceed, so
         // it tests the line just reached.
         case 25:
            this.nextState = this.proceed();
            if(this.skipActive) {
               if(this.scene.interactive) {
                  this.stopMode();
                  this.resumeSkip = false;
                  this.autoAfterSkip = false;
                  break;
               }

               if(!this.readLog.canShow(this.player.scriptName, this.player.index)) {
                  this.stopMode();
                  this.sound.playEffect("sys/se/cancel.ogg");
                  if(this.autoAfterSkip) {
                     this.autoAfterSkip = false;
                     this.startAuto();
                  }
                  break;
               }

               if(this.scene.voiceId == null) {
                  this.view.setTitle(UiStrings.topInfoSkip);
                  break;
               }

               this.view.setTitle(this.scene.voiceId);
               break;
            }

            // Auto-mode steps save the page unless they reached the title; with "e_a_s_l" at 2 a
            // read next line starts a plain skip that remembers to fall back to auto.
            if(this.nextState != 10) {
               this.localData.savePage(this.player);
               if(this.settings.getInt("e_a_s_l") == 2 && this.readLog.canShow(this.player.scriptName, this.player.index + 1)) {
                  this.autoAfterSkip = true;
                  this.startSkip(false);
               }
            }
            break;
         case 30:
            this.sound.playEffect("sys/se/info.ogg");
            this.player.beginReview();
            this.view.flushScreen();
            this.view.setControlsVisible(this.scene.isTextOnly(), this.scene.isAutoPlayable());
            this.view.showTitle(UiStrings.topInfoLog, true);
            this.nextState = 31;
            break;
         // renderForFade picks the state after the fade, so the review reaches 32 through it.
         case 31:
            this.nextState = this.screenUpdater.renderForFade(false);
            break;
         case 32:
            if(this.previousState != 31) {
               this.screenUpdater.renderForFade(true);
            }

            this.refreshUi();
            break;
         // Ends review by rebuilding the current screen with a 200 ms highlight, waiting for it,
         // then going back to reading 23.
         case 33:
            this.player.endReview();
            this.view.showHistory();
            this.view.setControlsVisible(this.scene.isTextOnly(), this.scene.isAutoPlayable());
            this.view.refreshScreen();
            this.screenUpdater.renderForFade(true);
            this.view.setHighlight(1, 200);
            this.screenUpdater.showCharacterImage(true);
            this.waitForTimer();
            this.nextState = 23;
            break;
         case 40:
            this.view.showTitle(UiStrings.topInfoMenu, true);
            this.view.showBottomBar();
            this.view.setControlsVisible(false, false);
            if(this.previousState == 23) {
               this.inputHandler.onCancel(true);
            } else {
               this.inputHandler.onSkip(true);
            }

            this.refreshUi();
            break;
         // Arrival animates via onCancel; re-entry from a cursor change repaints the list through
         // handleTouch.
         case 50:
         case 53: {
            boolean loading = this.state == 50;
            this.view.showTitle(loading ? UiStrings.topInfoLoad : UiStrings.topInfoSave, true);
            this.view.showBottomBar();
            if(sameState) {
               this.inputHandler.handleTouch(this.ui.mainCursor);
            } else {
               this.inputHandler.onCancel(true);
            }

            this.refreshUi();
            break;
         }
         case 51:
            this.view.showTitle(UiStrings.topInfoHistory, true);
            this.view.showBottomBar();
            if(sameState) {
               this.inputHandler.handleTouch(this.ui.subCursor);
            } else {
               this.inputHandler.onCancel(true);
            }

            this.refreshUi();
            break;
         // Loads the slot chosen in the list; the game starts through state 21 using the startMode
         // 2 set by the list handler.
         case 52:
            this.session.loadCurrent();
            this.nextState = 21;
            break;
         // With "e_s_t" at 1 the save goes into the selected slot and the cursor is stored in
         // "_SLSL"; otherwise a new slot is written. The result is reported by dialog when "o_c"
         // is true, otherwise by an alert sound.
         case 54: {
            int result;
            if(this.settings.getInt("e_s_t") == 1) {
               result = this.saveGame(1, true);
               this.globals.putInt("_SLSL", this.ui.mainCursor.getIndex());
            } else {
               result = this.saveGame(1, false);
            }

            if(this.settings.isTrue("o_c")) {
               switch(result) {
               case 1:
                  ChoiceMenu.loadPreset(20);
                  break;
               case 2:
                  ChoiceMenu.loadPreset(20);
                  break;
               case 3:
                  ChoiceMenu.loadPreset(20);
                  break;
               default:
                  ChoiceMenu.loadPreset(22);
                  break;
               }

               this.nextState = this.showDialog(23, 23);
               break;
            }

            this.sound.playEffect("sys/se/alert.ogg");
            this.nextState = 23;
            break;
         }
         // Declining the first quick save resets "_GSVT" and offers slot mode; accepting (56)
         // turns on "e_s_t" and opens the save list 53.
         case 55:
            this.globals.putInt("_GSVT", 0);
            ChoiceMenu.loadPreset(24);
            this.nextState = this.showDialog(56, 40);
            break;
         case 56:
            this.globals.putInt("_GSVT", 1);
            this.settings.putInt("e_s_t", 1);
            this.nextState = 53;
            break;
         case 60:
            this.ui.updateGalleryPages();
            this.view.setControlsVisible(false, false);
            this.nextState = 61;
            break;
         // Re-entry only repaints. Coming back from item view 62 restores the scene's background
         // and music (stopping music when there is none) before the page is shown.
         case 61:
            if(sameState) {
               this.inputHandler.handleTouch(this.ui.pageCursor);
            } else {
               this.view.showTitle(UiStrings.topInfoGallery, true);
               this.view.showBottomBar();
               this.board.clearSlot(0, 1);
               this.board.resetRow(1);
               this.board.resetRow(2);
               this.board.resetRow(3);
               this.board.resetRow(4);
               if(this.previousState == 62) {
                  PositionCalculator.select(this.scene.bgIndex);
                  this.board.setSlotText(0, 0, 1, this.scene.bgPath);
                  if(this.scene.bgmPath == null) {
                     this.sound.stop();
                  } else {
                     this.sound.setMusic(this.scene.bgmPath);
                  }

                  this.inputHandler.onConfirm(true);
               } else {
                  this.inputHandler.onDismiss(true);
               }
            }

            this.refreshUi();
            break;
         // The item's entry at the cursor is an image id: index 0 replaces the base slot and sets
         // the position, while later indexes overlay slot 1. A non-null item.text is played as
         // music.
         case 62: {
            this.view.refreshScreen();
            ScriptEntry item = this.scene.currentChoice();
            int selected = this.scene.choiceCursor.getIndex();
            int imageId = (Integer)item.items.get(selected);
            if(selected == 0) {
               PositionCalculator.select(imageId);
               this.board.setSlotText(0, 0, 1, GameData.getString(4, imageId));
            } else {
               this.board.setSlotText(0, 1, 1, GameData.getString(4, imageId));
            }

            if(item.text != null) {
               this.sound.setMusic(item.text);
            }

            this.inputHandler.onConfirm(true);
            this.refreshUi();
            break;
         }
         // Leaving the gallery clears the board and discards the scene before play continues in 22
         // on the script jumped to.
         case 63:
            this.board.resetAll();
            this.scene.discard();
            this.inputHandler.onConfirm(true);
            this.nextState = 22;
            break;
         // Coming back from reset states 71 and 73 flushes the screen, from extended config uses
         // onSkip, and from elsewhere uses onCancel.
         case 70:
            this.view.showTitle(UiStrings.topInfoConfig, true);
            this.view.showBottomBar();
            if(sameState) {
               this.inputHandler.handleTouch(this.ui.modeCursor);
            } else {
               switch(this.previousState) {
               case 71:
               case 73:
                  this.view.flushScreen();
                  break;
               case 72:
                  this.inputHandler.onSkip(true);
                  break;
               default:
                  this.inputHandler.onCancel(true);
                  break;
               }
            }

            this.refreshUi();
            break;
         case 71:
            this.view.showHistory();
            this.settings.reset();
            this.nextState = 70;
            break;
         case 72:
            this.view.showTitle(UiStrings.topInfoConfigEx, true);
            this.view.showBottomBar();
            if(sameState) {
               this.inputHandler.handleTouch(this.ui.configCursor);
            } else {
               this.inputHandler.onCancel(true);
            }

            this.refreshUi();
            break;
         // Resets four extended settings to fixed values and returns to 72, confirming with preset
         // 12 when "o_c" is true.
         case 73:
            this.view.showHistory();
            this.settings.putInt("t_s", 5);
            this.settings.putInt("o_v", 0);
            this.settings.putInt("e_m_a", 0);
            this.settings.putInt("e_s_a", 0);
            if(this.settings.isTrue("o_c")) {
               ChoiceMenu.loadPreset(12);
               this.nextState = this.showDialog(72, 72);
               break;
            }

            this.nextState = 72;
            break;
         // The sound is chosen by ChoiceMenu.kind and plays only on arrival, so page turns that
         // re-enter state 80 stay silent; any voice is stopped first.
         case 80:
            if(!sameState) {
               this.sound.stopVoice();
               switch(ChoiceMenu.kind) {
               case 0:
               case 2:
                  this.sound.playEffect("sys/se/alert.ogg");
                  break;
               case 1:
                  this.sound.playEffect("sys/se/fail.ogg");
                  break;
               default:
                  this.sound.playEffect("sys/se/info.ogg");
                  break;
               }
            }

            this.view.showDialog();
            this.view.setControlsVisible(false, false);
            this.inputHandler.onDismiss(true);
            this.refreshUi();
            break;
         // Draws once without controls, then moves to 82, which pauses rendering and starts the
         // activity's input dialog; its result is read when state 82 next gets an event.
         case 81:
            this.view.setControlsVisible(false, false);
            this.view.drawView();
            this.nextState = 82;
            break;
         case 82:
            this.view.pauseRender();
            this.sound.playEffect("sys/se/alert.ogg");
            this.activity.startInputDialog();
            break;
         // The input goes to an existing global string named by scene.inputType (flushed at once),
         // else to an existing local string of that name, else to local "INPUT".
         case 83:
            if(this.globals.hasString(this.scene.inputType)) {
               this.globals.putString(this.scene.inputType, InputDialogWorker.getResult());
               this.session.flush();
            } else if(this.localData.hasString(this.scene.inputType)) {
               this.localData.putString(this.scene.inputType, InputDialogWorker.getResult());
            } else {
               this.localData.putString("INPUT", InputDialogWorker.getResult());
            }

            GameData.flush();
            this.nextState = this.proceed();
            break;
         // Opening help from the title animates via onCancel; other arrivals flush the screen.
         case 100:
            if(!sameState && this.previousState != 80) {
               // Remembers whether help was opened from state 12, so that leaving help returns
               // there instead of to 11; coming back from a help dialog keeps it.
               this.helpFromLoad = this.previousState == 12;
            }

            this.view.reloadSettings(true);
            this.view.showTitle(UiStrings.topInfoHelp, true);
            this.view.showBottomBar();
            if(sameState) {
               this.inputHandler.handleTouch(this.ui.helpCursor);
            } else {
               switch(this.previousState) {
               case 11:
               case 12:
                  this.inputHandler.onCancel(true);
                  break;
               default:
                  this.view.flushScreen();
                  break;
               }
            }

            this.refreshUi();
            break;
         // The web states set activity.hasPendingEvent and hand over to the service handlers; the
         // events that come back are routed by handleEvent.
         case 110:
            this.activity.hasPendingEvent = true;
            this.service.pageHandler.loadPage(ConfigStore.ticket.lookup(this.player.scriptName));
            break;
         case 111:
            this.activity.hasPendingEvent = true;
            this.service.popupHandler.onMessage(ConfigStore.get("web_new"));
            break;
         case 112:
            this.activity.hasPendingEvent = true;
            this.service.popupHandler.onClose(ConfigStore.get("web_list"));
            break;
         case 113:
            this.activity.hasPendingEvent = true;
            this.service.statusHandler.start();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Saves the mode for a later resume, which is allowed only when the scene is not interactive,
    * and stops it. The sound tells whether a mode was running (cancel) or not (info); silent and
    * text-input scenes get none.
    */
   final void interruptMode() {
      this.savedInputMode = this.inputMode;
      this.resumeSkip = !this.scene.interactive;
      this.resumeTextSkip = this.inputMode == 2;
      this.stopMode();
      if(!this.scene.silent && !this.scene.hasInputText()) {
         this.sound.playEffect(this.savedInputMode == 0 ? "sys/se/info.ogg" : "sys/se/cancel.ogg");
      }
   }

   /**
    * Marks input time and then blocks the loop until the animator timer that the caller just
    * started has finished.
    */
   final void waitForTimer() {
      this.loop.markInputTime();
      this.loop.pauseForTimer();
   }

   /**
    * Records the current position in the read log before clearing the flags, so lines passed by
    * skip or auto count as read. The screen is refreshed only if a skip was drawing frames
    * sparsely.
    */
   final void stopMode() {
      this.readLog.showAll = false;
      this.readLog.autoUpdate = true;
      this.readLog.updateIfGreater(this.player.scriptName, this.player.index);
      this.skipFrame = 0;
      this.lastCaption = null;
      if(this.skipActive) {
         this.view.refreshScreen();
         this.screenUpdater.renderForFade(true);
      }

      this.inputMode = 0;
      this.skipActive = false;
      this.stopRequested = false;
   }

   /**
    * Outside skip this is always true; during skip it holds once per skipFrameInterval calls.
    */
   final boolean isReadyForAdvance() {
      return !this.skipActive || this.skipFrame == 0;
   }

   /**
    * Restarts the skip frame count when the scene's voiceId is not the object seen last, so a new
    * caption is ready to draw at once.
    */
   final void trackCaption() {
      if(this.scene.voiceId != this.lastCaption) {
         this.lastCaption = this.scene.voiceId;
         this.skipFrame = 0;
      }
   }

   /**
    * Runs only once per pending stop: notifies the UI, plays the cancel sound, applies the
    * animator and cancels any auto-after-skip.
    */
   final void requestStop() {
      if(!this.stopRequested) {
         this.ui.onSkipStopped();
         this.sound.playEffect("sys/se/cancel.ogg");
         this.animator.apply();
         this.autoAfterSkip = false;
         this.stopRequested = true;
      }
   }

   /**
    * StyleKeys.NONE consumes the key while a mode runs or during credits; the hidden window gets
    * TYPE_10 to reappear; null leaves the choice to the caller.
    */
   final Target handleBack() {
      Target result;
      if(this.isAutoOrSkip()) {
         this.requestStop();
         result = StyleKeys.NONE;
      } else if(this.inputMode == 4) {
         if(this.screenUpdater.isCreditsSkippable()) {
            this.sound.playEffect("sys/se/cancel.ogg");
            this.screenUpdater.waiting = true;
         }

         result = StyleKeys.NONE;
      } else if(this.state == 24) {
         this.sound.playEffect("sys/se/cancel.ogg");
         result = StyleKeys.TYPE_10;
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Offers TYPE_31 only in reading state 23 when the scene does not block, "e_s_o_p" is true, and
    * either "t_s_a" is true or the next line is already in the read log.
    */
   final Target getSkipEvent() {
      return this.state == 23 && !this.scene.hasBlockingState() && (this.settings.isTrue("t_s_a") || this.readLog.canShow(this.player.scriptName, this.player.index + 1)) && this.settings.isTrue("e_s_o_p") ? StyleKeys.TYPE_31 : null;
   }
}
