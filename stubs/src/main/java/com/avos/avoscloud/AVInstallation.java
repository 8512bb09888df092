// Local stand-in for the chat cloud SDK (not the real one): one installation with a random UUID kept in SharedPreferences.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation {
    private static final String PREFS = "AVInstallation";
    private static final String KEY = "installationId";
    private static AVInstallation current;

    private final Context context;
    private final String installationId;

    private AVInstallation(Context context, String installationId) {
        this.context = context;
        this.installationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        Context ctx = AVOSCloud.applicationContext;
        if (current == null || current.context != ctx) {
            String id = null;
            if (ctx != null) {
                id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
            }
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            current = new AVInstallation(ctx, id);
            current.store();
        }
        return current;
    }

    /**
     * Only writes the id to local SharedPreferences; the real SDK's saveInBackground saves the
     * installation to the cloud service in the background.
     */
    public void saveInBackground() {
        store();
    }

    public String getInstallationId() {
        return installationId;
    }

    private void store() {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY, installationId).apply();
    }
}
