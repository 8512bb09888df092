/*
 * Gives each Robolectric test a fresh world. Before a test, the API server starts and the client's
 * host points at it. After it, the server stops, and the app's static singletons, session maps and
 * request cache are wiped by reflection so nothing carries into the next test. Static helpers
 * drain the main looper and drive screens the way a user would: following a started intent,
 * tapping the toolbar, counting fragments and finding bar menu items.
 */
package com.jalsaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.Session;
import com.jalsaria.network.api.BaseApiCommand;
import com.jalsaria.stubserver.ApiServer;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.chat.imsdk.ChatSession;
import com.jalsaria.yc.provider.LocalItemUtil;
import com.jalsaria.yc.provider.SubscriptionDatabaseOpenHelper;
import com.jalsaria.yc.provider.SubscriptionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: the stub API server on a free port with the host setting pointed at it,
 * AsyncTasks run inline, and the app's singletons dropped after each test (Robolectric builds a
 * new Application for every test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() {
        // Port 0 lets the server take any free port; the real port is read back for the host
        // setting.
        server = ApiServer.start(0);
        BaseApiCommand.setHost("localhost:" + server.getPort());
        // Runs AsyncTask background work on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void reset() throws Exception {
        server.stop();
        // Each owner class pairs by index with the static field name in the next array; the two
        // arrays must stay the same length and order, or the lookup fails.
        Class<?>[] owners = {ChatSession.class, YCApplication.class, SubscriptionDatabaseOpenHelper.class,
                LocalItemUtil.class, SubscriptionUtil.class, Tracker.class, AVInstallation.class};
        String[] names = {"instance", "instance", "helper", "instance", "routerInstance", "instance", "current"};
        for (int i = 0; i < owners.length; i++) {
            Field f = owners[i].getDeclaredField(names[i]);
            f.setAccessible(true);
            // For a static field the instance argument is ignored, so null works as both target
            // and new value.
            f.set(null, null);
        }
        // These static maps are emptied in place rather than replaced.
        for (String name : new String[]{"OPEN", "MAILBOX"}) {
            Field f = Session.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        Field cache = BaseApiCommand.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static void idle() {
        // Runs the tasks due on the main looper so posted work, such as loaded results, lands
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the last started intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Asserts that the next started intent targets the expected class, then builds the
        // activity from that same intent so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /** Taps the toolbar's home (the bar itself), as a user does. */
    protected static void tapHome(Activity activity) {
        activity.findViewById(android.support.v7.appcompat.R.id.action_bar).performClick();
        idle();
    }

    /** How many fragments of the type the screen holds. */
    protected static int fragments(FragmentActivity activity, Class<?> type) {
        int n = 0;
        // isInstance also counts subclasses of the type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) n++;
        }
        return n;
    }

    protected static MenuItem menuItem(Activity activity, int id) {
        // findItem gives null when the id isn't on the bar's menu.
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }
}
