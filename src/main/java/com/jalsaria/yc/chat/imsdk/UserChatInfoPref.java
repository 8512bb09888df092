/*
 * Persists the user's own chat peer record as a serialized object under the key "user_chat_peer"
 * through IOUtil, and returns its selfId or null. With a null context, loads return null and saves
 * and clears do nothing.
 */
package com.jalsaria.yc.chat.imsdk;

import android.content.Context;
import android.text.TextUtils;

import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.api.ApiChat;

public class UserChatInfoPref {
	
	public static String getUserChatPeerId(Context context) {
		ApiChat.SelfChatPeer peer = loadUserChatPeer(context);
		return peer != null ? peer.getSelfId() : null;
	}
	
	public static ApiChat.SelfChatPeer loadUserChatPeer(Context context) {
		return context == null ? null :
			(ApiChat.SelfChatPeer)IOUtil.loadSerializableLocate(context, "user_chat_peer");
	}
	
	public static void saveUserChatPeerId(Context context, ApiChat.SelfChatPeer myPeer) {
		// A record with an empty selfId is not saved, leaving any earlier one in place; myPeer
		// must not be null.
		if (context != null && !TextUtils.isEmpty(myPeer.getSelfId())) {
			IOUtil.saveSerializableLocate(context, "user_chat_peer", myPeer);
		}
	}
	
	public static void clearUserChatPeerId(Context context) {
		if (context != null) {
			IOUtil.clearSerializableLocate(context, "user_chat_peer");
		}
	}
}
