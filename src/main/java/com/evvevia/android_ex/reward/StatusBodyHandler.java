/*
 * Turns an HttpClient response into a string: the UTF-8 body on status 200, "-1" on 404, and "-97"
 * on 500. Any other status also gives "-97". handleResponse delegates to parseResponseBody so the
 * class can serve as a ResponseHandler.
 */
package com.evvevia.android_ex.reward;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class StatusBodyHandler implements ResponseHandler {

    public String parseResponseBody(HttpResponse response) throws IOException {
        // Default for statuses the switch does not name, e.g. 401 or 503 return "-97".
        String result = "-97";
            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    break;
                case 404:
                    result = "-1";
                    break;
                case 500:
                    result = "-97";
                    break;
            }

        return result;
    }

    public Object handleResponse(HttpResponse response) throws IOException {
        return parseResponseBody(response);
    }
}
