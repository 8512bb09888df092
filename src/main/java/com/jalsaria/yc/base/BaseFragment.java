package com.jalsaria.yc.base;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's pages: each sets up the action bar when it shows and is timed as a page.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract void setActionBar(ActionBar actionBar);

    protected abstract String getPageName();

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            setActionBar(actionBar);
        }
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getPageName());
        super.onPause();
    }
}
