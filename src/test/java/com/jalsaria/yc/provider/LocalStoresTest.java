/*
 * Exercises the app's local stores and install hooks under Robolectric. Most tests go through the
 * SubscriptionDatabaseOpenHelper singleton: syncing server lists against local-only records,
 * marking access, deleting while the database is held, upgrading a version 1 schema, and routing a
 * record's click action. The rest cover the history of called ads in LocalItemUtil, the signature
 * check in Check, and how InstallEventReceiver reacts to package broadcasts. cloud() builds server
 * items and hashes() reduces results to their hash lists so that order can be compared.
 */
package com.jalsaria.yc.provider;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jalsaria.AppTestBase;
import com.jalsaria.sdk.data.Ad;
import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.ChatFriendListFragment;
import com.jalsaria.yc.chat.data.SubscriptionItem;
import com.jalsaria.yc.thirdparty.Check;
import com.jalsaria.yc.thirdparty.InstallEventReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LocalStoresTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an item as a server list carries it; the hash doubles as the title and the click
     * action is empty.
     */
    private static SubscriptionItem cloud(String hash, long accessTime) {
        SubscriptionItem item = new SubscriptionItem();
        item.setHash(hash);
        item.setTitle(hash);
        item.setLastAccessTime(accessTime);
        item.setClickAction(new SubscriptionItem.ClickAction());
        return item;
    }

    private static List<String> hashes(List<SubscriptionItem> items) {
        List<String> r = new ArrayList<String>();
        for (SubscriptionItem item : items) r.add(item.getHash());
        return r;
    }

    @Test
    public void subscriptionsSyncAccessLocalRecordsDeleteAndOrder() throws Exception {
        SubscriptionDatabaseOpenHelper db = SubscriptionDatabaseOpenHelper.getInstance(app);
        // Items synced from the server start unread; accessing one at time 500 clears the unread
        // mark.
        db.refreshLocalSubscription(Arrays.asList(cloud("a", 0), cloud("b", 0)));
        assertTrue(db.findSubscriptionByHash("a").isUnread());
        db.accessSubscription(db.findSubscriptionByHash("a"), 500);
        assertFalse(db.findSubscriptionByHash("a").isUnread());

        // insertChatMessage is called twice, but the local list holds chatMessage once, ahead of
        // PhoneHistory.
        db.insertChatMessage();
        db.insertChatMessage();
        db.insertPhoneRecord();
        assertEquals(Arrays.asList("chatMessage", "PhoneHistory"), hashes(db.getLocalAddSubscriptionItems()));

        // "a" is missing from the new server list: removed; local rows stay.
        db.refreshLocalSubscription(Arrays.asList(cloud("b", 0), cloud("c", 0)));
        assertNull(db.findSubscriptionByHash("a"));
        // The 4 valid rows are b, c, chatMessage and PhoneHistory.
        assertEquals(4, db.getValidSubscriptions().size());

        // A delete waits while another caller holds the database, and leaves its handle open.
        final SubscriptionItem b = db.findSubscriptionByHash("b");
        // The delete must wait on this held handle: after one second the thread is still running
        // and the handle still open, and it finishes only after closeDatabase releases the handle.
        SQLiteDatabase held = db.getDatabase(false);
        Thread delete = new Thread(() -> db.deleteSubscription(b));
        delete.start();
        delete.join(1000);
        assertTrue(delete.isAlive());
        assertTrue(held.isOpen());
        db.closeDatabase(held);
        delete.join(5000);
        assertFalse(delete.isAlive());
        // Deleting server item b records it as deleted; deleting the local PhoneHistory row
        // removes it and records nothing.
        db.deleteSubscription(db.findSubscriptionByHash("PhoneHistory"));
        assertEquals(Arrays.asList("b"), hashes(db.getDeletedSubscriptionItems()));
        assertNull(db.findSubscriptionByHash("PhoneHistory"));

        // With c accessed at 900, c comes before chatMessage, and with a limit of 1 only c is
        // returned.
        db.accessSubscription(db.findSubscriptionByHash("c"), 900);
        assertEquals(Arrays.asList("c", "chatMessage"), hashes(db.getValidSubscriptions()));
        assertEquals(Arrays.asList("c"), hashes(db.getValidSubscriptions(1)));
    }

    @Test
    public void versionOneDatabaseUpgradesKeepingRows() {
        // Builds jalsaria.db by hand with the version 1 table and one row, then closes it so that
        // the helper opens and upgrades it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jalsaria.db"), null);
        old.execSQL("CREATE TABLE subscription(id INTEGER PRIMARY KEY AUTOINCREMENT, queryId VARCHAR, query VARCHAR, "
                + "hash VARCHAR UNIQUE, title VARCHAR, subTitles VARCHAR, image VARCHAR, updatedTime LONG DEFAULT 0, "
                + "status INT DEFAULT 0, unread INT DEFAULT 0, allowRemove INT DEFAULT 1, fallbackUrl VARCHAR, "
                + "clickAction VARCHAR, iosQuery VARCHAR, local INT DEFAULT 0, lastAccessTime LONG DEFAULT 0, "
                + "listingType VARCHAR, extra VARCHAR, sort INT DEFAULT 0)");
        old.execSQL("INSERT INTO subscription(hash, title, clickAction) VALUES (?, ?, ?)",
                new Object[]{"kept", "旧记录", "{}"});
        old.setVersion(1);
        old.close();

        SubscriptionDatabaseOpenHelper db = SubscriptionDatabaseOpenHelper.getInstance(app);
        // The old row survives the upgrade, and a collect record can be added next to it, giving 2
        // valid rows.
        assertEquals("旧记录", db.findSubscriptionByHash("kept").getTitle());
        db.insertCollectRecord();
        assertEquals(2, db.getValidSubscriptions().size());
    }

    @Test
    public void routerSendsChatRecordToContactList() {
        SubscriptionDatabaseOpenHelper db = SubscriptionDatabaseOpenHelper.getInstance(app);
        db.insertChatMessage();
        db.refreshLocalSubscription(Arrays.asList(cloud("news", 0)));
        // The chatMessage record routes to a parser for the contact list fragment with a bundle; a
        // server item with an empty click action routes to null.
        ClickActionRouter router = SubscriptionUtil.getClickActionRouter();
        ClickActionParser parser = router.route(db.findSubscriptionByHash("chatMessage"));
        assertTrue(parser.getActionFragment() instanceof ChatFriendListFragment);
        assertNotNull(parser.getParamBundle());
        assertNull(router.route(db.findSubscriptionByHash("news")));
    }

    @Test
    public void calledAdsAreKeptNewestFirst() {
        // The two ads are saved in order, and reading them back puts the later one, 10002, first.
        for (String id : new String[]{"10001", "10002"}) {
            Ad ad = IOUtil.json2Obj("{\"id\":\"" + id + "\",\"title\":\"t" + id + "\"}", Ad.class);
            LocalItemUtil.getInstance().saveHistoryToLocate(app, ad);
        }
        ArrayList<Ad> kept = new LocalItemUtil().getPhoneCallAds(app);
        assertEquals("10002", kept.get(0).getId());
        assertEquals(2, kept.size());
        // Saving a call also adds the PhoneHistory record.
        assertNotNull(SubscriptionDatabaseOpenHelper.getInstance(app).findSubscriptionByHash("PhoneHistory"));
    }

    /**
     * Registers a package with the shadow package manager, with one signature made from the given
     * bytes.
     */
    private void install(String packageName, byte[] signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void securityAppNeedsNameRuleAndSignatureDigest() {
        // The check fails with nothing installed, and it still fails after look-alike names, an
        // unrelated app, and exact name matches with arbitrary signatures are installed.
        assertFalse(Check.isMobileSafeInstalled(app, Check.Qihoo360));
        install(Check.Qihoo360 + "_tv", new byte[]{1});
        install(Check.Qihoo360 + "_mobilepad", new byte[]{2});
        install("com.other.app", new byte[]{3});
        // No signature with the expected digest can be made, so a name match alone never counts.
        install(Check.Qihoo360 + "_beta", new byte[]{4});
        install(Check.Qihoo360, new byte[]{5});
        assertFalse(Check.isMobileSafeInstalled(app, Check.Qihoo360));
    }

    @Test
    public void installReceiverOpensSecurityAppOnly() {
        // The manifest must register a receiver for package-added broadcasts on the security app's
        // package.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Check.Qihoo360)), 0).size() > 0);
        InstallEventReceiver receiver = new InstallEventReceiver();
        // An unrelated package opens nothing, while a replace event for the security package
        // starts its entry activity.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + Check.Qihoo360)));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.qihoo360.mobilesafe.ui.index.AppEnterActivity", opened.getComponent().getClassName());
    }
}
