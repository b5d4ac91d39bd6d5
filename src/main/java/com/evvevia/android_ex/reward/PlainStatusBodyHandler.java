package com.evvevia.android_ex.reward;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * 200 gives the UTF-8 body and 404 gives "-1". 500 and every other status keep the initial "-97".
 */
class PlainStatusBodyHandler implements ResponseHandler {

    public String parseResponseBody(HttpResponse paramHttpResponse) throws IOException {
        String str = "-97";
            switch (paramHttpResponse.getStatusLine().getStatusCode()) {
                case 200:
                    str = EntityUtils.toString(paramHttpResponse.getEntity(), "UTF-8");
                    break;
                case 404:
                    str = "-1";
                    break;
                case 500:
                    break;
            }

        return str;
    }

    public Object handleResponse(HttpResponse paramHttpResponse) throws IOException {
        return parseResponseBody(paramHttpResponse);
    }
}
