/*
 * Builds each kind of chat message through a factory that starts from make. make fills a fresh
 * guid, both ids, a seconds timestamp and two empty maps. Each kind puts its own keys in content:
 * text, voice duration, image width and height, location lat, lon and text, or action. Readers
 * fetch those keys through getStringValueByKey and getIntValueByKey. For text, the local object
 * map is the fallback. object is transient, so both Java serialization and Gson skip it.
 */
package com.jalsaria.yc.chat.data;

import com.jalsaria.sdk.data.Ad;
import com.jalsaria.util.IOUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One chat message. content is what is sent to the peer; object holds what only this device knows,
 * such as the local file of a picture or a recording, and is never sent. The timestamp is in
 * seconds. status: 0 sending, 1 sent, 2 failed, 3 voice played.
 */
public class ChatMessage {

    /**
     * Action names, carried in an action message's content under the key action.
     */
    public static class Action {
        public static final String ShutUp = "shutUp";
    }

    /**
     * Stays 0 until setId, since make never assigns it.
     */
    private long id;
    /**
     * A new random UUID for each built message, so two messages with equal text and time still
     * differ.
     */
    private String guid;
    private String type;
    private String fromId;
    private String toId;
    private long timestamp;
    private Map<String, Object> content;
    private int status;
    private boolean read;
    /**
     * May be null after Gson decoding, since Gson skips transient fields. The readers below check
     * for null, and setLocalImagePath recreates the map.
     */
    private transient Map<String, Object> object;

    /**
     * Every factory starts here. Dividing milliseconds by 1000 truncates, so 1500 ms after a
     * second boundary still gives that second.
     */
    private static ChatMessage make(String type, String from, String to) {
        ChatMessage message = new ChatMessage();
        message.guid = UUID.randomUUID().toString();
        message.type = type;
        message.fromId = from;
        message.toId = to;
        message.timestamp = System.currentTimeMillis() / 1000;
        message.content = new HashMap<String, Object>();
        message.object = new HashMap<String, Object>();
        return message;
    }

    public static ChatMessage makeStringMsg(String text, String from, String to) {
        ChatMessage message = make("text", from, to);
        message.content.put("text", text);
        return message;
    }

    public static ChatMessage makeVoiceMsg(long duration, String path, String from, String to) {
        ChatMessage message = make("voice", from, to);
        // duration is stored as a Long, which getIntValueByKey still reads as a Number. The local
        // path goes only into object.
        message.content.put("duration", duration);
        message.object.put("path", path);
        return message;
    }

    /**
     * size holds the picture's width and height.
     */
    public static ChatMessage makeImageMsg(int[] size, String path, String from, String to) {
        // size needs at least two entries, width first. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        ChatMessage message = make("image", from, to);
        message.content.put("width", size[0]);
        message.content.put("height", size[1]);
        message.object.put("path", path);
        return message;
    }

    public static ChatMessage makeLocationMsg(BXLocation location, String from, String to) {
        ChatMessage message = make("location", from, to);
        // Coordinates are stored as text, so getIntValueByKey gives 0 for them while
        // getStringValueByKey returns them.
        message.content.put("lat", String.valueOf(location.getLatitude()));
        message.content.put("lon", String.valueOf(location.getLongitude()));
        message.content.put("text", location.getAddress());
        return message;
    }

    public static ChatMessage makeActionMessage(String action, String from, String to) {
        ChatMessage message = make("action", from, to);
        message.content.put("action", action);
        return message;
    }

    public static ChatMessage makeStatusMessage(String statusText, String from, String to) {
        ChatMessage message = make("status", from, to);
        message.content.put("text", statusText);
        return message;
    }

    public static ChatMessage makeFriendIdChangeStatus(ChatFriend oldFriend, ChatFriend newFriend, String to) {
        // The text names both friends and goes out as if from the new friend's receiver id.
        return makeStatusMessage(oldFriend.getFriendName() + "的聊天身份已更换为" + newFriend.getFriendName(),
                newFriend.getReceiverId(), to);
    }

    /**
     * The value under key in the content, else in the local object map, as text; null when absent.
     */
    public String getStringValueByKey(String key) {
        // content takes precedence: a key found in both maps returns the content value.
        Object value = content != null ? content.get(key) : null;
        if (value == null && object != null) {
            value = object.get(key);
        }
        return value == null ? null : value.toString();
    }

    /**
     * 0 when absent or not a number.
     */
    public int getIntValueByKey(String key) {
        // Reads content only. After a Gson round trip, numbers come back as Double and intValue
        // truncates them, so 320.0 gives 320.
        Object value = content != null ? content.get(key) : null;
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getText() {
        return getStringValueByKey("text");
    }

    public String getStatusText() {
        // Status messages keep their text under the same text key, so this returns the same value
        // as getText.
        return getStringValueByKey("text");
    }

    public int getWidth() {
        return getIntValueByKey("width");
    }

    public int getHeight() {
        return getIntValueByKey("height");
    }

    /**
     * The picture's or the recording's address on the server.
     */
    public String getUrl() {
        // None of the factories here set url, so it is present only when content is filled from
        // elsewhere.
        return content != null && content.get("url") != null ? content.get("url").toString() : null;
    }

    public String getRemoteVoicePath() {
        // Voice and image messages share the url key.
        return getUrl();
    }

    public String getLocalImagePath() {
        // Images and voice recordings share the path key in object, so getLocalVoicePath returns
        // this same value.
        return object != null && object.get("path") != null ? object.get("path").toString() : null;
    }

    public void setLocalImagePath(String path) {
        // object may be null after decoding, so it is created on demand.
        if (object == null) {
            object = new HashMap<String, Object>();
        }
        object.put("path", path);
    }

    public String getLocalVoicePath() {
        return getLocalImagePath();
    }

    /**
     * The ad an "ad" message is about, from its content; null for other messages.
     */
    public Ad getAd() {
        // Round-trips content through JSON so Gson maps its keys onto Ad's fields. For example,
        // title and images fill those fields, and keys Ad lacks are dropped.
        return "ad".equals(type) ? IOUtil.json2Obj(IOUtil.obj2Json(content), Ad.class) : null;
    }

    /**
     * One line for a notification or a contact list.
     */
    public String getDisplay() {
        // A throwaway ChatFriend holds this message, so the line matches the text a ChatFriend
        // gives for its last message.
        ChatFriend holder = new ChatFriend();
        holder.setLastMessage(this);
        return holder.getLastDisplay();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Map<String, Object> getObject() {
        return object;
    }

    public void setObject(Map<String, Object> object) {
        this.object = object;
    }
}
