package app.reward.media;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.LinearLayout;

/**
 * Sets up the CA Reward wall for CarmIntentActivity: puts the web view into the layout, hands it the
 * wall parameters from the intent (the platform id and timeout as CarmIntentActivity set them) and
 * closes the progress dialog. The web view may only be touched on the UI thread, so the work is done
 * in onPostExecute.
 */
public class GameData extends AsyncTask<Void, Void, Void> {
  // Joins the uuid and its date in the stored uuid string
  private static final String DENC_SEPARETOR = "_";
  
  private final Intent intent;
  private final CarmIntentActivity activity;
  private final LinearLayout layout;
  private final CarmWebView webview;
  private final ProgressDialog progressDialog;
  
  public GameData(Intent intent, CarmIntentActivity activity, LinearLayout layout, CarmWebView webview, ProgressDialog progressDialog){
    this.intent         = intent;
    this.activity       = activity;
    this.layout         = layout;
    this.webview        = webview;
    this.progressDialog = progressDialog;
  }
  
  @Override
  protected Void doInBackground(Void... params){
    // Does no background work. The task exists only so that onPostExecute runs on the UI thread
    // after execute.
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result){
    layout.addView(webview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    // getStringExtra gives null for an extra the intent lacks, so setup can receive nulls here.
    webview.setup(activity,
                  intent.getStringExtra("url"),
                  intent.getStringExtra("loading_msg"),
                  intent.getStringExtra("m_id"),
                  intent.getStringExtra("m_owner_id"),
                  intent.getStringExtra("user_id"),
                  activity.platformId,
                  intent.getStringExtra("api_key"),
                  DENC_SEPARETOR,
                  activity.timeout);
    dismissProgress();
  }
  
  @Override
  protected void onCancelled(){
    // onPostExecute does not run after a cancel, so the dialog is closed here instead and the web
    // view is never set up.
    dismissProgress();
  }
  
  private void dismissProgress(){
    // A failed dismiss is only logged, so it never aborts onPostExecute or onCancelled.
    try {
      progressDialog.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
