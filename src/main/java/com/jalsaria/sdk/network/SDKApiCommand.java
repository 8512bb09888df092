/*
 * Base request type that adds three headers to every call: the device identifier, and the version
 * and bundle strings set through init.
 */
package com.jalsaria.sdk.network;

import android.content.Context;

import com.jalsaria.network.api.ApiParams;
import com.jalsaria.network.api.BaseApiCommand;
import com.jalsaria.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class SDKApiCommand extends BaseApiCommand {
    /**
     * Both values are static and shared by every instance; if init has not run before requests are
     * sent, both header values are null.
     */
    private static String API_VERSION;
    private static String API_BUNDLE;

    public static void init(String version, String bundle) {
        API_VERSION = version;
        API_BUNDLE = bundle;
    }

    protected SDKApiCommand(String apiName, ApiParams params, boolean isGetRequest) {
        super(apiName, params, isGetRequest);
    }

    @Override
    protected Map<String, String> customHeader(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("ADUNION-UDID", DeviceUtil.getDeviceUdid(context));
        headers.put("ADUNION-VERSION", API_VERSION);
        headers.put("ADUNION-BUNDLE", API_BUNDLE);
        return headers;
    }
}
