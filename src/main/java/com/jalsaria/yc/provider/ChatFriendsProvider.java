/*
 * Reads and writes the chat_friends table, one row per chat partner keyed by receiverId. Every
 * read shares a seven-column layout (six friend fields plus an unread-count slot) decoded by
 * fromCursor. The list queries left-join chat_message on messages in either direction between the
 * current user and each friend, then append ten message columns that fromCursorIncludeLastMessage
 * hands to ChatMessageProvider.fromCursor at offset 7. Writes map a ChatFriend through
 * ChatFriend2ContentValue. Each database method gets the database from
 * SubscriptionDatabaseOpenHelper, releases it in finally, and prints and swallows exceptions.
 */
package com.jalsaria.yc.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.data.ChatFriend;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatFriendsProvider extends DbProvider {

	public ChatFriendsProvider(Context ctx) {
		super(ctx);
	}

	@Override
	public String getTableName(){
		return "chat_friends";
	}

	public ChatFriend getTotalMessageInfo(String curMyId) {

		ChatFriend result = null;
		// An empty id returns null without touching the database.
		if (TextUtils.isEmpty(curMyId)) {
			return result;
		}
		SQLiteDatabase db = null;
		try {
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(
					false);
			// With no GROUP BY, the sum and max fold every joined row into one row. Column 6
			// becomes the unread count over all friends, and SQLite takes the bare columns from
			// the row holding max(m.id). The friend and message returned are therefore those of
			// the newest message overall.
			Cursor cur = db.rawQuery("SELECT f.receiverId, f.type, f.pushSetting, f.lastChatTime, f.settings, f.expireTime, "
					+ "sum(case when m.read = 0 and m.fromId = f.receiverId then 1 else 0 end), "
					+ "m.id, m.guid, m.type, m.fromId, m.toId, m.timestamp, m.content, m.status, m.read, m.object, max(m.id) "
					+ "from chat_friends f left join chat_message m on (m.fromId = f.receiverId and m.toId = ?) "
					+ "OR (m.fromId = ? and m.toId = f.receiverId)  where 1 = 1  order by m.id DESC ",
					new String[]{curMyId, curMyId});
			// An aggregate without GROUP BY yields a single row, so the loop body runs once.
			while (cur.moveToNext()) {
				result = fromCursorIncludeLastMessage(cur);

				break;
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(
					db);
		}
		return result;
	}
	

	public List<ChatFriend> getFriendList(String curMyId, boolean showBlackList){

		List<ChatFriend> result = new ArrayList<ChatFriend>();
		if (TextUtils.isEmpty(curMyId)){
			return result;
		}
		SQLiteDatabase db = null;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(false);
			// GROUP BY receiverId gives one row per friend. The sum counts that friend's messages
			// to the user with read = 0, so messages the user sent never count. max(m.id) makes
			// the message columns those of the newest message in either direction. Ordering by
			// m.id DESC puts recent conversations first; friends with no messages have a NULL
			// m.id, which SQLite sorts last in descending order.
			Cursor cur = db.rawQuery("SELECT f.receiverId, f.type, f.pushSetting, f.lastChatTime, f.settings, f.expireTime, "
					+ "sum(case when m.read = 0 and m.fromId = f.receiverId then 1 else 0 end), "
					+ "m.id, m.guid, m.type, m.fromId, m.toId, m.timestamp, m.content, m.status, m.read, m.object, max(m.id) "
					+ "from chat_friends f left join chat_message m on (m.fromId = f.receiverId and m.toId = ?) "
					+ "OR (m.fromId = ? and m.toId = f.receiverId)  where 1 = 1  group by f.receiverId  order by m.id DESC ",
					new String[]{curMyId, curMyId});
			while (cur.moveToNext()) {
				ChatFriend friend = fromCursorIncludeLastMessage(cur);
				result.add(friend);
			}
			cur.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}

		return result;
	}
	

	public ChatFriend findFriendByReceiverId(String receiverId){
		ChatFriend chatFriend = null;
		SQLiteDatabase db = null;
		try{

			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(false);
			// The constant 1 fills column 6 so the shared fromCursor layout can be reused; a
			// friend found here always reports an unread count of 1, not a real count.
			Cursor cur = db.rawQuery("SELECT receiverId, type, pushSetting, lastChatTime, settings, expireTime, 1 "
							+ " from chat_friends where receiverId = ? limit 1",
							new String[]{String.valueOf(receiverId)});
			while (cur.moveToNext()){
				chatFriend = fromCursor(cur);
				break;
			}
			cur.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}

		return chatFriend;
	}
	

	/**
	 * Matches on jalsariaUsrId, which ChatFriend2ContentValue fills from getUserId().
	 */
	public ChatFriend findFriendByJalsariaUsrId(String jalsariaUsrId){
		ChatFriend chatFriend = null;
		SQLiteDatabase db = null;
		try{

			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(false);
			// Same seven-column layout and constant unread slot as findFriendByReceiverId, matched
			// on a different column.
			Cursor cur = db.rawQuery("SELECT receiverId, type, pushSetting, lastChatTime, settings, expireTime, 1 "
							+ " from chat_friends where jalsariaUsrId = ? limit 1",
							new String[]{String.valueOf(jalsariaUsrId)});
			while (cur.moveToNext()){
				chatFriend = fromCursor(cur);
				break;
			}
			cur.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}

		return chatFriend;
	}
	

	public boolean insertFriend(ChatFriend chatFriend){
		SQLiteDatabase db = null;
		boolean result = true;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(true);
			// insertOrThrow raises on any failed insert, and the catch turns that into false.
			db.insertOrThrow("chat_friends", null, ChatFriend2ContentValue(chatFriend));
		}
		catch (Exception e){
			result = false;
			e.printStackTrace();
		}
		finally {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}
		return result;
	}

	public boolean insertOrUpdateFriend(ChatFriend chatFriend){
		SQLiteDatabase db = null;
		boolean result = true;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(true);
			Cursor cur = db.rawQuery("SELECT receiverId, type, pushSetting, lastChatTime, settings, expireTime, 1 "
					+ " from chat_friends where receiverId = ? limit 1",
					new String[]{String.valueOf(chatFriend.getReceiverId())});
			// Only the row count matters here; the selected columns are never read.
			boolean existed = cur.getCount() > 0;
			cur.close();
			if (existed){
				// The update's affected-row count is not checked, so this branch returns true
				// unless it throws.
				db.update("chat_friends",
						ChatFriend2ContentValue(chatFriend),
						"receiverId=?", new String[]{String.valueOf(chatFriend.getReceiverId())});
			}
			else {
				// Unlike insertFriend, plain insert reports failure with -1 instead of throwing.
				result = -1 != db.insert("chat_friends", null, ChatFriend2ContentValue(chatFriend));
			}
		}
		catch (Exception e){
			result = false;
			e.printStackTrace();
		}
		finally {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}
		return result;
	}

	public boolean updateFriend(ChatFriend chatFriend){
		SQLiteDatabase db = null;
		boolean result = true;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(true);
			// Matches by receiverId; returns true even when no row matched, since the affected
			// count is ignored.
			db.update("chat_friends",
					ChatFriend2ContentValue(chatFriend),
					"receiverId=?", new String[]{String.valueOf(chatFriend.getReceiverId())});
		}
		catch (Exception e){
			result = false;
			e.printStackTrace();
		}
		finally {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}
		return result;
	}

	public void deleteFriend(ChatFriend chatFriend){
		SQLiteDatabase db = null;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(true);
			db.delete("chat_friends", "receiverId=?",
					new String[]{String.valueOf(chatFriend.getReceiverId())});
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}
	}

	/**
	 * The insert and the delete run in separate calls with no transaction between them. The old
	 * row is deleted only once the new one is written, so a failed insert keeps it.
	 */
	public void changeFriendId(ChatFriend oldFriend, ChatFriend newFriend){
		if (insertOrUpdateFriend(newFriend)) {
			deleteFriend(oldFriend);
		}
	}

	private static ContentValues ChatFriend2ContentValue(ChatFriend friend) {
		ContentValues value = new ContentValues();
		// A null friend yields empty ContentValues.
		if (null != friend) {
			value.put("receiverId",
					friend.getReceiverId());
			// jalsariaUsrId is written here but never read back by fromCursor; only
			// findFriendByJalsariaUsrId filters on it.
			value.put("jalsariaUsrId",
					friend.getUserId());
			value.put("type",
					friend.getType());
			value.put("pushSetting",
					friend.getPushSetting());
			value.put("lastChatTime",
					friend.getLastChatTime());
			// The settings map is stored as JSON text and parsed back in fromCursor with a
			// Map<String, Object> type token.
			value.put("settings",
					IOUtil.obj2Json(friend.getSettings()));
			value.put("expireTime",
					friend.getExpireTime());
		}
		return value;
	}

	private static ChatFriend fromCursor(Cursor cursor) {
		// Relies on column order 0 receiverId, 1 type, 2 pushSetting, 3 lastChatTime, 4 settings,
		// 5 expireTime, 6 unread count; every SELECT in this class keeps that order.
		ChatFriend result = new ChatFriend();
		result.setReceiverId(cursor.getString(0));
		result.setType(cursor.getString(1));
		result.setPushSetting(cursor.getString(2));
		result.setLastChatTime(cursor.getLong(3));
		result.setSettings(IOUtil.json2Obj(cursor.getString(4),
				new TypeToken<Map<String, Object>>() {
				}));
		result.setExpireTime(cursor.getLong(5));
		result.setUnReadCount(cursor.getInt(6));
		return result;
	}

	// message columns follow the seven friend columns
	private static ChatFriend fromCursorIncludeLastMessage(Cursor cursor) {
		ChatFriend result = fromCursor(cursor);
		ChatMessage lastMsg = ChatMessageProvider.fromCursor(cursor, 7);
		// An id of 0 is taken to mean no message, as for a friend whose left join found no rows,
		// so lastMessage is then left unset.
		if (null != lastMsg && 0 != lastMsg.getId()) {
			result.setLastMessage(lastMsg);
		}
		return result;
	}
}
