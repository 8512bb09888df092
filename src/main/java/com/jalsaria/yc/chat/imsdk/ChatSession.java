/*
 * Wraps one AVOS chat Session as a process-wide singleton that keeps the user's chat identity,
 * watches chat partners, sends JSON-encoded messages and fans events out to listeners. init must
 * run before any method that calls the server, since it sets the token channel and installs the
 * signature factory. The user's peer id is kept through UserChatInfoPref; when it is absent,
 * resetSelfChatPeer asks the server for one and reopens the session. BeginChatWith runs ChatTask
 * off the main thread to ensure the self id, resolve the partner, watch them and revalidate an
 * expired partner, publishing each step to the UI thread. Session events and task results reach
 * globalListener first, then each registered listener under the list's lock.
 */
package com.jalsaria.yc.chat.imsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionListener;
import com.avos.avoscloud.SessionPausedException;
import com.jalsaria.network.api.ApiError;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.api.ApiChat;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatSession {
	
	private Session session;
	private Context context;
	
	String version;
	String appBundleId;
	private UserTokenChannel usrTokenChannel;
	
	private ChatGlobalListener globalListener;
	private List<ChatMessageListener> listeners;
	private static ChatSession instance;
	private AvosSignatureFactory avosSignatureFactory;
	
	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static ChatSession getInstance(Context context) {
		if (instance == null) {
			instance = new ChatSession(context);
		}
		return instance;
	}
	
	private ChatSession(Context context) {
		this.context = context;
		listeners = new ArrayList<ChatMessageListener>();
		// avosListener is a field initializer, so it is already set when the constructor body runs
		// here.
		session = new Session(context, avosListener);
	}
	
	/**
	 * Must precede openSession, BeginChatWith, CurrentUsrLogout and getChatFriendInfo, which read
	 * usrTokenChannel and rely on the signature factory set here.
	 */
	public void init(String applicationId, String clientKey, String appBundleId, 
					 String version, UserTokenChannel usrTokenChannel) {
		AVOSCloud.initialize(context, applicationId, clientKey);
		AVInstallation.getCurrentInstallation().saveInBackground();
		this.version = version;
		this.appBundleId = appBundleId;
		this.usrTokenChannel = usrTokenChannel;		
		avosSignatureFactory = new AvosSignatureFactory(context, usrTokenChannel);
		session.setSignatureFactory(avosSignatureFactory);
	}
	
	/**
	 * 关闭本聊天窗口。释放资源，但是可重开对话
	 */
	public void closeChatWith(String peerId) {
		// Clears every cached signature, not only this peer's, so the next watch fetches fresh
		// ones.
		if (avosSignatureFactory != null) {
			avosSignatureFactory.clearCache();
		}
		if (session != null) {
			List<String> peerIds = new ArrayList<String>();
			peerIds.add(peerId);
			session.unwatchPeers(peerIds);
		}
	}
	
	public boolean isSessionOpen() {
		return session != null && session.isOpen();
	}
	
	public void openSession() {
		String selfPeerId = UserChatInfoPref.getUserChatPeerId(context);
		// With no stored id, the blocking server call runs on a new thread, and resetSelfChatPeer
		// opens the session itself on success.
		if (TextUtils.isEmpty(selfPeerId)) {
			new Thread(new Runnable() {
				public void run() {
					resetSelfChatPeer();
				}
			}).start();
		} else if (!TextUtils.isEmpty(selfPeerId)) {
			// Closing first makes the session reopen under the stored id with an empty watch list.
			if (session.isOpen()) {
				session.close();
			}
			session.open(selfPeerId, new ArrayList<String>());
		}
	}
	
	public void setGlobalListener(ChatGlobalListener listener) {
		globalListener = listener;
	}
	
	/**
	 * Dispatch loops iterate this list under the same lock, so a callback must not add or remove
	 * listeners while it is being notified.
	 */
	public void registerMessageListener(ChatMessageListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void unregisterMessageListener(ChatMessageListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Starts a ChatTask for a partner already resolved; the String overload looks the partner up
	 * by user id first.
	 */
	public void BeginChatWith(ChatFriend peer) {		
		if (peer != null) {
			new ChatTask(peer).execute();
		}
	}
	
	public void BeginChatWith(String jalsariaUsrId) {		
		if (!TextUtils.isEmpty(jalsariaUsrId)) {
			new ChatTask(jalsariaUsrId).execute();
		}
	}
	
	public void endChatWith(ChatFriend peer) {
		if (peer != null) {
			session.unwatchPeers(ChatFriend2PeerId(peer));
		}
	}
	
	/**
	 * The stored peer id is read for the server call before it is cleared on the next line; the
	 * disable request is sent without a callback.
	 */
	public void CurrentUsrLogout() {
		if (session != null && session.isOpen()) {
			session.close();
		}
		ApiChat.disableChatAsync(context,
								 usrTokenChannel.getUserToken(),
								 UserChatInfoPref.getUserChatPeerId(context),
								 AVInstallation.getCurrentInstallation().getInstallationId(),
								 null);
		UserChatInfoPref.clearUserChatPeerId(context);
	}
	
	/**
	 * 通过服务器重建对话身份
	 * @return 如重建失败，返回null，否则返回新PeerId
	 */
	public String resetSelfChatPeer() {
		return resetSelfChatPeer(false);
	}
	
	/**
	 * Clears the stored id before the blocking server call, so a failure leaves none stored and
	 * the next openSession or ChatTask tries again; call it off the main thread.
	 */
	public String resetSelfChatPeer(boolean isLoginReset) {
		String oldPeerId = UserChatInfoPref.getUserChatPeerId(context);
		UserChatInfoPref.clearUserChatPeerId(context);
		ApiResult<ApiChat.SelfChatPeer> result = ApiChat.enableChat(context,
												usrTokenChannel.getUserToken(),
										 		appBundleId,
										 		version,
										 		AVInstallation.getCurrentInstallation().getInstallationId());
		String selfId = null;
		if (result != null && result.getResult() != null && !TextUtils.isEmpty(result.getResult().getSelfId())) {
			selfId = result.getResult().getSelfId();
			UserChatInfoPref.saveUserChatPeerId(context, result.getResult());
			// onAnonymousLogin fires only for login resets whose new id differs from the old one,
			// which may be null.
			if (isLoginReset && !result.getResult().getSelfId().equals(oldPeerId) && globalListener != null) {
				globalListener.onAnonymousLogin(oldPeerId, result.getResult().getSelfId());
			}
			if (session.isOpen()) {	
				session.close();
			}
			session.open(result.getResult().getSelfId(), new ArrayList<String>());	
		} else {
			selfId = null;
		}
		return selfId;
	}
	
	/**
	 * On success with a receiver id, listeners get the updated friend; an empty result or an error
	 * reports a placeholder friend built from the two ids.
	 */
	public void getChatFriendInfo(String selfPeerId, final String jalsariaUsrId, final String receiverId) {
		ApiChat.getChatPeerInfoAsync(context, usrTokenChannel.getUserToken(),
							 selfPeerId, jalsariaUsrId, receiverId,
							 AVInstallation.getCurrentInstallation().getInstallationId(),
							 new ApiChat.ChatCallback<ChatFriend>() {

							@Override
							public void onSuccess(ApiResult<ChatFriend> result) {
								if (result != null && result.getResult() != null
										&& !TextUtils.isEmpty(result.getResult().getReceiverId()))
									onChatFriendUpdated(result.getResult());
								else onFailed(null);
							}

							@Override
							public void onFailed(ApiError error) {
								onGetChatFriendFailed(ChatFriend.createUnknownFriend(jalsariaUsrId, receiverId));
							}
							
						});
	}
	
	/**
	 * Only exceptions thrown during the call are reported here; the later outcome arrives through
	 * onMessageSent or onMessageFailure.
	 */
	public void sendMessage(ChatFriend peer, ChatMessage msg) {
		if (peer != null && msg != null) {
			try {
				session.sendMessage(IOUtil.obj2Json(msg), ChatFriend2PeerId(peer));
			} catch (Exception e) {
				e.printStackTrace();
				onMessageSendStatusChanged(ChatError.MESSAGE_SEND_FAILED, msg);
			}
		}
	}
	
	private static List<String> ChatFriend2PeerId(ChatFriend peer) {
		List<String> peerIds = new ArrayList<String>();
		peerIds.add(peer.getReceiverId());
		return peerIds;
	}
	
	/**
	 * Turns SDK session callbacks into this class's listener events, parsing message payloads back
	 * into ChatMessage.
	 */
	private SessionListener avosListener = new SessionListener() {

		@Override
		public void onSessionOpen(Session session) {
		}
		
		@Override
		public void onSessionResumed(Session session) {
		}
		
		@Override
		public void onError(Session session, Throwable t) {
			// For a send while the session is paused, the exception message is parsed as the
			// unsent message's JSON and reported as MESSAGE_SEND_FAILED.
			if (t instanceof SessionPausedException) {
				SessionPausedException spe = (SessionPausedException)t;
				if (SessionPausedException.Actions.SEND_MESSAGE == spe.getAction()) {
					onMessageSendStatusChanged(ChatError.MESSAGE_SEND_FAILED, 
											   IOUtil.json2Obj(spe.getMessage(), ChatMessage.class));
				}
			}
			t.printStackTrace();
		}

		@Override
		public void onMessage(Session session, String message, String fromPeerId) {
			onMessageArrived(message, fromPeerId);
		}

		@Override
		public void onMessageSent(Session session, String message, List<String> toPeerIds) {
			onMessageSendStatusChanged(ChatError.SUCCESS, IOUtil.json2Obj(message, ChatMessage.class));
		}

		@Override
		public void onMessageFailure(Session session, String message, List<String> toPeerIds) {
			onMessageSendStatusChanged(ChatError.MESSAGE_SEND_FAILED,  IOUtil.json2Obj(message, ChatMessage.class));
		}

		@Override
		public void onStatusOnline(Session session, List<String> onlinePeerIds) {
			// ignore
		}

		@Override
		public void onStatusOffline(Session session, List<String> offlinePeerIds) {
			// ignore
		}

		@Override
		public void onSessionPaused(Session session) {
			// ignore
		}
	};
	
	private void onError(ChatError error, String errMsg) {
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onError(error, errMsg);
			}
		} 
	}

	private void onChatEnable() {
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onChatEnable();
			}
		}
	}
	
	/**
	 * The global listener hears first, then each registered listener in registration order.
	 */
	protected void onMessageSendStatusChanged(ChatError error,ChatMessage msg) {
		if (globalListener != null) {
			globalListener.onMessageSendStatusChanged(error, msg);
		}
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onMessageSendStatusChanged(error, msg);
			}
		}
	}
	
	private void onUserPeerIdUpdated(String peerId) {
		if (globalListener != null) {
			globalListener.onUserPeerIdUpdated(peerId);
		}
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onUserPeerIdUpdated(peerId);
			}
		}
	}
	
	private void onChatFriendUpdated(ChatFriend friend) {
		if (globalListener != null) {
			globalListener.onChatFriendUpdated(friend);
		}
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onChatFriendUpdated(friend);
			}
		}
	}
	
	private void onChatFriendIdChanged(ChatFriend oldFriend, ChatFriend newFriend) {
		if (globalListener != null) {
			globalListener.onChatFriendIdChanged(oldFriend, newFriend);
		}
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onChatFriendIdChanged(oldFriend, newFriend);
			}
		}
	}
	
	private void onGetChatFriendFailed(ChatFriend friend) {
		if (globalListener != null) {
			globalListener.onGetChatFriendFailed(friend);
		}
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onGetChatFriendFailed(friend);
			}
		}
	}
	
	private void onActionMessageArrived(String action, String fromPeerId) {
		if (globalListener != null) {
			globalListener.onActionMessageArrived(action, fromPeerId);
		}
		synchronized (listeners) {
			for (ChatMessageListener listener : listeners) {
				listener.onActionMessageArrived(action, fromPeerId);
			}
		}
	}
	
	/**
	 * Action messages go only to action handlers; others get fromId set, then reach the global
	 * listener and each registered listener.
	 */
	private void onMessageArrived(String message, String fromPeerId) {
		ChatMessage msg = IOUtil.json2Obj(message, ChatMessage.class);
		if (msg != null) {
			if ("action".equals(msg.getType())) {
				onActionMessageArrived(msg.getStringValueByKey("action"), fromPeerId);
			} else {
				msg.setFromId(fromPeerId);
				if (globalListener != null) {
					globalListener.onMessageArrived(msg, fromPeerId);
				}
				boolean isHandled = false;
				synchronized (listeners) {
					for (ChatMessageListener listener : listeners) {
						if (listener.onMessageArrived(msg, fromPeerId)) {
							isHandled = true;
						}
					}
				} 
				// A system notification is raised only when no listener returned true and the
				// message did not come from the user's own peer id.
				if (!msg.getFromId().equals(UserChatInfoPref.getUserChatPeerId(context)) && !isHandled
						&& globalListener != null) {
					globalListener.onMessageNotification(msg);
				}
			}
		}
	}
	
	/**
	 * doInBackground runs the blocking steps; each publishProgress passes a PROGRESS_ code first,
	 * then its payload, and onProgressUpdate dispatches it on the UI thread.
	 */
	private class ChatTask extends AsyncTask<Void, Object, Void> {

		private ChatFriend peer;
		private String jalsariaUsrId;
		private static final int PROGRESS_ERROR = 0;
		private static final int PROGRESS_SELF_INFO_UPDATED = 1;
		private static final int PROGRESS_FRIEND_INFO_UPDATED = 2;
		private static final int PROGRESS_CHAT_ENABLE = 3;
		private static final int PROGRESS_FRIEND_INFO_ID_CHANGED = 4;
		
		public ChatTask(ChatFriend peer) {
			this.peer = peer;
		}
		
		public ChatTask(String jalsariaUsrId) {
			this.jalsariaUsrId = jalsariaUsrId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String selfPeerId = UserChatInfoPref.getUserChatPeerId(context);
			
			// 获得/创建自身对话身份信息
			if (TextUtils.isEmpty(selfPeerId)) {
				// The id is only published after success; a failure ends the task with
				// CHAT_ENABLE_FAILED.
				selfPeerId = resetSelfChatPeer();
				if (TextUtils.isEmpty(selfPeerId)) {
					publishProgress(PROGRESS_ERROR, ChatError.CHAT_ENABLE_FAILED, null);
					return null;
				}
				publishProgress(PROGRESS_SELF_INFO_UPDATED, selfPeerId);
			}
			
			// 获取对话对象信息
			if (peer == null) {
				ApiResult<ChatFriend> result = ApiChat.getChatPeerInfo(context,
							 usrTokenChannel.getUserToken(),
							 selfPeerId,
							 jalsariaUsrId, 
							 null,
							 AVInstallation.getCurrentInstallation().getInstallationId());
				// An error code, missing result or empty receiver id ends the task with
				// CHAT_FRIEND_NOT_FOUND and the server message, if any.
				if (result == null || result.getError() != 0 || result.getResult() == null 
												|| TextUtils.isEmpty(result.getResult().getReceiverId()))
				{
					publishProgress(PROGRESS_ERROR, ChatError.CHAT_FRIEND_NOT_FOUND, result == null ? null : result.getMessage());
					return null;
				}
				peer = result.getResult();
				publishProgress(PROGRESS_FRIEND_INFO_UPDATED, peer);
			}
			
			// 建立对话
			if (!session.isOpen()) {
				session.open(selfPeerId, ChatFriend2PeerId(peer));
			}
			boolean isWatched = true;
			if (!session.isWatching(peer.getReceiverId())) {
				isWatched = session.watchPeers(ChatFriend2PeerId(peer));
			}
			// onChatEnable fires only when the watch succeeded; otherwise the task continues to
			// the expiry check without notice.
			if (isWatched) {
				publishProgress(PROGRESS_CHAT_ENABLE);
			} 
			
			// 检验对话身份信息有效性
			if (peer.isExpired()) {
				ApiResult<ChatFriend> result = ApiChat.getChatPeerInfo(context,
						 										usrTokenChannel.getUserToken(),
						 										selfPeerId,
						 										null, 
						 										peer.getReceiverId(),
						 										AVInstallation.getCurrentInstallation().getInstallationId());
				if (result != null && result.getError() == 0 && result.getResult() != null 
						&& !TextUtils.isEmpty(result.getResult().getReceiverId())) {
					if (result.getResult().getReceiverId().equals(peer.getReceiverId())) {
						publishProgress(PROGRESS_FRIEND_INFO_UPDATED, result.getResult());
					} else {
						publishProgress(PROGRESS_FRIEND_INFO_ID_CHANGED, peer, result.getResult());
						// 刷新对话对象信息
						session.unwatchPeers(ChatFriend2PeerId(peer));
						session.watchPeers(ChatFriend2PeerId(result.getResult()));
					}
				}
			}	
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			// Payloads that are missing or of the wrong type fall back to defaults:
			// CHAT_ENABLE_FAILED, a null message, a null id or a null friend.
			if (values != null && values.length != 0 && values[0] instanceof Integer) {
				int progressId = (Integer)values[0];
				switch (progressId) {
				case PROGRESS_CHAT_ENABLE:
					onChatEnable();
					break;
				case PROGRESS_ERROR:
					ChatError err = ChatError.CHAT_ENABLE_FAILED;
					if (1 < values.length && values[1] instanceof ChatError) {
						err = (ChatError)values[1]; 
					}
					String errMsg = null;
					if (2 < values.length && values[2] instanceof String) {
						errMsg = values[2].toString();
					}
					onError(err, errMsg);
					break;
				case PROGRESS_SELF_INFO_UPDATED:
					String selfPeerId = null;
					if (1 < values.length && values[1] instanceof String) {
						selfPeerId = (String)values[1];
					} 
					onUserPeerIdUpdated(selfPeerId);
					break;
				case PROGRESS_FRIEND_INFO_UPDATED:
					ChatFriend friend = null;
					if (1 < values.length && values[1] instanceof ChatFriend) {
						friend = (ChatFriend)values[1];
					} 
					onChatFriendUpdated(friend);
					break;
				case PROGRESS_FRIEND_INFO_ID_CHANGED:
					// ID_CHANGED needs both the old and the new friend; otherwise it is dropped.
					if (2 < values.length && values[1] instanceof ChatFriend
							&& values[2] instanceof ChatFriend) {
						onChatFriendIdChanged((ChatFriend)values[1], (ChatFriend)values[2]);
					}
				}
			}
		}
	}
	
	/**
	 * Leaves onMessageArrived to subclasses, since its boolean decides whether a notification is
	 * raised.
	 */
	public abstract static class SimpleChatMessageListener implements ChatMessageListener {

		@Override
		public void onError(ChatError err, String errMsg) {
			
		}

		@Override
		public void onUserPeerIdUpdated(String peerId) {
			
		}

		@Override
		public void onChatFriendUpdated(ChatFriend friend) {
			
		}

		@Override
		public void onChatFriendIdChanged(ChatFriend oldFriend,
				ChatFriend newFriend) {
			
		}

		@Override
		public void onGetChatFriendFailed(ChatFriend friend) {
			
		}

		@Override
		public void onStatus(ChatMessage status, String fromPeerId) {
			
		}

		@Override
		public void onChatEnable() {
			
		}

		@Override
		public void onMessageSendStatusChanged(ChatError error,ChatMessage msg) {
			
		}
		
		@Override
		public void onActionMessageArrived(String action, String fromPeerId) {
			
		}
		
	}
	
	public enum ChatError {
		SUCCESS,
		CHAT_ENABLE_FAILED,
		CHAT_FRIEND_NOT_FOUND,
		MESSAGE_SEND_FAILED		
	}
	
	/**
	 * Read again on each server call, so it should return the token that is current at that
	 * moment.
	 */
	public interface UserTokenChannel {
		public String getUserToken();
	}
	
	public interface SelfPeerChannel {
		public void saveSelfPeerId(String peerId);
		public String getSelfPeerId();
		public void clearSelfPeerId();
	}
	
	public interface ChatMessageListener {
		public void onError(ChatError err, String errMsg);
		public void onUserPeerIdUpdated(String peerId);
		public void onChatFriendUpdated(ChatFriend friend);
		public void onChatFriendIdChanged(ChatFriend oldFriend, ChatFriend newFriend);
		public void onGetChatFriendFailed(ChatFriend friend);
		public void onStatus(ChatMessage status, String fromPeerId);
		public boolean onMessageArrived(ChatMessage msg, String fromPeerId);
		public void onChatEnable();
		public void onMessageSendStatusChanged(ChatError error,ChatMessage msg);
		public void onActionMessageArrived(String action, String fromPeerId);
	}
	
	/**
	 * Called before the registered listeners; onMessageNotification receives incoming messages
	 * that no registered listener handled.
	 */
	public interface ChatGlobalListener {
		public void onUserPeerIdUpdated(String peerId);
		public void onChatFriendUpdated(ChatFriend friend);
		public void onChatFriendIdChanged(ChatFriend oldFriend, ChatFriend newFriend);
		public void onGetChatFriendFailed(ChatFriend friend);
		public void onMessageArrived(ChatMessage msg, String fromPeerId);
		public void onMessageNotification(ChatMessage msg);
		public void onMessageSendStatusChanged(ChatError error,ChatMessage msg);
		public void onAnonymousLogin(String oldAnonymousId, String newAnonymousId);
		public void onActionMessageArrived(String action, String fromPeerId);
		public void onBlacklistUpdate(String action);// TODO 还没实现
	}	
}
