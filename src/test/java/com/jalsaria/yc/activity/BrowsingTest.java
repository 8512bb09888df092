package com.jalsaria.yc.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalsaria.AppTestBase;
import com.jalsaria.yuchang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BrowsingTest extends AppTestBase {

    private SplashActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle();
        return splash;
    }

    @Test
    public void startShowsOfferDownloadsWhenTickedAndEnters() {
        SplashActivity splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_other).getVisibility());
        assertEquals("一键预约搬家、拉货服务。", ((TextView) splash.findViewById(R.id.splash_text)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_enter).getVisibility());
        assertTrue(((CheckBox) splash.findViewById(R.id.splash_checkbox)).isChecked());

        splash.findViewById(R.id.splash_enter).performClick();
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("banjia.apk"));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
