/*
 * Keeps one paged dialog as static state. setup clears everything and stores the first page,
 * addItem and addItemWithHint append more pages, and each of these runs refresh, which copies the
 * current page into topLine, bottomLine and hint for drawing. loadPreset fills that state from
 * fixed preset codes, previous and next move between pages, and isForward reports the direction of
 * the last move. Because every field is static, a new setup or loadPreset replaces whatever dialog
 * was there before. In slide mode (mode 1), refresh sets only the reversed flag and hint, so the
 * two text lines keep what earlier refreshes built.
 */
package com.cyrodor.android.novel.ui;

import com.cyrodor.android.graphics.Furigana;
import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.UiStrings;
import com.cyrodor.android.novel.layout.PositionCalculator;
import com.cyrodor.text.TextBlock;
import com.cyrodor.text.TextLayout;

public final class ChoiceMenu
{

    /**
     * Set by setup from its arguments and put back to 0 by clear; mode 1 turns on wrap-around
     * paging in next and the slide path in refresh.
     */
    public static int kind;
    public static int level;
    public static int mode;
    /**
     * Rebuilt by refresh for each page; only reset sets their text size and origin, which clear
     * and setup leave alone.
     */
    public static Furigana topLine = new Furigana();
    public static Furigana bottomLine = new Furigana();
    public static String hint;
    /**
     * Set true by clear on every setup; preset 4 is the only code here that sets it false, and it
     * stays false until the next clear.
     */
    public static boolean ready;
    /**
     * Parallel page arrays indexed by page number: slot i of each holds the title, body and hint
     * image path of page i, and only slots below size are filled.
     */
    public static String topTexts[] = new String[32];
    public static String bottomTexts[] = new String[32];
    public static String hints[] = new String[32];
    /**
     * count is the array length walked by clear; maxCount caps pages at 31, so addItemWithHint
     * never fills the last slot.
     */
    private static final int count = 32;
    private static final int maxCount = 31;
    /**
     * index is the current page, and lastIndex is the page before the latest previous or next;
     * size is the number of stored pages.
     */
    private static int index;
    private static int lastIndex;
    private static int size;
    /**
     * Reused by refresh to lay out the body text; it is reset before each use so no text carries
     * over between pages.
     */
    private static final TextBlock builder = new TextBlock();

    public static int getIndex()
    {
        return index;
    }

    /**
     * Jumps straight to a page without touching lastIndex, so isForward still compares against the
     * page before the last previous or next; the value must be below size because refresh reads
     * the arrays at that index.
     */
    public static void setIndex(int page)
    {
        index = page;
        refresh();
    }

    /**
     * Empties every page and text field and resets paging; turning off PositionCalculator.reversed
     * keeps the flag set by a slide-mode refresh from outliving that dialog.
     */
    public static final void clear()
    {
        int i = 0;
        kind = 0;
        level = 0;
        mode = 0;
        topLine.text = null;
        bottomLine.text = null;
        hint = null;
        for (; i < count; i++)
        {
            topTexts[i] = null;
            bottomTexts[i] = null;
            hints[i] = null;
        }

        index = 0;
        lastIndex = 0;
        size = 0;
        ready = true;
        PositionCalculator.reversed = false;
    }

    public static final void show(int dialogKind, int dialogLevel, String subject, String message)
    {
        setup(dialogKind, dialogLevel, subject, message, null);
    }

    /**
     * Always starts from a cleared state, so afterwards the dialog has exactly one page; the hint
     * image may be null.
     */
    public static final void setup(int dialogKind, int dialogLevel, String subject, String message, String hintImage)
    {
        clear();
        kind = dialogKind;
        level = dialogLevel;
        addItemWithHint(subject, message, hintImage);
        refresh();
    }

    public static final void addItem(String subject, String message)
    {
        addItemWithHint(subject, message, null);
    }

    /**
     * Once 31 pages are stored, the call is ignored. Refreshing after each add keeps the page
     * counter current; for example, a second add turns the first page's title into the title,
     * padding and "(1/2)".
     */
    public static final void addItemWithHint(String subject, String message, String hintImage)
    {
        if (size < maxCount)
        {
            topTexts[size] = subject;
            bottomTexts[size] = message;
            hints[size] = hintImage;
            size++;
            refresh();
        }
    }

    /**
     * setup and clear never touch these sizes and origins, so they persist across dialogs until
     * reset runs again.
     */
    public static final void reset()
    {
        clear();
        topLine.textSize = 18;
        topLine.originX = 60;
        topLine.originY = 20;
        bottomLine.textSize = 18;
        bottomLine.originX = 32;
        bottomLine.originY = 54;
    }

    /**
     * Single-page presets only pick subject, message, kind and level in the switch and break to
     * the final setup call; multi-page and slide presets call setup and the add methods themselves
     * and return, because the final setup would clear their pages.
     */
    public static final void loadPreset(int preset)
    {
        int dialogKind = 0;
        int dialogLevel = 0;
        String message = "";
        String subject = "";

        switch (preset)
        {
            // An unknown preset keeps the empty subject and message with kind 0 and level 0,
            // giving a one-page dialog with empty text.
            default:
                break;

            case 30:
                String greetingSubject = UiStrings.dialogSubjectSceneGreeting;
                setup(0, 0, greetingSubject, UiStrings.dialogMessageSceneGreeting1, null);
                addItem(greetingSubject, UiStrings.dialogMessageSceneGreeting2);
                addItem(greetingSubject, UiStrings.dialogMessageSceneGreeting3);
                return;

            case 40:
                subject = UiStrings.dialogSubjectLocalDataInit;
                message = UiStrings.dialogMessageLocalDataInit;
                dialogLevel = 2;
                break;

            case 21:
                subject = UiStrings.dialogSubjectSaveAppend;
                message = UiStrings.dialogMessageSaveAppend;
                break;

            case 20:
                subject = UiStrings.dialogSubjectSaveAppend;
                message = UiStrings.dialogMessageSaveAppend;
                break;

            case 22:
                subject = UiStrings.dialogSubjectSaveFail;
                message = UiStrings.dialogMessageSaveFail;
                dialogKind = 1;
                break;

            case 23:
                subject = UiStrings.dialogSubjectSaveConfirm;
                message = UiStrings.dialogMessageSaveConfirm;
                dialogLevel = 2;
                break;

            case 24:
                subject = UiStrings.dialogSubjectSaveConfirm2;
                message = UiStrings.dialogMessageSaveConfirm2;
                dialogLevel = 2;
                break;

            case 25:
                subject = UiStrings.dialogSubjectSaveConfirm3;
                message = UiStrings.dialogMessageSaveConfirm3;
                dialogLevel = 2;
                break;

            case -1:
                subject = UiStrings.dialogSubjectDBError;
                message = UiStrings.dialogMessageDBError;
                dialogKind = 1;
                break;

            case -2:
                subject = UiStrings.dialogSubjectAuthenticationError;
                message = UiStrings.dialogMessageUnknownHostError;
                dialogKind = 1;
                break;

            case -3:
                subject = UiStrings.dialogSubjectAuthenticationError;
                message = UiStrings.dialogMessageFileNotFoundError;
                dialogKind = 1;
                break;

            case 0:
                subject = UiStrings.dialogSubjectQuit;
                message = UiStrings.dialogMessageQuit;
                dialogLevel = 2;
                break;

            case 1:
                subject = UiStrings.dialogSubjectQuit;
                message = UiStrings.dialogMessageQuit2;
                dialogLevel = 2;
                break;

            case 2:
                subject = UiStrings.dialogSubjectReset;
                message = UiStrings.dialogMessageReset;
                dialogLevel = 2;
                break;

            case 3:
                subject = UiStrings.dialogSubjectUISettingOnStart;
                message = UiStrings.dialogMessageUISettingOnStart;
                dialogLevel = 2;
                break;

            case 10:
                subject = UiStrings.dialogSubjectConfigInit;
                message = UiStrings.dialogMessageConfigInit;
                dialogLevel = 2;
                break;

            case 11:
                subject = UiStrings.dialogSubjectConfigBatteryEco;
                message = UiStrings.dialogMessageConfigBatteryEco;
                dialogLevel = 2;
                break;

            case 12:
                subject = UiStrings.dialogSubjectConfigBatteryEco;
                message = UiStrings.dialogMessageConfigBatteryEcoOk;
                break;

            case 50:
                setup(0, 0, UiStrings.dialogSubjectUIGuide, UiStrings.dialogMessageUIGuide0_1, null);
                addItemWithHint(UiStrings.dialogSubjectUIGuide0, null, UiAssetPaths.caseTouchType0Image);
                addItemWithHint(UiStrings.dialogSubjectUIGuide2, UiStrings.dialogMessageUIGuide__3, null);
                addItemWithHint(UiStrings.dialogSubjectUIGuide2, null, UiAssetPaths.caseTouchType2Image);
                return;

            case 51:
                setup(0, 0, UiStrings.dialogSubjectUIGuide, UiStrings.dialogMessageUIGuide1_1, null);
                addItemWithHint(UiStrings.dialogSubjectUIGuide1, null, UiAssetPaths.caseTouchType1Image);
                addItemWithHint(UiStrings.dialogSubjectUIGuide2, UiStrings.dialogMessageUIGuide__3, null);
                addItemWithHint(UiStrings.dialogSubjectUIGuide2, null, UiAssetPaths.caseTouchType2Image);
                return;

            case 52:
                setup(0, 0, UiStrings.dialogSubjectUIGuide, UiStrings.dialogMessageUIGuide2_1, null);
                addItemWithHint(UiStrings.dialogSubjectUIGuide2, null, UiAssetPaths.caseTouchType2Image);
                addItemWithHint(UiStrings.dialogSubjectUIGuide2, UiStrings.dialogMessageUIGuide2_3, null);
                return;

            case 4:
                setup(2, 7, null, null, UiAssetPaths.caseTouchType0Image2);
                addItemWithHint(null, null, UiAssetPaths.caseTouchType1Image2);
                addItemWithHint(null, null, UiAssetPaths.caseTouchType2Image2);
                // mode is assigned after setup because the clear inside setup puts it back to 0;
                // the refreshes during setup therefore took the normal path, and only later
                // refreshes take the slide path.
                mode = 1;
                ready = false;
                return;

            case 5:
                setup(2, 7, null, null, UiAssetPaths.caseTouchType1_0Image2);
                addItemWithHint(null, null, UiAssetPaths.caseTouchType1_1Image2);
                mode = 1;
                return;

            case 6:
                setup(2, 7, null, null, UiAssetPaths.caseTouchType2_0Image2);
                addItemWithHint(null, null, UiAssetPaths.caseTouchType2_1Image2);
                mode = 1;
                return;

            case 60:
                subject = UiStrings.dialogSubjectUIInputFail;
                message = UiStrings.dialogMessageUIInputFail;
                dialogKind = 1;
                break;

            case 70:
                setup(0, 0, UiStrings.dialogSubjectHelpMainNext, null, UiAssetPaths.caseMainNextCompImg);
                return;

            case 71:
                setup(0, 0, UiStrings.dialogSubjectHelpMainSelect, null, UiAssetPaths.caseMainSelectImg);
                return;

            case 72:
                setup(0, 7, UiStrings.dialogSubjectHelpMainUtility, null, UiAssetPaths.caseMainUtilityNoneImg);
                addItemWithHint(UiStrings.dialogSubjectHelpMainUtility, null, UiAssetPaths.caseTouchDownUtilityDialogImage);
                addItemWithHint(UiStrings.dialogSubjectHelpMainUtility, null, UiAssetPaths.caseMainUtilityAutoOnImg);
                return;

            case 73:
                setup(0, 0, UiStrings.dialogSubjectHelpLoadQuit, null, UiAssetPaths.caseLoadQuitImg);
                return;

            case 74:
                setup(0, 7, UiStrings.dialogSubjectHelpLoadSave, null, UiAssetPaths.caseLoadSaveNoneImg);
                addItemWithHint(UiStrings.dialogSubjectHelpLoadSave, null, UiAssetPaths.caseLoadSaveSelectImg);
                addItemWithHint(UiStrings.dialogSubjectHelpLoadSave, null, UiAssetPaths.caseLoadSaveAutoImg);
                return;

            case 75:
                setup(0, 7, UiStrings.dialogSubjectHelpLoadHistory, null, UiAssetPaths.caseLoadHistoryNoneImg);
                addItemWithHint(UiStrings.dialogSubjectHelpLoadHistory, null, UiAssetPaths.caseLoadHistoryAutoImg);
                return;

            case 76:
                setup(0, 0, UiStrings.dialogSubjectHelpConfigAbout, null, UiAssetPaths.caseConfigAboutImg);
                return;

            case 77:
                setup(0, 7, UiStrings.dialogSubjectHelpConfigChange, null, UiAssetPaths.caseConfigChangeNoneImg);
                addItemWithHint(UiStrings.dialogSubjectHelpConfigChange, null, UiAssetPaths.caseConfigChangeSelectImg);
                addItemWithHint(UiStrings.dialogSubjectHelpConfigChange, null, UiAssetPaths.caseConfigChangeBackImg);
                return;

            case 78:
                setup(0, 0, UiStrings.dialogSubjectHelpConfigEx, null, UiAssetPaths.caseConfigExImg);
                return;
        }
        // Two-button dialogs always use kind 2
        setup(dialogLevel != 2 ? dialogKind : 2, dialogLevel, subject, message, null);
    }

    public static final boolean hasPrevious()
    {
        return index > 0;
    }

    public static final boolean hasNext()
    {
        // False for a single page and on the last page; next ignores this in slide mode.
        return index < size - 1;
    }

    public static final boolean isMulti()
    {
        return size > 1;
    }

    public static final void previous()
    {
        if (hasPrevious())
        {
            lastIndex = index;
            index--;
            refresh();
        }
    }

    /**
     * Outside slide mode, a call on the last page does nothing and leaves lastIndex as it was. In
     * slide mode with 3 pages, next from page 2 stores lastIndex 2 and wraps index to 0.
     */
    public static final void next()
    {
        if (mode == 1)
        {
            // Slide mode wraps around to the first page
            lastIndex = index;
            index++;
            if (index >= size)
            {
                index = 0;
            }
            refresh();
        }
        else
        if (hasNext())
        {
            lastIndex = index;
            index++;
            refresh();
            return;
        }
    }

    /**
     * Equal indexes count as forward, so it is true before any move; after a slide-mode wrap from
     * 2 to 0 it is false even though next was called.
     */
    public static final boolean isForward()
    {
        return index >= lastIndex;
    }

    /**
     * Reads every array at index, so it relies on index being below size.
     */
    private static final void refresh()
    {
        if (mode == 1)
        {
            PositionCalculator.reversed = true;
        }
        else
        {
            if (size > 1)
            {
                // Right-align the page counter after the title
                int padding = 26 - (TextLayout.countWidth(topTexts[index], false, false) + TextLayout.countWidth("(" + (index + 1) + "/" + size + ")", false, false));
                String counter = "(" + (index + 1) + "/" + size + ")";
                // With a title of width 10 and a counter "(2/3)" of width 5, padding is 11 and
                // eleven spaces go before the counter; a padding of zero or less adds none, so
                // long titles push the counter past width 26.
                for (int j = 0; j < padding; j++)
                {
                    counter = " " + counter;
                }

                topLine.text = topTexts[index] + counter;
            }
            else
            {
                topLine.text = topTexts[index];
            }
            bottomLine.text = bottomTexts[index];
            // Reset runs even when the body is null, so the builder never holds an earlier page's
            // text.
            builder.reset();
            if (bottomLine.text != null)
            {
                // The stored body is the output of wordWrap(28) and centerVertically(8), not the
                // raw page text.
                builder.setText(bottomLine.text);
                builder.wordWrap(28);
                builder.centerVertically(8);
                bottomLine.text = builder.toString();
            }
        }
        // The hint updates in both modes, so slide pages change their image even though the text
        // path is skipped.
        hint = hints[index];
    }
}
