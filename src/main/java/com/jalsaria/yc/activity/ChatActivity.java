package com.jalsaria.yc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalsaria.yc.base.BaseActivity;
import com.jalsaria.yc.chat.ChatFragment;
import com.jalsaria.yc.chat.ChatFriendListFragment;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yuchang.R;

/**
 * Hosts either one conversation or the friend list in R.id.chat_fragment, chosen once from the
 * launching intent.
 */
public class ChatActivity extends BaseActivity implements ChatFriendListFragment.OnFragmentInteractionListener {

    public static final String CHAT_FRAG = "chat_frag";
    public static final String CHAT_USER = "chat_user";
    public static int FRAG_LIST = 0;
    public static int FRAG_CHAT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // A recreated screen gets its fragments back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        // Opens a conversation directly only when CHAT_FRAG equals FRAG_CHAT and CHAT_USER is
        // non-empty; a missing extra defaults to FRAG_LIST, so any other case shows the list.
        if (intent != null && FRAG_CHAT == intent.getIntExtra(CHAT_FRAG, FRAG_LIST)
                && !TextUtils.isEmpty(intent.getStringExtra(CHAT_USER))) {
            getSupportFragmentManager().beginTransaction().add(R.id.chat_fragment,
                    ChatFragment.newInstance(intent.getStringExtra(CHAT_USER), null),
                    ChatFragment.TAG).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.chat_fragment, new ChatFriendListFragment(),
                    ChatFriendListFragment.TAG).commit();
        }
    }

    @Override
    public void onChatFriendSelected(ChatFriend friend) {
        // Added over the list with a back-stack entry, so Back pops the conversation and returns
        // to the list.
        getSupportFragmentManager().beginTransaction().add(R.id.chat_fragment,
                ChatFragment.newInstance(null, friend), ChatFragment.TAG).addToBackStack(ChatFriendListFragment.TAG).commit();
    }
}
