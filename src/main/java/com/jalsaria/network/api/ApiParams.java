package com.jalsaria.network.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters of one API call, in the order they were added, with the caller's auth token.
 */
public class ApiParams {

    /**
     * When set, an answer already cached for the same request is used instead of the network.
     */
    public boolean useCache;
    /**
     * Timeouts in milliseconds; 0 keeps the default.
     */
    public int connectTimeout;
    public int readTimeout;

    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String authToken;

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    Map<String, String> getParams() {
        return params;
    }

    String getAuthToken() {
        return authToken;
    }
}
