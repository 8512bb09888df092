/*
 * Keeps the chat session open in the background. Each intent opens the ChatSession if it is
 * closed, installing a global listener first, and then sets a wakeup alarm that sends this service
 * another intent 20 minutes later, so the check repeats for as long as it keeps running. The
 * global listener writes session events into the local providers: friend updates and failures,
 * incoming messages, send results, peer-id changes and anonymous logins. For unknown senders it
 * starts a friend-info request, and for message notifications it posts one notification.
 */
package com.jalsaria.yc.chat;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jalsaria.yc.base.YCApplication;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.jalsaria.yc.chat.imsdk.ChatSession;
import com.jalsaria.yc.chat.imsdk.UserChatInfoPref;
import com.jalsaria.yc.chat.util.ViewUtil;
import com.jalsaria.yc.provider.ChatFriendsProvider;
import com.jalsaria.yc.provider.ChatMessageProvider;
import com.jalsaria.yc.provider.SubscriptionDatabaseOpenHelper;

public class ChatKeepService extends IntentService {

	/**
	 * 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
	 */
	public static final int CHECK_INTERVAL = 1000 * 60 * 20;

	public ChatKeepService (){
		// With intent redelivery on, if the process is killed before onHandleIntent returns, the
		// system restarts the service and delivers the intent again.
		super("");
		setIntentRedelivery(true);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Errors while opening are only printed, so the alarm below is still set and the next run
		// tries again.
		try {
    		if (!ChatSession.getInstance(this).isSessionOpen()){
    		    // The listener is installed before the session opens so events from the start of
    		    // the session reach it.
    		    ChatSession.getInstance(this).setGlobalListener(getChatGlobalListener());
    			ChatSession.getInstance(this).openSession();
    		}			
		} catch (Exception e){
		    e.printStackTrace();
		}
		
		// restore after 20min
		Intent alarmintent = new Intent(this, ChatKeepService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each run, and
		// AlarmManager.set with a matching PendingIntent replaces the earlier alarm, so at most
		// one is pending.
		PendingIntent pi = PendingIntent.getService(this, 0, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Elapsed-realtime time keeps counting while the device sleeps, and the WAKEUP type wakes
		// the device when the alarm fires.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CHECK_INTERVAL, pi);
	}
	
	/**
	 * Each call builds a new listener instance.
	 */
	public ChatSession.ChatGlobalListener getChatGlobalListener() {

		ChatSession.ChatGlobalListener listener = new ChatSession.ChatGlobalListener() {

			@Override
			public void onUserPeerIdUpdated(String userId) {
			    
            }

			@Override
			public void onChatFriendUpdated(ChatFriend cf) {
				Context context = getApplicationContext();
				// save receiver info for this session in db
				new ChatFriendsProvider(context).insertOrUpdateFriend(cf);
				// A friend with a non-empty status text also gets that text stored as a status
				// message for the conversation.
				if (cf != null && !TextUtils.isEmpty(cf.getStatusText())){
					new ChatMessageProvider(context).insertMessage(ChatMessage.makeStatusMessage(cf.getStatusText(), cf.getReceiverId(), 
							UserChatInfoPref.getUserChatPeerId(context)));
				}
			}

			@Override
			public void onGetChatFriendFailed(ChatFriend cf) {
				// save receiver info for this session in db
				new ChatFriendsProvider(YCApplication.getInstance().getApplicationContext()).insertFriend(cf);
			}

			@Override
			public void onMessageArrived(ChatMessage msg, String fromPeerId) {
				Context context = getApplicationContext();
				
				ChatFriend friend = new ChatFriendsProvider(context).findFriendByReceiverId(fromPeerId);
				// The message is stored whether or not the sender is known; for an unknown sender
				// a friend-info request is started as well.
				if (friend == null) {
					ChatSession.getInstance(context).getChatFriendInfo(UserChatInfoPref.getUserChatPeerId(getApplicationContext()), null,
							fromPeerId);
				}
				new ChatMessageProvider(context).insertMessage(msg);
			}

			@Override
			public void onMessageSendStatusChanged(ChatSession.ChatError error,
					ChatMessage msg) {
				// Status 1 is stored for SUCCESS and 2 for every other error.
				if (ChatSession.ChatError.SUCCESS.equals(error)) {
					msg.setStatus(1);
				} else {
					msg.setStatus(2);
				}
				new ChatMessageProvider(getApplicationContext())
						.updateMessage(msg);
			}

			@Override
			public void onActionMessageArrived(String action, String fromPeerId) {
				// The ShutUp action closes the chat with that peer; other actions are ignored.
				if (ChatMessage.Action.ShutUp.equals(action)) {
					ChatSession.getInstance(getApplicationContext()).closeChatWith(fromPeerId);
				}
			}

			@Override
            public void onChatFriendIdChanged(ChatFriend oldFriend, ChatFriend newFriend) {
			    // Needs both friends: the friend record changes id first, then stored messages
			    // move to the new receiver id, then a status message records the change.
			    if (oldFriend != null && newFriend != null) {
                    Context context = getApplicationContext();
                    new ChatFriendsProvider(context).changeFriendId(oldFriend, newFriend);
                    ChatMessageProvider chatDb = new ChatMessageProvider(context);
                    chatDb.changeMessageUserId(oldFriend.getReceiverId(), newFriend.getReceiverId());
                    chatDb.insertMessage(ChatMessage.makeFriendIdChangeStatus(oldFriend, newFriend, 
                            UserChatInfoPref.getUserChatPeerId(context)));
			    }
            }

			@Override
            public void onBlacklistUpdate(String selfId) {
            }

			@Override
            public void onMessageNotification(ChatMessage msg) {
				ChatFriend sender = new ChatFriendsProvider(ChatKeepService.this).findFriendByReceiverId(msg.getFromId());

				// Without a known sender the title starts with an empty name.
				String from = "";
				if (sender != null){
					from = sender.getFriendName();
				}
				Bundle chatBundle = new Bundle();
				chatBundle.putBoolean("chat_action", true);
				chatBundle.putString("page", "chat");
				chatBundle.putString("data", "chat");
				// Every message uses the same notification id, 3001, along with a title built from
				// the sender's name and the message's display text as content.
				ViewUtil.putOrUpdateNotification(ChatKeepService.this, 3001, "com.jalsaria.action.notify.bxinfo",
						from + "对你说:", ""+msg.getDisplay(), chatBundle, false);
				SubscriptionDatabaseOpenHelper.getInstance(ChatKeepService.this).insertChatMessage();
            }

			@Override
			public void onAnonymousLogin(String oldPeerId, String newPeerId) {
				// Messages stored under the old peer id are moved to the new one.
				new ChatMessageProvider(getApplicationContext()).changeMessageUserId(oldPeerId, newPeerId);
			}
		};
		
		return listener;
	}
}
