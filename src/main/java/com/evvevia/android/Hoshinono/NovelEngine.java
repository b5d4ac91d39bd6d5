/*
 * Configures the novel engine activity. The constructor installs the key arrays for the asset
 * database cipher, the script player decoder, the config store and the decoder tables, so they are
 * set before any lifecycle callback runs. createAssetLoader stores the dialog layout and view ids
 * in static fields, then builds and starts a RewardSdk that serves as the asset loader.
 * onActivityResult passes the purchase result back to that loader through mainLoop.
 */
package com.evvevia.android.Hoshinono;

import android.content.Intent;

import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.MainActivity;
import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.DialogIds;
import com.cyrodor.android.screen.Counter;
import com.cyrodor.android.screen.asset.Decoder;
import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.novel.database.condition.ScriptPlayer;
import com.cyrodor.crypto.KeyedCipher;
import com.evvevia.android_ex.RewardSdk;

public class NovelEngine extends MainActivity {

	public NovelEngine() {
		// cipher keys and decoder tables (placeholder values)
		{
			// Each block has its own local array, so the two ciphers never share one.
			int[] keys = new int[779];
			AssetDatabase.cipher = new KeyedCipher(keys);
		}
		
		{
			int[] keys = new int[914];
			ScriptPlayer.decoder = new KeyedCipher(keys);
		}
		
		ConfigStore.setEncodedData(new int[293]);
		Decoder.chunks = new int[49][8];
		Decoder.indexTable = new int[124];
		Decoder.key = new int[844];
	}

	@Override
	protected BaseScreen createAssetLoader() {
		// These statics are assigned before RewardSdk is constructed, so they are already set when
		// it runs.
		Counter.count = R.layout.ex_dialog;
		DialogIds.layoutRoot = R.id.layoutRoot;
		DialogIds.layoutButton = R.id.layoutButton;
		DialogIds.layoutSingle = R.id.layoutSingle;
		DialogIds.layoutDouble = R.id.layoutDouble;
		DialogIds.webView = R.id.webView;
		DialogIds.buttonPositive = R.id.buttonPositive;
		DialogIds.buttonNegative = R.id.buttonNegative;
		DialogIds.buttonSingle = R.id.buttonSingle;
		RewardSdk rewardSdk = new RewardSdk(this);
		rewardSdk.setUp();
		// setUp is called before start, and the started object is returned as the loader screen.
		rewardSdk.start();
		return rewardSdk;
	}

	/**
	 * The purchase screen answers RESULT_OK when the item was bought; the engine takes the
	 * screen's state when the loop resumes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored here.
		if (requestCode == RewardSdk.PURCHASE_REQUEST) {
			// The flag is the inverse of success, so RESULT_CANCELED passes true and RESULT_OK
			// passes false.
			mainLoop.assetLoader.finish(resultCode != RESULT_OK);
		}
	}

}
