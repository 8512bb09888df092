/*
 * Holds one chat peer as decoded from the server, together with client-side state for a
 * conversation list. The display name and avatar are read from the free-form settings map, and
 * getLastDisplay turns the last message into a one-line preview. isExpired checks an absolute
 * deadline that ApiChat.getChatPeerInfo sets from expireInSeconds. lastMessage, unReadCount and
 * expireTime are transient and are not written by Java serialization. A deserialized copy
 * therefore has null, 0 and 0, and reports itself expired.
 */
package com.jalsaria.yc.chat.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFriend implements Serializable{

	/**
	 * One day in milliseconds (86,400,000): the furthest ahead a valid expiry may lie.
	 */
	private static final long ONE_DAY = 24*60*60*1000;

	private static final long serialVersionUID = 2855777696526834548L;

	private String anonymousId;
	private String userId;
	private String receiverId;
	private String type;
	private String pushSetting;
	private long lastChatTime;
	private String statusText;
	private Map<String, Object> settings;
	private transient ChatMessage lastMessage;
	private transient int unReadCount;
	private boolean enableChat;
	private List<String> supportFormat;

	private long expireInSeconds;
	private transient long expireTime;

	/**
	 * Builds a placeholder with only the two ids and a settings map whose displayName equals
	 * getFriendName's fallback, so the shown name is the same with or without settings.
	 */
	public static ChatFriend createUnknownFriend(String jalsariaUsrId, String receiverId) {
		ChatFriend friend = new ChatFriend();
		friend.receiverId = receiverId;
		friend.userId = jalsariaUsrId;
		friend.settings = new HashMap<String, Object>();
		friend.settings.put("displayName", "未知用户");
		return friend;
	}
	
	public String getFriendName() {
		String displayName = "未知用户";
		// Any non-null settings value is accepted and rendered with toString, so a numeric name
		// decoded from JSON still displays.
		if (settings != null && settings.get("displayName")  != null) {
			displayName = settings.get("displayName").toString();
		}
		return displayName;
	}
	
	public String getFriendAvatar() {
		String iconUrl = null;
		if (settings != null && settings.get("icon") != null) {
			iconUrl = settings.get("icon").toString();
		}
		return iconUrl;
	}
	
	/**
	 * A deadline more than ONE_DAY ahead counts as invalid, which catches a device clock set
	 * backwards. Example: expireTime = now + 2 days returns true, and an unset expireTime of 0
	 * also returns true.
	 */
	public boolean isExpired() {
		// We need to check whether time is valid.
		return System.currentTimeMillis() > expireTime || System.currentTimeMillis() + ONE_DAY < expireTime;
	}

	public String getLastDisplay(){
		// A missing last message and any unrecognised type both keep this default; the ad branch
		// appends the title from the message's content map.
		String last =  "无";
		if (lastMessage != null) {
			if ("text".equals(lastMessage.getType())) {
				last = lastMessage.getText();
			} else if ("image".equals(lastMessage.getType())) {
				last = "[图片]";
			} else if ("location".equals(lastMessage.getType())) {
				last = "[位置信息]";
			} else if ("ad".equals(lastMessage.getType())) {
				Map<String, Object> content = lastMessage.getContent();
				String title = (String) content.get("title");
				last = "[链接]" + title;
			} else if ("voice".equals(lastMessage.getType())) {
				last = "[语音信息]";
			}
		}
		return last;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPushSetting() {
		return pushSetting;
	}
	public void setPushSetting(String pushSetting) {
		this.pushSetting = pushSetting;
	}
	public long getLastChatTime() {
		return lastChatTime;
	}
	public void setLastChatTime(long lastChatTime) {
		this.lastChatTime = lastChatTime;
	}
	public Map<String, Object> getSettings() {
		return settings;
	}
	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}
	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public boolean isEnableChat() {
		return enableChat;
	}
	public void setEnableChat(boolean enableChat) {
		this.enableChat = enableChat;
	}

	public List<String> getSupportFormat() {
		return supportFormat;
	}
	public void setSupportFormat(List<String> supportFormat) {
		this.supportFormat = supportFormat;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAnonymousId() {
		return anonymousId;
	}

	public void setAnonymousId(String anonymousId) {
		this.anonymousId = anonymousId;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public ChatMessage getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(ChatMessage lastMessage) {
		this.lastMessage = lastMessage;
	}

	public long getExpireInSeconds() {
		return expireInSeconds;
	}

	public void setExpireInSeconds(long expireInSeconds) {
		this.expireInSeconds = expireInSeconds;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
}
