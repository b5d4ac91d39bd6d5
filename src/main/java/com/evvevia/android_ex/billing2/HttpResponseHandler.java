/*
 * Turns an HTTP response into a string for an Apache HttpClient call. handleResponse delegates to
 * readResponse, which maps the status code to either the body or a sentinel string.
 */
package com.evvevia.android_ex.billing2;

import com.evvevia.android_ex.reward.RewardMode;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

class HttpResponseHandler implements ResponseHandler {
	final TicketStore owner;

	HttpResponseHandler(TicketStore ticketStore) {
		this.owner = ticketStore;
	}

	public String readResponse(HttpResponse response) throws IOException {
		String responseBody = "";
		// 404 yields "-1", and any status other than 200 or 404 yields "-97". Only 200 reads the
		// body as UTF-8, after storing in TicketStore.ticketInfo the ticket name found for the app
		// and TicketStore.ticketProductId.
		switch (response.getStatusLine().getStatusCode()) {
		case 404:
			responseBody = "-1";
			break;
		case 200:
			TicketStore.ticketInfo = RewardMode.findTicketName(
					RewardMode.getAppName(TicketStore.activity),
					TicketStore.ticketProductId);
			responseBody = EntityUtils.toString(response.getEntity(),
					"UTF-8");
			break;
		default:
			responseBody = "-97";
		}

		return responseBody;
	}

	public Object handleResponse(HttpResponse response) throws IOException {
		return readResponse(response);
	}
}
