/*
 * Builds the on-screen button layout for each game cycle of the novel player and turns gestures
 * into events for the main loop. A pool of 16 ItemView objects is reused: onGameCycleChange clears
 * it, then fills it either by copying a shared ButtonSet or through builders for the slot menu,
 * gallery, tabs, page items and tips. It then hands the views to the GestureDetector kept from
 * onDetectorAttached. Swipes and taps become Target states that first get a sound from
 * onTargetSelected and are then posted to MainLoop. The constructor, attach, the listener field
 * and a detector must all be in place before cycle changes arrive, since those paths read them
 * without null checks.
 */
package com.cyrodor.android.novel.ui;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.input.Element;
import com.cyrodor.android.input.GestureDetector;
import com.cyrodor.android.input.GestureListener;
import com.cyrodor.android.input.Target;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.IntListener;
import com.cyrodor.android.novel.MainLoop;
import com.cyrodor.android.novel.NovelStateMachine;
import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.UiStrings;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.condition.ScriptEntry;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.android.novel.database.condition.Scene;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.android.novel.database.model.ShowedTable;
import com.cyrodor.android.novel.sound.SoundPlayer;
import com.cyrodor.util.CursorIndex;

import java.util.Vector;

public final class NovelUiController implements GestureListener, IntListener {
    /**
     * Only the first detector passed to onDetectorAttached is kept; refreshButtons and
     * flushButtons dereference it, so cycle changes and onSkipStopped need it attached first.
     */
    private GestureDetector delegate = null;
    /**
     * Fixed pool reused by every layout; each builder writes from slot 0 upward, so a layout plus
     * its page items, tips and tabs must fit in 16 slots.
     */
    private ItemView[] buttons = new ItemView[16];
    /**
     * Set by onValue(3), onTouchCancelled and refresh; cleared by onValue(2 or 4), onTouchBegan
     * and every cycle change. It is one of the three conditions of isReady.
     */
    private boolean cycleActive = false;
    /**
     * Cleared at the start of each cycle change and set again when views are attached or when a
     * cycle only refreshes the detector.
     */
    private boolean needsRefresh = false;
    /**
     * Must be assigned before any cycle change for cycles 22 to 32 and before any applyElements
     * call, which read its input mode and auto or skip state; onTap also reads it.
     */
    public NovelStateMachine listener;
    /**
     * Read only by the save entry (code 33) of the cycle 40 menu.
     */
    public boolean gameRunning = false;
    private GlobalTable global;
    private LocalTable local;
    private ShowedTable shown;
    private ScriptPlayer player;
    private Scene scene;
    private SoundPlayer sound;
    private DataStore session;
    private ConfigTable settings;
    private MainLoop game;
    /**
     * Single Target reused by onSwipe; only its state is rewritten before each post.
     */
    private Target uiEvent = new Target();
    /**
     * Layout style read from "u_t_t" on each cycle change: 0 picks the icon sets, 1 and 2 the
     * scroll sets, 3 and 4 the directly built layouts.
     */
    private int uiState = 0;
    /**
     * Value of "u_r" seen at the previous cycle change; a change triggers an extra detector
     * refresh.
     */
    private boolean wasReversed;
    /**
     * mainCursor and subCursor are sized in buildMainMenu, pageCursor in updateGalleryPages and
     * the other three in the constructor; each index picks a page or tab, and each count gives the
     * number of tab buttons.
     */
    public CursorIndex mainCursor = new CursorIndex(true);
    public CursorIndex subCursor = new CursorIndex(true);
    public CursorIndex modeCursor = new CursorIndex(true);
    public CursorIndex configCursor = new CursorIndex(true);
    public CursorIndex pageCursor = new CursorIndex(true);
    public CursorIndex helpCursor = new CursorIndex(true);

    public NovelUiController(MainLoop loop) {
        this.game = loop;
        this.sound = loop.soundPlayer;
        this.session = loop.dataStore;
        // loop.dataStore must be non-null, because its settings table is taken here at once.
        this.settings = this.session.settings;
        // All views are created up front so later slot access never meets null.
        for (int i = 0; i < 16; i++) {
            this.buttons[i] = new ItemView();
        }
        // Fixed tab counts: four category tabs for cycle 70, three config pages for cycle 72,
        // three help pages for cycle 100.
        this.modeCursor.setCount(4);
        this.configCursor.setCount(3);
        this.helpCursor.setCount(3);
    }

    /**
     * Adds the tips button at slot idx and returns the next free slot; it is enabled, with an alert
     * sound, only on cycles 23 and 32.
     */
    private int addTipsButton(int idx, int state) {
        boolean enabled = true;
        switch (state) {
            case 23:
            case 32:
                break;
            default:
                enabled = false;
                break;
        }
        if (enabled) {
            this.sound.playEffect("sys/se/alert.ogg");
        }
        this.buttons[idx].configure(6, 9, 0, null, enabled);
        this.buttons[idx].setImages("ui/tips/icon.tcp", "ui/tips/base.tcp", "ui/tips/press.tcp");
        return idx + 1;
    }

    /**
     * Adds one tab per page starting at slot offset, with code 70 plus the page number and the
     * page number as repeat index, and adds nothing when there is only one page. The selected tab
     * is disabled and shows the select image with no pressed image. Example: selected 1, total 3,
     * offset 5 fills slots 5 to 7 with codes 70 to 72 and disables slot 6. tabIconPaths needs at
     * least total entries.
     */
    private final void addTabButtons(int selected, int total, int offset) {
        if (total > 1) {
            for (int i = 0; i < total; i++) {
                boolean isSel = i == selected;
                boolean enabled = !isSel;
                this.buttons[offset + i].configure(70 + i, 60, i, null, enabled);
                this.buttons[offset + i].setImages(UiAssetPaths.tabIconPaths[i], enabled ? "ui/tab/page/base.tcp" : isSel ? "ui/tab/page/select.tcp" : "ui/tab/page/disable.tcp", enabled ? "ui/tab/page/press.tcp" : null);
            }
        }
    }

    /**
     * A null label gives hint 0; otherwise the hint is the settings integer stored under that
     * label.
     */
    private final void applyItemLabel(ItemView btn) {
        btn.updateHint(btn.target.label != null ? this.settings.getInt(btn.target.label) : 0);
    }

    /**
     * Copies the first set.count entries of a ButtonSet into slots 0 upward, then appends page
     * items on cycle 23 and the tips button on cycles 22, 23, 25, 31 and 32 when the scene has
     * them. mask becomes the opacity of every copied view.
     */
    private final void applyElements(ButtonSet set, int mask, int state) {
        int idx = 0;
        int total = set.count;
        while (idx < total) {
            boolean enabled = set.enabledFlags[idx];
            ItemView btn = this.buttons[idx];
            btn.configure(set.kinds[idx], set.codes[idx], set.repeatIndexes[idx], set.labels == null ? null : set.labels[idx], enabled);
            // Enabled views get normal and pressed images; disabled ones show only the text while
            // auto or skip is running, otherwise the disabled image, and keep whatever images they
            // had when neither applies.
            if (enabled) {
                btn.setImages(set.textPaths[idx], set.normalPaths[idx], set.pressedPaths[idx]);
            } else if (this.listener.isAutoOrSkip()) {
                btn.setImages(set.textPaths[idx], null, null);
            } else if (set.disabledPaths[idx] != null) {
                btn.setImages(set.textPaths[idx], set.disabledPaths[idx], null);
            }
            // Views in mode 1 get no settings hint.
            if (btn.mode != 1) {
                applyItemLabel(btn);
            }
            btn.opacity = mask;
            // selectedPaths, which cycle 40 fills with a note for some disabled entries, is stored
            // as the view's key.
            btn.key = set.selectedPaths[idx];
            idx++;
        }
        // Page items follow the set directly, so their slots start at set.count.
        if (this.scene.hasSelections() && state == 23) {
            idx = addPageItems(idx);
        }
        if (this.scene.hasExtra()) {
            switch (state) {
                case 22:
                case 23:
                case 25:
                case 31:
                case 32:
                    addTipsButton(idx, state);
                    break;
            }
        }
    }

    /**
     * Adds one flick view at idx and returns idx + 1. Cycles 31 and 32 get code 10 with the log
     * image, the others code 20 with the scene image; it is enabled only on cycles 23 and 32 and
     * has neither text nor pressed image.
     */
    private int addFlickButtons(int idx, int cycle) {
        int code;
        String img;
        switch (cycle) {
            case 31:
            case 32:
                code = 10;
                img = "ui/scene/flick/log.tcp";
                break;
            default:
                code = 20;
                img = "ui/scene/flick/scene.tcp";
                break;
        }
        boolean enabled;
        switch (cycle) {
            case 23:
            case 32:
                enabled = true;
                break;
            default:
                enabled = false;
                break;
        }
        this.buttons[idx].configure(7, code, 0, null, enabled);
        this.buttons[idx].setImages(null, img, null);
        return idx + 1;
    }

    /**
     * Lays out the slot screen: four slot views in slots 0 to 3, back in slot 4, an optional
     * switch button in slot 5, then the tabs. State 51 pages through slot type 2 with subCursor;
     * other states page through type 1 with mainCursor, which gets a fixed ten pages when "e_s_t"
     * is 1.
     */
    private final void buildMainMenu(int state) {
        boolean secondColumn;
        int max;
        int current;
        if (state == 51) {
            secondColumn = true;
        } else {
            secondColumn = false;
        }
        // max first holds only this flag and is overwritten by the cursor count below.
        if (this.settings.getInt("e_s_t") == 1) {
            max = 1;
        } else {
            max = 0;
        }
        if (secondColumn) {
            this.subCursor.setCount(this.session.countSlots(2));
            current = this.subCursor.getIndex();
            max = this.subCursor.getCount();
        } else {
            if (max != 0) {
                this.mainCursor.setCount(10);
            } else {
                this.mainCursor.setCount(this.session.countSlots(1));
            }
            current = this.mainCursor.getIndex();
            max = this.mainCursor.getCount();
        }
        // Loads the four slots of the current page for the chosen slot type before slotAt reads
        // them.
        this.session.syncSlots(current, secondColumn ? 2 : 1);
        // Empty slots can be pressed only in state 53; filled slots are always enabled.
        boolean active = state == 53;
        for (int page = 0; page < 4; page++) {
            LocalTable s = this.session.slotAt(page);
            boolean isNew;
            if (s.isFresh()) {
                this.buttons[page].configure(2, 42, page, null, active);
                this.buttons[page].setContent(null, "ui/load/icon_empty.tcp", "ui/load/disable.tcp", "ui/load/press.tcp");
            } else {
                // The slot the session reports as active uses the new variant of the base and
                // pressed images.
                isNew = this.session.isActiveSlot(s);
                this.buttons[page].configure(2, 41, page, null, true);
                this.buttons[page].setContentData(s.buildCaption(true), s.getBytes(), isNew ? "ui/load/base_new.tcp" : "ui/load/base.tcp", isNew ? "ui/load/press_new.tcp" : "ui/load/press.tcp");
            }
        }
        this.buttons[4].configure(40, 10, 0, null, true);
        this.buttons[4].setImages(ButtonSet.bottomBackPath, "ui/bottom/main/base.tcp", "ui/bottom/main/press.tcp");
        // State 50 adds a button with code 34 when "has_selections" is enabled and type-2 saves
        // exist, state 51 one with code 3 when type-1 saves exist; tabs then start at slot 6
        // instead of 5. Example: state 50 with three pages and the extra button puts tabs in slots
        // 6 to 8.
        int tabOffset;
        switch (state) {
            case 50:
                if (ConfigStore.isEnabled("has_selections") && this.session.hasSaves(2)) {
                    this.buttons[5].configure(41, 34, 0, null, true);
                    this.buttons[5].setImages(ButtonSet.bottomHistoryPath, "ui/bottom/sub/base.tcp", "ui/bottom/sub/press.tcp");
                    tabOffset = 6;
                    break;
                }
                tabOffset = 5;
                break;
            case 51:
                if (this.session.hasSaves(1)) {
                    this.buttons[5].configure(41, 3, 0, null, true);
                    this.buttons[5].setImages(ButtonSet.bottomLoadPath, "ui/bottom/sub/base.tcp", "ui/bottom/sub/press.tcp");
                    tabOffset = 6;
                    break;
                }
                tabOffset = 5;
                break;
            default:
                tabOffset = 5;
                break;
        }
        addTabButtons(current, max, tabOffset);
    }

    /**
     * Fills consecutive slots from idx with the scene's selections and returns the next free slot.
     * The do-while applies selection 0 before the first advance, so at least one view is written;
     * both callers check hasSelections first. Each view's layer holds the selection count.
     */
    private final int addPageItems(int idx) {
        int total = this.scene.selectionCounter.getCount();
        int selection = 0;
        this.scene.selectionCounter.reset();
        do {
            this.buttons[idx].applySelection(this.scene.getSelection(selection));
            this.buttons[idx].layer = total;
            idx++;
            selection++;
        } while (this.scene.selectionCounter.advance());
        return idx;
    }

    /**
     * Clears all views only when view 0 is in use (not idle); flushButtons and refreshButtons use the
     * same test to decide whether to attach or just end the gesture.
     */
    private final void resetButtons() {
        if (!this.buttons[0].isIdle()) {
            for (int i = 0; i < 16; i++) {
                this.buttons[i].reset();
            }
        }
    }

    /**
     * An idle view 0 means no layout was built, so the gesture is ended instead of refreshing the
     * views.
     */
    private final void refreshButtons() {
        if (this.buttons[0].isIdle()) {
            this.delegate.endGesture();
        } else {
            this.delegate.refreshElements(this.buttons);
        }
    }

    /**
     * Shows page pageCursor of the gallery in slots 0 to 3; total is size - 1, so the last entry
     * of scene.choices is never shown. Example: size 10 gives total 9; page 2 starts at entry 8,
     * so slot 0 shows it and slots 1 to 3 get the empty image.
     */
    private final void buildGallery() {
        Vector choices = this.scene.choices;
        int base = this.pageCursor.getIndex() * 4;
        int total = choices.size() - 1;
        for (int btn = 0; btn < 4; btn++) {
            int chapterIdx = btn + base;
            if (chapterIdx < total) {
                ScriptEntry entry = (ScriptEntry) choices.get(chapterIdx);
                // Entries that are not successful leave their slot as the reset left it.
                if (entry.isSuccess()) {
                    // An entry is open when it has no voice key or that key has been shown; closed
                    // entries show the disable image and cannot be pressed.
                    boolean applied = entry.voice == null || this.session.shown.isShown(entry.voice);
                    this.buttons[btn].configure(80, 48, btn, null, applied);
                    if (applied) {
                        this.buttons[btn].setImages("ui/gallery/base.tcp", entry.path, "ui/gallery/press.tcp");
                    } else {
                        this.buttons[btn].setImages(null, "ui/gallery/disable.tcp", null);
                    }
                }
            } else {
                this.buttons[btn].configure(80, 48, btn, null, false);
                this.buttons[btn].setImages(null, "ui/empty.tcp", null);
            }
        }
        this.buttons[4].configure(40, 10, 0, null, true);
        this.buttons[4].setImages(ButtonSet.bottomBackPath, "ui/bottom/main/base.tcp", "ui/bottom/main/press.tcp");
        addTabButtons(this.pageCursor.getIndex(), this.pageCursor.getCount(), 5);
    }

    /**
     * Places the reward button in the first idle slot, or nowhere when all 16 are in use. The icon
     * path includes the current skin directory.
     */
    private final void showRewardButton() {
        for (int i = 0; i < 16; i++) {
            if (this.buttons[i].isIdle()) {
                this.buttons[i].configure(101, 111, 0, null, true);
                this.buttons[i].setImages("ui/title/top/" + UiAssetPaths.skinDirectory + "reward.tcp", "ui/title/top/base.tcp", "ui/title/top/press.tcp");
                return;
            }
        }
    }

    private final void flushButtons() {
        // Attaching only when view 0 is in use keeps an empty layout from reaching the detector;
        // needsRefresh then records that views were handed over.
        if (!this.buttons[0].isIdle()) {
            this.delegate.attachElements(this.buttons);
            this.needsRefresh = true;
        }
    }

    /**
     * Value 3 reopens the cycle for isReady, 2 and 4 close it, and any other value is ignored.
     */
    @Override
    public final void onValue(int i) {
        try {
            switch (i) {
                case 2:
                case 4:
                    this.cycleActive = false;
                    return;
                case 3:
                    this.cycleActive = true;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            DebugLog.logExceptionDetail("UI", "onSystemCycle[" + i + "]", e);
        }
    }

    /**
     * Plays only the feedback sound for a target state and posts nothing; onSwipe and onTap call
     * it before posting. State 0 plays the fail sound, the listed states get info, cancel or
     * scroll sounds, a few are silent, and all others click. States 11 and 45 play info only while
     * "o_c" is false.
     */
    @Override
    public final void onTargetSelected(Target info) {
        try {
            switch (info.state) {
                case 0:
                    this.sound.playEffect("sys/se/fail.ogg");
                    return;
                case 3:
                case 4:
                case 8:
                case 12:
                case 13:
                case 22:
                case 30:
                case 31:
                case 32:
                case 34:
                case 50:
                case 51:
                case 52:
                case 53:
                case 101:
                case 102:
                case 103:
                    this.sound.playEffect("sys/se/info.ogg");
                    return;
                case 9:
                case 20:
                case 21:
                case 33:
                case 41:
                case 42:
                case 44:
                case 100:
                    return;
                case 10:
                case 71:
                case 73:
                    this.sound.playEffect("sys/se/cancel.ogg");
                    return;
                case 11:
                case 45:
                    if (!this.settings.isTrue("o_c")) {
                        this.sound.playEffect("sys/se/info.ogg");
                        return;
                    }
                    return;
                case 74:
                case 75:
                    this.sound.playEffect("sys/se/scroll.ogg");
                    return;
                default:
                    this.sound.playEffect("sys/se/click.ogg");
                    return;
            }
        } catch (Exception e) {
            DebugLog.logExceptionDetail("UI", "onSelect[" + info + "]", e);
        }
    }

    /**
     * Forwards the element's target to the main loop; no sound is played here.
     */
    @Override
    public final void onElementSelected(Element element) {
        this.game.postEvent(element.target);
    }

    /**
     * Later detectors are ignored, so the first one stays for the controller's lifetime.
     */
    @Override
    public final void onDetectorAttached(GestureDetector handle) {
        if (this.delegate == null) {
            this.delegate = handle;
        }
    }

    /**
     * Caches the tables and scene from the given session and player; must run before cycle
     * changes, swipes or taps that read them. buildGallery instead reads the shown table through
     * the session taken in the constructor.
     */
    public final void attach(DataStore session, ScriptPlayer player) {
        this.global = session.global;
        this.local = session.local;
        this.shown = session.shown;
        this.player = player;
        this.scene = player.scene;
    }

    /**
     * True only while the cycle is active, views were handed over or the cycle asked for a
     * refresh, and the main loop allows input.
     */
    public final boolean isReady() {
        return this.cycleActive && this.needsRefresh && this.game.isInputAllowed();
    }

    @Override
    public final void onTouchCancelled() {
        // Reopens the cycle for isReady and asks the VM for a garbage collection.
        this.cycleActive = true;
        System.gc();
    }

    /**
     * Marks the cycle active again once the state machine has handled an event, like
     * onTouchCancelled but without the garbage collection.
     */
    public final void refresh() {
        this.cycleActive = true;
    }

    /**
     * Drops the auto or skip indicator views when the player stops the mode; the next cycle
     * change builds the normal layout again.
     */
    public final void onSkipStopped() {
        resetButtons();
        refreshButtons();
    }

    /**
     * Rebuilds the whole layout for a new cycle: clear the flags and views, choose either a
     * ButtonSet to copy or a builder that fills the views itself, then refresh the detector and
     * attach the views. refreshOnly means the views are already final, and usePress then also
     * attaches them. ButtonSet objects are shared, so their enabled flags and notes are rewritten
     * on every visit. Any exception is logged with the cycle number and not rethrown, leaving the
     * views as far as they were built.
     */
    public final void onGameCycleChange(int cycle) {
        try {
            int mask = 255;
            ButtonSet set = null;
            // when set, the detector is only refreshed and no button set is applied
            boolean refreshOnly = false;
            boolean usePress = false;
            this.needsRefresh = false;
            this.cycleActive = false;
            this.uiState = this.settings.getInt("u_t_t");
            switch (cycle) {
                case 22:
                case 31:
                    // Style 4 becomes -1 here, so the style switch below matches nothing and
                    // cycles 22 and 31 get no buttons, while cycles 23 and 32 still build the
                    // style-4 layout.
                    switch (this.uiState) {
                        case 4:
                            this.uiState = -1;
                            break;
                    }
                    break;
            }
            resetButtons();
            boolean auto = this.settings.isTrue("u_r");
            // When "u_r" changed since the last cycle change, the detector is refreshed once with
            // the cleared views.
            if (auto != this.wasReversed) {
                refreshButtons();
            }
            this.wasReversed = auto;
            switch (cycle) {
                case 11: {
                    boolean hasAnySaves;
                    set = ButtonSet.titleStartSet;
                    // The continue set is used only when type-1 saves are missing but type-2 saves
                    // exist; hasAnySaves is true when either type exists. Code 2 needs a local
                    // table that is not fresh, and code 3 needs any save.
                    if (this.session.hasSaves(1)) {
                        hasAnySaves = true;
                    } else {
                        hasAnySaves = this.session.hasSaves(2);
                        if (hasAnySaves) {
                            set = ButtonSet.titleContinueSet;
                        }
                    }
                    for (int i = 0; i < set.count; i++) {
                        switch (set.codes[i]) {
                            case 2:
                                set.enabledFlags[i] = !this.local.isFresh();
                                break;
                            case 3:
                                set.enabledFlags[i] = hasAnySaves;
                                break;
                        }
                    }
                    break;
                }
                case 12:
                    set = ButtonSet.titleConfigSet;
                    for (int i = 0; i < set.count; i++) {
                        switch (set.codes[i]) {
                            case 6:
                                // Code 6 stays disabled until the global flag "CLEAR" is true.
                                set.enabledFlags[i] = this.global.isTrue("CLEAR");
                                break;
                        }
                    }
                    break;
                case 22:
                case 23:
                case 25:
                case 31:
                case 32: {
                    // cycles 31 and 32 show the log variants of the sets
                    boolean logMode = cycle == 31 || cycle == 32;
                    // With choices present no set is applied; the cleared views are only
                    // refreshed.
                    if (this.scene.hasChoices()) {
                        this.needsRefresh = true;
                        refreshOnly = true;
                        break;
                    }
                    boolean canNext;
                    // Input modes 1 to 3 pick the auto, skip and skip-Ltd sets and bypass the
                    // style layouts; mode 1 shows its set only when "e_a_i_v" is true. In any
                    // other mode the style layouts are built only while the player is busy, so an
                    // idle player leaves no buttons.
                    switch (this.listener.getInputMode()) {
                        case 1:
                            if (this.settings.isTrue("e_a_i_v")) {
                                set = ButtonSet.iconAutoSet;
                                canNext = false;
                                break;
                            }
                            canNext = false;
                            break;
                        case 2:
                            set = ButtonSet.iconSkipSet;
                            canNext = false;
                            break;
                        case 3:
                            set = ButtonSet.iconSkipLtdSet;
                            canNext = false;
                            break;
                        default:
                            canNext = this.player.isBusy();
                            break;
                    }
                    if (canNext) {
                        boolean hasLog = this.scene.hasSelections();
                        switch (this.uiState) {
                            case 0:
                                if (!logMode) {
                                    set = ButtonSet.iconMenuSet;
                                    break;
                                }
                                set = ButtonSet.iconNavSet;
                                break;
                            case 1:
                            case 2:
                                if (this.uiState != 1) {
                                    // Style 2 copies the scroll set with opacity 0, style 1 with
                                    // full opacity.
                                    mask = 0;
                                }
                                if (!logMode) {
                                    set = ButtonSet.scrollMenuSet;
                                    break;
                                }
                                set = ButtonSet.scrollBackSet;
                                break;
                            case 3:
                            case 4:
                                // Styles 3 and 4 build the views directly: a flick view for style
                                // 3, page items on cycle 23, then tips; usePress attaches them
                                // only when at least one view was added.
                                int idx = 0;
                                if (this.uiState == 3) {
                                    idx = addFlickButtons(0, cycle);
                                }
                                if (hasLog && cycle == 23) {
                                    idx = addPageItems(idx);
                                }
                                if (this.scene.hasExtra()) {
                                    idx = addTipsButton(idx, cycle);
                                }
                                usePress = idx > 0;
                                this.needsRefresh = true;
                                refreshOnly = true;
                                break;
                            default:
                                break;
                        }
                        // Codes 20 and 32 are disabled outside the log cycles while the scene has
                        // selections, and code 21 needs a previous entry in the player.
                        if (!refreshOnly && set != null) {
                            for (int i = 0; i < set.count; i++) {
                                switch (set.codes[i]) {
                                    case 20:
                                    case 32:
                                        if (!logMode) {
                                            set.enabledFlags[i] = !hasLog;
                                            break;
                                        }
                                        break;
                                    case 21:
                                        set.enabledFlags[i] = this.player.hasPrevious();
                                        break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 24:
                    this.needsRefresh = true;
                    break;
                case 40:
                    // "t_s_a" chooses the full or Ltd menu and advertEnabled the menu2 variants;
                    // auto now holds this flag instead of "u_r".
                    auto = this.settings.isTrue("t_s_a");
                    if (!ConfigStore.advertEnabled) {
                        if (!auto) {
                            set = ButtonSet.menuLtdSet;
                        } else {
                            set = ButtonSet.menuSet;
                        }
                    } else if (auto) {
                        set = ButtonSet.menu2Set;
                    } else {
                        set = ButtonSet.menu2LtdSet;
                    }
                    for (int i = 0; i < set.count; i++) {
                        switch (set.codes[i]) {
                            case 3:
                                set.enabledFlags[i] = this.session.hasSaves(1);
                                break;
                            case 31:
                                // The skip entry is disabled by a blocking state; otherwise it
                                // needs "t_s_a" or a showable next script index. The skip note
                                // appears only when it is disabled without a blocking state.
                                // Example: no blocking state, "t_s_a" false and canShow false give
                                // a disabled entry with menuNoteSkip.
                                set.enabledFlags[i] = !this.scene.hasBlockingState();
                                if (set.enabledFlags[i]) {
                                    set.enabledFlags[i] = auto || this.shown.canShow(this.player.scriptName, this.player.index + 1);
                                }
                                if (set.enabledFlags[i] || this.scene.hasBlockingState()) {
                                    set.selectedPaths[i] = null;
                                    break;
                                }
                                set.selectedPaths[i] = UiStrings.menuNoteSkip;
                                break;
                            case 32:
                                set.enabledFlags[i] = !this.scene.hasBlockingState();
                                break;
                            case 33:
                                // Saving needs a running game or "e_s_t" equal to 1; otherwise the
                                // save note is shown.
                                set.enabledFlags[i] = this.gameRunning || this.settings.getInt("e_s_t") == 1;
                                if (set.enabledFlags[i]) {
                                    set.selectedPaths[i] = null;
                                    break;
                                }
                                set.selectedPaths[i] = UiStrings.menuNoteSave;
                                break;
                            case 34:
                                set.enabledFlags[i] = this.session.hasSaves(2);
                                break;
                            default:
                                set.enabledFlags[i] = true;
                                break;
                        }
                    }
                    break;
                case 50:
                case 51:
                case 53:
                    // buildMainMenu fills the views itself, so set stays null and the common tail
                    // refreshes and attaches them.
                    buildMainMenu(cycle);
                    refreshOnly = false;
                    break;
                case 61:
                    // pageCursor must already be sized by updateGalleryPages for the current
                    // choices.
                    buildGallery();
                    this.needsRefresh = true;
                    refreshOnly = true;
                    set = null;
                    usePress = true;
                    break;
                case 62:
                    // Nothing is built; only the cleared views are refreshed.
                    this.needsRefresh = true;
                    refreshOnly = true;
                    set = null;
                    break;
                case 70: {
                    // Each category code is disabled on the tab it leads to: code 51 on tab 0, 50
                    // on tab 1, 52 on tab 2 and 53 on tab 3.
                    int current = this.modeCursor.getIndex();
                    set = ButtonSet.categorySets[current];
                    for (int i = 0; i < set.count; i++) {
                        switch (set.codes[i]) {
                            case 50:
                                set.enabledFlags[i] = current != 1;
                                break;
                            case 51:
                                set.enabledFlags[i] = current != 0;
                                break;
                            case 52:
                                set.enabledFlags[i] = current != 2;
                                break;
                            case 53:
                                set.enabledFlags[i] = current != 3;
                                break;
                        }
                    }
                    break;
                }
                case 72: {
                    int current = this.configCursor.getIndex();
                    set = ButtonSet.exConfigSets[current];
                    // applyElements runs here rather than in the tail so the tabs can follow the
                    // set from slot set.count; cycle 72 adds no page items or tips.
                    applyElements(set, 255, cycle);
                    addTabButtons(this.configCursor.getIndex(), this.configCursor.getCount(), set.count);
                    refreshOnly = true;
                    usePress = true;
                    break;
                }
                case 80:
                    // With several pages, slide mode and the page position choose both the next
                    // ChoiceMenu.level and the dialog buttons; otherwise the level already present
                    // picks ok, ok/cancel or yes/no.
                    if (ChoiceMenu.isMulti()) {
                        if (ChoiceMenu.mode == 1) {
                            ChoiceMenu.level = 7;
                            set = ButtonSet.nextOkSet;
                            break;
                        } else if (!ChoiceMenu.hasPrevious()) {
                            if (ChoiceMenu.ready) {
                                ChoiceMenu.level = 6;
                                set = ButtonSet.cancelNextSet;
                                break;
                            }
                            ChoiceMenu.level = 3;
                            set = ButtonSet.nextSet;
                            break;
                        } else if (ChoiceMenu.hasNext()) {
                            ChoiceMenu.level = 4;
                            set = ButtonSet.prevNextSet;
                            break;
                        } else {
                            ChoiceMenu.level = 5;
                            set = ButtonSet.prevOkSet;
                            break;
                        }
                    }
                    // Level 0 gives ok, 1 ok/cancel and 2 yes/no; any other level leaves set null,
                    // so no dialog buttons are shown.
                    switch (ChoiceMenu.level) {
                        case 0:
                            set = ButtonSet.okSet;
                            break;
                        case 1:
                            set = ButtonSet.okCancelSet;
                            break;
                        case 2:
                            set = ButtonSet.yesNoSet;
                            break;
                    }
                    break;
                case 100: {
                    int current = this.helpCursor.getIndex();
                    set = ButtonSet.helpSets[current];
                    // Code 0 is always disabled; codes 101 to 103 are disabled on help pages 0 to
                    // 2 respectively.
                    for (int i = 0; i < set.count; i++) {
                        switch (set.codes[i]) {
                            case 0:
                                set.enabledFlags[i] = false;
                                break;
                            case 101:
                                set.enabledFlags[i] = current != 0;
                                break;
                            case 102:
                                set.enabledFlags[i] = current != 1;
                                break;
                            case 103:
                                set.enabledFlags[i] = current != 2;
                                break;
                        }
                    }
                    break;
                }
            }
            // The detector is refreshed before flushButtons attaches the views; without usePress
            // the views are refreshed but never attached.
            if (refreshOnly) {
                if (usePress) {
                    refreshButtons();
                    flushButtons();
                } else {
                    refreshButtons();
                }
            } else {
                // set is null here for the slot menu, cycle 24, cycle 80 without a matching level
                // and an idle player; the views built so far are still refreshed and attached.
                if (set != null) {
                    applyElements(set, mask, cycle);
                    switch (cycle) {
                        case 11:
                        case 12:
                            // The reward button takes the first view that is still idle, which
                            // is why it is placed after applyElements.
                            if (this.game.assetLoader.statusHandler.isEnabled()) {
                                showRewardButton();
                                break;
                            }
                            break;
                    }
                }
                refreshButtons();
                flushButtons();
            }
        } catch (Exception e) {
            DebugLog.logExceptionDetail("UI", "onGameCycleChange[" + cycle + "]", e);
        }
    }

    /**
     * isReady stays false while a touch is in progress, until onTouchCancelled, refresh or
     * onValue(3) reopens the cycle.
     */
    @Override
    public final void onTouchBegan() {
        this.cycleActive = false;
    }

    /**
     * Title cycles allow directions 1 and 3, cycles 23 and 32 every direction, and the menu only
     * direction 1. Paged screens allow swipes for 50, 51 and 61 only when there is more than one
     * page, and always for 53, 70, 72 and 100; every other cycle refuses.
     */
    @Override
    public final boolean isSwipeAllowed(int direction) {
        switch (this.game.getCycle()) {
            case 11:
            case 12:
                switch (direction) {
                    case 1:
                    case 3:
                        return true;
                }
                return false;
            case 23:
            case 32:
                return true;
            case 40:
                return direction == 1;
            case 50:
            case 51:
            case 53:
            case 61:
            case 70:
            case 72:
            case 100:
                switch (this.game.getCycle()) {
                    case 50:
                        return 1 < this.mainCursor.getCount();
                    case 51:
                        return 1 < this.subCursor.getCount();
                    case 61:
                        return 1 < this.pageCursor.getCount();
                    default:
                        return true;
                }
            default:
                return false;
        }
    }

    /**
     * Four gallery entries per page with the last entry of choices excluded, so 9 usable entries
     * give ceil(9 / 4) = 3 pages and a single entry gives 0. Call after the choices change and
     * before cycle 61.
     */
    public final void updateGalleryPages() {
        this.pageCursor.setCount((int) Math.ceil(((double) (this.scene.choices.size() - 1)) / 4.0d));
        this.pageCursor.reset();
    }

    /**
     * Directions 0 to 3 map to the up, left, down and right targets of the current cycle; a target
     * of 0 means no event.
     */
    @Override
    public final boolean onSwipe(int direction) {
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        // "u_r" swaps the targets of directions 0 and 2
        boolean reversed = false;
        switch (this.game.getCycle()) {
            case 11:
                reversed = false;
                left = 13;
                right = 13;
                break;
            case 12:
                left = 12;
                right = 12;
                break;
            case 23:
                // Up goes back only when the player has a previous entry; down is available only
                // without a blocking state.
                up = this.player.hasPrevious() ? 21 : 0;
                if (!this.scene.hasBlockingState()) {
                    left = 22;
                    right = 30;
                    down = 32;
                    break;
                }
                left = 22;
                right = 30;
                break;
            case 32:
                up = this.player.hasPrevious() ? 21 : 0;
                left = 10;
                right = 30;
                down = 20;
                break;
            case 40:
                left = 10;
                break;
            case 50:
            case 51:
            case 53:
            case 61:
            case 72:
            case 100:
                // Paged screens use 61 for up and left and 62 for down and right.
                reversed = this.settings.isTrue("u_r");
                right = 62;
                left = 61;
                down = 62;
                up = 61;
                break;
            case 70:
                switch (this.modeCursor.getIndex()) {
                    case 0:
                        up = 50;
                        down = 53;
                        break;
                    case 1:
                        up = 52;
                        down = 51;
                        break;
                    case 2:
                        up = 53;
                        down = 50;
                        break;
                    case 3:
                        up = 51;
                        down = 52;
                        break;
                }
                reversed = this.settings.isTrue("u_r");
                // Left and right reuse the up and down targets, and "u_r" swaps only the vertical
                // ones. Example: tab 1 with "u_r" false maps up and left to 52, down and right to
                // 51.
                right = down;
                left = up;
                break;
        }
        switch (direction) {
            case 0:
                this.uiEvent.state = !reversed ? up : down;
                break;
            case 1:
                this.uiEvent.state = left;
                break;
            case 2:
                this.uiEvent.state = !reversed ? down : up;
                break;
            case 3:
                this.uiEvent.state = right;
                break;
            default:
                this.uiEvent.state = 0;
                break;
        }
        // The sound plays before the event is posted; false tells the caller the swipe did
        // nothing.
        if (this.uiEvent.state != 0) {
            onTargetSelected(this.uiEvent);
            this.game.postEvent(this.uiEvent);
            return true;
        }
        return false;
    }

    /**
     * The state machine supplies the tap's event; a null event produces neither sound nor post.
     */
    @Override
    public final void onTap() {
        Target ev = this.listener.getDefaultEvent();
        if (ev != null) {
            onTargetSelected(ev);
            this.game.postEvent(ev);
        }
    }
}
