/*
 * Decides which product NewProductInfoMode should show, first off and then on the UI thread.
 * doInBackground runs fetchContent, which takes the given name or fetches one from
 * owner.productUrl into body. onPostExecute passes the success flag to handleResult, which falls
 * back to the saved name, applies the installed check and the three-view limit, and then either
 * loads the product page or finishes the owner.
 */
package com.evvevia.android_ex.promotion;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class ProductLoadTask extends AsyncTask {
	//==========================================================================
	final NewProductInfoMode owner;
	
	private String body = "";
	private String baseUrl = null;
	private Context context;

	//==========================================================================
	public ProductLoadTask(NewProductInfoMode owner, Context context) {
		this.owner = owner;
		this.context = context;
		// Keeps everything up to and including the last slash, so "a/b/list" gives "a/b/"; with no
		// slash, lastIndexOf returns -1 and baseUrl is empty.
		baseUrl = owner.productUrl.substring(0, owner.productUrl.lastIndexOf("/") + 1);
	}

	//==========================================================================
	protected Boolean fetchContent(String... params) {
		String product = "";
		if (params.length > 0) {
			product = params[0];
		}
		
		if (TextUtils.isEmpty(product)) {
			// No product given: fetch the product name from the server.
			HttpGet httpGet = new HttpGet(owner.productUrl);
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				httpGet.setHeader("Connection", "Keep-Alive");
				HttpResponse response = client.execute(httpGet);
				
				// A non-200 reply still returns true but leaves body empty; only the two caught
				// exceptions return false. handleResult treats both cases the same way and falls
				// back to the saved name.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					body = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			}
			catch (ClientProtocolException ex) {
				ex.printStackTrace();
				return false;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
			finally {
				client.getConnectionManager().shutdown();
			}
			return true;
		}
		else {
			body = product;
			return true;
		}
	}
	
	protected void handleResult(Boolean result) {
		// If the server fails, fall back to the cached package name.
		if (result == false || TextUtils.isEmpty(body)) {
			body = NewProductInfoMode.getSavedPackageName(context);
		}

		// Without a product there is nothing to show.
		if (TextUtils.isEmpty(body)) {
			owner.finish();
		}
		else {
			// count is read from preferences only when body matches the saved name; for any other
			// product it starts at 0, so the first showing stores 1.
			int count = 0;
			boolean shouldShow;
			// The installed check looks up the fixed package prefix followed by body.
			if (NewProductInfoMode.isAppInstalled(context, "com.evvevia.android." + body)) {
				shouldShow = false;
			}
			else if (NewProductInfoMode.getSavedPackageName(context).equals(body)) {
				// Already saved product, show up to 3 times.
				count = NewProductInfoMode.getPrefInt(context, body);
				// Stored counts 0, 1 and 2 show the product, so it appears at most three times
				// unless alwaysOpen is set.
				if (count < 3) {
					shouldShow = true;
				}
				else {
					shouldShow = false;
				}
			}
			else {
				shouldShow = true;
			}
			
			// alwaysOpen overrides both the installed check and the view limit.
			if (NewProductInfoMode.alwaysOpen || shouldShow) {
				// Saving the name makes this the saved product, so the next run takes the count
				// branch. For example, a stored count of 2 becomes 3 here, and the next run
				// finishes.
				NewProductInfoMode.savePackageName(context, body);
				
				count++;
				NewProductInfoMode.savePrefInt(context, body, count);
				
				// Load the product page from the server.
				owner.webView.loadUrl(baseUrl + body + "?new=1");
				// The page loaded above is baseUrl plus body plus "?new=1", so with baseUrl "a/b/"
				// and body "foo" it is "a/b/foo?new=1".
				owner.productName = body;
			}
			else {
				owner.finish();
			}
		}
	}

	//==========================================================================
	@Override
	protected Object doInBackground(Object... params) {
		// The cast holds because execute was given a String[], which arrives as the varargs array
		// itself.
		return fetchContent((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Boolean) result);
	}
}
