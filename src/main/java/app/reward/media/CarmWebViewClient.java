/*
 * Drives the reward page inside the web view. It shows a spinner for each page load, keeps pages
 * on the ad-network host inside the view and hands other URLs to an outside app through a VIEW
 * intent. Opening a detail page records the campaign id from its URL. When a later link carries
 * the nosdk marker and a matching app is installed, a background task fetches the ad id,
 * reconciles the device id between local preferences and the remote store, and reports the action.
 */
package app.reward.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class CarmWebViewClient extends WebViewClient {
  /*処理部*/
  private ProgressDialog                              progressDialog                   = null;
  private Activity                                    activity                         = null;
	private String                                      message                          = "";
	
	
	/*セッティング用*/
  private final String                                m_id;
  private final String                                m_owner_id;
  private final String                                user_id;
  private final String                                platform_id;
  private final String                                api_key;
  private final String                                denc_separetor;
  private final String                                timeout;
  private final String                                nosdk                            = "-nosdk";
  /**
   * Static, so the last campaign id seen is shared by every client instance and carries across
   * pages until another detail URL replaces it.
   */
  private static String                               now_cid                          = null;  
  private final String                                DetailPage                       = "detail.php";
  
	
  public CarmWebViewClient(Activity activity,
                           String                                   message,
                           String                                   m_id,
                           String                                   m_owner_id,
                           String                                   user_id,
                           String                                   platform_id,
                           String                                   api_key,
                           String                                   denc_separetor,
                           String                                   timeout
  ) {
		super();
		this.activity                                   = activity;
    this.message                                    = message;
    this.m_id                                       = m_id;
    this.m_owner_id                                 = m_owner_id;
    this.user_id                                    = user_id;
    this.platform_id                                = platform_id;
    this.api_key                                    = api_key;
    this.denc_separetor                             = denc_separetor;
    this.timeout                                    = timeout;
	}
 
  /*　処理部　*/
  private String getCid(String url){
    // Takes the text after the first ad= up to the next ampersand, e.g. detail.php?ad=123&x=1
    // gives 123; returns null when ad= is absent or ends the URL.
    String[] parts = url.split("ad=");
    return parts.length > 1 ? parts[1].split("&")[0] : null;
  }
  
  /**
   * Runs the whole action flow for cid and returns 1 on a successful report, otherwise an empty
   * string. Its network calls block, so it is run from a background task.
   */
  public String getAfid(String cid){
    String result = "";
    String afid = "";
    CarmCommon common = new CarmCommon();
    Log.d("CARMIntent->", "api:***");
    Log.d("CARMIntent->", "user_id:" + user_id);
    Log.d("CARMIntent->", "mid:" + m_id);
    Log.d("CARMIntent->", "cid:" + cid);
    Log.d("CARMIntent->", "timeout:" + timeout);
    // timeout is parsed on each use; a non-numeric value throws here before any request is made.
    afid = common.getAfid(api_key, user_id, m_id, cid, Integer.parseInt(timeout));
    if (afid.trim().length() > 0) {//afid取得
      String[] uuidSpfStrings   = common.getUuidSpf(activity, denc_separetor);
      String[] uuidHttpStrings  = common.getUuidHttp(m_owner_id, user_id, platform_id, denc_separetor, Integer.parseInt(timeout));
      String[] uuidTotalStrings = null;
      // When neither copy exists, a new id is created and written to both places, with its date
      // stamp sent to the server.
      if (uuidSpfStrings == null && uuidHttpStrings == null) {
        //ここのみuuidSpf,uuidHttp生成
        uuidTotalStrings = common.getUuid(denc_separetor, Integer.parseInt(timeout));
        common.setUuidSpf (activity, uuidTotalStrings[0]);
        common.setUuidHttp(m_owner_id, user_id, platform_id, uuidTotalStrings[0], uuidTotalStrings[3], Integer.parseInt(timeout));
      } else if (uuidHttpStrings == null || uuidHttpStrings.length <= 3 || uuidSpfStrings == null || uuidSpfStrings.length <= 3) {
        if (uuidHttpStrings != null && uuidHttpStrings.length > 3) {
          //uuidSpf上書き
          common.setUuidSpf(activity, uuidHttpStrings[0]);
          uuidTotalStrings = new String[] {uuidHttpStrings[0], uuidHttpStrings[1], uuidHttpStrings[2], uuidHttpStrings[3]};
        } else if (uuidSpfStrings != null && uuidSpfStrings.length > 3) {
          //uuidHttp上書き
          common.setUuidHttp(m_owner_id, user_id, platform_id, uuidSpfStrings[0], uuidSpfStrings[3], Integer.parseInt(timeout));
          uuidTotalStrings = new String[] {uuidSpfStrings[0], uuidSpfStrings[1], uuidSpfStrings[2], uuidSpfStrings[3]};
        }
      } else {
        // When both copies exist but differ, the older id wins. Date parts are 14-digit stamps
        // compared as longs, so a server stamp smaller than the local one by even 1 overwrites the
        // local copy; otherwise the local copy is uploaded. Equal ids keep the server copy.
        if (!uuidHttpStrings[0].equals(uuidSpfStrings[0])) {
          if (Long.parseLong(uuidHttpStrings[3]) < Long.parseLong(uuidSpfStrings[3])) {
            common.setUuidSpf(activity, uuidHttpStrings[0]);
            uuidTotalStrings = new String[] {uuidHttpStrings[0], uuidHttpStrings[1], uuidHttpStrings[2], uuidHttpStrings[3]};
          } else {
            //uuidHttp上書き
            common.setUuidHttp(m_owner_id, user_id, platform_id, uuidSpfStrings[0], uuidSpfStrings[3], Integer.parseInt(timeout));
            uuidTotalStrings = new String[] {uuidSpfStrings[0], uuidSpfStrings[1], uuidSpfStrings[2], uuidSpfStrings[3]};
          }
        } else {
          uuidTotalStrings = new String[] {uuidHttpStrings[0], uuidHttpStrings[1], uuidHttpStrings[2], uuidHttpStrings[3]};
        }
      }
      String logging_string = "";
      if (uuidTotalStrings != null && uuidTotalStrings.length > 0) {
        logging_string += "uuid:" + String.valueOf(uuidTotalStrings[0]) + "\u00a5n";
      }
      if (uuidTotalStrings != null && uuidTotalStrings.length > 3) {
        logging_string += "uuid_date:" + String.valueOf(uuidTotalStrings[3]) + "\u00a5n";
      }
      // The report uses slot 0, the encrypted form, as the device id; when no id could be settled,
      // no report is sent and the result stays empty.
      if (uuidTotalStrings != null) {
        if (common.reportAction(cid, afid, uuidTotalStrings[0], Integer.parseInt(timeout))) {
          result = "1";
        } else {
          result = "";
        }
      }
    }
    return result;
  }
  
  /**
   * Setting the field to null makes repeated calls harmless, as onPageStarted, onPageFinished and
   * shouldOverrideUrlLoading all call this.
   */
  public void dismissProgress(){
    if(progressDialog != null){
      try {
        progressDialog.dismiss();
      } catch (Exception e){
        e.printStackTrace();
      }
      progressDialog = null;
    }
  }
  
  /**
   * Returns true when at least one activity answers a VIEW intent for the given string followed by
   * ://, matching default-category activities only.
   */
  public boolean isAppInstalled(String scheme,Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(scheme + "://"));
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0) {
      Log.d("CARMIntent->", "isInstalled:true");
      return true;
    } else {
      Log.d("CARMIntent->", "isInstalled:false");
      return false;
    }
  }


  /*　プログレスの消去処理　*/
	@Override
  public void onPageFinished(WebView view, String url) {
    dismissProgress();
  }



  
  /*　プログレスの開始処理　*/
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Any spinner left from an earlier load is closed first, so only one shows even when a new
    // load starts before the last one finished.
    dismissProgress();
    progressDialog = new ProgressDialog(activity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(message);
    progressDialog.show();    
  }
	
	/*　urlのオーバーライド処理　*/
  @Override
  public boolean shouldOverrideUrlLoading (WebView view, String url) {
    //詳細ページの場合のみcidをもつ
    //ここでcid取得
    if (url.indexOf(DetailPage) != -1) {
      // The campaign id is stored before the nosdk check, so later links from the same detail page
      // can use it.
      now_cid = getCid(url);
      Log.d("CARMIntent->", "CID:" + now_cid);
    }
    
    //ここでafid取得
    if (url.indexOf(nosdk) != -1) {
      // replaceAll takes a regex, but the marker has no special characters, so every occurrence is
      // removed literally.
      url = url.replaceAll(nosdk, "");
      Log.d("CARMIntent->", url);
      //アプリがインストール済みの場合のみafid取得
      //通信はUIスレッド外で行う
      if (isAppInstalled(url, view.getContext())) {
        // Copying the static field into a final local fixes the id for this task, so a later
        // detail page cannot change which campaign is reported; the task's result is ignored.
        final String cid = now_cid;
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params){
            getAfid(cid);
            return null;
          }
        }.execute();
      }
    }
    
    String url_host = Uri.parse(url).getHost();
    //自ホストのurlはWebView内で表示、それ以外はインテントで起動
    if ("web.adnetwork.example".equals(url_host)) {
      return false;
    } else {
      dismissProgress();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      
      try {
      	activity.startActivity(intent);
      	
      } catch (Exception e) {
      	
        e.printStackTrace();
      }
      return true;
    }
  }
}
