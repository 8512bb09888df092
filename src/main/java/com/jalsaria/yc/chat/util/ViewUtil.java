/*
 * Posts or replaces a status-bar notification whose tap opens the app's launch activity, carrying
 * the given action and extras.
 */
package com.jalsaria.yc.chat.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.jalsaria.yuchang.R;

public class ViewUtil {

    /**
     * Shows a notification that opens the app with the given action and extras; one with the same
     * id is replaced.
     */
    public static void putOrUpdateNotification(Context context, int id, String action, String title,
                                               String text, Bundle extras, boolean ongoing) {
        // Starting from the package's launch intent makes the tap open whichever activity the
        // manifest marks as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setAction(action);
        intent.putExtras(extras);
        // The id doubles as request code, and FLAG_UPDATE_CURRENT then keeps one pending intent
        // per id, so a repost swaps in the new extras.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
