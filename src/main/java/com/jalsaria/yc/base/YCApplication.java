/*
 * Process-wide singleton that holds the application context, starts file downloads through the
 * system DownloadManager, reads a channel value from manifest metadata and caches several values
 * in one private SharedPreferences file. init must run before getInstance returns anything but
 * null. Each cached value is loaded lazily from its JSON string on the first get and kept in a
 * field afterwards. It is written back as JSON by its setter, or by addRecentlyViewed.
 */
package com.jalsaria.yc.base;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.jalsaria.sdk.data.City;
import com.jalsaria.sdk.data.Config;
import com.jalsaria.sdk.data.Item;
import com.jalsaria.util.IOUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class YCApplication {
    private static final String CACHE_PREF = "com.jalsaria.yc";
    private static final String KEY_RECENTLY = "recently";
    private static final String KEY_CONFIGURE = "configure";
    private static final String KEY_REDIRECT = "redirect";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_PROVINCE = "province";

    private static YCApplication instance = null;
    /**
     * Static and overwritten by each constructor call, so the latest init decides the context that
     * every method uses.
     */
    private static Context context = null;
    /**
     * Id returned by enqueue for the latest startDownload call; it stays zero until a download is
     * queued or setQueue is called.
     */
    private long queueId;

    private ArrayList<Item> recentlyViewed = null;
    private Config config = null;
    private Item redirect = null;
    private Location location = null;
    private City city = null;


    private YCApplication(Context ctx) {
        context = ctx;
    }

    public static void init(Context ctx) {
        instance = new YCApplication(ctx);
    }

    public static YCApplication getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public long getQueue() {
        return queueId;
    }

    public void setQueue(long id) {
        queueId = id;
    }

    /**
     * Saves the file into the public Downloads folder under the sanitized title plus .apk, and
     * shows a notification while it runs and after it completes. The id is stored through the
     * singleton, which is this object when init ran once.
     */
    public void startDownload(String title, String url) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/" + downloadFileName(title) + ".apk");
        request.allowScanningByMediaScanner();
        request.setTitle(title);
        request.setDescription("正在下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        YCApplication.getInstance().setQueue(downloadManager.enqueue(request));
    }

    /**
     * Swaps both slash kinds for underscores so the title cannot add path segments, so "a/b\c"
     * becomes "a_b_c"; a null title becomes the text "null".
     */
    private static String downloadFileName(String title) {
        return String.valueOf(title).replace('/', '_').replace('\\', '_');
    }

    /**
     * Any exception, such as absent metadata, is printed and the empty string is returned.
     */
    public String getChannel() {
        String channel = "";

        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            channel = String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Reads preferences only once, then returns the same cached list object, so callers' changes
     * are seen by later calls; with nothing stored, the list starts empty.
     */
    public ArrayList<Item> getRecentlyViewed() {
        if (recentlyViewed == null) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
            String recentlyViewedPref = prefs.getString(KEY_RECENTLY, null);

            if (recentlyViewedPref != null) {
                recentlyViewed = IOUtil.json2Obj(recentlyViewedPref, new TypeToken<ArrayList<Item>>(){});
            } else {
                recentlyViewed = new ArrayList<Item>();
            }
        }

        return recentlyViewed;
    }

    public void addRecentlyViewed(Item item) {
        if (item == null) return;

        // Loads stored entries first so the save below does not replace them with a list holding
        // only this item.
        if (recentlyViewed == null) {
            recentlyViewed = getRecentlyViewed();
        }

        // Entries match by data source URL; a match is removed so the re-added item moves to the
        // end instead of appearing twice.
        for (int i=0; i<recentlyViewed.size(); i++) {
            if (item.getDataSourceUrl().equals(recentlyViewed.get(i).getDataSourceUrl())) {
                recentlyViewed.remove(i);
                break;
            }
        }

        recentlyViewed.add(item);
        // The oldest entry sits at index 0: [A,B,C] plus D gives [A,B,C,D], then A is dropped,
        // leaving [B,C,D]. One removal keeps the cap as long as the list held at most three
        // entries before.
        final int MAX_RECENTLY_VIEW_SIZE = 3;
        if (MAX_RECENTLY_VIEW_SIZE < recentlyViewed.size()) {
            recentlyViewed.remove(0);
        }

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_RECENTLY, IOUtil.obj2Json(recentlyViewed)).commit();
    }

    /**
     * Returns null when nothing was ever stored; redirect, location and city below follow the same
     * lazy load.
     */
    public Config getConfig() {
        if (config == null) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
            String configPref = prefs.getString(KEY_CONFIGURE, null);

            if (configPref != null) {
                config = IOUtil.json2Obj(configPref, Config.class);
            }
        }

        return config;
    }

    /**
     * Null is ignored, so a stored value cannot be cleared through this setter or through the
     * similar setters below.
     */
    public void setConfig(Config config) {
        if (config == null) return;
        this.config = config;

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CONFIGURE, IOUtil.obj2Json(config)).commit();
    }

    public Item getRedirect() {
        if (redirect == null) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
            String redirectPref = prefs.getString(KEY_REDIRECT, null);

            if (redirectPref != null) {
                redirect = IOUtil.json2Obj(redirectPref, Item.class);
            }
        }

        return redirect;
    }

    public void setRedirect(Item redirect) {
        if (redirect == null) return;
        this.redirect = redirect;

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_REDIRECT, IOUtil.obj2Json(redirect)).commit();
    }

    public Location getLocation() {
        if (location == null) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
            String locationPref = prefs.getString(KEY_LOCATION, null);

            if (locationPref != null) {
                location = IOUtil.json2Obj(locationPref, Location.class);
            }
        }

        return location;
    }

    public void setLocation(Location location) {
        if (location == null) return;
        this.location = location;

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LOCATION, IOUtil.obj2Json(location)).commit();
    }

    /**
     * City is kept under the KEY_PROVINCE entry, which setCity writes, so the two must use the
     * same key.
     */
    public City getCity() {
        if (city == null) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
            String cityPref = prefs.getString(KEY_PROVINCE, null);

            if (cityPref != null) {
                city = IOUtil.json2Obj(cityPref, City.class);
            }
        }

        return city;
    }

    public void setCity(City city) {
        if (city == null) return;
        this.city = city;

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_PROVINCE, IOUtil.obj2Json(city)).commit();
    }
}
