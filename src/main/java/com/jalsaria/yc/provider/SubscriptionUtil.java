/*
 * Static helpers for subscription list entries: deciding which items to skip, deriving an item's
 * listing type from its click action, building the query parameters for the home list from the
 * application's current city, location and channel, and creating locally built items for the chat,
 * phone-history and collect types. constructEmptyItem and the short constructLocalItem overload
 * both end in the four-argument constructLocalItem, which sets the shared fields. One
 * ClickActionRouter is kept in a static field and is created on first request.
 */
package com.jalsaria.yc.provider;

import android.content.Context;
import android.location.Location;

import com.jalsaria.sdk.data.Ad;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.chat.data.SubscriptionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionUtil {

    /**
     * An HTML font tag pair that sets an orange text color on whatever text is placed between
     * them.
     */
    private static final String PSTART = "<font color=\"#e86e02\">";
    private static final String PEND = "</font>";

    /**
     * Keys of the map built by getHomeListParams; the history category key is not filled by that
     * method.
     */
    public static final String GENERIC_LIST_PARAM_HISTORY_CATEGORY = "PARAM_HISTORY_CATEGORY";
    public static final String GENERIC_LIST_PARAM_CITY_ENGLISHNAME = "PARAM_CITY_ENGLISHNAME";
    public static final String GENERIC_LIST_PARAM_CITY_ID = "PARAM_CITY_ID";
    public static final String GENERIC_LIST_PARAM_LNG = "PARAM_LNG";
    public static final String GENERIC_LIST_PARAM_LAT = "PARAM_LAT";
    public static final String GENERIC_LIST_PARAM_DISTANCE = "PARAM_DISTANCE";
    public static final String GENERIC_LIST_PARAM_CHANNCEL = "PARAM_CHANNEL";

    /**
     * Three states of a guide display: not yet shown, currently showing, and already shown;
     * GUIDE_HOME names the home guide.
     */
    public static final int GUIDE_STATE_NOTSHOWN = 0;
    public static final int GUIDE_STATE_SHOWING = 1;
    public static final int GUIDE_STATE_HASSHOWN = 2;
    public static final String GUIDE_HOME = "home_guide";

    /**
     * Created by getClickActionRouter on first use and returned to every later caller.
     */
    private static ClickActionRouter routerInstance;


    /**
     * Returns true for a null item, for items whose listing type is web view or local, and for
     * items whose hash equals the phone-history, collect or chat type; everything else returns
     * false.
     */
    public static boolean isInIgnoreList(SubscriptionItem item) {
        if (item == null) {
            return true;
        }
        if (SubscriptionItem.SUB_TYPE_WEBVIEW.equals(item.getListingType())
                || SubscriptionItem.SUB_TYPE_LOCAL.equals(item.getListingType())) {
            return true;
        }
        // The hash is compared with type constants because constructLocalItem stores the type as
        // the hash, so each local item built for these three types is caught here.
        if (SubscriptionItem.SUB_TYPE_PHONEHISTORY.equals(item.getHash())
                || SubscriptionItem.SUB_TYPE_COLLECT.equals(item.getHash())
                || SubscriptionItem.SUB_TYPE_CHAT.equals(item.getHash())) {
            return true;
        }
        return false;
    }

    /**
     * Maps the click action type to a listing type: topic list becomes topic, web view becomes web
     * view, ad list becomes ad list. A null item, a null action or any other action type leaves
     * the listing type as it was.
     */
    public static void setSubscriptionType(SubscriptionItem item) {
        if (item != null) {
            SubscriptionItem.ClickAction action = item.getClickAction();
            if (action != null) {
                if (SubscriptionItem.ClickAction.TYPE_TOPIC_LIST.equals(action.getType())) {
                    item.setListingType(SubscriptionItem.SUB_TYPE_TOPIC);
                } else if (SubscriptionItem.ClickAction.TYPE_WEB_VIEW.equals(action.getType())) {
                    item.setListingType(SubscriptionItem.SUB_TYPE_WEBVIEW);
                } else if (SubscriptionItem.ClickAction.TYPE_AD_LIST.equals(action.getType())) {
                    item.setListingType(SubscriptionItem.SUB_TYPE_ADLIST);
                }
            }
        }
    }

    /**
     * Builds a new map on each call, so callers may modify it. City name and id come from the
     * application's current city.
     */
    public static Map<String, String> getHomeListParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(SubscriptionUtil.GENERIC_LIST_PARAM_CITY_ENGLISHNAME,
                YCApplication.getInstance().getCity().getEnglishName());
        params.put(SubscriptionUtil.GENERIC_LIST_PARAM_CITY_ID,
                YCApplication.getInstance().getCity().getId());
        Location location = YCApplication.getInstance().getLocation();
        // Latitude and longitude are added only when a location is known, so callers must handle
        // the map without them.
        if (location != null) {
            params.put(SubscriptionUtil.GENERIC_LIST_PARAM_LAT,
                    String.valueOf(location.getLatitude()));
            params.put(SubscriptionUtil.GENERIC_LIST_PARAM_LNG,
                    String.valueOf(location.getLongitude()));
        }
        // The distance is a fixed string value, not derived from any input.
        params.put(SubscriptionUtil.GENERIC_LIST_PARAM_DISTANCE, "3000");

        params.put(SubscriptionUtil.GENERIC_LIST_PARAM_CHANNCEL, YCApplication.getInstance().getChannel());

        return params;
    }

    public static void setHomeGuidePreference(Context context) {
    }


    public static SubscriptionItem constructLocalItemByAd(Ad firstAd,
                                                          String type) {
        ArrayList<String> subTitles = new ArrayList<String>();
        return constructLocalItem(subTitles, type);
    }


    /**
     * For the chat, phone-history and collect types this builds a local item with one Chinese
     * placeholder subtitle, such as "no new private messages" for chat. For any other type it
     * returns a bare new SubscriptionItem with no fields set here.
     */
    public static SubscriptionItem constructEmptyItem(String type) {
        ArrayList<String> subTitles = new ArrayList<String>();
        SubscriptionItem item = new SubscriptionItem();

        if (SubscriptionItem.SUB_TYPE_CHAT.equals(type)) {
            subTitles.add("没有新私信");
            item = constructLocalItem(subTitles, SubscriptionItem.SUB_TYPE_CHAT);
        } else if (SubscriptionItem.SUB_TYPE_PHONEHISTORY.equals(type)) {
            subTitles.add("暂无联系记录");
            item = constructLocalItem(subTitles, SubscriptionItem.SUB_TYPE_PHONEHISTORY);
        } else if (SubscriptionItem.SUB_TYPE_COLLECT.equals(type)) {
            subTitles.add("暂无收藏");
            item = constructLocalItem(subTitles, SubscriptionItem.SUB_TYPE_COLLECT);
        }
        return item;
    }


    /**
     * Passes time -1 with autoUpdateTime true, so the updated time is always the current time.
     */
    public static SubscriptionItem constructLocalItem(ArrayList<String> subTitles, String type) {
        return constructLocalItem(-1, subTitles, type, true);
    }


    /**
     * Every item built here is local, has status 0, can be removed, and has an empty ClickAction
     * and the given subtitle list.
     */
    public static SubscriptionItem constructLocalItem(long time, ArrayList<String> subTitles, String type,
                                                      boolean autoUpdateTime) {
        SubscriptionItem item = new SubscriptionItem();
        item.setLocal(true);
        item.setStatus(0);
        item.setAllowRemove(true);
        item.setClickAction(new SubscriptionItem.ClickAction());
        item.setSubTitles(subTitles);

        // The time is stored in seconds: when autoUpdateTime is true or time is -1 the current
        // millisecond clock is divided by 1000; otherwise the given value is kept as is, so time
        // 42 with autoUpdateTime false stores 42.
        if (autoUpdateTime || time == -1)
            item.setUpdatedTime(System.currentTimeMillis() / 1000);
        else if (time != -1)
            item.setUpdatedTime(time);

        // The type serves as both hash and listing type, which isInIgnoreList relies on.
        item.setHash(type);
        item.setListingType(type);
        // A title is set only for the three known types; for any other type the title stays unset.
        if (SubscriptionItem.SUB_TYPE_CHAT.equals(type)) {
            item.setTitle("私信");
        } else if (SubscriptionItem.SUB_TYPE_PHONEHISTORY.equals(type)) {
            item.setTitle("联系记录");
        } else if (SubscriptionItem.SUB_TYPE_COLLECT.equals(type)) {
            item.setTitle("收藏");
        }

        return item;
    }

    /**
     * The first call builds the router and registers the ChatFriendsFragmentParser; later calls
     * return that same instance without adding parsers again.
     */
    public static ClickActionRouter getClickActionRouter() {
        if (routerInstance == null) {
            routerInstance = new ClickActionRouter();
            routerInstance.addParser(new ClickActionParser.ChatFriendsFragmentParser());
        }
        return routerInstance;
    }
}
