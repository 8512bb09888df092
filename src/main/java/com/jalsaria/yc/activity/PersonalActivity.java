/*
 * Personal page with a chat entry and an optional download entry. The chat entry opens
 * ChatActivity on the friend list. The download entry takes its text and URL from the Config
 * cached in YCApplication and is shown only when that config has an enabled download section. Each
 * resume reports a page start to the Umeng agent and logs a page view to the tracker; onPause ends
 * the Umeng page, so the two calls pair up per visit.
 */
package com.jalsaria.yc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.sdk.data.Config;
import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.BaseActivity;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yuchang.R;
import com.umeng.analytics.MobclickAgent;

public class PersonalActivity extends BaseActivity {

    TextView mMyChat;
    TextView mDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown only when an action bar exists.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mMyChat = (TextView) findViewById(R.id.personal_chat);
        mDownload = (TextView) findViewById(R.id.personal_download);
        // Read once at creation, so a config fetched later only takes effect the next time this
        // page is created; final so the click listener reaches the same object that decided
        // visibility.
        final Config config = YCApplication.getInstance().getConfig();
        if (config != null && config.getDownloadJalsaria() != null && config.getDownloadJalsaria().isEnable()) {
            mDownload.setVisibility(View.VISIBLE);
            mDownload.setText(config.getDownloadJalsaria().getText());
            mDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YCApplication.getInstance().startDownload("百姓网",
                            config.getDownloadJalsaria().getUrl());
                    Toast.makeText(PersonalActivity.this, "正在下载百姓网", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mDownload.setVisibility(View.GONE);
        }

        mMyChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalActivity.this, ChatActivity.class);
                // FRAG_LIST makes ChatActivity show the friend list rather than a single
                // conversation.
                intent.putExtra(ChatActivity.CHAT_FRAG, ChatActivity.FRAG_LIST);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(PersonalActivity.class.getSimpleName());
        Tracker.getInstance(this).pv(TrackConfig.TrackMobile.PV.SETTINGS)
                .append(TrackConfig.TrackMobile.Key.CITY,
                        YCApplication.getInstance().getCity() != null ? YCApplication.getInstance().getCity().getEnglishName() : "")
                .append(TrackConfig.TrackMobile.Key.GPS_GEO,
                        YCApplication.getInstance().getLocation() != null ? "(" + YCApplication.getInstance().getLocation().getLatitude() + "," + YCApplication.getInstance().getLocation().getLongitude() + ")" : "")
                .log(this);
    }

    @Override
    protected void onPause() {
        // The page end is reported before super.onPause, mirroring onResume, where the page start
        // follows super.onResume.
        MobclickAgent.onPageEnd(PersonalActivity.class.getSimpleName());
        super.onPause();
    }
}
