/*
 * Request that uses apiName unchanged as the full URI and keeps the shared headers; instances are
 * built through createCommand.
 */
package com.jalsaria.sdk.network;

import com.jalsaria.network.api.ApiParams;

public class SDKRawRequest extends SDKApiCommand {
    protected SDKRawRequest(String apiName, ApiParams params, boolean isGetRequest) {
        super(apiName, params, isGetRequest);
    }

    public static SDKRawRequest createCommand(String apiName, boolean isGetRequest, ApiParams params) {
        return new SDKRawRequest(apiName, params, isGetRequest);
    }

    @Override
    protected String getApiUri(String apiName) {
        return apiName;
    }
}
