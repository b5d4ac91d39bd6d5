/*
 * Maps the registration response to a string: the UTF-8 body on 200, "-1" on 404 and "-97" for any
 * other status.
 */
package com.evvevia.android_ex.gcm;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class RegisterResponseHandler implements ResponseHandler {
	public String parseResponse(HttpResponse response) throws IOException {
		String result = "-97";

		int statusCode = response.getStatusLine().getStatusCode();

		switch (statusCode) {
		case 200:
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
			break;

		case 404:
			result = "-1";
			break;
		}

		return result;
	}

	/**
	 * Returns the string from parseResponse as an Object, which DeviceRegistration.register casts
	 * back to String.
	 */
	@Override
	public Object handleResponse(HttpResponse response) throws IOException {
		return parseResponse(response);
	}
}
