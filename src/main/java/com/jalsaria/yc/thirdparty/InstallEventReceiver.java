/*
 * Listens for package added and package replaced broadcasts. When the affected package is the one
 * named by Check.Qihoo360, it starts that package's AppEnterActivity; other packages and actions
 * are ignored.
 */
package com.jalsaria.yc.thirdparty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 应用安装和更新监听
 */
public class InstallEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                    || Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    // The intent data is a package URI, so its scheme-specific part is the package
                    // name.
                    String packageName = data.getEncodedSchemeSpecificPart();
                    if (packageName != null && !"".equals(packageName) && Check.Qihoo360.equals(packageName)) {
                        try {
                            Intent appIntent = new Intent();
                            appIntent.setClassName(Check.Qihoo360, "com.qihoo360.mobilesafe.ui.index.AppEnterActivity");
                            // NEW_TASK is needed because a receiver's context is not an activity;
                            // any launch failure is caught and printed.
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(appIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
