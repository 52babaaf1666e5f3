/*
 * Mutable description of one HTTP call, with the method defaulting to GET. Plain-HTTP permission
 * sits behind accessors and starts false.
 */
package io.privonor.protection.core;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    public String url;
    public String method = "GET";
    public Map<String, String> headers = new HashMap<>();
    public Map<String, String> params;
    public String body;
    public int connectTimeout;
    public int readTimeout;
    public boolean useCaches;
    /**
     * The tests show plain http URLs are refused while this is false.
     */
    private boolean allowHttp;

    public boolean isAllowHttp() {
        return allowHttp;
    }

    public void setAllowHttp(final boolean allowHttp) {
        this.allowHttp = allowHttp;
    }
}
