/*
 * Fetches a product name for PromotionWorker on a background thread and hands it back through the
 * owner's package-private fields. run writes productName and shouldShow on the owner, then counts
 * down owner.fetchLatch, which PromotionWorker.isAllowed waits on. The latch also makes these
 * writes visible to the waiting thread.
 */
package com.evvevia.android_ex.promotion;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class ContentFetchRunnable implements Runnable {
	//==========================================================================
	final PromotionWorker owner;
	
	private final String url;
	
	//==========================================================================
	ContentFetchRunnable(PromotionWorker owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void run() {
		HttpGet httpGet = new HttpGet(url);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpParams httpParams = client.getParams();
			// The same 4000 ms limit applies to connecting and to each socket read, so a stalled
			// server releases the waiting caller after a few seconds per phase.
			final int connectionTimeoutMillis = 4000;
			HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutMillis);
			HttpConnectionParams.setSoTimeout(httpParams, connectionTimeoutMillis);
			httpGet.setHeader("Connection", "Keep-Alive");
			HttpResponse response = client.execute(httpGet);
			
			// Any status other than 200 leaves shouldShow untouched, so the owner keeps whatever
			// value it already had.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// First get the product name.
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				
				owner.productName = body;
				owner.shouldShow = true;
			}
		}
		catch (ClientProtocolException ex) {
			ex.printStackTrace();
			owner.shouldShow = false;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			owner.shouldShow = false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			owner.shouldShow = false;
		}
		finally {
			// Counting down in finally releases the waiting caller on every path; without it
			// isAllowed would block forever after an exception.
			owner.fetchLatch.countDown();
			client.getConnectionManager().shutdown();
		}
	}
}
