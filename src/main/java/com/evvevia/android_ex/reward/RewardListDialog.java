/*
 * Dialog that lists the reward walls offered by the server and starts the one the user taps. The
 * constructor builds the view, then loadRewardList calls fetchRewardList synchronously. The
 * comma-separated reply is parsed into static arrays, which RewardWallAdapter reads by position,
 * and into per-code ids, which startSdk matches. Error replies and parse failures end in
 * showErrorDialog. The arrays and ids are static, so each load replaces them for every instance.
 */
package com.evvevia.android_ex.reward;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.cyrodor.android.screen.ColorTable;
import com.evvevia.android_ex.billing2.DebugLog;
import com.evvevia.android_ex.billing2.TicketStore;
import com.evvevia.android_ex.ui.ExDialogWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class RewardListDialog extends Dialog {
	//======================================================================
	private ListView listView;
	private Context context;
	
	/**
	 * Holds the last reply or a negative code: "-1" for not found, "-97" for another status, "-98"
	 * for a protocol error and "-99" for an I/O error.
	 */
	static String responseBody = "-1";
	
	/**
	 * The five arrays are filled together for the same row index, so titles[i], codes[i],
	 * amounts[i], stars[i] and notes[i] describe one row.
	 */
	public static String[] titles;
	public static String[] codes;
	public static int[] amounts;
	public static int[] stars;
	public static String[] notes;
	
	/**
	 * Each id is taken from the amount field of the row with the matching code; it stays at 0
	 * until such a row is parsed.
	 */
	public static int greeId = 0;
	public static int appDriverId = 0;
	public static int caRewardId = 0;
	public static int metapsId = 0;
	public static int adcropsId = 0;
	
	//======================================================================
	public RewardListDialog(Context context) {
		super(context);
		
		this.context = context;
		
		setContentView(ColorTable.idOf("layout.reward_walls_list"));
		setTitle(ExDialogWorker.lang.get("reward:dialog_title_walls_list"));
		adjustWidth();
		
		Button bCancel = (Button) findViewById(ColorTable.idOf("id.reward_walls_list_" + "buttonCancel"));
		bCancel.setText(ExDialogWorker.lang.get("dialog_button_cancel"));
		bCancel.setOnClickListener(new DialogDismissClickListener(this));
		
		// The network request runs inside the constructor, so creating the dialog waits for the
		// reply.
		loadRewardList();
	}
	
	//======================================================================
	public static String fetchRewardList() {
		DebugLog.logInfo("RewardListDialog", "GetRewardList()");

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.encodedAuthority("app.example/");
		String apiPath = String.format("/reward/api/v2/%s", "find_reward_list.php");
		builder.path(apiPath);
		
		String url = builder.build().toString();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("User-Agent", "Android");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		try {
			// params has no entries, so the POST carries an empty form body.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			httpPost.setEntity(entity);
			// StringResponseHandler maps non-200 statuses to "-1" or "-97", and the catches map
			// exceptions to "-98" and "-99". The method therefore always returns a string and does
			// not throw these exceptions.
			responseBody = httpClient.execute(httpPost, new StringResponseHandler());
		}
		catch (ClientProtocolException e) {
			responseBody = "-98";
		}
		catch (IOException e) {
			responseBody = "-99";
		}
		finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return responseBody;
	}

	static void startSdk(int sdk_no) {
		DebugLog.logInfo("RewardListDialog", "startSDK()" + " sdk_no=" + sdk_no);
		// Rows are numbered from 0 but ids are matched from 1, so tapping row 0 looks for id 1; an
		// id left at 0 can never match.
		sdk_no = sdk_no + 1;
		String imei5 = "";
		String mac5 = "";
		// Each prefix is the first five characters, or empty when the value is null or shorter
		// than five.
		if (RewardMode.myImei != null && RewardMode.myImei.length() >= 5) {
			imei5 = RewardMode.myImei.substring(0, 5);
		}
		if (RewardMode.myMac != null && RewardMode.myMac.length() >= 5) {
			mac5 = RewardMode.myMac.substring(0, 5);
		}
		
		// The key joins six fields with "@": imei, mac, id pattern, app name, then the two
		// five-character prefixes.
		String key = RewardMode.myImei + "@" + RewardMode.myMac + "@" +  RewardMode.idPattern + "@" +  RewardMode.getAppName(RewardMode.activity) + "@" +  imei5 + "@" +  mac5;
		
		if (sdk_no == greeId) {
			RewardMode.startSDKGREE(key);
		}
		else if (sdk_no == appDriverId) {
			RewardMode.startSDKAppDriver(key);
		}
		else if (sdk_no == caRewardId) {
			RewardMode.startSDKCAReward(key);
		}
		else if (sdk_no == metapsId) {
			RewardMode.startSDKMetaps(key);
		}
		else {
			// Any position with no matching id falls through to the error dialog.
			showErrorDialog();
		}
	}
	
	public static void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RewardMode.activity);
		
		builder.setTitle(TicketStore.title);
		builder.setMessage(TicketStore.message);
		builder.setPositiveButton(TicketStore.positiveButton, new DialogDismissListener());
		
		// With cancel disabled, only the positive button closes the dialog.
		builder.setCancelable(false);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void adjustWidth() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// In portrait the dialog takes the full screen width. In landscape it takes height / 2 * 3
		// with integer division, so a height of 721 gives 360 * 3 = 1080.
		if (metrics.heightPixels > metrics.widthPixels) {
			width = metrics.widthPixels;
		}
		else {
			// Landscape: 3/2 of the height
			width = metrics.heightPixels / 2 * 3;
		}
		
		Window window = getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();
		wmlp.width = width;
		window.setAttributes(wmlp);
	}
	
	private void loadRewardList() {
		String responseBody = fetchRewardList();
		// An error reply ("-1", "-97", "-98", "-99") has no row count and ends in the error dialog
		try {
			// The field after the last comma is the row count, so "GREE,1,2,Hi,1" gives 1. A bare
			// error code has no comma: pos is -1, the whole reply parses as a negative number, and
			// allocating the arrays throws.
			int pos = responseBody.lastIndexOf(",");
			int len = responseBody.substring(pos + 1).length();
			int rewardNumber = Integer.parseInt(responseBody.substring(pos + 1, pos + 1 + len));
			titles  = new String[rewardNumber];
			codes   = new String[rewardNumber];
			amounts = new int[rewardNumber];
			stars   = new int[rewardNumber];
			notes   = new String[rewardNumber];
			
			// s and e walk the reply one row at a time, each row being code,amount,stars,note.
			// Tracing "GREE,1,2,Hi,1" gives code "GREE", amount 1, stars 2 and note "Hi".
			int i = 0;
			int s = 0;
			int e = 0;
			
			while (i < rewardNumber) {
				// Each title is the localized wall title followed by the 1-based row number, so
				// the second row ends in 2.
				titles[i] = ExDialogWorker.lang.get("reward:dialog_title_walls_list") + (i + 1);
				s = e;
				e = responseBody.indexOf(",", s);
				codes[i] = responseBody.substring(s, e);
				s = responseBody.indexOf(",", e) + 1;
				e = responseBody.indexOf(",", s);
				amounts[i] = Integer.parseInt(responseBody.substring(s, e));
				s = responseBody.indexOf(",", e) + 1;
				e = responseBody.indexOf(",", s);
				stars[i] = Integer.parseInt(responseBody.substring(s, e));
				s = responseBody.indexOf(",", e) + 1;
				e = responseBody.indexOf(",", s);
				
				notes[i] = responseBody.substring(s, e);
				// Moves e past the note's closing comma, where the next row's code begins.
				e = responseBody.indexOf(",", s) + 1;
				
				// Replaces each literal backslash-n pair in the note with a real line break.
				while (notes[i].indexOf("\\n") >= 0) {
					notes[i] = notes[i].substring(0, notes[i].indexOf("\\n")) + "\n" + notes[i].substring(notes[i].indexOf("\\n") + 2);
				}
				
				// For a known code, the row's amount becomes that provider's id; a row with an
				// unknown code only adds a list entry.
				if (codes[i].equals("GREE")) {
					greeId = amounts[i];
				}
				else if (codes[i].equals("AppDriver")) {
					appDriverId = amounts[i];
				}
				else if (codes[i].equals("CAReward")) {
					caRewardId = amounts[i];
				}
				else if (codes[i].equals("Metaps")) {
					metapsId = amounts[i];
				}
				else if (codes[i].equals("Adcrops")) {
					adcropsId = amounts[i];
				}
				
				i++;
			}
			
			RewardWallAdapter rewardListAdapter = new RewardWallAdapter(context,
					ColorTable.idOf("layout.reward_walls_list_item"),
					Arrays.asList(titles));
			
			listView = (ListView) findViewById(ColorTable.idOf("id.reward_walls_list_" + "listView"));
			listView.setAdapter(rewardListAdapter);
			listView.setOnItemClickListener(new RewardItemClickListener(this));
		}
		catch (Exception ex) {
			// Any parse failure ends here, including a non-number field or a reply with fewer
			// fields than the count needs.
			showErrorDialog();
		}
	}
}
