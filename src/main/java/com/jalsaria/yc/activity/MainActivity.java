/*
 * Home screen that shows a list for the current city and opens ads from it. With no city yet it
 * first launches LocationActivity for a result, and onActivityResult stores the pick in the
 * YCApplication singleton. A cancel with no city yet stores a fixed default instead. Either way it
 * then starts GetRedirectTask, which loads the root item for that city into a ListFragment.
 * Clicking an entry runs GetAdDataTask behind a progress dialog and stacks an AdFragment on top.
 * The ad's chat button opens ChatActivity straight into a conversation with the ad's user.
 */
package com.jalsaria.yc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalsaria.sdk.Api;
import com.jalsaria.sdk.data.Ad;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.City;
import com.jalsaria.sdk.data.Item;
import com.jalsaria.sdk.data.ItemList;
import com.jalsaria.yc.base.BaseActivity;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.fragment.AdFragment;
import com.jalsaria.yc.fragment.ListFragment;
import com.jalsaria.yuchang.R;

public class MainActivity extends BaseActivity implements ListFragment.OnFragmentInteractionListener, AdFragment.OnFragmentInteractionListener {

    /**
     * Request code shared by the first city pick in onCreate and later changes from the home item;
     * onActivityResult handles only this code.
     */
    public static final int REQ_LOCATION = 1;

    /**
     * The activity itself, kept so the inner tasks can use it as the Context for API calls, the
     * progress dialog and the toast.
     */
    private Context mContext;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_LOCATION == requestCode) {
            // Becomes true only when a city is now available to load for, so a cancel while a city
            // is already set changes nothing and keeps the current list.
            boolean getCity = false;
            if (RESULT_OK == resultCode) {
                // LocationActivity finishes with RESULT_OK only after putting the City under
                // RESULT_CITY.
                YCApplication.getInstance().setCity((City) data.getExtras().getSerializable(LocationActivity.RESULT_CITY));
                getCity = true;
            } else if (resultCode == RESULT_CANCELED) {
                if (YCApplication.getInstance().getCity() == null) {
                    // A first launch cancelled without any city falls back to a fixed default
                    // city, so the home screen still has something to load.
                    YCApplication.getInstance().setCity(new City("m30", "上海", "shanghai"));
                    getCity = true;
                }
            }
            if (getCity) {
                new GetRedirectTask().execute(YCApplication.getInstance().getCity().getEnglishName());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        // With no city yet, loading waits for onActivityResult after the location picker returns. A
        // list restored with the screen is kept as it is.
        if (YCApplication.getInstance().getCity() == null) {
            startActivityForResult(new Intent(this, LocationActivity.class), REQ_LOCATION);
        } else if (getSupportFragmentManager().findFragmentByTag(ListFragment.TAG) == null) {
            new GetRedirectTask().execute(YCApplication.getInstance().getCity().getEnglishName());
        }
    }

    @Override
    public void onItemClicked(String dataUrl) {
        if (!TextUtils.isEmpty(dataUrl)) {
            new GetAdDataTask().execute(dataUrl);
        }
    }

    class GetAdDataTask extends AsyncTask<String, Void, Ad> {

        /**
         * Created in onPreExecute on the main thread and cancelled in onPostExecute, so it covers
         * exactly one request.
         */
        ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(mContext, null, "正在请求数据");
        }

        @Override
        protected Ad doInBackground(String... params) {
            // params[0] is the non-empty dataUrl from onItemClicked; a null ApiResult becomes a
            // null ad, which is reported with a toast.
            ApiResult<Ad> res = Api.getAd(mContext, params[0]);
            return res == null ? null : res.getResult();
        }

        @Override
        protected void onPostExecute(Ad ad) {
            mDialog.cancel();
            // A screen destroyed meanwhile (e.g. rotated) takes no fragment; one that is only
            // stopped still shows the ad when the user comes back.
            if (getSupportFragmentManager().isDestroyed()) {
                return;
            }
            if (ad != null) {
                // Replaces the list and records a back-stack entry, so Back removes the ad and
                // brings the list back.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container,
                        AdFragment.newInstance(ad), AdFragment.TAG).addToBackStack(AdFragment.TAG).commitAllowingStateLoss();
            } else {
                Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class GetRedirectTask extends AsyncTask<String, Void, Item> {

        @Override
        protected Item doInBackground(String... params) {
            // Starts from the redirect item cached in YCApplication, so a failed request or a
            // response that is not a redirect still shows the last known list.
            Item item = YCApplication.getInstance().getRedirect();
            ApiResult<ItemList> res = Api.getRootItems(mContext, params[0], true, 0, 0);
            if (res != null && res.getResult() != null) {
                ItemList itemList = res.getResult();
                // The response counts only when its style is exactly REDIRECT and it holds a
                // single item; for example, a REDIRECT list of two items, or any other style,
                // keeps the cached item.
                if ("REDIRECT".equals(itemList.getStyle()) && itemList.getItems() != null && 1 == itemList.getItems().size()) {
                    item = itemList.getItems().get(0);

                    if (item != null) {
                        // Caching the fresh item gives later loads something to fall back to.
                        YCApplication.getInstance().setRedirect(item);
                    }
                }
            }
            return item;
        }

        @Override
        protected void onPostExecute(Item item) {
            if (item != null && !getSupportFragmentManager().isDestroyed()) {
                // No back-stack entry here: the list is the root content, and a new city's list
                // simply replaces the old one.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container,
                        ListFragment.newInstance(item), ListFragment.TAG).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();

        if (id == R.id.action_personal) {
            startActivity(new Intent(this, PersonalActivity.class));
            ret = true;
        } else if (id == android.R.id.home) {
            // The home item opens the city picker only when its title contains the current city's
            // name; otherwise it falls through to the superclass.
            if(item.getTitle().toString().contains(YCApplication.getInstance().getCity().getName())) {
                startActivityForResult(new Intent(this, LocationActivity.class), REQ_LOCATION);
                ret = true;
            }
        }

        // Items not handled above go to the superclass so its own menu handling still applies.
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onChatButtonClicked(Ad ad) {
        if (ad != null) {
            Intent intent = new Intent(this, ChatActivity.class);
            // FRAG_CHAT together with the ad's user makes ChatActivity open that conversation
            // directly instead of the friend list.
            intent.putExtra(ChatActivity.CHAT_FRAG, ChatActivity.FRAG_CHAT);
            intent.putExtra(ChatActivity.CHAT_USER, ad.getUser());
            startActivity(intent);
        }
    }
}
