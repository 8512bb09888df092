/*
 * Shows a one-to-one chat with a single peer. The peer comes from the arguments or is looked up by
 * user id, a ChatSession is opened with it, and stored messages are loaded off the main thread
 * into a ChatAdapter. Outgoing content goes through a MessageMaker subclass, which builds
 * ChatMessage objects from the user's peer id to the peer's receiver id; the fragment stores them
 * through ChatMessageProvider, reloads the list and then hands them to ChatSession. A
 * ChatMessageListener is registered from onResume to onPause; it refreshes the list, swaps the
 * peer object when the session reports a change, and enables sending once the chat is ready. The
 * bottom area switches among the soft keyboard, a tool box and an emoji grid, using flags that are
 * set before the keyboard is hidden and read when the root layout reports it hidden.
 */
package com.jalsaria.yc.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalsaria.sdk.data.Ad;
import com.jalsaria.tracking.TrackConfig;
import com.jalsaria.tracking.Tracker;
import com.jalsaria.yc.base.BaseFragment;
import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.chat.data.BXLocation;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.jalsaria.yc.chat.imsdk.ChatSession;
import com.jalsaria.yc.chat.imsdk.UserChatInfoPref;
import com.jalsaria.yc.chat.util.DImenUtil;
import com.jalsaria.yc.provider.ChatFriendsProvider;
import com.jalsaria.yc.provider.ChatMessageProvider;
import com.jalsaria.yc.widget.ChatInputLayout;
import com.jalsaria.yc.widget.ChatToolBox;
import com.jalsaria.yc.widget.KeyboardDetectorRelativeLayout;
import com.jalsaria.yuchang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the ChatAdapter click listener, so taps and resend requests on rows come back to
 * onItemClicked and onResending.
 */
public class ChatFragment extends BaseFragment implements View.OnTouchListener,
        ChatAdapter.ChatClickListener {
    public static final String TAG = ChatFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_USER = "data_user";
    private static final String ARG_PEER = "data_peer";

    /**
     * Local message store: sent, resent and received messages are written or updated here, and the
     * list is always reloaded from it rather than patched in memory.
     */
    private ChatMessageProvider provider;

    private String mUserId;
    private ChatFriend mChatPeer;
    private KeyboardDetectorRelativeLayout root;
    private ListView listView;
    private ChatAdapter adapter;
    /**
     * Pending flag: set when the tool box is asked for while the keyboard is up, and consumed by
     * onHidden once the keyboard is gone.
     */
    boolean showToolBox = false;
    /**
     * Mirrors the last show or hide report from the root layout; panel toggles branch on it.
     */
    boolean isKeyboardVisible = false;
    /**
     * Pending flag for the emoji grid, handled the same way as showToolBox.
     */
    boolean showEmojiBox = false;
    private ChatToolBox toolBox;
    private ChatInputLayout chatInput;
    private GridView emojiBox;

    /**
     * The current user's chat id, read from UserChatInfoPref and replaced by onUserPeerIdUpdated;
     * queries and new messages use it as the sender side.
     */
    private String myPeerId;

    /**
     * The peer may be null, in which case onCreateView tries to find it from the user id.
     */
    public static ChatFragment newInstance(String usrId, ChatFriend peer) {
        ChatFragment chatFragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putString(ARG_USER, usrId);
        args.putSerializable(ARG_PEER, peer);
        chatFragment.setArguments(args);

        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserId = getArguments().getString(ARG_USER);
            mChatPeer = (ChatFriend) getArguments().getSerializable(ARG_PEER);
        }
        // Made once the fragment has its activity, so the store gets a context.
        provider = new ChatMessageProvider(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.avos_chat, container, false);
        root = (KeyboardDetectorRelativeLayout) view
                .findViewById(R.id.chat_root);
        chatInput = (ChatInputLayout) view.findViewById(R.id.chat_input);
        chatInput.setActivity(getActivity());
        toolBox = (ChatToolBox) view.findViewById(R.id.chat_tool_box);
        emojiBox = (GridView) view.findViewById(R.id.chat_emoji_box);
        listView = (ListView) view.findViewById(R.id.id_listview_avos);

        friendProvider = new ChatFriendsProvider(getActivity());
        myPeerId = UserChatInfoPref.getUserChatPeerId(getActivity());

        // With no peer object passed in, the friend is looked up by user id; if that also fails,
        // the session is started with the raw user id and the peer can arrive later through
        // onChatFriendUpdated.
        if (mChatPeer == null) {
            mChatPeer = friendProvider.findFriendByJalsariaUsrId(mUserId);
        }

        if (mChatPeer != null) {
            ChatSession.getInstance(getActivity()).BeginChatWith(mChatPeer);
        } else {
            ChatSession.getInstance(getActivity()).BeginChatWith(mUserId);
        }
        // init runs before the first refresh so the list already has its adapter and listeners
        // when the loaded messages arrive.
        init();
        refreshList(true);
        return view;
    }

    @Override
    protected void setActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle("私信");
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the chat with whatever mChatPeer holds now, which listener callbacks may have
        // replaced since onCreateView; it can still be null.
        ChatSession.getInstance(getActivity()).endChatWith(mChatPeer);
        if (adapter != null) {
            adapter.stopMusic();
        }
    }

    /**
     * Set only by onChatEnable; sendMessage refuses to send while it is false.
     */
    private boolean connected;
    /**
     * Keeps the first-ad step to one run per fragment, even if onChatEnable fires again.
     */
    private boolean hasSentFirstAd;

    /**
     * Reads an Ad under the "sendAd" argument key, which newInstance does not set, so it is
     * present only if added to the arguments separately. It calls mChatPeer.getReceiverId() and so
     * expects the peer to be known by the time the chat is enabled.
     */
    private void sendFirstAd() {
        Serializable adToSend = this.getArguments().getSerializable("sendAd");
        if (adToSend != null) {
            Ad ad = (Ad) adToSend;
            AdMsgMaker adSender = new AdMsgMaker(ad);
            List<ChatMessage> message = adSender.makeMessage(myPeerId, mChatPeer.getReceiverId());
            provider.insertMessages(message);
            adSender.sendMessage(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while the fragment is resumed, so messages that arrive
        // while it is paused do not reload this list.
        ChatSession.getInstance(getActivity()).registerMessageListener(listener);
        if (mChatPeer != null) {
            // Marks the peer's messages to this user as read each time the screen comes back.
            provider.setAllMessagesReaded(mChatPeer.getReceiverId(), myPeerId);
        }
        YCApplication app = YCApplication.getInstance();
        // Unknown city or location gives an empty string; a location is sent as "(lat,lon)", for
        // example "(31.2,121.5)".
        String city = app.getCity() != null ? app.getCity().getEnglishName() : "";
        String geo = app.getLocation() != null
                ? "(" + app.getLocation().getLatitude() + ","
                + app.getLocation().getLongitude() + ")"
                : "";
        Tracker.getInstance(getActivity())
                .pv(TrackConfig.TrackMobile.PV.LISTCHAT)
                .append(TrackConfig.TrackMobile.Key.MY_ID, myPeerId)
                .append(TrackConfig.TrackMobile.Key.CITY, city)
                .append(TrackConfig.TrackMobile.Key.GPS_GEO, geo)
                .log(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatSession.getInstance(getActivity()).unregisterMessageListener(listener);
    }

    public boolean hasGlobalTab() {
        return false;
    }

    /**
     * Callbacks from ChatSession. They update mChatPeer, myPeerId and connected, and mostly end by
     * reloading the list from the provider.
     */
    ChatSession.ChatMessageListener listener = new ChatSession.ChatMessageListener() {
        @Override
        public void onError(ChatSession.ChatError err, String errMsg) {

        }

        @Override
        public boolean onMessageArrived(ChatMessage msg, String fromPeerId) {
            if (mChatPeer != null && fromPeerId != null
                    && fromPeerId.equals(mChatPeer.getReceiverId())) {
                provider.updateReadStatus(msg);
                refreshList();
                return true;
            }
            return false;
        }

        @Override
        public void onUserPeerIdUpdated(String chatPeerId) {
            myPeerId = chatPeerId;
        }

        @Override
        public void onChatFriendUpdated(ChatFriend friend) {
            if(friend == null || friend.getReceiverId() == null)
                return;

            if(mChatPeer == null)
                mChatPeer = friend;
            else if(mChatPeer != null && friend.getReceiverId().equals(mChatPeer.getReceiverId())){
                mChatPeer = friend;
            }
        }

        @Override
        public void onGetChatFriendFailed(ChatFriend friend) {
            
        }

        @Override
        public void onChatFriendIdChanged(ChatFriend oldFriend, ChatFriend newFriend) {
            if(oldFriend == null || oldFriend.getReceiverId() == null || newFriend == null || newFriend.getReceiverId() == null)
                return;

            if(mChatPeer == null) {
                mChatPeer = newFriend;
                refreshList();
            } else if(mChatPeer != null && oldFriend.getReceiverId().equals(mChatPeer.getReceiverId())){
                mChatPeer = newFriend;
                refreshList();
            }
        }

        @Override
        public void onStatus(ChatMessage status, String fromPeerId) {

        }

        @Override
        public void onChatEnable() {
            connected = true;
            if (!hasSentFirstAd) {
                sendFirstAd();
                if (adapter != null)
                    adapter.setPeer(mChatPeer);
                hasSentFirstAd = true;
            }
        }

        @Override
        public void onActionMessageArrived(String actionString, String fromPeerId) {

        }

        @Override
        public void onMessageSendStatusChanged(ChatSession.ChatError err, ChatMessage msg) {
            // Any result other than SUCCESS shows a failure toast; the list is reloaded either way
            // so the row shows the stored send status.
            if (!ChatSession.ChatError.SUCCESS.equals(err)) {
                Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
            }
            refreshList();
        }
    };

    private void refreshList() {
        refreshList(false);
    }

    /**
     * Per list position, the index of that row among image messages, or -1 for other rows; rebuilt
     * by initImages after every load.
     */
    private int[] imagePos;
    private List<ChatMessage> itemList;
    /**
     * Comma-joined image sources for the loaded list, each followed by a comma; onItemClicked
     * splits it again.
     */
    private String urlStrings = "";
    /**
     * Each call starts a new AsyncTask; the adapter is updated only in onPostExecute on the main
     * thread.
     */
    private void refreshList(boolean isFirstRefresh) {
        new RefreshListTask(isFirstRefresh).execute();
    }

    private void init() {

        initListView();

        initListeners();

        initInputLayout();

        initEmojiBox();
    }

    private void initEmojiBox() {
        // Six emoji cells per row.
        emojiBox.setNumColumns(6);
        EmojiAdapter emojiAdapter = new EmojiAdapter(getActivity(),
                Emoji.expressions);
        emojiBox.setAdapter(emojiAdapter);
        emojiBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // The tags hold the drawable resource id and the text code of the emoji cell.
                int emojiId = Integer.parseInt(itemView
                        .getTag(R.string.emoji_tag_id).toString());
                String emoji = itemView.getTag(R.string.emoji_tag_code).toString();
                EditText input = chatInput.getEdit();
                // The "[DEL]" cell acts like backspace: a single key-down DEL event goes to the
                // input, which removes the character before the cursor.
                if ("[DEL]".equals(emoji)) {
                    KeyEvent downEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    input.dispatchKeyEvent(downEvent);
                } else {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.outHeight = 5;
                    opt.outWidth = 5;
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            getActivity().getResources(), emojiId, opt);
                    // The emoji's text code is inserted with an ImageSpan over it, so the field
                    // shows the picture while its text holds the code.
                    ImageSpan span = new ImageSpan(getActivity(), bitmap);
                    SpannableString ss = new SpannableString(emoji);
                    ss.setSpan(span, 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    input.append(ss);
                }
            }
        });
    }

    private void initListView() {
        adapter = new ChatAdapter(getActivity());
        listView.setAdapter(adapter);
        // NORMAL scrolls to new items only when the list is already at the bottom;
        // onMeasureFinished switches this while a panel or the keyboard is open.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    private void initInputLayout() {
        // A pixel size taken from the font_medium dimension.
        chatInput.setInputTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_medium));
        chatInput.setSendBtnStyle("发送", R.drawable.bg_btn_send);
        chatInput.setChatInputListener(new ChatInputLayout.ChatInputListener() {

            @Override
            public void onSendMessage(String content) {
                sendMessage(new TextMsgMaker(content));
            }

            @Override
            public void onToolBtnClicked() {
                showToolBox();
            }

            @Override
            public void onEmojiBtnClicked() {
                showEmojiBox();
            }

            @Override
            public void onSendVoiceMessage(String path, long duration) {
                sendMessage(new VoiceMsgMaker(path, duration));
            }
        });
    }



    /**
     * Sizes the emoji grid to the last measured keyboard height so the layout keeps its height
     * when switching. A stored value under 100 px, including the default 0 before any keyboard has
     * been seen, falls back to 215 dp.
     */
    private void showEmojiBox() {
        SharedPreferences setting = getActivity().getSharedPreferences(
                "sys_variable",
                Activity.MODE_PRIVATE);
        int virtualKeyboardHeight = setting.getInt("virtual_keyboard_height",
                0);
        if (virtualKeyboardHeight < 100)
            virtualKeyboardHeight = DImenUtil
                    .dip2px(getActivity(), 215.0f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, virtualKeyboardHeight);
        emojiBox.setLayoutParams(params);

        // With the keyboard up, the grid is only flagged here; onHidden shows it after the
        // keyboard is gone, so the two never share the space.
        if (isKeyboardVisible) {
            isKeyboardVisible = false;
            showEmojiBox = true;
            hideSoftInput();
        } else {
            // Closes the tool box first so that at most one panel is open.
            if (toolBox.getVisibility() == View.VISIBLE) {
                showToolBox = false;
                hideToolBox();
            }
            if (emojiBox.getVisibility() != View.VISIBLE)
                emojiBox.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        // onShown saves the keyboard height for showToolBox and showEmojiBox and hides both
        // panels, since the keyboard takes their place.
        root.setOnSoftKeyboardListener(new KeyboardDetectorRelativeLayout.OnSoftKeyboardListener() {
            @Override
            public void onShown(int virtualKeyboardHeight) {
                SharedPreferences setting = getActivity()
                        .getSharedPreferences("sys_variable",
                                Activity.MODE_PRIVATE);
                setting.edit()
                        .putInt("virtual_keyboard_height",
                                virtualKeyboardHeight).commit();
                isKeyboardVisible = true;
                toolBox.setVisibility(View.GONE);
                if (emojiBox.getVisibility() == View.VISIBLE)
                    emojiBox.setVisibility(View.GONE);
            }

            @Override
            public void onHidden() {
                // Shows whichever panel was requested while the keyboard was up, then clears its
                // flag so it is shown only once.
                isKeyboardVisible = false;
                if (showToolBox) {
                    toolBox.setVisibility(View.VISIBLE);
                    showToolBox = false;
                }
                if (showEmojiBox) {
                    emojiBox.setVisibility(View.VISIBLE);
                    showEmojiBox = false;
                }
            }

            @Override
            public void onMeasureFinished() {
                // While the keyboard or tool box covers the bottom, the list always scrolls to the
                // newest message so it stays in view above them.
                boolean stackFromBottom = isKeyboardVisible
                        || toolBox.getVisibility() == View.VISIBLE;
                if(stackFromBottom)
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                else
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
        });

        // Touching the messages closes the tool box and the keyboard; returning false lets the
        // list still scroll and take clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toolBox.setVisibility(View.GONE);
                if (isKeyboardVisible)
                    hideSoftInput();
                return false;
            }
        });
    }

    /**
     * Works as a toggle with four cases. Closed with no keyboard: show it. Closed with the
     * keyboard up: hide the keyboard and let onHidden open it. Open with no keyboard: bring the
     * keyboard back with focus on the input, and onShown then hides the box. Open with the
     * keyboard up: just hide it.
     */
    private void showToolBox() {
        SharedPreferences setting = getActivity().getSharedPreferences(
                "sys_variable",
                Activity.MODE_PRIVATE);
        int virtualKeyboardHeight = setting.getInt("virtual_keyboard_height",
                0);
        if (virtualKeyboardHeight < 100)
            virtualKeyboardHeight = DImenUtil
                    .dip2px(getActivity(), 215.0f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, virtualKeyboardHeight);
        toolBox.setLayoutParams(params);

        if (emojiBox.getVisibility() == View.VISIBLE)
            emojiBox.setVisibility(View.GONE);

        if (View.GONE == toolBox.getVisibility()) {
            if (!isKeyboardVisible) {
                toolBox.setVisibility(View.VISIBLE);
            } else {
                hideSoftInput();
                showToolBox = true;
            }
        } else {
            if (!isKeyboardVisible) {
                showSoftInput();
                chatInput.requestInputFocus();
                showToolBox = false;
            } else {
                toolBox.setVisibility(View.GONE);
            }
        }
    }

    private void hideToolBox() {
        toolBox.setVisibility(View.GONE);
        hideSoftInput();
    }

    private void hideSoftInput() {
    }

    /**
     * toggleSoftInput flips the keyboard state rather than forcing it on, so it is called only on
     * the path where isKeyboardVisible is false.
     */
    private void showSoftInput() {
        if (getActivity() != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(0, 0);
        }
    }

    /**
     * Order matters: the message is stored first so it shows in the list right away, and only then
     * handed to the session, whose status callback triggers another reload. Without a connection a
     * toast is shown; a missing own id, peer or maker returns silently.
     */
    private void sendMessage(MessageMaker maker) {
        if (!connected) {
            Toast.makeText(getActivity(), "对话建立失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(myPeerId) || mChatPeer == null || maker == null)
            return;
        List<ChatMessage> msg = maker.makeMessage(myPeerId, mChatPeer.getReceiverId());
        provider.insertMessages(msg);
        refreshList();
        maker.sendMessage(msg);
    }

    /**
     * After handing the text to the session, it also clears the input box, including when it is
     * used for a resend.
     */
    class TextMsgMaker extends MessageMaker {
        String text;

        public TextMsgMaker(String txt) {
            super();
            text = txt;
        }

        @Override
        public List<ChatMessage> makeMessage(String from, String to) {
            return makeList(ChatMessage.makeStringMsg(text, from, to));
        }

        @Override
        public void sendMessage(List<ChatMessage> msg) {
            super.sendMessage(msg);
            chatInput.clearInput();
        }
    }

    /**
     * Builds one voice message from the recorded file path and duration.
     */
    class VoiceMsgMaker extends MessageMaker {

        private String path;
        private long duration;

        public VoiceMsgMaker(String path, long duration) {
            super();
            this.path = path;
            this.duration = duration;
        }

        @Override
        public List<ChatMessage> makeMessage(String from, String to) {
            return makeList(ChatMessage.makeVoiceMsg(duration, path, from, to));
        }

        @Override
        public void sendMessage(List<ChatMessage> msg) {
            if (msg == null || msg.size() == 0)
                return;

            ChatMessage message = msg.get(0);
            if (message == null || TextUtils.isEmpty(message.getLocalVoicePath()))
                return;
        }

    }

    /**
     * makeMessage gives null, so sendFirstAd passes null to the provider and to sendMessage, whose
     * base version returns at once on null. Resends instead pass an existing stored message.
     */
    class AdMsgMaker extends MessageMaker {
        Ad ad;

        public AdMsgMaker(Ad a) {
            super();
            ad = a;
        }

        @Override
        public List<ChatMessage> makeMessage(String from, String to) {
            return null;
        }

        @Override
        public void sendMessage(List<ChatMessage> msg) {
            super.sendMessage(msg);
        }

    }

    class LocMsgMaker extends MessageMaker {
        BXLocation location;

        public LocMsgMaker(BXLocation loc) {
            super();
            location = loc;
        }

        @Override
        public List<ChatMessage> makeMessage(String from, String to) {
            return makeList(ChatMessage.makeLocationMsg(location, from, to));
        }

        @Override
        public void sendMessage(List<ChatMessage> msg) {
            super.sendMessage(msg);
        }

    }

    /**
     * Builds one image message per path, each carrying the file's width and height; a null or
     * empty path list gives null.
     */
    class ImgMsgMaker extends MessageMaker {
        public ImgMsgMaker(List<String> paths) {
            super();
            this.imgList = paths;
        }

        List<String> imgList;

        @Override
        public List<ChatMessage> makeMessage(String from, String to) {
            if (imgList == null || imgList.size() == 0)
                return null;
            List<ChatMessage> list = new ArrayList<ChatMessage>();
            for (String imgPath : imgList) {
                // For an 800x600 file, values is {800, 600}. If the file cannot be decoded,
                // BitmapFactory leaves both at -1.
                int[] values = getBitmapInfo(imgPath);
                ChatMessage message = ChatMessage.makeImageMsg(values, imgPath,
                        from, to);
                list.add(message);
            }
            return list;
        }

        @Override
        public void sendMessage(List<ChatMessage> msg) {
            if (msg == null || msg.size() == 0)
                return;
            for (ChatMessage message : msg) {
                if (message == null
                        || TextUtils.isEmpty(message.getLocalImagePath()))
                    continue;
            }
        }
    }

    // returns {width, height} of the image file without decoding its pixels
    private int[] getBitmapInfo(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int[] values = new int[2];
        values[0] = opt.outWidth;
        values[1] = opt.outHeight;
        return values;
    }

    class ActionMsgMaker extends MessageMaker {
        String action;

        public ActionMsgMaker(String act) {
            super();
            action = act;
        }

        @Override
        public List<ChatMessage> makeMessage(String from, String to) {
            return makeList(ChatMessage.makeActionMessage(action, from, to));
        }

    }

    /**
     * Base for all message kinds. makeMessage turns content into messages for the given sender and
     * receiver ids; sendMessage passes each one, in list order, to the session for the peer that
     * mChatPeer holds at the time of the call.
     */
    public abstract class MessageMaker {
        public abstract List<ChatMessage> makeMessage(String from, String to);

        public void sendMessage(List<ChatMessage> msg) {
            if (msg == null)
                return;
            for (ChatMessage message : msg) {
                ChatSession.getInstance(getActivity()).sendMessage(
                        mChatPeer, message);
            }
        }

        /**
         * Wraps one message in a new list; a null message gives null, so callers see null rather
         * than an empty list.
         */
        public List<ChatMessage> makeList(ChatMessage msg) {
            if (msg == null)
                return null;
            List<ChatMessage> list = new ArrayList<ChatMessage>();
            list.add(msg);
            return list;
        }
    }

    protected void startImgSelDlg() {

    }

    protected void startPhotoPicker() {
    }

    protected void startLocationChooser() {
    }

    /**
     * Request codes for activity results; onActivityResult does not read them and only closes the
     * tool box.
     */
    private static final int REQ_SELECT_AD = 0x101;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_PICK_PHOTO = 2;
    private static final int REQUEST_CODE_CHOOSE_LOCATION = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity result closes the tool box and the keyboard.
        hideToolBox();
    }

    private void pushPersonalPostFragment(int postIndex) {
    }

    /**
     * For a null or empty list it returns early and leaves the previous imagePos and urlStrings in
     * place. Example: [text, image with url A, image with local path B only] gives imagePos {-1,
     * 0, 1} and urlStrings "A,B,".
     */
    private void initImages() {
        if (itemList == null || itemList.size() == 0)
            return;
        imagePos = new int[itemList.size()];

        for (int i = 0; i < imagePos.length; i++) {
            imagePos[i] = -1;
        }
        int shift = 0;
        urlStrings = "";
        for (int i = 0; i < itemList.size(); i++) {
            ChatMessage msg = itemList.get(i);
            if ("image".equals(msg.getType())) {
                // Uses the remote url when there is one, else the local file path.
                urlStrings += TextUtils.isEmpty(itemList.get(i).getUrl()) ? itemList
                        .get(i).getLocalImagePath() : itemList.get(i).getUrl();
                urlStrings += ",";
                imagePos[i] = shift;
                shift++;
            }
        }
    }

    private ChatFriendsProvider friendProvider;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onItemClicked(ChatMessage item, int position) {
        if ("ad".equals(item.getType())) {
            List<Ad> ads = new ArrayList<Ad>();
            if (item.getAd() == null) {
                Ad ad = new Ad();
                ads.add(ad);
            }
            Bundle requestData = new Bundle();
        } else if ("location".equals(item.getType())) {
            Bundle args = new Bundle();
            args.putString("lat", item.getStringValueByKey("lat"));
            args.putString("lon", item.getStringValueByKey("lon"));
            args.putString("loc_type", item.getStringValueByKey("loc_type"));
            args.putString("address", item.getText());
        } else if ("image".equals(item.getType())) {
            Bundle args = new Bundle();
            // imagePos maps the tapped row to its index among images. String.split drops the
            // trailing empty piece, so "A,B," becomes [A, B], in line with those indexes.
            args.putInt("postIndex", imagePos[position]);
            ArrayList<String> uris = new ArrayList<String>();
            for (String str : urlStrings.split(",")) {
                uris.add(str);
            }
            args.putStringArrayList("uris", uris);
        } else if ("voice".equals(item.getType())) {
        }
    }

    @Override
    public void onResending(ChatMessage item, View sendingIndicator, int position) {
        // Resets the message status to 0 before sending it again; resendChatMessage stores that
        // status and reloads the list so the row's indicator updates.
        item.setStatus(0);
        resendChatMessage(item);
    }

    /**
     * Picks a maker by message type only to reuse its sendMessage on the stored message; the
     * maker's own content is never read. The update and reload come before the send, as in
     * sendMessage.
     */
    private void resendChatMessage(ChatMessage message) {
        provider.updateMessage(message);
        refreshList();
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        list.add(message);
        if ("text".equals(message.getType())) {
            new TextMsgMaker("").sendMessage(list);
        } else if ("ad".equals(message.getType())) {
            new AdMsgMaker(new Ad()).sendMessage(list);
        } else if ("location".equals(message.getType())) {
            new LocMsgMaker(new BXLocation()).sendMessage(list);
        } else if ("image".equals(message.getType())) {
            new ImgMsgMaker(new ArrayList<String>()).sendMessage(list);
        } else if ("voice".equals(message.getType())) {
            new VoiceMsgMaker(message.getStringValueByKey("path"),
                    message.getIntValueByKey("duration")).sendMessage(list);
        }
    }

    /**
     * Loads the chat from the provider on a background thread and hands the result to the adapter
     * on the main thread.
     */
    private class RefreshListTask extends AsyncTask<Void, Void, List<ChatMessage>>{

        private boolean isFirstRefresh = false;

        public RefreshListTask(boolean isFirstRefresh) {
            this.isFirstRefresh = isFirstRefresh;
        }

        @Override
        protected List<ChatMessage> doInBackground(Void... params) {
            List<ChatMessage> chatMessages = null;
            // Without both ids no query is made and null is returned; onPostExecute then gives the
            // adapter a null list, and initImages returns early.
            if (myPeerId != null && mChatPeer != null){
                chatMessages = provider.getMessageList(myPeerId,
                        mChatPeer.getReceiverId(), 0, 100);
            }

            return chatMessages;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> chatMessages) {
            // Creates the adapter if the view was never set up, and sets the peer, list and click
            // listener each time, since mChatPeer may have changed since the last load.
            itemList = chatMessages;
            initImages();
            if (adapter == null)
                adapter = new ChatAdapter(getActivity());
            adapter.setPeer(mChatPeer);
            adapter.setList(itemList);
            adapter.setListener(ChatFragment.this);
            adapter.notifyDataSetChanged();
        }
    }
}
