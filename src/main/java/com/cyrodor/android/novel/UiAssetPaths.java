/*
 * Holds the UI skin's asset paths as static strings. setSkinDirectory builds every
 * language-dependent dialog and help image path from one language code. Those fields stay null
 * until it runs, which MainLoop's constructor does before building the UI. Title music comes from
 * the default paths unless setTitleBgm installs an override list, which getTitleBgm then reads
 * instead.
 */
package com.cyrodor.android.novel;

public final class UiAssetPaths {
	public static String dirCreditImg;
	public static String skinDirectory;
	/**
	 * Ten tab icons whose paths do not depend on the language.
	 */
	public static final String[] tabIconPaths = {
			"ui/tab/page/icon_01.tcp", "ui/tab/page/icon_02.tcp",
			"ui/tab/page/icon_03.tcp", "ui/tab/page/icon_04.tcp",
			"ui/tab/page/icon_05.tcp", "ui/tab/page/icon_06.tcp",
			"ui/tab/page/icon_07.tcp", "ui/tab/page/icon_08.tcp",
			"ui/tab/page/icon_09.tcp", "ui/tab/page/icon_10.tcp" };
	public static String caseTouchType0Image;
	public static String caseTouchType1Image;
	public static String caseTouchType2Image;
	public static String caseTouchType3Image;
	public static String caseTouchType0Image2;
	public static String caseTouchType1Image2;
	public static String caseTouchType2Image2;
	public static String caseTouchType1_0Image2;
	public static String caseTouchType1_1Image2;
	public static String caseTouchType2_0Image2;
	public static String caseTouchType2_1Image2;
	public static String caseMainNextCompImg;
	public static String caseMainSelectImg;
	public static String caseMainUtilityNoneImg;
	public static String caseTouchDownUtilityDialogImage;
	public static String caseMainUtilityAutoOnImg;
	public static String caseLoadQuitImg;
	public static String caseLoadSaveNoneImg;
	public static String caseLoadSaveSelectImg;
	public static String caseLoadSaveAutoImg;
	public static String caseLoadHistoryNoneImg;
	public static String caseLoadHistoryAutoImg;
	public static String caseConfigAboutImg;
	public static String caseConfigChangeNoneImg;
	public static String caseConfigChangeSelectImg;
	public static String caseConfigChangeBackImg;
	public static String caseConfigExImg;
	/**
	 * These four arrays each hold two entries, so their valid indices are 0 and 1.
	 */
	public static final String[] verticalBgPaths = { "res/@title/v/bg.tcj",
			"res/@title/v/bg_1.tcj" };
	public static final String[] leftBgPaths = { "res/@title/h/l/bg.tcj",
			"res/@title/h/l/bg_1.tcj" };
	public static final String[] rightBgPaths = { "res/@title/h/r/bg.tcj",
			"res/@title/h/r/bg_1.tcj" };
	public static final String[] titleBgmPaths = { "res/@title/bgm.mid",
			"res/@title/bgm_1.mid" };
	private static String[] titleBgmOverride = null;

	/**
	 * index must be 0 or 1, since the override array is always padded or cut to the length of
	 * titleBgmPaths.
	 */
	public static final String getTitleBgm(int index) {
		if (titleBgmOverride == null) {
			return titleBgmPaths[index];
		}
		return titleBgmOverride[index];
	}

	public static final void setSkinDirectory(String language) {
		// For example, language "ja" gives skinDirectory "ja/" and caseTouchType0Image
		// "ui/dialog/image/ja/touch_type_0.tcp".
		skinDirectory = language + "/";
		caseTouchType0Image = "ui/dialog/image/" + (language + "/") + "touch_type_0.tcp";
		caseTouchType1Image = "ui/dialog/image/" + (language + "/") + "touch_type_1.tcp";
		caseTouchType2Image = "ui/dialog/image/" + (language + "/") + "touch_type_2.tcp";
		caseTouchType3Image = "ui/dialog/image/" + (language + "/") + "touch_type_3.tcp";
		caseTouchType0Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_0.tcp";
		caseTouchType1Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_1.tcp";
		caseTouchType2Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_2.tcp";
		caseTouchType1_0Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_1_0.tcp";
		caseTouchType1_1Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_1_1.tcp";
		caseTouchType2_0Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_2_0.tcp";
		caseTouchType2_1Image2 = "ui/dialog/image2/" + (language + "/")
				+ "touch_type_2_1.tcp";
		// A directory prefix ending in the language folder, not a single file.
		dirCreditImg = "res/@credit/" + (language + "/");
		caseMainNextCompImg = "ui/dialog/image/" + (language + "/")
				+ "help_main_next.tcp";
		caseMainSelectImg = "ui/dialog/image/" + (language + "/")
				+ "help_main_select.tcp";
		caseMainUtilityNoneImg = "ui/dialog/image/" + (language + "/")
				+ "help_main_utility_0.tcp";
		// Shares the touch type 0 dialog image rather than naming a file of its own.
		caseTouchDownUtilityDialogImage = caseTouchType0Image;
		caseMainUtilityAutoOnImg = "ui/dialog/image/" + (language + "/")
				+ "help_main_utility_2.tcp";
		caseLoadQuitImg = "ui/dialog/image/" + (language + "/")
				+ "help_load_quit.tcp";
		caseLoadSaveNoneImg = "ui/dialog/image/" + (language + "/")
				+ "help_load_save_0.tcp";
		caseLoadSaveSelectImg = "ui/dialog/image/" + (language + "/")
				+ "help_load_save_1.tcp";
		caseLoadSaveAutoImg = "ui/dialog/image/" + (language + "/")
				+ "help_load_save_2.tcp";
		caseLoadHistoryNoneImg = "ui/dialog/image/" + (language + "/")
				+ "help_load_history_0.tcp";
		caseLoadHistoryAutoImg = "ui/dialog/image/" + (language + "/")
				+ "help_load_history_1.tcp";
		caseConfigAboutImg = "ui/dialog/image/" + (language + "/")
				+ "help_config_about.tcp";
		caseConfigChangeNoneImg = "ui/dialog/image/" + (language + "/")
				+ "help_config_change_0.tcp";
		caseConfigChangeSelectImg = "ui/dialog/image/" + (language + "/")
				+ "help_config_change_1.tcp";
		caseConfigChangeBackImg = "ui/dialog/image/" + (language + "/")
				+ "help_config_change_2.tcp";
		caseConfigExImg = "ui/dialog/image/" + (language + "/")
				+ "help_config_ex.tcp";
	}

	public static final void setTitleBgm(String list) {
		// Each entry gets "res/" prepended, e.g. "a.mid,b.mid" becomes {"res/a.mid","res/b.mid"};
		// an entry the string leaves out is null and keeps its default.
		String[] paths = java.util.Arrays.copyOf(list.split(","), titleBgmPaths.length);
		for (int i = 0;; i++) {
			if (i >= titleBgmPaths.length) {
				// The override replaces the defaults as a whole, with missing entries already
				// filled in from them.
				titleBgmOverride = paths;
				return;
			}
			if (paths[i] == null) {
				paths[i] = titleBgmPaths[i];
			} else {
				paths[i] = ("res/" + paths[i]);
			}
		}
	}
}
