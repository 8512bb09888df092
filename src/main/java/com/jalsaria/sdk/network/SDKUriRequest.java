/*
 * Builds SDK API commands that target a fixed v2 path on the host from getHost().
 */
package com.jalsaria.sdk.network;

import com.jalsaria.network.api.ApiParams;

public class SDKUriRequest extends SDKApiCommand {

    protected SDKUriRequest(String apiName, ApiParams params, boolean isGetRequest) {
        super(apiName, params, isGetRequest);
    }

    /**
     * Argument order differs from the constructor's: the GET flag comes before the params here.
     */
    public static SDKUriRequest createCommand(String apiName, boolean isGetRequest, ApiParams params) {
        return new SDKUriRequest(apiName, params, isGetRequest);
    }

    @Override
    protected String getApiUri(String apiName) {
        return "http://" + getHost() + "/api/v2/" + apiName;
    }
}
