/*
 * Builds one page-view request at a time. pv starts a PageView carrying the page name, append adds
 * values under key names, and log sends the request to Track.pageView/ in the background. log
 * passes no callback, so a failed send is dropped silently.
 */
package com.jalsaria.tracking;

import android.content.Context;

import com.jalsaria.network.api.ApiParams;
import com.jalsaria.sdk.network.SDKUriRequest;

/**
 * Sends page views, with the values appended to them, to the API server in the background.
 */
public class Tracker {

    private static Tracker instance;

    /**
     * Creates the shared Tracker lazily; synchronized so two threads can't make two.
     */
    public static synchronized Tracker getInstance(Context context) {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public PageView pv(TrackConfig.TrackMobile.PV page) {
        return new PageView(page);
    }

    public static class PageView {
        private final ApiParams params = new ApiParams();

        PageView(TrackConfig.TrackMobile.PV page) {
            params.addParam("pv", page.name());
        }

        /**
         * Values become text through String.valueOf, so null is sent as "null". Keys are the enum
         * names, so Key.CITY is sent as CITY.
         */
        public PageView append(TrackConfig.TrackMobile.Key key, Object value) {
            params.addParam(key.name(), String.valueOf(value));
            return this;
        }

        public void log(Context context) {
            SDKUriRequest.createCommand("Track.pageView/", false, params).execute(context, null);
        }
    }
}
