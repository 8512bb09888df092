/*
 * Drives the app's browsing screens under Robolectric against the test server. It covers the
 * splash offer and its download, the city picker and its result, and the listing with paging,
 * refresh and filters. It also covers ad details, the picture pager, the personal screen,
 * persisted app state and page-view logging. Helpers build activities, tap list rows through their
 * adapters and read toolbar titles; most tests start from openListing, which fixes the city first.
 * Each tap and lifecycle step is followed by idle() so queued main-looper work, loaded data
 * included, lands before assertions.
 */
package com.jalsaria.yc.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalsaria.AppTestBase;
import com.jalsaria.sdk.data.City;
import com.jalsaria.sdk.data.FilterData;
import com.jalsaria.sdk.data.Item;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.chat.ChatFriendListFragment;
import com.jalsaria.yc.fragment.AdFragment;
import com.jalsaria.yc.fragment.CityFragment;
import com.jalsaria.yc.fragment.ListFragment;
import com.jalsaria.yc.widget.FilterBar;
import com.jalsaria.yc.widget.PopupListView;
import com.jalsaria.yuchang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BrowsingTest extends AppTestBase {

    /**
     * Shared city that the listing tests preset; later tests compare the app's city and the
     * picker's first row against it.
     */
    private static final City SHANGHAI = new City("m30", "上海", "shanghai");

    /**
     * Starts SplashActivity with the manifest's launcher intent, so it gets the same action and
     * categories as a real launch, then drains the looper.
     */
    private SplashActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle();
        return splash;
    }

    /**
     * Kept so tests can recreate or destroy the listing activity later; null until openListing
     * runs.
     */
    private ActivityController<MainActivity> listing;

    private MainActivity openListing() {
        // Set before the activity is built; the picker tests build MainActivity without it and
        // expect the city picker to be started for a result.
        YCApplication.getInstance().setCity(SHANGHAI);
        listing = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return listing.get();
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.list_item);
    }

    private static String title(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so it
        // works without a layout pass.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // performItemClick calls the list's item-click listener directly with the given row and
        // position, so no layout or touch is needed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String barTitle(Activity activity) {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getTitle());
    }

    private static AdFragment openAd(MainActivity main) {
        // Tapping the first listing row adds the ad detail under AdFragment.TAG; the cast gives
        // null if no such fragment was added.
        tap(list(main), 0);
        return (AdFragment) main.getSupportFragmentManager().findFragmentByTag(AdFragment.TAG);
    }

    @Test
    public void startShowsOfferDownloadsWhenTickedAndEnters() {
        SplashActivity splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_other).getVisibility());
        assertEquals("一键预约搬家、拉货服务。", ((TextView) splash.findViewById(R.id.splash_text)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_enter).getVisibility());
        // The download box starts ticked, so entering without touching it queues the offered app's
        // download.
        assertTrue(((CheckBox) splash.findViewById(R.id.splash_checkbox)).isChecked());

        splash.findViewById(R.id.splash_enter).performClick();
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request reaches the DownloadManager shadow, for the offered APK.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("banjia.apk"));
        // Entering both finishes the splash and starts MainActivity, checked through the next
        // started intent.
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithBoxUntickedDownloadsNothing() {
        SplashActivity splash = launch();
        ((CheckBox) splash.findViewById(R.id.splash_checkbox)).setChecked(false);
        splash.findViewById(R.id.splash_enter).performClick();
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void cityPickerDrillsDownAndReturnsLeafForListing() {
        // Built without setting a city, so MainActivity starts the picker for a result, and that
        // request is read back here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is built from the very intent MainActivity sent, so any extras in it reach
        // LocationActivity.
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        idle();
        // CityFragment's root view is the ListView itself, so the fragment's view can be cast
        // directly.
        ListView cities = (ListView) location.getSupportFragmentManager().findFragmentByTag(CityFragment.TAG).getView();
        assertEquals("江苏", cities.getAdapter().getItem(2));
        // Tapping a province puts a sub-level list under the same tag, so the fragment is looked
        // up again afterwards.
        tap(cities, 2);
        cities = (ListView) location.getSupportFragmentManager().findFragmentByTag(CityFragment.TAG).getView();
        assertEquals("苏州", cities.getAdapter().getItem(1));
        // Tapping a leaf city ends the picker with a result instead of drilling further.
        tap(cities, 1);
        assertTrue(location.isFinishing());

        // The picker's result is handed to MainActivity by hand, paired with the request intent,
        // as the system would deliver it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(location).getResultIntent());
        idle();
        assertEquals("suzhou", YCApplication.getInstance().getCity().getEnglishName());
        assertEquals("苏州 > ", barTitle(main));
        // Adapter counts in these tests are one more than the items loaded, so each subtracts one;
        // here the chosen city's listing has 5 items.
        assertEquals(5, list(main).getAdapter().getCount() - 1);

        tapHome(main);
        assertEquals(LocationActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cancellingFirstPickFallsBackToShanghai() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        idle();
        // Cancel is chosen through the options-menu handler with the bar's own menu item, as a tap
        // on it would do.
        location.onOptionsItemSelected(menuItem(location, R.id.action_cancel));
        assertTrue(location.isFinishing());
        // A cancelled first pick comes back with no data; the listing then goes on with Shanghai
        // and creates its list fragment.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("shanghai", YCApplication.getInstance().getCity().getEnglishName());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(ListFragment.TAG));
    }

    @Test
    public void listingShowsItemsRefreshesAndPages() {
        MainActivity main = openListing();
        ListView list = list(main);
        assertEquals(30, list.getAdapter().getCount() - 1);
        View row = list.getAdapter().getView(0, null, list);
        assertFalse(((TextView) row.findViewById(R.id.item_title)).getText().toString().isEmpty());
        assertTrue(((ViewGroup) row.findViewById(R.id.item_tags)).getChildCount() > 0);
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        View decor = main.getWindow().getDecorView();
        // The window is measured and laid out at the screen's size, so the heights and on-screen
        // positions read below are real numbers.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        View bar = main.findViewById(R.id.filter_bar_root);
        assertTrue(bar.getHeight() > 0 && list.getHeight() > bar.getHeight());
        assertTrue(list.getChildCount() > 0);
        int[] barAt = new int[2], rowAt = new int[2];
        bar.getLocationInWindow(barAt);
        list.getChildAt(0).getLocationInWindow(rowAt);
        // The first visible row must start at or below the filter bar's bottom edge, so the bar
        // does not cover it.
        assertTrue(rowAt[1] >= barAt[1] + bar.getHeight());
        // The row on screen shows the same title as a row built fresh from the adapter.
        assertEquals(title(list, 0), ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());

        // The last adapter row is not an item, so tapping it must not open an ad.
        tap(list, list.getAdapter().getCount() - 1);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AdFragment.TAG));

        // Scrolling stops twice at the end before the next page is in: the page is asked for once.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 20, 11 visible, 31 total: 20 + 11 = 31 reaches the end, so the idle stop
        // that follows should ask for the next page.
        scroll.onScroll(list, 20, 11, 31);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second idle stop comes before idle() lets the page arrive; one request only is
        // allowed, as 42 = 30 + 12 shows.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(42, list.getAdapter().getCount() - 1);

        android.support.v4.widget.SwipeRefreshLayout refresh =
                (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.list_refresh);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener)
                ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        idle();
        // A refresh reloads from the first page, bringing the list back from 42 to 30 items, and
        // the spinner stops.
        assertEquals(30, list(main).getAdapter().getCount() - 1);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void leavingOrRotatingWhileLoadingKeepsScreensWhole() {
        YCApplication.getInstance().setCity(SHANGHAI);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // The activity is paused and stopped with its state saved before idle() lets the first
        // load's results land, so they arrive while it is stopped.
        main.pause().saveInstanceState(new Bundle()).stop();
        idle();
        main.start().resume();
        idle();
        ListView list = list(main.get());
        // The ad is opened and the activity stopped before idle() runs, so pending work lands
        // while state is saved; the ad fragment must still be there after resuming.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        main.pause().saveInstanceState(new Bundle()).stop();
        idle();
        main.start().resume();
        idle();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag(AdFragment.TAG));

        // Built with no intent and recreated twice in a row; a fragment re-added on each create
        // would leave more than one CityFragment.
        ActivityController<LocationActivity> location = Robolectric.buildActivity(LocationActivity.class).create().start().resume();
        location.recreate();
        idle();
        location.recreate();
        idle();
        assertEquals(1, fragments(location.get(), CityFragment.class));
        assertEquals(SHANGHAI.getName(), ((ListView) location.get().getSupportFragmentManager()
                .findFragmentByTag(CityFragment.TAG).getView()).getAdapter().getItem(0));
    }

    @Test
    public void filterPickWithServerChildrenNarrowsList() {
        MainActivity main = openListing();
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.filter_bar_root);
        // The bar's first child is the area filter and its second the category filter.
        assertEquals("区域", ((TextView) bar.getChildAt(0).findViewById(R.id.filter_name)).getText().toString());
        assertEquals("类目", ((TextView) bar.getChildAt(1).findViewById(R.id.filter_name)).getText().toString());

        bar.getChildAt(0).performClick();
        idle();
        // The popup is not in the activity's view tree, so it is reached through the shadow
        // application's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView districts = (ListView) popup.getContentView().findViewById(R.id.list1);
        int minhang = -1;
        // Found by label rather than a fixed position; when several rows match, the last one wins.
        for (int i = 0; i < districts.getAdapter().getCount(); i++) {
            if ("闵行".equals(((TextView) districts.getAdapter().getView(i, null, districts)).getText().toString())) minhang = i;
        }
        // Picking a district that has children fills the second list in the same popup instead of
        // closing it.
        tap(districts, minhang);
        ListView subs = (ListView) popup.getContentView().findViewById(R.id.list2);
        assertEquals("七宝", ((TextView) subs.getAdapter().getView(2, null, subs)).getText().toString());
        tap(subs, 2);

        assertFalse(popup.isShowing());
        assertEquals("七宝", ((TextView) bar.getChildAt(0).findViewById(R.id.filter_name)).getText().toString());
        assertEquals(5, list(main).getAdapter().getCount() - 1);

        // Turning the device keeps the filtered list and the bar's choice.
        main = listing.recreate().get();
        idle();
        bar = (ViewGroup) main.findViewById(R.id.filter_bar_root);
        assertEquals("七宝", ((TextView) bar.getChildAt(0).findViewById(R.id.filter_name)).getText().toString());
        assertEquals(5, list(main).getAdapter().getCount() - 1);

        // A bar and a popup made in code work as inflated ones do.
        assertEquals(bar.getChildCount(), new FilterBar(main).getChildCount());
        // mFilterData is private to ListFragment, so the loaded filters are read by reflection;
        // index 1 is the category filter.
        List<FilterData> filters = ReflectionHelpers.getField(
                main.getSupportFragmentManager().findFragmentByTag(ListFragment.TAG), "mFilterData");
        PopupListView made = new PopupListView(main);
        // Wraps the category filter as the popup's data and shows it under the bar, as a tap on
        // the bar would.
        made.setData(new FilterBar.ValuePairSelectorRoot(filters.get(1)));
        made.showAsDropDown(bar);
        idle();
        // Its third row must read the same as in the inflated popup used by
        // filterValuesFromUrlNarrowList.
        assertEquals("租房", ((TextView) ((ListView) made.getContentView().findViewById(R.id.list1))
                .getAdapter().getView(2, null, bar)).getText().toString());
    }

    @Test
    public void refreshEndingAfterScreenClosedIsDropped() {
        android.support.v4.widget.SwipeRefreshLayout refresh =
                (android.support.v4.widget.SwipeRefreshLayout) openListing().findViewById(R.id.list_refresh);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener)
                ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The refresh starts and the activity is destroyed before idle() lets the result land, so
        // the late result reaches a destroyed screen and must pass without error.
        listing.pause().stop().destroy();
        idle();
        assertTrue(listing.get().isDestroyed());
    }

    @Test
    public void filterValuesFromUrlNarrowList() {
        MainActivity main = openListing();
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.filter_bar_root);
        bar.getChildAt(1).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView values = (ListView) popup.getContentView().findViewById(R.id.list1);
        assertEquals("租房", ((TextView) values.getAdapter().getView(2, null, values)).getText().toString());
        tap(values, 2);
        assertEquals("租房", ((TextView) bar.getChildAt(1).findViewById(R.id.filter_name)).getText().toString());
        ListView list = list(main);
        // Every item row, leaving out the last adapter row, must carry the chosen category as its
        // second subtitle.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("租房", ((TextView) row.findViewById(R.id.item_subtitle2)).getText().toString());
        }
    }

    @Test
    public void adDetailShowsAdAndChatHandsOwnerOn() {
        MainActivity main = openListing();
        String first = title(list(main), 0);
        AdFragment ad = openAd(main);
        // The detail must show the title of the row tapped, which was read before opening it.
        assertEquals(first, ((TextView) ad.getView().findViewById(R.id.ad_title)).getText().toString());
        assertEquals(View.VISIBLE, ad.getView().findViewById(R.id.ad_content).getVisibility());
        assertEquals("详情", barTitle(main));

        ad.getView().findViewById(R.id.ad_chat).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent must carry the owner in the CHAT_USER extra; only its prefix is checked.
        assertTrue(chat.getStringExtra(ChatActivity.CHAT_USER).startsWith("u100"));

        // Tapping the bar on the detail returns to the listing, removing the ad fragment.
        tapHome(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AdFragment.TAG));
    }

    @Test
    public void secondThumbnailOpensPagerAtTwo() {
        MainActivity main = openListing();
        AdFragment ad = openAd(main);
        // ad_images holds a row of thumbnails as its first child; child 1 of that row is the
        // second picture.
        ViewGroup row = (ViewGroup) ((ViewGroup) ad.getView().findViewById(R.id.ad_images)).getChildAt(0);
        row.getChildAt(1).findViewById(R.id.thumbnail_image).performClick();
        PictureActivity pictures = follow(main, PictureActivity.class);
        // Pictures are counted from 1 on screen, so the second thumbnail (index 1) shows "2", and
        // the total equals the row's thumbnail count.
        assertEquals("2", ((TextView) pictures.findViewById(R.id.picture_current)).getText().toString());
        assertEquals(String.valueOf(row.getChildCount()), ((TextView) pictures.findViewById(R.id.picture_total)).getText().toString());
        ((ViewPager) pictures.findViewById(R.id.picture_viewpager)).setCurrentItem(0);
        // The counter follows the pager: page 0 reads "1".
        assertEquals("1", ((TextView) pictures.findViewById(R.id.picture_current)).getText().toString());
    }

    @Test
    public void personalOpensChatsAndShowsDownload() {
        launch();
        MainActivity main = openListing();
        // The personal screen is opened through the options-menu handler with the bar's own menu
        // item.
        main.onOptionsItemSelected(menuItem(main, R.id.action_personal));
        PersonalActivity personal = follow(main, PersonalActivity.class);
        TextView download = (TextView) personal.findViewById(R.id.personal_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("同城分类信息，随时随地发布和浏览。", download.getText().toString());
        personal.findViewById(R.id.personal_chat).performClick();
        ChatActivity chats = follow(personal, ChatActivity.class);
        assertTrue(chats.getSupportFragmentManager().findFragmentById(R.id.chat_fragment) instanceof ChatFriendListFragment);
    }

    @Test
    public void appStateSurvivesRestartAndKeepsLastThreeViewed() {
        launch();
        MainActivity main = openListing();
        Item redirect = YCApplication.getInstance().getRedirect();
        // Four items are viewed, one more than the recent list keeps.
        for (int i = 0; i < 4; i++) {
            YCApplication.getInstance().addRecentlyViewed((Item) list(main).getAdapter().getItem(i));
        }
        // init runs again on the same Application to act as a restart; whatever the asserts below
        // find must have been stored before it.
        YCApplication.init(main.getApplication());
        YCApplication app = YCApplication.getInstance();
        assertEquals("shanghai", app.getCity().getEnglishName());
        assertEquals(redirect.getDataSourceUrl(), app.getRedirect().getDataSourceUrl());
        assertTrue(app.getConfig().getDownloadOther().getUrl().endsWith("banjia.apk"));
        ArrayList<Item> recent = app.getRecentlyViewed();
        // Only the last three of the four stay, newest last, so the item viewed fourth (index 3)
        // sits at index 2.
        assertEquals(3, recent.size());
        assertEquals(((Item) list(main).getAdapter().getItem(3)).getDataSourceUrl(), recent.get(2).getDataSourceUrl());
    }

    @Test
    public void screensLogPageViewsWithCity() {
        MainActivity main = openListing();
        openAd(main);
        // The flags OR together over all logged views, so any one matching record is enough.
        boolean listing = false, viewAd = false;
        for (Map<String, String> pv : server.pageViews()) {
            // The listing's page view must carry the city's English name under CITY.
            listing |= "LISTING".equals(pv.get("pv")) && "shanghai".equals(pv.get("CITY"));
            viewAd |= "VIEWAD".equals(pv.get("pv"));
        }
        assertTrue(listing);
        assertTrue(viewAd);
    }
}
