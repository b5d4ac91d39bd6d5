/*
 * Holds the app's user-interface text as public static strings that start out with Japanese
 * defaults and can be overwritten in one pass by loadStrings. loadStrings reads the asset text,
 * parses it into a KeyValueStore, and then looks up each field under a key spelled exactly like
 * the field's own name. A field and its key must therefore always be renamed together. Callers
 * read the fields directly, so what they get depends on whether loadStrings has already run.
 */
package com.cyrodor.android.novel;

import com.cyrodor.text.KeyValueStore;
import com.cyrodor.android.database.AssetDatabase;

/**
 * アセットから文字列を取り出してstaticに持つ
 */
public final class UiStrings {
	/**
	 * Replaces every string below with the value stored under the same key name in the asset
	 * "ui/ui.lang". Each field is assigned whatever kvs.get returns for its key, so a key missing
	 * from the file does not keep the built-in default unless KeyValueStore returns it. Class
	 * initialization has already run the field initializers by the time this method executes, so
	 * the loaded values are the ones that stay. Until this method is called, the Japanese defaults
	 * declared below are what callers see.
	 */
	public static final void loadStrings( String path ) {
		// A new store is created on every call, so calling again reparses the asset from scratch
		// instead of merging with values loaded earlier.
		KeyValueStore kvs = new KeyValueStore();
		// The asset name is fixed, and the whole text is parsed before any lookup. Every get below
		// depends on this load having happened first.
		kvs.load( AssetDatabase.readAssetText( "ui/ui.lang" ) );
		

		// Each line pairs a field with the key of the same name. A spelling difference on either
		// side makes the field take whatever kvs.get returns for an absent key. A string declared
		// below without a matching line here keeps its default after loading.
		topInfoSkip = kvs.get( "topInfoSkip" );
		topInfoLog = kvs.get( "topInfoLog" );
		topInfoMenu = kvs.get( "topInfoMenu" );
		topInfoConfig = kvs.get( "topInfoConfig" );
		topInfoConfigEx = kvs.get( "topInfoConfigEx" );
		topInfoSave = kvs.get( "topInfoSave" );
		topInfoLoad = kvs.get( "topInfoLoad" );
		topInfoHistory = kvs.get( "topInfoHistory" );
		topInfoSelection = kvs.get( "topInfoSelection" );
		topInfoGallery = kvs.get( "topInfoGallery" );
		topInfoUISetting = kvs.get( "topInfoUISetting" );
		topInfoUISetting2 = kvs.get( "topInfoUISetting2" );
		topInfoHelp = kvs.get( "topInfoHelp" );

		// The groups below follow the same order and grouping as the field declarations, which
		// makes a missing pair easy to spot when adding a string.
		menuNoteSave = kvs.get( "menuNoteSave" );
		menuNoteSkip = kvs.get( "menuNoteSkip" );

		// The prefix and suffix are looked up as two independent keys, and this method does not
		// join them.
		inputDialogDefaultTitle = kvs.get( "inputDialogDefaultTitle" );
		inputDialogLimitPrefix = kvs.get( "inputDialogLimitPrefix" );
		inputDialogLimitSuffix = kvs.get( "inputDialogLimitSuffix" );

		dialogButtonDecide = kvs.get( "dialogButtonDecide" );

		dialogSubjectQuit = kvs.get( "dialogSubjectQuit" );
		dialogMessageQuit = kvs.get( "dialogMessageQuit" );

		// This second quit message has its own key but no subject of its own in this class.
		dialogMessageQuit2 = kvs.get( "dialogMessageQuit2" );

		dialogSubjectReset = kvs.get( "dialogSubjectReset" );
		dialogMessageReset = kvs.get( "dialogMessageReset" );

		dialogSubjectConfigInit = kvs.get( "dialogSubjectConfigInit" );
		dialogMessageConfigInit = kvs.get( "dialogMessageConfigInit" );

		// The battery-saving group has one subject but two messages, both loaded under their own
		// keys.
		dialogSubjectConfigBatteryEco = kvs.get( "dialogSubjectConfigBatteryEco" );
		dialogMessageConfigBatteryEco = kvs.get( "dialogMessageConfigBatteryEco" );
		dialogMessageConfigBatteryEcoOk = kvs.get( "dialogMessageConfigBatteryEcoOk" );

		// Three confirm pairs are told apart only by the numeric suffix, and each suffix must
		// appear in the asset key as well.
		dialogSubjectSaveAppend = kvs.get( "dialogSubjectSaveAppend" );
		dialogMessageSaveAppend = kvs.get( "dialogMessageSaveAppend" );
		dialogSubjectSaveFail = kvs.get( "dialogSubjectSaveFail" );
		dialogMessageSaveFail = kvs.get( "dialogMessageSaveFail" );
		dialogSubjectSaveConfirm = kvs.get( "dialogSubjectSaveConfirm" );
		dialogMessageSaveConfirm = kvs.get( "dialogMessageSaveConfirm" );
		dialogSubjectSaveConfirm2 = kvs.get( "dialogSubjectSaveConfirm2" );
		dialogMessageSaveConfirm2 = kvs.get( "dialogMessageSaveConfirm2" );
		dialogSubjectSaveConfirm3 = kvs.get( "dialogSubjectSaveConfirm3" );
		dialogMessageSaveConfirm3 = kvs.get( "dialogMessageSaveConfirm3" );

		dialogSubjectLoad = kvs.get( "dialogSubjectLoad" );
		dialogMessageLoad = kvs.get( "dialogMessageLoad" );
		dialogSubjectLocalDataInit = kvs.get( "dialogSubjectLocalDataInit" );
		dialogMessageLocalDataInit = kvs.get( "dialogMessageLocalDataInit" );

		// The greeting has one subject and three numbered messages, each fetched separately.
		dialogSubjectSceneGreeting = kvs.get( "dialogSubjectSceneGreeting" );
		dialogMessageSceneGreeting1 = kvs.get( "dialogMessageSceneGreeting1" );
		dialogMessageSceneGreeting2 = kvs.get( "dialogMessageSceneGreeting2" );
		dialogMessageSceneGreeting3 = kvs.get( "dialogMessageSceneGreeting3" );

		dialogSubjectUIInputFail = kvs.get( "dialogSubjectUIInputFail" );
		dialogMessageUIInputFail = kvs.get( "dialogMessageUIInputFail" );
		dialogSubjectUIInputConfirm = kvs.get( "dialogSubjectUIInputConfirm" );
		dialogMessageUIInputConfirm = kvs.get( "dialogMessageUIInputConfirm" );

		// The chapter list loads only a subject, since no matching message field is declared.
		dialogSubjectChapterList = kvs.get( "dialogSubjectChapterList" );

		dialogSubjectDBError = kvs.get( "dialogSubjectDBError" );
		dialogMessageDBError = kvs.get( "dialogMessageDBError" );

		dialogSubjectUIGuide = kvs.get( "dialogSubjectUIGuide" );
		dialogSubjectUIGuide0 = kvs.get( "dialogSubjectUIGuide0" );
		dialogSubjectUIGuide1 = kvs.get( "dialogSubjectUIGuide1" );
		dialogSubjectUIGuide2 = kvs.get( "dialogSubjectUIGuide2" );
		dialogMessageUIGuide0_1 = kvs.get( "dialogMessageUIGuide0_1" );
		dialogMessageUIGuide1_1 = kvs.get( "dialogMessageUIGuide1_1" );
		// The double underscore is part of both the field name and the key, and it must match the
		// asset key exactly.
		dialogMessageUIGuide__3 = kvs.get( "dialogMessageUIGuide__3" );
		dialogMessageUIGuide2_1 = kvs.get( "dialogMessageUIGuide2_1" );
		dialogMessageUIGuide2_3 = kvs.get( "dialogMessageUIGuide2_3" );

		dialogSubjectUISettingOnStart = kvs.get( "dialogSubjectUISettingOnStart" );
		dialogMessageUISettingOnStart = kvs.get( "dialogMessageUISettingOnStart" );

		// The authentication subject is paired with two messages whose names differ from it, so
		// none of them shares the AuthenticationError suffix.
		dialogSubjectAuthenticationError = kvs.get( "dialogSubjectAuthenticationError" );
		dialogMessageUnknownHostError = kvs.get( "dialogMessageUnknownHostError" );
		dialogMessageFileNotFoundError = kvs.get( "dialogMessageFileNotFoundError" );

		// The help entries load only subjects. This is the last group, and it matches the last
		// declarations at the end of the class.
		dialogSubjectHelpMainNext = kvs.get( "dialogSubjectHelpMainNext" );
		dialogSubjectHelpMainSelect = kvs.get( "dialogSubjectHelpMainSelect" );
		dialogSubjectHelpMainUtility = kvs.get( "dialogSubjectHelpMainUtility" );
		dialogSubjectHelpLoadQuit = kvs.get( "dialogSubjectHelpLoadQuit" );
		dialogSubjectHelpLoadSave = kvs.get( "dialogSubjectHelpLoadSave" );
		dialogSubjectHelpLoadHistory = kvs.get( "dialogSubjectHelpLoadHistory" );
		dialogSubjectHelpConfigAbout = kvs.get( "dialogSubjectHelpConfigAbout" );
		dialogSubjectHelpConfigChange = kvs.get( "dialogSubjectHelpConfigChange" );
		dialogSubjectHelpConfigEx = kvs.get( "dialogSubjectHelpConfigEx" );
	}

	/**
	 * The fields are non-final so that loadStrings can reassign them. Any other code can assign
	 * them too, and a later loadStrings call overwrites such values.
	 */
	public static String topInfoSkip = "スキップ";
	public static String topInfoLog = "読み返し";
	public static String topInfoMenu = "メニュー";
	public static String topInfoConfig = "設定";
	public static String topInfoConfigEx = "詳細設定";
	public static String topInfoSave = "ブックマーク追加";
	public static String topInfoLoad = "ブックマーク";
	public static String topInfoHistory = "選択肢の履歴";
	public static String topInfoSelection = "選択肢";
	public static String topInfoGallery = "アルバム鑑賞";
	public static String topInfoUISetting = "操作タイプの選択";
	public static String topInfoUISetting2 = "操作ガイド表示の選択";
	public static String topInfoHelp = "操作説明";

	/**
	 * The leading spaces belong to the default value. Whether a loaded value keeps leading spaces
	 * depends on how KeyValueStore parses the asset.
	 */
	public static String menuNoteSave = "    ※追加済";
	public static String menuNoteSkip = "  ※未読シーン";

	public static String inputDialogDefaultTitle = "文字を入力してください";
	/**
	 * The prefix opens a parenthesis that only the suffix closes, so the two defaults are written
	 * as a pair.
	 */
	public static String inputDialogLimitPrefix = "(全角";
	/**
	 * The suffix starts with a Unicode escape, which the Java compiler resolves to a single
	 * character inside the literal.
	 */
	public static String inputDialogLimitSuffix = "\u6587字まで)";

	public static String dialogButtonDecide = "決定";

	public static String dialogSubjectQuit = "アプリケーションの終了";
	/**
	 * The token between <@ and @> is stored literally, because this class performs no substitution
	 * on it or on any other string.
	 */
	public static String dialogMessageQuit = "アプリを終了しますか？\n\n現在の状況はタイトルメニューの【<@continue@>】から再開できます。";

	public static String dialogMessageQuit2 = "アプリを終了しますか？\n\n現在の状況は次に起動した時に自動的に再開されます。";

	public static String dialogSubjectReset = "タイトルへ";
	public static String dialogMessageReset = "タイトルメニューにもどりますか？\n\n現在の状況はタイトルメニューの【<@continue@>】から再開できます。";

	public static String dialogSubjectConfigInit = "設定の初期化";
	public static String dialogMessageConfigInit = "すべての設定を最初の状態に\nもどしますか？";

	public static String dialogSubjectConfigBatteryEco = "省バッテリー設定";
	public static String dialogMessageConfigBatteryEco = "このアプリによる電力消費を抑えるお勧めの設定に変更します。\n\n省電力の効果は機種によって異なります。\n\nよろしいですか？";

	public static String dialogMessageConfigBatteryEcoOk = "省電力用の設定に変更しました。\n\n画面効果やバイブレーションが無効になっています。\n元に戻したい場合はそれぞれの項目を再設定してください。";

	public static String dialogSubjectSaveAppend = "ブックマーク追加完了";
	public static String dialogMessageSaveAppend = "現在の状況をブックマークに追加しました。\n\n【ブックマーク】メニューから再開できます。";

	public static String dialogSubjectSaveFail = "ブックマーク追加失敗";
	public static String dialogMessageSaveFail = "ブックマークの追加に失敗しました。";

	public static String dialogSubjectSaveConfirm = "ブックマーク追加確認";
	public static String dialogMessageSaveConfirm = "ブックマークがいっぱいのため、新しく追加すると以前のブックマークは古い順に消えていきます。\n\nよろしいですか？";

	public static String dialogSubjectSaveConfirm2 = "ブックマーク追加方法の変更";
	public static String dialogMessageSaveConfirm2 = "ブックマークの追加先を自分で選べるようにしますか？";

	public static String dialogSubjectSaveConfirm3 = "ブックマーク上書き確認";
	public static String dialogMessageSaveConfirm3 = "こちらに追加すると以前のブックマークは消えてしまいます。\n\nよろしいですか？";

	public static String dialogSubjectLoad = "再開確認";
	/**
	 * The message begins with a newline, so any text shown before it ends up on a line of its own
	 * above the row of escaped characters.
	 */
	public static String dialogMessageLoad = "\n\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\nこの状況から再開しますか？";

	public static String dialogSubjectLocalDataInit = "開始確認";
	public static String dialogMessageLocalDataInit = "このまま始めると、現在の\n【<@continue@>】から再開可能なデータは上書きされて消えてしまいます。\n\nよろしいですか？";

	public static String dialogSubjectSceneGreeting = "ようこそ";
	public static String dialogMessageSceneGreeting1 = "『<@app_name@>』をダウンロードしてくださりありがとうございます。";
	public static String dialogMessageSceneGreeting2 = "この物語はフィクションです。\n実在の人物・団体等とは一切関係ありません。";
	public static String dialogMessageSceneGreeting3 = "また、長時間のプレイは視力の低下を招く恐れがあります。\n\n適度に休憩を入れるなどしていただき、目に負担がかからないようご注意ください。";

	public static String dialogSubjectUIInputFail = "入力エラー";
	public static String dialogMessageUIInputFail = "文字を入力してください。";

	public static String dialogSubjectUIInputConfirm = "入力確認";
	/**
	 * The default holds no text ahead of its first character, so it carries no subject of its own
	 * for the sentence.
	 */
	public static String dialogMessageUIInputConfirm = "でよろしいですか？";

	public static String dialogSubjectChapterList = "チャプター一覧";

	public static String dialogSubjectDBError = "データ生成エラー";
	public static String dialogMessageDBError = "ゲームに必要なデータを生成できませんでした。\n\n本体ユーザーメモリの空き容量を増やしてからアプリを起動してください。";

	public static String dialogSubjectUIGuide = "操作説明";
	public static String dialogSubjectUIGuide0 = "標準ボタン";
	public static String dialogSubjectUIGuide1 = "全画面ボタン";
	public static String dialogSubjectUIGuide2 = "フリック入力";
	/**
	 * The line breaks in these defaults are Java \n escapes. In a loaded value they are whatever
	 * KeyValueStore yields for the asset text.
	 */
	public static String dialogMessageUIGuide0_1 = "「標準ボタン」の操作方法。\n\n画面下部のボタンをタッチするとそれに応じた機能が実行されます。\nボタン以外の場所をタッチすると読み進みになります。";
	public static String dialogMessageUIGuide1_1 = "「全画面ボタン」の操作方法。\n\n画面全体に３つの透明なボタンが配置されます。";
	public static String dialogMessageUIGuide__3 = "フリック入力にも対応しています。\n\n画面をこすると、こする方向に応じた機能が実行されます。";
	public static String dialogMessageUIGuide2_1 = "「フリックのみ」の操作方法。\n\n画面のどこをタッチしても\n読み進みになります。\n\nフリック（画面をこする）で、こする方向に応じた機能が実行されます。";
	public static String dialogMessageUIGuide2_3 = "メニューは上方向へのフリックです。\n\nメニューを開く時は画面を下から上に向かってこすってください。";

	public static String dialogSubjectUISettingOnStart = "操作設定";
	public static String dialogMessageUISettingOnStart = "本編を開始する前に操作設定を確認しますか？\n\n３種類の操作タイプからお好みのものを選べます。";

	public static String dialogSubjectAuthenticationError = "認証エラー";
	public static String dialogMessageUnknownHostError = "起動認証に失敗しました。\n\nインターネットに接続してからアプリを再起動してください。";
	public static String dialogMessageFileNotFoundError = "起動認証に失敗しました。\n\nテスト版であるこのアプリの有効期限が切れています。\nこのアプリはアンインストールしてください。";

	/**
	 * These subjects are the final fields that loadStrings assigns, and none of them has a message
	 * counterpart in this class.
	 */
	public static String dialogSubjectHelpMainNext = "物語の進め方";
	public static String dialogSubjectHelpMainSelect = "物語の分岐";
	public static String dialogSubjectHelpMainUtility = "便利な機能";
	public static String dialogSubjectHelpLoadQuit = "アプリの中断";
	public static String dialogSubjectHelpLoadSave = "ブックマーク";
	public static String dialogSubjectHelpLoadHistory = "選択肢の履歴";
	public static String dialogSubjectHelpConfigAbout = "設定とは";
	public static String dialogSubjectHelpConfigChange = "設定の変更";
	public static String dialogSubjectHelpConfigEx = "詳細設定";
}
