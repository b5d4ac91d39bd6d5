/*
 * Builds the static button sets the UI draws, from fixed tables in which each row pairs five path
 * pieces with a (kind, code) coordinate pair. initSets must run after UiAssetPaths.skinDirectory
 * and the ConfigStore flags are ready. It reads both once and bakes them into path strings and
 * into the choice of rows and tables. For every set, setup turns the rows into parallel per-button
 * arrays of paths, kinds, codes, per-kind repeat counters and enabled flags. buildSets joins each
 * tab's own rows with shared trailing rows and attaches config keys as labels, while
 * registerConfigFiles fills pathsByKey with per-value image paths.
 */
package com.cyrodor.android.novel.ui;

import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.database.model.ConfigTable;

import java.util.HashMap;

/**
 * Table of button sets: each row describes one button.
 *
 * Row layout:
 *   0 - base directory
 *   1 - non-null to insert the skin directory before the label filename
 *   2 - label image filename — NULL means no label asset
 *   3 - normal-state filename ("base.tcp") — NULL means no normal-state asset
 *   4 - pressed-state filename ("press.tcp") — NULL means no pressed-state asset
 */
public class ButtonSet {

	/**
	 * Fixed two-entry check image paths; unlike the paths registered in pathsByKey they carry no
	 * skin directory.
	 */
	static final String[] checkPaths = {"ui/config/check/0.tcp", "ui/config/check/1.tcp"};

	/**
	 * Six fixed gauge image paths indexed 0 to 5, also built without the skin directory.
	 */
	static final String[] gaugePaths = {
			"ui/config/gauge/0.tcp", "ui/config/gauge/1.tcp",
			"ui/config/gauge/2.tcp", "ui/config/gauge/3.tcp",
			"ui/config/gauge/4.tcp", "ui/config/gauge/5.tcp",
	};

	/**
	 * Number of buttons; after setup every per-button array below has exactly this length.
	 */
	int count;
	/**
	 * First coordinate of each row; runs of consecutive equal kinds drive repeatIndexes.
	 */
	int[] kinds;
	/**
	 * Second coordinate of each row; setup checks it for 47, which forces the row disabled, and
	 * for 50-53 and 101-103, which pick select.tcp instead of disable.tcp.
	 */
	int[] codes;
	/**
	 * Zero-based position of a row within its run of consecutive rows sharing one kind, e.g. kinds
	 * 3,3,3,3,51 give 0,1,2,3,0.
	 */
	int[] repeatIndexes;
	/**
	 * Base directory plus the normal-state filename, or null when column 3 is null.
	 */
	String[] normalPaths;
	/**
	 * Base directory plus disable.tcp, or select.tcp for the tab codes; null when the row has no
	 * normal state and its code is not a tab code.
	 */
	String[] disabledPaths;
	String[] pressedPaths;
	/**
	 * Label image path, with the skin directory inserted only when column 1 is non-null.
	 */
	String[] textPaths;
	/**
	 * False when the caller's flag is false or the code is 47; with no flags array every other row
	 * is true.
	 */
	boolean[] enabledFlags;
	/**
	 * Allocated by setup, and every entry is left null there.
	 */
	String[] selectedPaths;
	/**
	 * Allocated lazily by setLabel with length count; stays null for sets built without keys, and
	 * rows without a key read as null.
	 */
	String[] labels; // only set for sets with config row keys (category + EX Setting tabs)

	/**
	 * Assigned by initSets; the start, continue and config title sets come from tables A, B and C
	 * in that order.
	 */
	public static ButtonSet titleStartSet, titleContinueSet, titleConfigSet, iconAutoSet, iconSkipSet, iconSkipLtdSet;
	/**
	 * iconMenuSet and iconNavSet share the prev and hide coordinates (11,21) and (12,30); the two
	 * scroll sets carry pressed-state paths only.
	 */
	public static ButtonSet iconMenuSet, iconNavSet, scrollMenuSet, scrollBackSet;
	/**
	 * The four menu sets take the full or the hide tables depending on the has_selections flag;
	 * the dialog sets hold one or two buttons each.
	 */
	public static ButtonSet menuSet, menuLtdSet, menu2Set, menu2LtdSet, okSet, okCancelSet, yesNoSet, nextSet;
	public static ButtonSet prevNextSet, prevOkSet, cancelNextSet, nextOkSet;
	/**
	 * One set per config category tab, per EX tab and per help page, each built by buildSets.
	 */
	public static ButtonSet[] categorySets, exConfigSets, helpSets;
	/**
	 * A single array object referenced by many coordinate rows; it is only read, and buildSets
	 * copies its values into fresh arrays.
	 */
	private static final int SHARED_COORD[] = {3, 43};

	/**
	 * Column 1 is an empty string, not null, so setup inserts the skin directory, giving ui/title/
	 * plus the skin directory plus start.tcp.
	 */
	private static final String titleStartRowA[] = {"ui/title/"     , ""       , "start.tcp"    , "base.tcp", "press.tcp"};
	private static final String titleContinueRowA[] = {"ui/title/"     , ""       , "continue.tcp" , "base.tcp", "press.tcp"};
	private static final String titleLoadRowA[] = {"ui/title/"     , ""       , "load.tcp"     , "base.tcp", "press.tcp"};
	/**
	 * Null in column 1 keeps the skin directory out of the label path, giving
	 * ui/title/change/down.tcp.
	 */
	private static final String titleDownRowA[] = {"ui/title/change/" , null , "down.tcp", "base.tcp", "press.tcp"};
	private static final String titleHelpRowA[] = {"ui/title/help/", "", "help.tcp", "base.tcp", "press.tcp"};
	private static final String titleProductsRowA[] = {"ui/title/help/", "", "products.tcp", "base.tcp", "press.tcp"};
	/**
	 * Pairs row by row with titleCoordsA, so both tables must keep the same length and order.
	 */
	private static final String titleSpecsA[][] = {
		titleStartRowA,
		titleContinueRowA,
		titleLoadRowA,
		titleDownRowA,
		titleHelpRowA,
		titleProductsRowA,
	};
	/**
	 * The (100, 110) row is the products button; initSets passes 110 to removeRows when the
	 * web_list flag is off.
	 */
	private static final int titleCoordsA[][] = {
		{ 1, 1 },
		{ 1, 2 },
		{ 1, 3 },
		{ 1, 13 },
		{ 5, 8 },
		{100, 110 },
	};
	/**
	 * Table B matches table A except that its third row uses history.tcp with code 34 instead of
	 * load.tcp with code 3.
	 */
	private static final String titleStartRowB[] = {"ui/title/"     , ""       , "start.tcp"    , "base.tcp", "press.tcp"};
	private static final String titleContinueRowB[] = {"ui/title/"     , ""       , "continue.tcp" , "base.tcp", "press.tcp"};
	private static final String titleHistoryRowB[] = {"ui/title/"     , ""       , "history.tcp"     , "base.tcp", "press.tcp"};
	private static final String titleDownRowB[] = {"ui/title/change/" , null , "down.tcp", "base.tcp", "press.tcp"};
	private static final String titleHelpRowB[] = {"ui/title/help/", "", "help.tcp", "base.tcp", "press.tcp"};
	private static final String titleProductsRowB[] = {"ui/title/help/", "", "products.tcp", "base.tcp", "press.tcp"};
	private static final String titleSpecsB[][] = {
		titleStartRowB,
		titleContinueRowB,
		titleHistoryRowB,
		titleDownRowB,
		titleHelpRowB,
		titleProductsRowB,
	};
	private static final int titleCoordsB[][] = {
		{ 1, 1 },
		{ 1, 2 },
		{ 1, 34 },
		{ 1, 13 },
		{ 5, 8 },
		{100, 110 },
	};
	/**
	 * Table C starts with the up arrow (code 12) and holds config, extra and website rows;
	 * initSets passes 6 and 7, the extra and website codes, to removeRows depending on the
	 * has_omake and web flags.
	 */
	private static final String titleUpRowC[] = {"ui/title/change/" , null , "up.tcp", "base.tcp", "press.tcp"};
	private static final String titleConfigRowC[] = {"ui/title/"     , ""       , "config.tcp"    , "base.tcp", "press.tcp"};
	private static final String titleExtraRowC[] = {"ui/title/"     , ""       , "extra.tcp", "base.tcp", "press.tcp"};
	private static final String titleWebsiteRowC[] = {"ui/title/"     , ""       , "website.tcp", "base.tcp", "press.tcp"};
	private static final String titleHelpRowC[] = {"ui/title/help/", "", "help.tcp", "base.tcp", "press.tcp"};
	private static final String titleProductsRowC[] = {"ui/title/help/", "", "products.tcp", "base.tcp", "press.tcp"};
	private static final String titleSpecsC[][] = {
		titleUpRowC,
		titleConfigRowC,
		titleExtraRowC,
		titleWebsiteRowC,
		titleHelpRowC,
		titleProductsRowC,
	};
	private static final int titleCoordsC[][] = {
		{ 1, 12 },
		{ 1, 4 },
		{ 1, 6 },
		{ 1, 7 },
		{ 5, 8 },
		{100, 110 },
	};
	/**
	 * Label-only icon rows: the normal, pressed and disabled paths all come out null, and the
	 * false flag leaves the button disabled.
	 */
	private static final String iconAutoSpecs[][] = { { "ui/scene/", null, "icon/auto.tcp", null, null } };
	private static final int iconAutoCoords[][] = { { 13, 32 } };
	private static final boolean iconAutoFlags[] = { false };
	private static final String iconSkipSpecs[][] = { { "ui/scene/", null, "icon/skip.tcp", null, null } };
	private static final int iconSkipCoords[][] = { { 16, 31 } };
	private static final boolean iconSkipFlags[] = { false };
	private static final String iconSkipLtdSpecs[][] = { { "ui/scene/", null, "icon/skip_ltd.tcp", null, null } };
	private static final int iconSkipLtdCoords[][] = { { 17, 31 } };
	private static final boolean iconSkipLtdFlags[] = { false };
	/**
	 * Reuses the auto label of iconAutoSpecs but adds base and press states.
	 */
	private static final String iconMenuAutoRow[] = {"ui/scene/", null, "icon/auto.tcp", "base.tcp", "press.tcp" };
	private static final String iconMenuPrevRow[] = {"ui/scene/", null, "icon/prev.tcp", "base.tcp", "press.tcp" };
	private static final String iconMenuHideRow[] = {"ui/scene/", null, "icon/hide.tcp", "base.tcp", "press.tcp" };
	private static final String iconMenuMenuRow[] = {"ui/scene/", null, "icon/menu.tcp", "base.tcp", "press.tcp" };
	/**
	 * Lines up by index with iconMenuCoords; the kinds 13, 11, 12 and 14 all differ, so every
	 * repeat index is 0.
	 */
	private static final String iconMenuSpecs[][] = { iconMenuAutoRow, iconMenuPrevRow, iconMenuHideRow, iconMenuMenuRow };
	private static final int iconMenuCoords[][] = { { 13, 32 }, { 11, 21 }, { 12, 30 }, { 14, 22 } };
	private static final String iconNavNextRow[] = {"ui/scene/", null, "icon/next.tcp", "base.tcp", "press.tcp" };
	private static final String iconNavPrevRow[] = {"ui/scene/", null, "icon/prev.tcp", "base.tcp", "press.tcp" };
	private static final String iconNavHideRow[] = {"ui/scene/", null, "icon/hide.tcp", "base.tcp", "press.tcp" };
	private static final String iconNavBackRow[] = {"ui/scene/", null, "icon/back.tcp", "base.tcp", "press.tcp" };
	private static final String iconNavSpecs[][] = { iconNavNextRow, iconNavPrevRow, iconNavHideRow, iconNavBackRow };
	private static final int iconNavCoords[][] = { { 10, 20 }, { 11, 21 }, { 12, 30 }, { 15, 10 } };
	/**
	 * Scroll rows hold only a pressed-state file, so setup yields a pressed path such as
	 * ui/scene/v/next.tcp and null label, normal and disabled paths.
	 */
	private static final String scrollMenuVNextRow[] = {"ui/scene/", "", null, null, "v/next.tcp"};
	private static final String scrollMenuHNextRow[] = {"ui/scene/", "", null, null, "h/next.tcp"};
	private static final String scrollMenuVPrevRow[] = {"ui/scene/", "", null, null, "v/prev.tcp"};
	private static final String scrollMenuHPrevRow[] = {"ui/scene/", "", null, null, "h/prev.tcp"};
	private static final String scrollMenuVMenuRow[] = {"ui/scene/", "", null, null, "v/menu.tcp"};
	private static final String scrollMenuHMenuRow[] = {"ui/scene/", "", null, null, "h/menu.tcp"};
	private static final String scrollMenuSpecs[][] = { scrollMenuVNextRow, scrollMenuHNextRow, scrollMenuVPrevRow, scrollMenuHPrevRow, scrollMenuVMenuRow, scrollMenuHMenuRow };
	/**
	 * Vertical and horizontal variants alternate: the vertical rows use kinds 20-22 and the
	 * horizontal rows 24-26, with each pair sharing a code.
	 */
	private static final int scrollMenuCoords[][] = { { 20, 20 }, { 24, 20 }, { 21, 21 }, { 25, 21 }, { 22, 22 }, { 26, 22 } };
	private static final String scrollBackVNextRow[] = {"ui/scene/", "", null, null, "v/next.tcp"};
	private static final String scrollBackHNextRow[] = {"ui/scene/", "", null, null, "h/next.tcp"};
	private static final String scrollBackVPrevRow[] = {"ui/scene/", "", null, null, "v/prev.tcp"};
	private static final String scrollBackHPrevRow[] = {"ui/scene/", "", null, null, "h/prev.tcp"};
	private static final String scrollBackVBackRow[] = {"ui/scene/", "", null, null, "v/back.tcp"};
	private static final String scrollBackHBackRow[] = {"ui/scene/", "", null, null, "h/back.tcp"};
	private static final String scrollBackSpecs[][] = { scrollBackVNextRow, scrollBackHNextRow, scrollBackVPrevRow, scrollBackHPrevRow, scrollBackVBackRow, scrollBackHBackRow };
	/**
	 * Same as scrollMenuCoords except that the last two rows use code 10, the code of the bottom
	 * back button.
	 */
	private static final int scrollBackCoords[][] = { { 20, 20 }, { 24, 20 }, { 21, 21 }, { 25, 21 }, { 22, 10 }, { 26, 10 } };
	/**
	 * Six menu entries; menuSpecs picks these rows by reference and appends the two common bottom
	 * rows.
	 */
	private static final String menuType1Specs[][] = {
		{"ui/menu/"     , ""       , "skip.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "history.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * Same as type 1 but with skip_ltd.tcp in place of skip.tcp.
	 */
	private static final String menuType2Specs[][] = {
		{"ui/menu/"     , ""       , "skip_ltd.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "history.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * The ui/menu2/ variants of the type 1 rows.
	 */
	private static final String menuType3Specs[][] = {
		{"ui/menu2/"     , ""       , "skip.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "history.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	private static final String menuType4Specs[][] = {
		{"ui/menu2/"     , ""       , "skip_ltd.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "history.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * Back and reset rows appended to all eight menu tables, so every menu set has eight buttons.
	 */
	private static final String menuCommonSpecs[][] = {
		{"ui/bottom/main/" , "" , "back.tcp", "base.tcp", "press.tcp"},
		{"ui/bottom/sub/"  , "" , "reset.tcp", "base.tcp", "press.tcp"},
	};
	private static final String menuSpecs[][] = {
		menuType1Specs[0],
		menuType1Specs[1],
		menuType1Specs[2],
		menuType1Specs[3],
		menuType1Specs[4],
		menuType1Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	private static final String menuLtdSpecs[][] = {
		menuType2Specs[0],
		menuType2Specs[1],
		menuType2Specs[2],
		menuType2Specs[3],
		menuType2Specs[4],
		menuType2Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	private static final String menu2Specs[][] = {
		menuType3Specs[0],
		menuType3Specs[1],
		menuType3Specs[2],
		menuType3Specs[3],
		menuType3Specs[4],
		menuType3Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	private static final String menu2LtdSpecs[][] = {
		menuType4Specs[0],
		menuType4Specs[1],
		menuType4Specs[2],
		menuType4Specs[3],
		menuType4Specs[4],
		menuType4Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	/**
	 * Shared by all four full menu sets; index 3, (36,34), belongs to the history row.
	 */
	private static final int menuCoords[][] = {
		{ 31, 31 },
		{ 32, 32 },
		{ 33,  4 },
		{ 36, 34 },
		{ 34, 33 },
		{ 35,  3 },
		{ 40, 10 },
		{ 41, 11 },
	};
	/**
	 * Hide variants put hide.tcp in place of history.tcp at index 3.
	 */
	private static final String menuTypeHide1Specs[][] = {
		{"ui/menu/"     , ""       , "skip.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "hide.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	private static final String menuTypeHide2Specs[][] = {
		{"ui/menu/"     , ""       , "skip_ltd.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "hide.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	private static final String menuTypeHide3Specs[][] = {
		{"ui/menu2/"     , ""       , "skip.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "hide.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	private static final String menuTypeHide4Specs[][] = {
		{"ui/menu2/"     , ""       , "skip_ltd.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "auto.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "config.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "hide.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "save.tcp", "base.tcp", "press.tcp"},
		{"ui/menu2/"     , ""       , "load.tcp", "base.tcp", "press.tcp"},
	};
	private static final String menuHideSpecs[][] = {
		menuTypeHide1Specs[0],
		menuTypeHide1Specs[1],
		menuTypeHide1Specs[2],
		menuTypeHide1Specs[3],
		menuTypeHide1Specs[4],
		menuTypeHide1Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	private static final String menuHideLtdSpecs[][] = {
		menuTypeHide2Specs[0],
		menuTypeHide2Specs[1],
		menuTypeHide2Specs[2],
		menuTypeHide2Specs[3],
		menuTypeHide2Specs[4],
		menuTypeHide2Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	private static final String menu2HideSpecs[][] = {
		menuTypeHide3Specs[0],
		menuTypeHide3Specs[1],
		menuTypeHide3Specs[2],
		menuTypeHide3Specs[3],
		menuTypeHide3Specs[4],
		menuTypeHide3Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	private static final String menu2HideLtdSpecs[][] = {
		menuTypeHide4Specs[0],
		menuTypeHide4Specs[1],
		menuTypeHide4Specs[2],
		menuTypeHide4Specs[3],
		menuTypeHide4Specs[4],
		menuTypeHide4Specs[5],
		menuCommonSpecs[0],
		menuCommonSpecs[1],
	};
	/**
	 * Differs from menuCoords only at index 3, which becomes (30,30) for the hide button.
	 */
	private static final int menuHideCoords[][] = {
		{ 31, 31 },
		{ 32, 32 },
		{ 33,  4 },
		{ 30, 30 },
		{ 34, 33 },
		{ 35,  3 },
		{ 40, 10 },
		{ 41, 11 },
	};
	/**
	 * Shared rows appended after each category tab's own four rows; codes 50-53 make setup use
	 * select.tcp as the second-state image for the four tab buttons.
	 */
	private static final String categorySpecs[][] = {
		{"ui/tab/category/", "", "text.tcp", "base.tcp", "press.tcp"},
		{"ui/tab/category/", "", "sound.tcp", "base.tcp", "press.tcp"},
		{"ui/tab/category/", "", "ui.tcp", "base.tcp", "press.tcp"},
		{"ui/tab/category/", "", "other.tcp", "base.tcp", "press.tcp"},
		{"ui/bottom/main/" , "" , "back.tcp", "base.tcp", "press.tcp"},
		{"ui/bottom/sub/"  , "" , "config_ex.tcp", "base.tcp", "press.tcp"},
	};
	private static final int categoryCoords[][] = {
		{ 51, 51 },
		{ 50, 50 },
		{ 52, 52 },
		{ 53, 53 },
		{ 40, 10 },
		{ 41,  5 },
	};
	/**
	 * Own rows of the text tab; with the six category rows this set has ten buttons.
	 */
	private static final String configType1Specs[][] = {
		{"ui/config/", ""       , "text_speed.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "text_auto_speed.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "text_bg_alpha.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "text_skip_all.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * All four rows share kind 3, which gives repeat indexes 0 to 3.
	 */
	private static final int configType1Coords[][] = {
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
	};
	private static final String configType2Specs[][] = {
		{"ui/config/", ""       , "sound_master_volume.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "sound_bgm_volume.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "sound_se_volume.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "sound_mute.tcp", "base.tcp", "press.tcp"},
	};
	private static final int configType2Coords[][] = {
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
	};
	private static final String configType3Specs[][] = {
		{"ui/config/", ""       , "ui_touch_type.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ui_help.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ui_reverse.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ui_orientation.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * Still kind 3 throughout; only the codes differ, 46 and 44 on the first two rows.
	 */
	private static final int configType3Coords[][] = {
		{  3 , 46},
		{  3 , 44},
		SHARED_COORD,
		SHARED_COORD,
	};
	private static final String configType4Specs[][] = {
		{"ui/config/", ""       , "other_chara_visible.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "other_vibrate.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "other_confirm.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "other_init.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * The last row uses code 45 instead of the shared 43.
	 */
	private static final int configType4Coords[][] = {
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
		{  3 , 45},
	};
	/**
	 * Index order must match configCoords and configKeys: 0 text, 1 sound, 2 UI, 3 other.
	 */
	private static final String configSpecs[][][] = {
		configType1Specs,
		configType2Specs,
		configType3Specs,
		configType4Specs,
	};
	private static final int configCoords[][][] = {
		configType1Coords,
		configType2Coords,
		configType3Coords,
		configType4Coords,
	};
	/**
	 * Keys become labels of the own rows; the null entries leave the ui_help and other_init rows
	 * unlabeled. u_t_t and u_o also get per-value paths in pathsByKey.
	 */
	private static final String[][] configKeys = {
		{ "t_s", "t_a_s", "t_b_a", "t_s_a" },
		{ "s_m_v", "s_b_v", "s_s_v", "s_m" },
		{ "u_t_t", null, "u_r", "u_o" },
		{ "o_c_v", "o_v", "o_c", null },
	};
	/**
	 * A single back row appended after every EX tab's four rows, giving five buttons per EX set.
	 */
	private static final String backSpecs[][] = {
		{"ui/bottom/main/" , "" , "back.tcp", "base.tcp", "press.tcp"},
	};
	private static final int backCoords[][] = {
		{ 40, 10 },
	};
	private static final String exConfigType1Specs[][] = {
		{"ui/config/", ""       , "ex_quick_boot.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_mute_on_manner.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_save_type.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_skip_speed.tcp", "base.tcp", "press.tcp"},
	};
	private static final int exConfigType1Coords[][] = {
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
	};
	private static final String exConfigType2Specs[][] = {
		{"ui/config/", ""       , "ex_skip_on_press.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_auto_skip_ltd.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_skip_keep.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_auto_keep.tcp", "base.tcp", "press.tcp"},
	};
	private static final int exConfigType2Coords[][] = {
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
	};
	private static final String exConfigType3Specs[][] = {
		{"ui/config/", ""       , "ex_auto_icon_visible.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_touch_skip.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_volume_key.tcp", "base.tcp", "press.tcp"},
		{"ui/config/", ""       , "ex_menu_key.tcp", "base.tcp", "press.tcp"},
	};
	private static final int exConfigType3Coords[][] = {
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
		SHARED_COORD,
	};
	private static final String exConfigSpecs[][][] = {
		exConfigType1Specs,
		exConfigType2Specs,
		exConfigType3Specs,
	};
	private static final int exConfigCoords[][][] = {
		exConfigType1Coords,
		exConfigType2Coords,
		exConfigType3Coords,
	};
	/**
	 * Labels for the three EX tabs; e_s_s, e_a_s_l, e_v_k and e_m_k also get per-value paths in
	 * pathsByKey.
	 */
	private static final String[][] exConfigKeys = {
		{ "e_q_b", "e_m_o_m", "e_s_t", "e_s_s" },
		{ "e_s_o_p", "e_a_s_l", "e_s_k", "e_a_k" },
		{ "e_a_i_v", "e_a_s", "e_v_k", "e_m_k" },
	};
	/**
	 * Dialog rows; each specs table pairs by index with a coordinate table of equal length, using
	 * kinds 60-63 and codes 70-75.
	 */
	private static final String okSpecs[][] = {
		{"ui/dialog/button/", "", "ok.tcp", "base.tcp", "press.tcp"},
	};
	private static final int okCoords[][] = {
		{ 60, 70 },
	};
	private static final String okCancelSpecs[][] = {
		{"ui/dialog/button/", "", "ok.tcp", "base.tcp", "press.tcp"},
		{"ui/dialog/button/", "", "cancel.tcp", "base.tcp", "press.tcp"},
	};
	private static final String yesNoSpecs[][] = {
		{"ui/dialog/button/", "", "yes.tcp", "base.tcp", "press.tcp"},
		{"ui/dialog/button/", "", "no.tcp", "base.tcp", "press.tcp"},
	};
	private static final String nextSpecs[][] = {
		{"ui/dialog/button/", "", "next.tcp", "base.tcp", "press.tcp"},
	};
	private static final int nextCoords[][] = {
		{ 60, 74 },
	};
	private static final String prevNextSpecs[][] = {
		{"ui/dialog/button/", "", "prev.tcp", "base.tcp", "press.tcp"},
		{"ui/dialog/button/", "", "next.tcp", "base.tcp", "press.tcp"},
	};
	private static final int prevNextCoords[][] = {
		{ 61, 75 },
		{ 62, 74 },
	};
	/**
	 * Paired with okCancelSpecs, which is declared above; yesNoCoords below is paired with
	 * yesNoSpecs.
	 */
	private static final int okCancelCoords[][] = {
		{ 61, 70 },
		{ 62, 71 },
	};
	private static final int yesNoCoords[][] = {
		{ 61, 72 },
		{ 62, 73 },
	};
	private static final String prevOkSpecs[][] = {
		{"ui/dialog/button/", "", "prev.tcp", "base.tcp", "press.tcp"},
		{"ui/dialog/button/", "", "ok.tcp", "base.tcp", "press.tcp"},
	};
	private static final int prevOkCoords[][] = {
		{ 61, 75 },
		{ 62, 70 },
	};
	private static final String cancelNextSpecs[][] = {
		{"ui/dialog/button/", "", "cancel.tcp", "base.tcp", "press.tcp"},
		{"ui/dialog/button/", "", "next.tcp", "base.tcp", "press.tcp"},
	};
	private static final int cancelNextCoords[][] = {
		{ 61, 71 },
		{ 62, 74 },
	};
	/**
	 * Declared before nextOkSpecs but paired with it by index: next uses kind 63, ok uses kind 62.
	 */
	private static final int nextOkCoords[][] = {
		{ 63, 74 },
		{ 62, 70 },
	};
	private static final String nextOkSpecs[][] = {
		{"ui/dialog/button/", "", "next.tcp", "base.tcp", "press.tcp"},
		{"ui/dialog/button/", "", "ok.tcp", "base.tcp", "press.tcp"},
	};
	/**
	 * Bottom button paths built by initSets from the skin directory as it stands at that moment.
	 */
	static String bottomBackPath;
	static String bottomHistoryPath;
	static String bottomLoadPath;
	/**
	 * Raw map from a config key to a String[] of per-value image paths; a put on an existing key
	 * replaces the earlier array.
	 */
	static HashMap pathsByKey = new HashMap();
	/**
	 * Tab rows appended after each help page's own rows; codes 101-103 make the tab buttons use
	 * select.tcp as their second-state image.
	 */
	private static final String helpTabSpecs[][] = {{"ui/tab/help/", "", "main.tcp", "base.tcp", "press.tcp"}, {"ui/tab/help/", "", "load.tcp", "base.tcp", "press.tcp"}, {"ui/tab/help/", "", "config.tcp", "base.tcp", "press.tcp"}, {"ui/bottom/main/", "", "back.tcp", "base.tcp", "press.tcp"}};
	private static final int helpTabCoords[][] = {{90, 101}, {91, 102}, {92, 103}, {40, 10}};
	/**
	 * Each page has three image rows and a final row with no assets; its coordinate (93,47) makes
	 * setup disable it.
	 */
	private static final String helpMainSpecs[][] = {{"ui/help/", "", "main_next.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", "main_select.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", "main_utility.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", null, null, null}};
	private static final String helpLoadSpecs[][] = {{"ui/help/", "", "load_quit.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", "load_save.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", "load_history.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", null, null, null}};
	private static final String helpConfigSpecs[][] = {{"ui/help/", "", "config_about.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", "config_change.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", "config_ex.tcp", "base.tcp", "press.tcp"}, {"ui/help/", "", null, null, null}};
	private static final String helpSpecs[][][] = {helpMainSpecs, helpLoadSpecs, helpConfigSpecs};
	/**
	 * A single array object referenced by the first three rows of every help page.
	 */
	private static final int helpCoord[] = {93, 100};
	private static final int helpMainCoords[][] = {helpCoord, helpCoord, helpCoord, {93, 47}};
	private static final int helpLoadCoords[][] = {helpCoord, helpCoord, helpCoord, {93, 47}};
	private static final int helpConfigCoords[][] = {helpCoord, helpCoord, helpCoord, {93, 47}};
	/**
	 * Index order matches helpSpecs: main, load, config.
	 */
	private static final int helpCoords[][][] = {helpMainCoords, helpLoadCoords, helpConfigCoords};

	/**
	 * The value at [r][c] is 70 + 3*r + c, e.g. [1][2] is 75.
	 */
	public static final int[][] gridIndices = {
		{70, 71, 72},
		{73, 74, 75},
		{76, 77, 78},
	};

	// Registers the per-value image paths of a config option under its key
	private static void registerConfigFiles(String key, String prefix) {
		// The array is one longer than the default ConfigTable reports for the key; a default of 2
		// gives paths for values 0, 1 and 2. A default of -1 gives an empty array, and anything
		// lower makes the allocation throw NegativeArraySizeException.
		int maxIndex = ConfigTable.getDefault(key) + 1;
		String[] paths = new String[maxIndex];
		// Each path is ui/config/ plus the skin directory, the prefix, the index and .tcp; e.g.
		// prefix ex_skip_speed_ with index 1 ends in ex_skip_speed_1.tcp.
		for (int i = 0; i < maxIndex; i++)
			paths[i] = new StringBuilder("ui/config/").append(UiAssetPaths.skinDirectory)
					.append(prefix).append(i).append(".tcp").toString();
		// Replaces any array already stored for the key, so a repeated initSets call reflects the
		// current skin directory.
		pathsByKey.put(key, paths);
	}

	/**
	 * Allocates the label array at full length count on first use, so rows never given a label
	 * read as null; setup clears the array to null beforehand.
	 */
	private void setLabel(int i, String label) {
		if (labels == null)
			labels = new String[count];
		labels[i] = label;
	}

	/** Builds one set per tab: the tab's own rows first, followed by the shared rows. */
	private static ButtonSet[] buildSets(String[][] sharedSpecs, int[][] sharedCoords,
			String[][][] tabSpecs, int[][][] tabCoords,
			String[][] tabKeys) {
		// The result holds one set per tab, with the sharedRows shared rows following each tab's
		// own rows.
		ButtonSet[] out = new ButtonSet[tabSpecs.length];
		int sharedRows = sharedSpecs.length;
		for (int tab = 0; tab < tabSpecs.length; tab++) {
			int ownCount = tabSpecs[tab].length;
			int rowCount = sharedRows + ownCount;
			// Fresh arrays for each set: strings are shared by reference, but coordinate values
			// are copied, so no set aliases SHARED_COORD or helpCoord. A source row shorter than
			// five or two columns throws ArrayIndexOutOfBoundsException.
			String[][] specs = new String[rowCount][5];
			int[][] coords = new int[rowCount][2];
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < 5; col++) {
					// Rows below ownCount come from the tab and the rest from the shared table,
					// offset by ownCount; e.g. in categorySets[0] row 4 is categorySpecs[0], the
					// text tab button.
					if (row < ownCount)
						specs[row][col] = tabSpecs[tab][row][col];
					else
						specs[row][col] = sharedSpecs[row - ownCount][col];
				}
				for (int col = 0; col < 2; col++) {
					if (row < ownCount)
						coords[row][col] = tabCoords[tab][row][col];
					else
						coords[row][col] = sharedCoords[row - ownCount][col];
				}
			}
			// Built without flags, so every row is enabled unless its code is 47.
			out[tab] = new ButtonSet(specs, coords, null);
			// Help sets pass null keys and keep their labels null.
			if (tabKeys == null)
				continue;
			// Only the own rows get labels, so tabKeys[tab] needs at least ownCount entries; a
			// null key still allocates the label array.
			for (int row = 0; row < ownCount; row++) {
				out[tab].setLabel(row, tabKeys[tab][row]);
			}
		}
		return out;
	}

	ButtonSet(RowTable table) {
		// RowTable supplies cells, indices and flags in the same shapes the array constructor
		// takes.
		setup(table.cells, table.indices, table.flags);
	}

	ButtonSet(String[][] specs, int[][] coords, boolean[] flags) {
		// specs sets the button count; coords, and flags when not null, need at least that many
		// rows or setup throws ArrayIndexOutOfBoundsException.
		setup(specs, coords, flags);
	}

	/**
	 * Rebuilds every per-button array from scratch, so a second call drops earlier labels and
	 * state.
	 */
	private void setup(String[][] specs, int[][] coords, boolean[] flags) {
		count = specs.length;
		normalPaths = new String[count];
		disabledPaths = new String[count];
		pressedPaths = new String[count];
		textPaths = new String[count];
		kinds = new int[count];
		codes = new int[count];
		repeatIndexes = new int[count];
		enabledFlags = new boolean[count];
		selectedPaths = new String[count];
		labels = null;
		// Tracks runs of equal kinds: the counter restarts at 0 when the kind changes and grows by
		// one while the kind repeats.
		int prevKind = 0;
		int counter = 0;
		for (int i = 0; i < count; i++) {
			boolean enabled = flags == null ? true : flags[i];

			int kind = coords[i][0];
			if (kind == prevKind) {
				counter += 1;
			} else {
				counter = 0;
				prevKind = kind;
			}
			repeatIndexes[i] = counter;
			kinds[i] = coords[i][0];
			codes[i] = coords[i][1];
			// Code 47 overrides the caller's flag; in these tables it marks the asset-less last
			// row of each help page.
			if (codes[i] == 47)
				enabled = false;
			enabledFlags[i] = enabled;

			String dir = specs[i][0];
			String subDir = specs[i][1];
			String labelState = specs[i][2];
			String normalState = specs[i][3];
			String pressedState = specs[i][4];
			// Null filenames stay null rather than being concatenated, which in Java would produce
			// the text null.
			normalPaths[i] = normalState == null ? null : dir + normalState;
			pressedPaths[i] = pressedState == null ? null : dir + pressedState;
			// Only the label path takes the skin directory: a row with column 1 as an empty string
			// gets it inserted, while a null column 1 does not.
			textPaths[i] = labelState == null ? null : dir + (subDir == null ? "" : UiAssetPaths.skinDirectory) + labelState;

			// The default second-state image is disable.tcp in the row's base directory, but only
			// when the row has a normal state.
			String disabledState = normalState == null ? null : "disable.tcp";
			// Tab codes switch that image to select.tcp, even for rows without a normal state;
			// e.g. the sound tab, code 50, gets ui/tab/category/select.tcp.
			switch (codes[i]) {
				case 50:
				case 51:
				case 52:
				case 53:
				case 101:
				case 102:
				case 103:
					disabledState = "select.tcp";
					break;
			}
			disabledPaths[i] = disabledState == null ? null : dir + disabledState;
			selectedPaths[i] = null;
		}
	}

	/**
	 * Reads the ConfigStore flags and the skin directory once; later changes have no effect until
	 * initSets runs again and replaces every static set and every registered path.
	 */
	public static void initSets() {
		RowTable title1 = new RowTable(titleSpecsA, titleCoordsA, null);
		RowTable title2 = new RowTable(titleSpecsB, titleCoordsB, null);
		RowTable title3 = new RowTable(titleSpecsC, titleCoordsC, null);
		// 110 is the code of the products row in all three title tables.
		if (!ConfigStore.isEnabled("web_list")) {
			title1.removeRows(110);
			title2.removeRows(110);
			title3.removeRows(110);
		}
		// 6 and 7 are the codes of the extra and website rows, which appear only in table C.
		if (!ConfigStore.isEnabled("has_omake"))
			title3.removeRows(6);
		if (!ConfigStore.isEnabled("web"))
			title3.removeRows(7);
		titleStartSet = new ButtonSet(title1);
		titleContinueSet = new ButtonSet(title2);
		titleConfigSet = new ButtonSet(title3);
		// The icon flags are all false, so these one-button sets start disabled.
		iconAutoSet = new ButtonSet(iconAutoSpecs, iconAutoCoords, iconAutoFlags);
		iconSkipSet = new ButtonSet(iconSkipSpecs, iconSkipCoords, iconSkipFlags);
		iconSkipLtdSet = new ButtonSet(iconSkipLtdSpecs, iconSkipLtdCoords, iconSkipLtdFlags);
		iconMenuSet = new ButtonSet(iconMenuSpecs, iconMenuCoords, null);
		iconNavSet = new ButtonSet(iconNavSpecs, iconNavCoords, null);
		scrollMenuSet = new ButtonSet(scrollMenuSpecs, scrollMenuCoords, null);
		scrollBackSet = new ButtonSet(scrollBackSpecs, scrollBackCoords, null);
		// With has_selections the fourth menu button is history, code 34; without it, the button
		// is hide, code 30.
		if (ConfigStore.isEnabled("has_selections")) {
			menuSet = new ButtonSet(menuSpecs, menuCoords, null);
			menuLtdSet = new ButtonSet(menuLtdSpecs, menuCoords, null);
			menu2Set = new ButtonSet(menu2Specs, menuCoords, null);
			menu2LtdSet = new ButtonSet(menu2LtdSpecs, menuCoords, null);
		} else {
			menuSet = new ButtonSet(menuHideSpecs, menuHideCoords, null);
			menuLtdSet = new ButtonSet(menuHideLtdSpecs, menuHideCoords, null);
			menu2Set = new ButtonSet(menu2HideSpecs, menuHideCoords, null);
			menu2LtdSet = new ButtonSet(menu2HideLtdSpecs, menuHideCoords, null);
		}
		// Text, sound, UI and other tabs, each followed by the four category tabs plus the back
		// and config_ex buttons.
		categorySets = buildSets(categorySpecs, categoryCoords, configSpecs, configCoords, configKeys);
		// Three EX tabs, each followed by the back button.
		exConfigSets = buildSets(backSpecs, backCoords, exConfigSpecs, exConfigCoords, exConfigKeys);
		okSet = new ButtonSet(okSpecs, okCoords, null);
		yesNoSet = new ButtonSet(yesNoSpecs, yesNoCoords, null);
		okCancelSet = new ButtonSet(okCancelSpecs, okCancelCoords, null);
		nextSet = new ButtonSet(nextSpecs, nextCoords, null);
		prevOkSet = new ButtonSet(prevOkSpecs, prevOkCoords, null);
		prevNextSet = new ButtonSet(prevNextSpecs, prevNextCoords, null);
		cancelNextSet = new ButtonSet(cancelNextSpecs, cancelNextCoords, null);
		nextOkSet = new ButtonSet(nextOkSpecs, nextOkCoords, null);
		// These keys match labels in categorySets and exConfigSets, and their paths use the skin
		// directory current at this point.
		registerConfigFiles("u_t_t", "ui_touch_type_");
		registerConfigFiles("u_o", "ui_orientation_");
		registerConfigFiles("e_s_s", "ex_skip_speed_");
		registerConfigFiles("e_a_s_l", "ex_auto_skip_ltd_");
		registerConfigFiles("e_v_k", "ex_volume_key_");
		registerConfigFiles("e_m_k", "ex_menu_key_");
		// Same form as the label path setup derives for the bottom back row, since that row's
		// column 1 is an empty string.
		bottomBackPath = new StringBuilder("ui/bottom/main/").append(UiAssetPaths.skinDirectory).append("back.tcp").toString();
		bottomHistoryPath = new StringBuilder("ui/bottom/sub/").append(UiAssetPaths.skinDirectory).append("history.tcp").toString();
		bottomLoadPath = new StringBuilder("ui/bottom/sub/").append(UiAssetPaths.skinDirectory).append("load.tcp").toString();
		// Three help pages, each with four own rows followed by the three help tabs and back; null
		// keys leave their labels unset.
		helpSets = buildSets(helpTabSpecs, helpTabCoords, helpSpecs, helpCoords, null);
	}
}
