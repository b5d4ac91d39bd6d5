/*
 * Maps an HTTP response to a string for HttpClient. It returns the body decoded as UTF-8 on 200,
 * "-1" on 404, and the initial "-97" for every other status; handleResponse delegates to
 * parseResponseBody.
 */
package com.evvevia.android_ex.reward;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class PlainStatusBodyHandler implements ResponseHandler {

    public String parseResponseBody(HttpResponse response) throws IOException {
        String result = "-97";
            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    break;
                case 404:
                    result = "-1";
                    break;
                case 500:
                    // Leaves result at its initial "-97", so a 500 ends the same way as an
                    // unlisted status such as 403.
                    break;
            }

        return result;
    }

    public Object handleResponse(HttpResponse response) throws IOException {
        return parseResponseBody(response);
    }
}
