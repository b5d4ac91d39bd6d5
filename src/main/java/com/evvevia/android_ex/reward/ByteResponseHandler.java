/*
 * Turns an HTTP reply into a string. A 200 body is read as raw bytes and decoded as UTF-8, a 404
 * becomes "-1" and any other status "-97". These are the same strings StringResponseHandler
 * returns, produced by byte decoding instead of EntityUtils.toString.
 */
package com.evvevia.android_ex.reward;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class ByteResponseHandler implements ResponseHandler {
	//======================================================================
	public String parseBytes(HttpResponse response) throws IOException {
		String responseBody;
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			responseBody = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
			break;
			
		case HttpStatus.SC_NOT_FOUND:
			responseBody = "-1";
			break;
			
		default:
			responseBody = "-97";
			break;
		}
		return responseBody;
	}

	//==========================================================================
	@Override
	public Object handleResponse(HttpResponse response) throws IOException {
		return parseBytes(response);
	}
}
