/*
 * Web view for the reward pages: setup wires in a CarmWebViewClient built from the given ids and
 * loads the start page, unless the device is flagged as superuser, in which case nothing is
 * configured or loaded. The back key walks the page history before leaving.
 */
package app.reward.media;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.reward.security.SuperUserChecker;

public class CarmWebView extends WebView {
  private CarmWebViewClient client = null;
  public CarmWebView(Context context){
		super(context);
	}
  
  /**
   * JavaScript is enabled and caching is turned off so each page is fetched fresh; the client is
   * set before loadUrl so it sees the first navigation.
   */
  public void setup(Activity activity, String url, String loading_msg, String mid, String m_owner_id, String user_id, String platform_id, String api_key, String denc_separetor, String timeout){
    String syslog_header = "CarmWebView->";
    Log.d(syslog_header, "CARWebView:Ver 6.0.0");
    SuperUserChecker superUserChecker = new SuperUserChecker(activity.getApplicationContext());
    boolean superFlag = superUserChecker.isSuperUser();
    
    if (superFlag){
      Log.d(syslog_header, "super user customized");
    } else {
    
      client = new CarmWebViewClient(activity, loading_msg, mid, m_owner_id, user_id, platform_id, api_key, denc_separetor, timeout);
      this.setWebViewClient(client); 
      getSettings().setBuiltInZoomControls(true);
      getSettings().setSupportZoom(true);
      WebSettings settings = getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      loadUrl(url);
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    //戻るボタン処理
    //戻る履歴があるかつ、webview内の戻るの場合のみ
    if(keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
      // Returning true consumes the key so the activity stays open; with no history the default
      // handling runs and the key reaches the activity.
      goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }
}
