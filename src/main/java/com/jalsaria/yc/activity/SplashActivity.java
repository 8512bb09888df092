/*
 * Splash screen that refreshes the app config and may offer an extra download before entering the
 * home screen. ConfigTask fetches the Config in the background and stores any fresh copy in
 * YCApplication. Back on the main thread, it shows the optional download panel with its text and
 * icon and then reveals the enter button. Pressing enter starts the download when the box is
 * checked and the offer is enabled with a URL. It then opens MainActivity and finishes, so Back
 * does not return here. The menu key is swallowed on this screen.
 */
package com.jalsaria.yc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaria.sdk.Api;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.Config;
import com.jalsaria.yc.base.BaseActivity;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yuchang.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SplashActivity extends BaseActivity {

    /**
     * The activity itself, used as the Context for the Intent built inside the click listener.
     */
    private Activity mActivity;
    private RelativeLayout mOtherLayout;
    private CheckBox mCheckBox;
    private ImageView mButton;
    /**
     * Set by ConfigTask from the config's other-download section; it stays null when the config or
     * that section is missing, and enter then skips the download.
     */
    private Config.Download mOther;
    private Target mIconTarget;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // requestWindowFeature has to come before setContentView; the bar is then hidden so the
        // splash fills the window.
        getActionBar().hide();
        setContentView(R.layout.activity_splash);
        mActivity = this;
        mOtherLayout = (RelativeLayout) findViewById(R.id.splash_other);
        mCheckBox = (CheckBox) findViewById(R.id.splash_checkbox);
        mButton = (ImageView) findViewById(R.id.splash_enter);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts only if the box is ticked and a download section exists, is
                // enabled and has a non-empty URL; otherwise enter just moves on.
                if (mCheckBox.isChecked() && mOther != null && mOther.isEnable() && !TextUtils.isEmpty(mOther.getUrl())) {
                    // The download is labelled with its title, or with its text when the title is
                    // empty.
                    YCApplication.getInstance().startDownload(TextUtils.isEmpty(mOther.getTitle()) ? mOther.getText() : mOther.getTitle(),
                            mOther.getUrl());
                }

                startActivity(new Intent(mActivity, MainActivity.class));
                // Finishing takes the splash off the back stack.
                finish();
            }
        });

        new ConfigTask(this).execute();
    }

    class ConfigTask extends AsyncTask<Void, Void, Config> {

        private Context mContext;

        public ConfigTask(Context context) {
            mContext = context;
        }

        @Override
        protected Config doInBackground(Void... params) {
            // Starts from the cached config, so a null ApiResult returns the last known config. A
            // response whose result is null returns null and leaves the cache untouched.
            Config config = YCApplication.getInstance().getConfig();
            ApiResult<Config> res = Api.getConfig(mContext, false, 0, 0);
            if (res != null) {
                config = res.getResult();
                if (config != null) {
                    YCApplication.getInstance().setConfig(config);
                }
            }
            return config;
        }

        @Override
        protected void onPostExecute(Config config) {
            if (config != null && config.getDownloadOther() != null) {
                mOther = config.getDownloadOther();
                if (mOther.isEnable()) {
                    // Only an enabled download section makes the panel visible.
                    mOtherLayout.setVisibility(View.VISIBLE);
                    TextView text = ((TextView) mOtherLayout.findViewById(R.id.splash_text));
                    if (!TextUtils.isEmpty(mOther.getText())) {
                        text.setText(mOther.getText());
                        // A white shadow with radius and offsets of 2 is applied only when custom
                        // text is set.
                        text.setShadowLayer(2.0f, 2.0f, 2.0f, getResources().getColor(android.R.color.white));
                    }

                    final ImageView icon = ((ImageView) mOtherLayout.findViewById(R.id.splash_icon));
                    if (!TextUtils.isEmpty(mOther.getImage())) {
                        // Icon stays hidden until the bitmap arrives and is hidden again on
                        // failure.
                        // Held in a field, as the loader keeps its target only weakly.
                        Picasso.with(mContext).load(mOther.getImage()).into(mIconTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                icon.setVisibility(View.VISIBLE);
                                icon.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                icon.setVisibility(View.GONE);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                icon.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
            // The enter button is revealed after every load, successful or not.
            mButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumes the menu key so it does nothing here; every other key gets the default
            // handling.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
