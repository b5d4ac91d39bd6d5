/*
 * Hosts the reward web page in a full-screen activity. onCreate stops early when the device is
 * flagged as superuser. Otherwise it reads the launch extras, adds an optional back button and
 * validates the values, then shows a spinner while a GameData task is started with the intent,
 * layout, web view and dialog. One task is kept in a static field, so a new launch cancels the
 * previous one, and onDestroy clears it.
 */
package app.reward.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import app.reward.security.SuperUserChecker;

public class CarmIntentActivity extends Activity implements View.OnClickListener {
  private CarmWebView webview;
  private ProgressDialog progressDialog = null;
  /**
   * Static, so it is shared by every instance of this activity and survives recreation until
   * onDestroy sets it to null.
   */
  private static GameData task = null;
  private String url;
  private String mId;
  private String mOwnerId;
  private String userId;
  String platformId;
  private String apiKey;
  private String appKey;
  private String loadingMsg;
  String timeout;

  /**
   * Wraps a button in a horizontal row with the given background colour and gravity; clicking it
   * finishes the activity through onClick.
   */
  private LinearLayout createButton(String text_string, int backcolor, int gravity){
    LinearLayout linearlayout       = new LinearLayout(this);
    Button button                   = new Button(this);
    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    
    linearlayout.setGravity(gravity);
    linearlayout.setBackgroundColor(backcolor);
    linearlayout.setOrientation(LinearLayout.HORIZONTAL);
    button.setText(text_string);
    button.setLayoutParams(layoutparams);
    button.setOnClickListener(this);
    
    linearlayout.addView(button);
    return linearlayout;
  }
  
  /**
   * api_key and app_key are masked so the secrets do not reach the log.
   */
  private void logParams(){
    Log.d("CARMIntent->", "url:"          + url);
    Log.d("CARMIntent->", "m_id:"         + mId);
    Log.d("CARMIntent->", "m_owner_id:"   + mOwnerId);
    Log.d("CARMIntent->", "user_id:"      + userId);
    Log.d("CARMIntent->", "api_key:"      + "***");
    Log.d("CARMIntent->", "app_key:"      + "***");
    Log.d("CARMIntent->", "loading_msg:"  + loadingMsg);
  }
  
  private void readIntent(Intent intent){
    url                       = intent.getStringExtra("url");
    mId                       = intent.getStringExtra("m_id");
    mOwnerId                  = intent.getStringExtra("m_owner_id");
    userId                    = intent.getStringExtra("user_id");
    platformId                = intent.getStringExtra("platform_id");
    apiKey                    = intent.getStringExtra("api_key");
    appKey                    = intent.getStringExtra("app_key");
    loadingMsg                = intent.getStringExtra("loading_msg");
    timeout                   = intent.getStringExtra("timeout");
  }
  
  /**
   * Checks the fields in a fixed order and logs only the first one that is null or empty; timeout
   * must also parse as an int, and loadingMsg is not checked.
   */
  private boolean validateParams(){
    boolean rslt_bool = false;
    
    if (url == null || url.length() <= 0) {
      Log.d("CARMIntent->", "url is null");
    } else if (mId == null || mId.length() <= 0) {
      Log.d("CARMIntent->", "m_id is null");
    } else if (mOwnerId == null || mOwnerId.length() <= 0) {
      Log.d("CARMIntent->", "m_owner_id is null");
    } else if (userId == null || userId.length() <= 0) {
      Log.d("CARMIntent->", "user_id is null");
    } else if (platformId == null || platformId.length() <= 0) {
      Log.d("CARMIntent->", "platform_id is null");
    } else if (apiKey == null || apiKey.length() <= 0) {
      Log.d("CARMIntent->", "api_key is null");
    } else if (appKey == null || appKey.length() <= 0) {
      Log.d("CARMIntent->", "app_key is null");
    } else if (timeout == null || timeout.length() <= 0) {
      Log.d("CARMIntent->", "timeout is null");
    } else {
      try {
        Integer.parseInt(timeout);
        rslt_bool = true;
      } catch (Exception e) {
        Log.d("CARMIntent->", "timeout is invalid");
      }
    }
    return rslt_bool;
  }
  
  @Override
    public void onClick(View v){
    CarmIntentActivity.this.finish();
  }
  
  @Override
    public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState); 
		// requestWindowFeature must be called before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
    
    LinearLayout linearlayout = new LinearLayout(this);
    linearlayout.setOrientation(LinearLayout.VERTICAL);
    
    webview = new CarmWebView(this);
    Intent intent = getIntent();
    setContentView(linearlayout);
    
    //IntentCheck
    SuperUserChecker superUserChecker = new SuperUserChecker(this.getApplicationContext());
    // On a flagged device only the empty layout is shown and no page is loaded.
    boolean superFlag = superUserChecker.isSuperUser();
    if (superFlag){
      Log.d("CARMIntent->", "super user customized");
    } else {
      readIntent(intent);
      
      boolean cancelable = intent.getBooleanExtra("cancelable", false);
      
      boolean show_button = intent.getBooleanExtra("show_button", false);
      if (show_button) {
        String text_string    = intent.getStringExtra("button_string");
        int backcolor         = intent.getIntExtra   ("bk_color", 0);
        int gravity           = intent.getIntExtra   ("button_gravity", Gravity.LEFT);
        // A null or empty button_string falls back to a default label; bk_color defaults to 0 and
        // gravity to LEFT.
        linearlayout.addView(createButton(text_string == null || "".equals(text_string) ? "戻る" : text_string, backcolor, gravity));
      }
      // These assignments replace whatever platform_id and timeout the intent carried, so both
      // always pass validation and 10000 ms is used.
      platformId            = "3";
      timeout               = "10000";
      boolean check_param   = validateParams();
      
      if (check_param) {
        logParams();
        
        if(task != null){
          task.cancel(true);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(loadingMsg);
        // cancelable comes from the intent extra and defaults to false, so by default the spinner
        // cannot be dismissed with the back key.
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        task = new GameData(intent, this, linearlayout, webview, progressDialog);
        task.execute();
      }
    }
    
  }
  
  @Override
    public void onDestroy(){
    if(webview != null){
      webview.destroy();
    }
    // Dropping the static reference means a later launch does not try to cancel this instance's
    // task.
    task = null;
    super.onDestroy();
  }
  
  @Override
    public void onPause(){
    super.onPause();
    try {
      // The dialog is still null when validation failed or on a flagged device; the catch absorbs
      // that case.
      progressDialog.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
    public void onRestart(){
    super.onRestart();
    // Reloads the page when the user comes back to this activity.
    if(webview != null){
      webview.reload();
    } else {
      this.finish();
    }
  }
}
