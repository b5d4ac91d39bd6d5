/*
 * Handles a tap on a RewardListDialog row. The list dialog is dismissed in either case; with a
 * network connection the row position goes to RewardListDialog.startSdk, and without one the
 * activity shows the dialog with id 1. The activity comes from the static RewardMode.activity, so
 * that field must be set before the list is tapped.
 */
package com.evvevia.android_ex.reward;

import android.view.View;
import android.widget.AdapterView;

import com.evvevia.android_ex.ui.ExDialogWorker;

class RewardItemClickListener implements AdapterView.OnItemClickListener {
	//======================================================================
	final RewardListDialog dialog;
	
	//======================================================================
	RewardItemClickListener(RewardListDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (ExDialogWorker.isNetworkConnected(RewardMode.activity)) {
			dialog.dismiss();
			RewardListDialog.startSdk(position);
		}
		else {
			dialog.dismiss();
			RewardMode.activity.showDialog(1);
		}
	}
}
