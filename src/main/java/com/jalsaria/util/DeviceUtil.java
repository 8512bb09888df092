/*
 * Keeps one random UUID per install in private preferences and returns that same id on every later
 * call.
 */
package com.jalsaria.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtil {

    private static final String PREF = "device";
    private static final String KEY_UDID = "udid";

    /**
     * A random id made at first use and kept for the install.
     */
    public static synchronized String getDeviceUdid(Context context) {
        // The method is synchronized, so two first calls can't make and store two different ids.
        // commit writes to disk before the id is returned.
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }
}
