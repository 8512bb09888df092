// Local stand-in for the chat cloud SDK (not the real one): remembers the application context, id and key.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    static Context applicationContext;
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Context app = context == null ? null : context.getApplicationContext();
        AVOSCloud.applicationContext = app != null ? app : context;
        AVOSCloud.applicationId = applicationId;
        AVOSCloud.clientKey = clientKey;
    }
}
