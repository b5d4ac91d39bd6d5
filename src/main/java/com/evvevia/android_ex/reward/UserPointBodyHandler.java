package com.evvevia.android_ex.reward;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Same status mapping as ModeStatusBodyHandler: 200 gives the UTF-8 body, 404 gives "-1", anything
 * else "-97". The held mode is never read.
 */
class UserPointBodyHandler implements ResponseHandler {

    final RewardMode mode;

    UserPointBodyHandler(RewardMode rm) {
        mode = rm;
    }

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
                    str = "-97";
                    break;
            }

        return str;
    }

    public Object handleResponse(HttpResponse paramHttpResponse) throws IOException {
        return parseResponseBody(paramHttpResponse);
    }
}
