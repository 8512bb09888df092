package com.jalsaria.yc.base;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

/**
 * Base of the app's screens: home goes back unless the screen takes it.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The support toolbar builds its home item once, with an empty title, and makes it
        // clickable only through the up arrow. Here the arrow and a tap on the bar both select a
        // home item that carries the bar's current title, which screens read to tell what home
        // means for them.
        Toolbar bar = (Toolbar) findViewById(android.support.v7.appcompat.R.id.action_bar);
        if (bar != null) {
            View.OnClickListener home = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(BaseActivity.this, 0,
                            android.R.id.home, 0, 0, getSupportActionBar().getTitle()));
                }
            };
            bar.setOnClickListener(home);
            bar.setNavigationOnClickListener(home);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
