package com.jalsaria.yc.base;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalsaria.network.api.BaseApiCommand;
import com.jalsaria.sdk.network.SDKApiCommand;
import com.jalsaria.util.DeviceUtil;
import com.jalsaria.yc.chat.ChatKeepService;
import com.jalsaria.yc.chat.imsdk.ChatSession;
import com.jalsaria.yuchang.R;

/**
 * The start: sets up the app state, the API commands and the chat session, then starts the
 * service that keeps the session open.
 */
public class JalsariaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YCApplication.init(this);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SDKApiCommand.init(version, getPackageName());
        BaseApiCommand.setHost(getString(R.string.api_host));
        // The anonymous user's token is the device id.
        ChatSession.getInstance(this).init(getString(R.string.chat_app_id), getString(R.string.chat_client_key),
                getPackageName(), version, new ChatSession.UserTokenChannel() {
                    @Override
                    public String getUserToken() {
                        return DeviceUtil.getDeviceUdid(JalsariaApplication.this);
                    }
                });
        startService(new Intent(this, ChatKeepService.class));
    }
}
