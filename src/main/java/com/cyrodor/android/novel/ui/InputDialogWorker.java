/*
 * Asks the user for one line of text in a dialog run by its own activity. setup must be called
 * before the activity starts, because onCreate reads the title, initial text and limit from static
 * fields. The entered text comes back through the static result, read with hasResult and
 * getResult, and onClick picks the activity result code from it. The activity itself serves as the
 * input filter and text watcher of the field.
 */
package com.cyrodor.android.novel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.UiStrings;
import com.cyrodor.text.TextLayout;

public final class InputDialogWorker extends Activity implements DialogInterface.OnClickListener, InputFilter, TextWatcher {

	private InputFilter[] filters;
	private EditText editText;
	
	/**
	 * Set while afterTextChanged runs, so the replace it makes, which calls the watcher again, is
	 * not handled a second time.
	 */
	private boolean editing;

	// Dialog title, followed by a line with the length limit
	private static String title;
	private static String initialText;
	/**
	 * setup clamps this to 2..128; the 16 applies only if setup was never called.
	 */
	private static int maxLength = 16;
	private static String result = null;
	
	
	public static final String getResult() {
		return result;
	}

	public static final boolean hasResult() {
		return result != null;
	}

	/**
	 * Clears any earlier result, falls back to the default title for null or empty text, and
	 * clamps the limit, so 1 becomes 2 and 200 becomes 128. A limit of 16 shows 8 in the title
	 * outside English.
	 */
	public static final void setup(String titleText, String initial, int limit) {
		result = null;
		title = titleText == null || titleText.length() == 0 ? UiStrings.inputDialogDefaultTitle : titleText;
		initialText = initial == null ? "" : initial;
		if(limit < 2) {
			maxLength = 2;
		} else if(limit > 128) {
			maxLength = 128;
		} else {
			maxLength = limit;
		}
		boolean english = ConfigStore.get("language").equals("en");
		// The shown limit is halved unless the language is English
		title = title + "\n" + UiStrings.inputDialogLimitPrefix + maxLength / (english ? 1 : 2) + UiStrings.inputDialogLimitSuffix;
	}

	/**
	 * Locks the orientation that is in effect at start, so the screen does not rotate while the
	 * dialog is open. The filter is installed before setText, so the initial text also passes the
	 * control-character check; the dialog cannot be cancelled, which leaves the button or leaving
	 * the activity as the ways out.
	 */
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		result = null;
		editText = new EditText(this);
		filters = new InputFilter[] {this};
		editText.setFilters(filters);
		editText.addTextChangedListener(this);
		editText.setText(initialText);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setView(editText);
		builder.setPositiveButton(UiStrings.dialogButtonDecide, this);
		builder.show();
	}

	/**
	 * Leaving the foreground closes the activity with result code 0; the static result keeps any
	 * value onClick already stored.
	 */
	public final void onPause() {
		super.onPause();
		setResult(0, new Intent());
		finish();
	}

	/**
	 * Empty or all-space input leaves result null; otherwise the trimmed text is cut by
	 * TextLayout.truncate to maxLength, so "  abc  " gives "abc".
	 */
	public final void onClick(DialogInterface dialoginterface, int i) {
		if(editText.getText().length() == 0) {
			result = null;
			setResult(0, new Intent());
		} else {
			// Trim half-width and full-width spaces, then cut to the limit
			result = TextLayout.truncate(editText.getText().toString().replaceAll("^[ 　]+|[ 　]+$", ""), maxLength, "");
			if(result != null && result.length() == 0) {
				result = null;
			}
			setResult(result != null ? -1 : 0, new Intent());
		}
		finish();
	}

	// Rejects input that starts with a control character
	public final CharSequence filter(CharSequence charsequence, int i, int j, Spanned spanned, int k, int l) {
		String s = charsequence.toString();
		return s.length() <= 0 || s.codePointAt(0) >= 32 ? charsequence : "";
	}
	
	/**
	 * Replaces the whole text only when TextLayout.truncate changes it at maxLength plus 8.
	 */
	public final void afterTextChanged(Editable editable) {
		if(!editing) {
			editing = true;
			String text = editable.toString();
			// While typing a little more than the limit is allowed; onClick cuts to the limit
			String cut = TextLayout.truncate(text, maxLength + 8, "");
			if(!text.equals(cut)) {
				editable.replace(0, editable.length(), cut);
			}
			editing = false;
		}
	}

	public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
	}

	public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
	}

}
