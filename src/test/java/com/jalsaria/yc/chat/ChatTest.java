/*
 * Exercises the chat feature end to end under Robolectric. Each test first runs the keep-alive
 * service, which opens the shared ChatSession session and yields this device's own peer id.
 * In-process peer sessions then act as the other side of a conversation. Helpers open ChatActivity
 * through intents, build received messages as JSON, and read back message rows and stored messages
 * through ChatMessageProvider. The tests check sending, failing and resending, row drawing, voice
 * playback, notifications, watching peers, the contact list, peer id changes, and the server calls
 * for reset, blacklist and logout.
 */
package com.jalsaria.yc.chat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionListener;
import com.jalsaria.AppTestBase;
import com.jalsaria.util.DeviceUtil;
import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.activity.ChatActivity;
import com.jalsaria.yc.chat.api.ApiChat;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.jalsaria.yc.chat.imsdk.ChatSession;
import com.jalsaria.yc.chat.imsdk.UserChatInfoPref;
import com.jalsaria.yc.provider.ChatFriendsProvider;
import com.jalsaria.yc.provider.ChatMessageProvider;
import com.jalsaria.yc.provider.SubscriptionDatabaseOpenHelper;
import com.jalsaria.yuchang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can call onHandleIntent again later to reopen a session it closed, as the
     * resend test does.
     */
    private ChatKeepService service;

    /** Runs the keep-alive service as the system does after start, and waits for the session. */
    private String runService() throws InterruptedException {
        // create() alone handles no intent, so onHandleIntent is called directly with a start
        // intent.
        service = Robolectric.buildIntentService(ChatKeepService.class).create().get();
        service.onHandleIntent(new Intent(app, ChatKeepService.class));
        // The session opens asynchronously, so this polls up to 250 times at 20 ms, about five
        // seconds; the assert below fails the test if the session never opened.
        for (int i = 0; i < 250 && !ChatSession.getInstance(app).isSessionOpen(); i++) {
            Thread.sleep(20);
        }
        idle();
        assertTrue(ChatSession.getInstance(app).isSessionOpen());
        // The id returned is the one the session stored in preferences as this device's peer id.
        return UserChatInfoPref.getUserChatPeerId(app);
    }

    /** A peer session in this process, recording what reaches it as {message, fromPeerId}. */
    private static Session peer(String id, final List<String[]> inbox) {
        // SessionListener is implemented by a dynamic proxy so that only onMessage is handled;
        // every other callback does nothing. Arguments 1 and 2 of onMessage are recorded as the
        // message body and the sender id.
        Session s = new Session(RuntimeEnvironment.getApplication(), (SessionListener) java.lang.reflect.Proxy.newProxyInstance(
                SessionListener.class.getClassLoader(), new Class<?>[]{SessionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onMessage")) inbox.add(new String[]{(String) a[1], (String) a[2]});
                    return null;
                }));
        // Opens with an empty watch list; idle lets the open finish before the session is
        // returned.
        s.open(id, Collections.<String>emptyList());
        idle();
        return s;
    }

    private ActivityController<ChatActivity> chatScreen;

    /**
     * setup() takes the activity through create, start and resume; the controller is kept in
     * chatScreen so tests can recreate or destroy it, and received() checks it.
     */
    private ChatActivity openChat(String userId) {
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.CHAT_FRAG, ChatActivity.FRAG_CHAT).putExtra(ChatActivity.CHAT_USER, userId);
        chatScreen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return chatScreen.get();
    }

    /** A message from user-u1002, whom a first chat made known, with the given content. */
    private ChatMessage received(String type, String self, String content) {
        // On the first call, a chat with u1002 is opened and destroyed at once so that this peer
        // is known as a friend before a message from it is built; later calls skip this because
        // chatScreen is set.
        if (chatScreen == null) {
            openChat("u1002");
            chatScreen.pause().stop().destroy();
        }
        // A fresh random guid keeps each message distinct in lists; content is inserted unquoted,
        // so callers pass a JSON object literal.
        return IOUtil.json2Obj("{\"guid\":\"" + java.util.UUID.randomUUID() + "\",\"type\":\"" + type
                + "\",\"fromId\":\"user-u1002\",\"toId\":\"" + self + "\",\"status\":1,\"content\":" + content + "}",
                ChatMessage.class);
    }

    private String image(String name) {
        // server is the local test server inherited from the base class; name selects which
        // picture it serves.
        return "http://localhost:" + server.getPort() + "/api/v2/Image.get/?name=" + name;
    }

    /**
     * Matches by guid because the adapter's items need not be the objects the test built; returns
     * -1 when no item matches.
     */
    private static int position(ListView list, ChatMessage message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChatMessage) list.getAdapter().getItem(i)).getGuid().equals(message.getGuid())) return i;
        }
        return -1;
    }

    /**
     * Keeps only text messages, so index 0 and 1 mean the first and second text even when other
     * kinds are stored.
     */
    private static List<ChatMessage> texts(String self, String other) {
        List<ChatMessage> r = new ArrayList<ChatMessage>();
        for (ChatMessage m : new ChatMessageProvider(RuntimeEnvironment.getApplication()).getMessageList(self, other, 0, 100)) {
            if ("text".equals(m.getType())) r.add(m);
        }
        return r;
    }

    /**
     * Draws a fresh row for the matching item and returns its right-hand, own-message part, or
     * null if no item has that guid; drawing anew each call shows what a redraw produces.
     */
    private static View row(ChatActivity chat, ChatMessage message) {
        ListView list = (ListView) chat.findViewById(R.id.id_listview_avos);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChatMessage) list.getAdapter().getItem(i)).getGuid().equals(message.getGuid())) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.avos_parent_right);
            }
        }
        return null;
    }

    /**
     * Idles after the click so sending and storing finish before the caller asserts.
     */
    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.id_edit)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        idle();
    }

    @Test
    public void chatWithOwnerSendsStoresShowsAndResends() throws Exception {
        String self = runService();
        assertTrue(self.startsWith("anon-"));
        List<String[]> inbox = new ArrayList<String[]>();
        // The other side registers as user-u1002 and collects what it receives in inbox.
        peer("user-u1002", inbox);

        // Opening the chat must store the friend under receiver id user-u1002 and make the own
        // session watch that peer.
        ChatActivity chat = openChat("u1002");
        ChatFriend owner = new ChatFriendsProvider(app).findFriendByJalsariaUsrId("u1002");
        assertEquals("user-u1002", owner.getReceiverId());
        assertEquals("李女士", owner.getFriendName());
        // session is a private field of ChatSession, so it is read by reflection.
        Session session = ReflectionHelpers.getField(ChatSession.getInstance(app), "session");
        assertTrue(session.isWatching("user-u1002"));

        // A successful send is stored with status 1, shows no failure mark, and delivers exactly
        // one message whose sender is self and whose JSON body holds the text.
        send(chat, "你好[微笑]");
        ChatMessage sent = texts(self, "user-u1002").get(0);
        assertEquals("你好[微笑]", sent.getText());
        assertEquals(1, sent.getStatus());
        View right = row(chat, sent);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.GONE, right.findViewById(R.id.id_warning_fail).getVisibility());
        assertEquals(1, inbox.size());
        assertEquals(self, inbox.get(0)[1]);
        assertEquals("你好[微笑]", IOUtil.json2Obj(inbox.get(0)[0], ChatMessage.class).getText());

        // With the own session closed, the second text is stored with status 2, its row shows the
        // failure mark, and nothing new reaches the peer.
        session.close();
        send(chat, "还在吗");
        ChatMessage failed = texts(self, "user-u1002").get(1);
        assertEquals(2, failed.getStatus());
        View warning = row(chat, failed).findViewById(R.id.id_warning_fail);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(1, inbox.size());

        // Running the service again reopens the session; clicking the failure mark then resends,
        // so the peer gets the second text and its stored status becomes 1.
        service.onHandleIntent(new Intent(app, ChatKeepService.class));
        idle();
        warning.performClick();
        idle();
        assertEquals(2, inbox.size());
        assertEquals("还在吗", IOUtil.json2Obj(inbox.get(1)[0], ChatMessage.class).getText());
        assertEquals(1, texts(self, "user-u1002").get(1).getStatus());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void conversationRowsKeepSendStateAndShowEveryKind() throws Exception {
        String self = runService();
        // A 37 by 23 PNG in the cache gives one picture message a local file whose width differs
        // from the pictures the server sends.
        File local = new File(app.getCacheDir(), "local.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(37, 23, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", local);
        // An own voice clip with a missing file, marked failed with status 2.
        ChatMessage voice = ChatMessage.makeVoiceMsg(3, "/no/such.amr", self, "user-u1002");
        voice.setStatus(2);
        // saved has a local copy of its picture, remote must be fetched from the test server, and
        // ad has only a title.
        ChatMessage saved = received("image", self, "{\"width\":37,\"height\":23,\"url\":\"" + image("chat-a") + "\"}");
        saved.setLocalImagePath(local.getPath());
        ChatMessage remote = received("image", self, "{\"width\":64,\"height\":64,\"url\":\"" + image("chat-b") + "\"}");
        ChatMessage ad = received("ad", self, "{\"title\":\"婴儿车\",\"url\":\"\"}");
        // All four are stored before the chat opens, so the adapter loads them together.
        new ChatMessageProvider(app).insertMessages(Arrays.asList(voice, saved, remote, ad));
        ChatActivity chat = openChat("u1002");
        ListView list = (ListView) chat.findViewById(R.id.id_listview_avos);

        // The own failed voice clip keeps its resend mark however often its row is drawn.
        row(chat, voice);
        // The call above already drew the row once; this second draw is the one checked.
        assertEquals(View.VISIBLE, row(chat, voice).findViewById(R.id.id_warning_fail).getVisibility());

        View adRow = list.getAdapter().getView(position(list, ad), null, list);
        assertEquals("婴儿车", ((TextView) adRow.findViewById(R.id.tv_ad)).getText().toString());

        // Pictures keep their size in dp on a dense screen.
        View left = list.getAdapter().getView(position(list, remote), null, list).findViewById(R.id.avos_parent_left);
        // Dividing pixels by density gives dp: at xxhdpi the density is 3, so a width of 1800 px
        // reads as 600 dp.
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(600, Math.round(left.findViewById(R.id.iv_chatcontent).getLayoutParams().width / density));

        // A row reused before its stored picture is read does not show that picture.
        View reused = list.getAdapter().getView(position(list, saved), null, list);
        // The saved item's view is passed as convertView for remote; after idle, any late load of
        // the 37 px local file must not land in it.
        list.getAdapter().getView(position(list, remote), reused, list);
        idle();
        ImageView shown = (ImageView) reused.findViewById(R.id.avos_parent_left).findViewById(R.id.iv_chatcontent);
        // Width 37 could only come from the local file, so checking the bitmap width is enough.
        assertNotEquals(37, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // A turned screen shows the conversation once; closing it frees the player.
        chatScreen.recreate();
        idle();
        // fragments is inherited from the base class; a count of one means recreate added no
        // second ChatFragment.
        assertEquals(1, fragments(chatScreen.get(), ChatFragment.class));
        ListView shownList = (ListView) chatScreen.get().findViewById(R.id.id_listview_avos);
        // mMediaPlayer is the adapter's private player, reached by reflection; the END state after
        // destroy shows it was released.
        MediaPlayer player = ReflectionHelpers.getField(shownList.getAdapter(), "mMediaPlayer");
        chatScreen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void voiceFromServerIsPreparedInBackground() throws Exception {
        String self = runService();
        String clip = "http://localhost:" + server.getPort() + "/api/v2/Voice.get/?name=v1";
        // Registers the clip with the shadow player as 3000 ms long with a 300 ms preparation
        // delay, so asynchronous preparation can finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 300));
        ChatMessage voice = received("voice", self, "{\"duration\":3,\"url\":\"" + clip + "\"}");
        new ChatMessageProvider(app).insertMessage(voice);
        ListView list = (ListView) openChat("u1002").findViewById(R.id.id_listview_avos);
        View row = list.getAdapter().getView(position(list, voice), null, list).findViewById(R.id.avos_parent_left);
        // Right after the click the player is PREPARING; after one second of main-looper time,
        // past the 300 ms delay, it has STARTED.
        row.findViewById(R.id.id_voice).performClick();
        MediaPlayer player = ReflectionHelpers.getField(list.getAdapter(), "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void unhandledMessageFromUnknownSenderIsStoredAndNotified() throws Exception {
        String self = runService();
        // A peer with the unknown id user-u1003 sends a text; no chat with it has been opened.
        Session sender = peer("user-u1003", new ArrayList<String[]>());
        sender.sendMessage(IOUtil.obj2Json(ChatMessage.makeStringMsg("还有货吗", "user-u1003", self)), Arrays.asList(self));
        idle();

        // The text is stored, the sender is added as a friend with a name, and notification 3001
        // is posted.
        assertEquals("还有货吗", texts(self, "user-u1003").get(0).getText());
        assertEquals("王师傅", new ChatFriendsProvider(app).findFriendByReceiverId("user-u1003").getFriendName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(3001));

        // Once the sender is known, the notification names it.
        sender.sendMessage(IOUtil.obj2Json(ChatMessage.makeStringMsg("在吗", "user-u1003", self)), Arrays.asList(self));
        // The second message updates notification 3001 so that its title names the friend, and it
        // remains the only notification; a chatMessage subscription row must exist as well.
        idle();
        Notification n = shadowOf(nm).getNotification(3001);
        assertEquals("王师傅对你说:", shadowOf(n).getContentTitle().toString());
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(SubscriptionDatabaseOpenHelper.getInstance(app).findSubscriptionByHash("chatMessage"));
    }

    @Test
    public void openConversationTakesMessageWithoutNotificationAndShutUpUnwatches() throws Exception {
        String self = runService();
        Session sender = peer("user-u1003", new ArrayList<String[]>());
        // With this conversation on screen, the session watches the sender and an incoming text
        // posts no notification.
        openChat("u1003");
        Session session = ReflectionHelpers.getField(ChatSession.getInstance(app), "session");
        assertTrue(session.isWatching("user-u1003"));

        sender.sendMessage(IOUtil.obj2Json(ChatMessage.makeStringMsg("在", "user-u1003", self)), Arrays.asList(self));
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        // A ShutUp action message makes the session stop watching the sender.
        sender.sendMessage(IOUtil.obj2Json(ChatMessage.makeActionMessage(ChatMessage.Action.ShutUp, "user-u1003", self)),
                Arrays.asList(self));
        idle();
        assertFalse(session.isWatching("user-u1003"));
    }

    @Test
    public void contactListShowsFriendsAndOpensConversationRead() throws Exception {
        String self = runService();
        Session sender = peer("user-u1005", new ArrayList<String[]>());
        // Idling after each send keeps the two texts in order, so the second is the latest.
        for (String text : new String[]{"你好", "周末能看房吗"}) {
            sender.sendMessage(IOUtil.obj2Json(ChatMessage.makeStringMsg(text, "user-u1005", self)), Arrays.asList(self));
            idle();
        }

        // Without extras, ChatActivity opens on the contact list.
        ActivityController<ChatActivity> contacts = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chats = contacts.get();
        idle();
        ListView list = (ListView) chats.findViewById(R.id.chatFriendsList);
        // The first row shows the friend's name, the latest text, an unread count of 2 and the
        // just-now time label.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("刘同学", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("周末能看房吗", ((TextView) row.findViewById(R.id.lastmsg)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.id_red_dot_text)).getText().toString());
        assertEquals(app.getString(R.string.common_time_justnow), ((TextView) row.findViewById(R.id.lastchattime)).getText().toString());

        // A reused row for a friend without an icon shows the default one, not the last friend's.
        ImageView icon = (ImageView) row.findViewById(R.id.img_friend);
        // A new adapter for an unknown friend redraws into the same row; its icon must fall back
        // to the 48 px default bitmap.
        new ChatFriendListAdapter(chats, Arrays.asList(ChatFriend.createUnknownFriend("u9", "user-u9"))).getView(0, row, list);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // Clicking the row opens a ChatFragment in chat_fragment and marks the messages read;
        // index 1 is the later text.
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(chats.getSupportFragmentManager().findFragmentById(R.id.chat_fragment) instanceof ChatFragment);
        ListView messages = (ListView) chats.findViewById(R.id.id_listview_avos);
        assertTrue(messages.getAdapter().getCount() >= 1);
        assertTrue(texts(self, "user-u1005").get(1).isRead());

        // Back on the conversation after the system ended the process, its messages show again.
        Bundle state = new Bundle();
        // The database helper singleton is cleared after saving state, so the activity restored
        // from state must open the store anew and still show both messages.
        contacts.pause().saveInstanceState(state).stop().destroy();
        ReflectionHelpers.setStaticField(SubscriptionDatabaseOpenHelper.class, "helper", null);
        ChatActivity back = Robolectric.buildActivity(ChatActivity.class).setup(state).get();
        idle();
        assertEquals(2, ((ListView) back.findViewById(R.id.id_listview_avos)).getAdapter().getCount());
    }

    @Test
    public void peerThatChangedIdIsMovedWhenItsInfoExpires() throws Exception {
        String self = runService();
        // Another device gets an identity, writes to us, then resets its identity.
        String old = ApiChat.enableChat(app, "other-device", "pkg", "1.0", "inst").getResult().getSelfId();
        Session other = peer(old, new ArrayList<String[]>());
        other.sendMessage(IOUtil.obj2Json(ChatMessage.makeStringMsg("换号前", old, self)), Arrays.asList(self));
        idle();
        String renewed = ApiChat.enableChat(app, "other-device", "pkg", "1.0", "inst").getResult().getSelfId();

        // Two hours later the stored peer info counts as expired; opening the first contact then
        // moves the friend from the old id to the renewed id, together with the earlier text, and
        // the session watches the renewed id.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        ChatActivity chats = Robolectric.buildActivity(ChatActivity.class).setup().get();
        idle();
        ListView list = (ListView) chats.findViewById(R.id.chatFriendsList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        assertNull(new ChatFriendsProvider(app).findFriendByReceiverId(old));
        assertNotNull(new ChatFriendsProvider(app).findFriendByReceiverId(renewed));
        assertEquals("换号前", texts(self, renewed).get(0).getText());
        Session session = ReflectionHelpers.getField(ChatSession.getInstance(app), "session");
        assertTrue(session.isWatching(renewed));
    }

    @Test
    public void logoutResetAndBlacklistGoThroughServer() throws Exception {
        String self = runService();
        // The token and installation id are the credentials passed to each blacklist and signature
        // call.
        String token = DeviceUtil.getDeviceUdid(app);
        String installation = AVInstallation.getCurrentInstallation().getInstallationId();
        new ChatMessageProvider(app).insertMessage(ChatMessage.makeStringMsg("旧消息", self, "user-u1001"));

        // resetSelfChatPeer(true) gives this device a new peer id and moves the old message to it.
        ChatSession.getInstance(app).resetSelfChatPeer(true);
        String renewed = UserChatInfoPref.getUserChatPeerId(app);
        assertNotEquals(self, renewed);
        assertEquals("旧消息", texts(renewed, "user-u1001").get(0).getText());

        List<String> ids = Arrays.asList("user-u1001");
        // Add, get and remove each return the blacklist from the server; a request with another
        // device's token gets a non-zero error.
        assertEquals(ids, ApiChat.addAllToBlacklist(app, token, renewed, installation, ids).getResult().getBlackList());
        assertEquals(ids, ApiChat.getBlacklistSync(app, token, renewed, installation).getResult().getBlackList());
        assertTrue(ApiChat.removeAllFromBlacklist(app, token, renewed, installation, ids).getResult().getBlackList().isEmpty());
        assertNotEquals(0, ApiChat.getBlacklistSync(app, "other-device", renewed, installation).getError());

        // After logout the session is closed, the stored peer id is gone, and the server refuses a
        // signature for the renewed id.
        ChatSession.getInstance(app).CurrentUsrLogout();
        idle();
        assertFalse(ChatSession.getInstance(app).isSessionOpen());
        assertNull(UserChatInfoPref.getUserChatPeerId(app));
        assertNotEquals(0, ApiChat.getChatSignature(app, token, renewed, ids, installation).getError());
    }
}
