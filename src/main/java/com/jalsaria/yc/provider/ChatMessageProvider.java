/*
 * Stores chat messages in the chat_message table and maps them to and from ChatMessage. Rows are
 * written by ChatMessage2ContentValue and read by fromCursor, whose offset form lets
 * ChatFriendsProvider decode message columns appended after its own. Messages are selected by
 * fromId/toId pairs and updated by guid. getMessageList pages through a two-way conversation, and
 * insertMessages batches inserts in one transaction. Each database method gets and releases the
 * database through SubscriptionDatabaseOpenHelper and catches exceptions.
 */
package com.jalsaria.yc.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.data.ChatMessage;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatMessageProvider extends DbProvider {

	public ChatMessageProvider(Context ctx) {
		super(ctx);
	}

	@Override
	public String getTableName(){
		return "chat_message";
	}

	/**
	 * Marks one direction only: messages sent from fromId to toId, such as a friend's messages to
	 * the current user. Messages going the other way are untouched.
	 */
	public void setAllMessagesReaded(String fromId, String toId) {

		SQLiteDatabase db = null;
		try {
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(
					true);
			String setReadSQl = "update chat_message set read = 1 where (fromId = ? and toId = ?)";
			db.execSQL(setReadSQl, new Object[]{String.valueOf(fromId), String.valueOf(toId)});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(
					db);
		}
	}
	

	/**
	 * Rewrites both the sender and recipient columns so a user's messages move to the new id. The
	 * two updates run as separate statements outside a transaction, so if the second throws, the
	 * first stays applied.
	 */
	public void changeMessageUserId(String oldUserId, String newUserId){
		if (TextUtils.isEmpty(oldUserId) || TextUtils.isEmpty(newUserId)){
			return;
		}
		SQLiteDatabase db = null;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(false);
			String updateFromSQL = "update chat_message set fromId = ? where fromId = ?";
			String updateToSQL = "update chat_message set toId = ? where toId = ?";

			db.execSQL(updateFromSQL, new Object[]{newUserId, oldUserId});
			db.execSQL(updateToSQL, new Object[]{newUserId, oldUserId});
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}
	}

	public List<ChatMessage> getMessageList(String fromId, String toId, int from, int size) {
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {

			// Example: with from = 20 and size = 20, the inner query skips the 20 newest messages
			// and takes the next 20; the outer query returns those oldest first. size and from are
			// concatenated into the SQL as ints, while the ids are bound both ways round so
			// messages in either direction match.
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(false);
			// newest page first, then re-sorted ascending by id
			cur = db
					.rawQuery(
							"SELECT * from ("
									+ "SELECT id, guid, type, fromId, toId, timestamp, content, status, read, object "
									+ " from chat_message where (fromId = ? and  toId = ?) or (fromId=? and toId=?) "
									+ " order by id desc"
									+ " limit " + size + " offset "
									+ from + ")" + " order by id",
							new String[]{String.valueOf(fromId), String.valueOf(toId),
									String.valueOf(toId), String.valueOf(fromId)});
			while(cur.moveToNext()){
				result.add(fromCursor(cur));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in finally so it is released even if reading a row throws.
			if (cur != null) {
				cur.close();
			}
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(
					db);
		}
		return result;

	}
	

	public boolean insertMessage(ChatMessage message){

		List<ChatMessage> list = new ArrayList<ChatMessage>();
		list.add(message);
		// True only if exactly one row was inserted; a failed insert or an exception gives 0.
		return 1 == insertMessages(list);
	}

	/**
	 * Returns how many rows were inserted. db.insert returns -1 on failure, so only positive row
	 * ids are counted. All inserts share one transaction, so an exception rolls them all back and
	 * gives 0.
	 */
	public int insertMessages(List<ChatMessage> messages){
		int result = 0;
		SQLiteDatabase db = null;
		try{

			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(true);
			db.beginTransaction();
			long response = 0;
			for (ChatMessage message : messages) {

				response = db.insert("chat_message", null,
						ChatMessage2ContentValue(message));
				// A row that fails with -1 is just left uncounted; it does not abort the
				// transaction, so the other rows still commit.
				if (0 < response) {
					result++;
				}
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e){
			result = 0;
			e.printStackTrace();
		}
		finally {
			// endTransaction commits only when setTransactionSuccessful was reached; otherwise it
			// rolls back.
			if (null != db) {
				db.endTransaction();
			}

			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}

		return result;
	}

	public boolean updateMessage(ChatMessage message){

		SQLiteDatabase db = null;
		int affectedRows = -1;
		try{
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(true);
			String whereClause =  "guid=?";
			String[] whereArgs = new String[]{String.valueOf(message.getGuid())};
			ContentValues value = ChatMessage2ContentValue(message);
			// read is dropped so rewriting a message never resets a read flag set by
			// updateReadStatus or setAllMessagesReaded.
			value.remove("read");
			affectedRows = db.update("chat_message",
					value, whereClause, whereArgs);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		if (null != db) {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(db);
		}
		// True only if a row with this guid was updated; stays -1, and so false, when an exception
		// occurred.
		return affectedRows > 0;
	}

	public boolean updateReadStatus(ChatMessage message){
		SQLiteDatabase db = null;
		boolean res = true;
		try {
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(
					true);
			String setReadSQl = "update chat_message set read = 1 where (guid = ?)";
			db.execSQL(setReadSQl, new Object[]{String.valueOf(message.getGuid())});
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		if (null != db) {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(
					db);
		}
		return res;
	}

	private static ContentValues ChatMessage2ContentValue(ChatMessage message) {
		ContentValues value = new ContentValues();
		if (null != message) {

			value.put("guid",
					message.getGuid() );
			value.put("type",
					message.getType());
			value.put("fromId",
					message.getFromId() );
			value.put("toId",
					message.getToId() );
			value.put("timestamp",
					message.getTimestamp() );
			value.put("content",
					IOUtil.obj2Json(message.getContent()));
			value.put("status",
					message.getStatus());
			value.put("read",
					message.isRead() ? 1 : 0);
			// object is written only when non-empty, so an update with a null or empty object
			// leaves the stored column as it was.
			if (null != message.getObject() && !message.getObject().isEmpty()) {
				value.put("object",
						IOUtil.obj2Json(message.getObject()));
			}
		}
		return value;
	}

	public static ChatMessage fromCursor(Cursor cursor) {
		return fromCursor(cursor, 0);
	}

	public static ChatMessage fromCursor(Cursor cursor, int offset) {

		ChatMessage message = new ChatMessage();
		// Reads ten columns starting at offset: id, guid, type, fromId, toId, timestamp, content,
		// status, read, object. Callers must select them in this order; ChatFriendsProvider passes
		// 7 to skip its friend columns.
		message.setId(cursor.getLong(offset + 0));
		message.setGuid(cursor.getString(offset + 1));
		message.setType(cursor.getString(offset + 2));
		message.setFromId(cursor.getString(offset + 3));
		message.setToId(cursor.getString(offset + 4));
		message.setTimestamp(cursor.getLong(offset + 5));
		message.setContent(IOUtil.json2Obj(cursor.getString(offset + 6),
				new TypeToken<Map<String, Object>>() {
				}));
		message.setStatus(cursor.getInt(offset + 7));
		// Only a stored 1 counts as read, matching the 1/0 written by ChatMessage2ContentValue.
		message.setRead(cursor.getInt(offset + 8) == 1);
		message.setObject(IOUtil.json2Obj(cursor.getString(offset + 9),
				new TypeToken<Map<String, Object>>() {
				}));
		return message;
	}
}
