/*
 * Stores subscription entries in a local SQLite database and maps them to and from
 * SubscriptionItem objects. The same database also defines chat message and chat friend tables.
 * Every public operation brackets its work with getDatabase and closeDatabase, which act as a gate
 * so that only one caller at a time holds the connection. Cloud entries are kept in step by
 * refreshLocalSubscription: it updates or inserts rows by their unique hash and removes cloud rows
 * the server no longer lists. Local entries are added, updated and deleted through their own
 * paths, and listings read rows back in Field order through fromCursor.
 */
package com.jalsaria.yc.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.jalsaria.sdk.data.Ad;
import com.jalsaria.util.IOUtil;
import com.jalsaria.yc.chat.data.SubscriptionItem;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Single shared helper reached through getInstance, so every caller goes through the same gate.
 */
public class SubscriptionDatabaseOpenHelper extends SQLiteOpenHelper{
	
    private static SubscriptionDatabaseOpenHelper helper;
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "jalsaria.db";
	/**
	 * Starts open; getDatabase closes it and closeDatabase reopens it, so each getDatabase must be
	 * followed by exactly one closeDatabase or the next caller waits for ever.
	 */
	private ConditionVariable lock;

	private static final String SUBSCRIPTION_TABLE = "subscription";
	/**
	 * Column order here follows the Field enum, and getSelectFields and fromCursor rely on that
	 * same order for their column indices; hash is UNIQUE, so inserting an existing hash fails.
	 */
	private static String subscription = "CREATE TABLE IF NOT EXISTS " + SUBSCRIPTION_TABLE + "(" + 
			  Field.Id.getValue() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			  Field.QueryId.getValue() + " VARCHAR, " +		//广告id
			  Field.Query.getValue() + " VARCHAR, " +		//广告query
			  Field.Hash.getValue() + " VARCHAR UNIQUE, " +		//广告hash
			  Field.Title.getValue() + " VARCHAR, " +		//消息标题
			  Field.SubTitles.getValue() + " VARCHAR, " +	//消息正文
			  Field.Image.getValue() + " VARCHAR, " +		//广告图片地址，多个以逗号分隔
			  Field.UpdatedTime.getValue() + " LONG DEFAULT 0, " +	//设置此秘书最后更新时间
			  Field.Status.getValue() + " INT DEFAULT 0, " +	//0表示可用，1表示已删除
			  Field.Unread.getValue() + " INT DEFAULT 0, " + 	//小红点
			  Field.AllowRemove.getValue() + " INT DEFAULT 1, " +		//该小秘书能否被删除
			  Field.FallbackUrl.getValue() + " VARCHAR, " +		//网页版链接
			  Field.ClickAction.getValue() + " VARCHAR, " + 	//点击动作，Json
			  Field.IOSQuery.getValue() + " VARCHAR, " +
			  Field.IsLocal.getValue() + " INT DEFAULT 0, " +	//是否本地小秘书
			  Field.LastAccessTime.getValue() + " LONG DEFAULT 0, " +	//上次使用的时间
			  Field.ListingType.getValue() + " VARCHAR, " +
			  Field.EXTRA.getValue() + " VARCHAR, " + //额外信息，Json
			  Field.SORT.getValue() +" INT DEFAULT 0, "+//固定的sort位置
			  Field.TYPE.getValue()+ " VARCHAR"+	//类型
			  ", "+Field.CONFIG.getValue()+" VARCHAR"+//额外配置信息 Json
			  ", "+Field.LOCAL_SORT.getValue()+" INT DEFAULT 0"+//本地排序
			  ", "+Field.BAK1.getValue()+" VARCHAR"+//备用字段1
			  ", "+Field.BAK2.getValue()+" VARCHAR"+//备用字段2
			  ", "+Field.BAK3.getValue()+" VARCHAR"+//备用字段3
			  " ) ";
	/**
	 * Chat message rows, keyed by a unique non-null guid; this table is only created here.
	 */
	private static final String CHAT_MESSAGE_TABLE = "chat_message";
	private static String chatMessage = "CREATE TABLE IF NOT EXISTS " + CHAT_MESSAGE_TABLE + "("
			+"id INTEGER primary key"
			+" AUTOINCREMENT,"
			+" guid varchar"
			+" UNIQUE not null,"
			+" type varchar"
			+" not null,"
			+" fromId varchar,"
			+" toId varchar,"
			+" timestamp long,"
			+" content varchar,"
			+" status int,"
			+" read int,"
			+" object varchar)";

	private static final String CHAT_FRIENDS_TABLE = "chat_friends";
	/**
	 * Chat contacts keyed by receiverId; this table is also only created here.
	 */
	private static String chatFriends = "CREATE TABLE IF NOT EXISTS " + CHAT_FRIENDS_TABLE + "("
			+"receiverId varchar"
			+" primary key"
			+" not null,"
			+" jalsariaUsrId varchar,"
			+"type varchar,"
			+" pushSetting varchar,"
			+" lastChatTime long,"
			+" settings varchar,"
			+" expireTime long)";
	/**
	 * True until the first successful open, which also re-runs createTable so the tables exist
	 * even when the database file already existed.
	 */
	private boolean firstOpen = true;
	
	/**
	 * Synchronized so that concurrent first calls cannot build two helpers with two separate
	 * gates.
	 */
	public static synchronized SubscriptionDatabaseOpenHelper getInstance(Context context) {
		if (helper == null) {
			helper = new SubscriptionDatabaseOpenHelper(context);
		}
		return helper;
	}
	
	private SubscriptionDatabaseOpenHelper(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
        // Created open so that the first getDatabase does not block.
        lock = new ConditionVariable(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		this.createTable(db);
	}

    /**
     * Each statement uses IF NOT EXISTS, so running it again on an existing database leaves
     * current rows in place.
     */
    private static void createTable(SQLiteDatabase database){
        database.execSQL(subscription);
        database.execSQL(chatMessage);
        database.execSQL(chatFriends);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The step from version 1 to 2 adds the six newer subscription columns inside one
		// transaction; any other version pair drops the subscription table and rebuilds it.
		if(1==oldVersion && 2==newVersion){
			try{
                db.beginTransaction();
				db.execSQL("ALTER TABLE "+SUBSCRIPTION_TABLE+" ADD COLUMN "+Field.TYPE+" VARCHAR");
				db.execSQL("ALTER TABLE "+SUBSCRIPTION_TABLE+" ADD COLUMN "+Field.CONFIG+" VARCHAR");
				db.execSQL("ALTER TABLE "+SUBSCRIPTION_TABLE+" ADD COLUMN "+Field.LOCAL_SORT+" INT DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+SUBSCRIPTION_TABLE+" ADD COLUMN "+Field.BAK1+" VARCHAR");
				db.execSQL("ALTER TABLE "+SUBSCRIPTION_TABLE+" ADD COLUMN "+Field.BAK2+" VARCHAR");
				db.execSQL("ALTER TABLE "+SUBSCRIPTION_TABLE+" ADD COLUMN "+Field.BAK3+" VARCHAR");
				db.setTransactionSuccessful();
			}catch(Exception e){
                // The finally block still runs endTransaction, and because
                // setTransactionSuccessful was not reached, the added columns are rolled back.
                return;
            }finally{
                db.endTransaction();
            }
		}else{
			// Only the subscription table is dropped; createTable then leaves the chat tables as
			// they are because of IF NOT EXISTS.
			db.execSQL("DROP TABLE "+SUBSCRIPTION_TABLE);
			this.createTable(db);
		}
	}

	/**
	 * The writeable flag is ignored on the first call, which always opens for writing so it can
	 * run createTable.
	 */
	public SQLiteDatabase getDatabase(boolean writeable) {
		synchronized (lock) {
			// Waits until the previous holder has called closeDatabase, then closes the gate
			// behind this caller.
			lock.block();
			lock.close();
			
			SQLiteDatabase db;
			if (firstOpen) {
                db = getWritableDatabase();
                if (db != null) {
                	firstOpen = false;

                    // firstOpen is cleared only when a database was returned, so a failed first
                    // open is tried again on the next call.
                    createTable(db);
                }
			} else {
				if (writeable) {
					db = getWritableDatabase();
				} else {
					db = getReadableDatabase();
				}
			}

			return db;
		}
	}
	
	/**
	 * Reopens the gate even when db is null, so callers that failed before or during opening still
	 * release it in their finally blocks.
	 */
	public void closeDatabase(SQLiteDatabase db) {
		synchronized (lock) {
			if (db != null) {
				db.close();
			}
			lock.open();
		}
	}

    /**
     * Returns the method name at a fixed stack depth of 4, so the result depends on how deeply
     * this call is nested.
     */
    public static String getCallFunctionName() {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		return stackTraceElements[4].getMethodName();
	}

	/**
	 * Syncs the table to a server list: known hashes are updated, new ones are inserted as unread,
	 * and cloud rows missing from the list are deleted.
	 */
	public void refreshLocalSubscription(List<SubscriptionItem> items) {
		// Read before getDatabase, because getAllHashList takes the gate itself and would block
		// for ever if called while this method holds it.
		List<String> existHashList = getAllHashList();
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			StringBuffer validHash = new StringBuffer();
			
			for (SubscriptionItem item : items) {
				if (item == null) continue;
					
				item.setLocal(false);
				// The hash list includes rows marked deleted (status 1); the update leaves status
				// alone, so a removed cloud entry stays removed.
				if (existHashList.contains(item.getHash())) {	//无论有没被删除，先更新一下内容
					updateSingleSubscription(db, item);
				} else {
					// New rows are stored with unread = 1 and local = 0.
					item.setUnread(true);		//因为可能被删除了，所以这里需要再次设置一下
					ContentValues value = getContentValuesFrom(item);
					db.insertOrThrow(SUBSCRIPTION_TABLE, null, value);
				}
				
				// Builds a list such as ,'a','b' with single quotes doubled; substring(1) later
				// drops the leading comma.
				validHash.append(",");
				validHash.append("'" + String.valueOf(item.getHash()).replace("'", "''") + "'");
			}
			
			// When the input is empty or holds only nulls, nothing is deleted, so an empty server
			// list keeps every existing row.
			if (validHash.length() > 0) {
				db.execSQL("DELETE FROM " + SUBSCRIPTION_TABLE + 
						   " WHERE " + Field.Hash.getValue() + " NOT IN (" + validHash.substring(1) + ")" +
						   " AND " + Field.IsLocal.getValue() + " = 0");	//删除云端小秘书
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
	}

	/**
	 * Clears the unread mark and records the access time for the row with the item's hash; a null
	 * hash is matched as the text null.
	 */
	public void accessSubscription(SubscriptionItem item, long accessTime) {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			String sql = "update " + SUBSCRIPTION_TABLE + 
						 " set unread = 0, lastAccessTime = " + accessTime +
						 " where hash = '" + String.valueOf(item.getHash()).replace("'", "''") + "'";
			db.execSQL(sql);
 		} catch (Exception e) {
 			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}

	}
	
	/**
	 * Writes every mapped column from the item and adds local_sort, which getContentValuesFrom
	 * leaves out, so this is the path here that sets local_sort on an existing row.
	 */
	public void updateLocalSubscription(SubscriptionItem item) {
		if (item != null) {
			SQLiteDatabase db = null;
			try {
				db = getDatabase(true);
				ContentValues values = getContentValuesFrom(item);
				values.put(Field.LOCAL_SORT.getValue(), item.getLocal_sort());
				db.update(SUBSCRIPTION_TABLE, values, Field.Hash.getValue() + " = " + getSqlStr(item.getHash()), null);
		 	} catch (Exception e) {
		 		e.printStackTrace();
		 	} finally {
		 		closeDatabase(db);
			}
		}
	}
	

	/**
	 * Applies updateSingleSubscription to each item over one connection; the catch ends the loop
	 * at the first failure, and earlier updates stay written.
	 */
	public void updateSubscriptionList(List<SubscriptionItem> itemList) {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			
			for (SubscriptionItem item : itemList) {
				updateSingleSubscription(db, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
	 	}
	}
	
	/**
	 * SQLite evaluates each SET expression on the old row, so the unread case compares against the
	 * stored updatedTime before it is replaced: stored 100 and incoming 200 sets unread to 1,
	 * while incoming 100 keeps the current unread. Status and local_sort are not touched.
	 */
	private static void updateSingleSubscription(SQLiteDatabase db, SubscriptionItem item) {
		if (db == null || item == null) return;
		String sql = "update " + SUBSCRIPTION_TABLE +
				 " set title = " + getSqlStr(item.getTitle()) + "," +
				 " subTitles = " + getSqlStr(IOUtil.obj2Json(item.getSubTitles())) + "," +
				 " image = " + getSqlStr(listToString(item.getImages())) + "," +
						 " unread = (case when updatedTime < " + item.getUpdatedTime() + " then 1 else unread end)," +	//only mark unread when the record is newer
						 " updatedTime = " + item.getUpdatedTime() + "," +
						 " allowRemove = " + (item.isAllowRemove() ? 1 : 0) + "," +
						 " fallbackUrl = " + getSqlStr(item.getFallbackUrl()) + "," +	
				 " clickAction = " + getSqlStr(IOUtil.obj2Json(item.getClickAction())) + "," +
				 " local = 0, "+
				 " extra = " + getSqlStr(IOUtil.obj2Json(item.getExtra()))+","+
				 " sort = " + item.getSort()+
					 ", "+" type = "+getSqlStr(item.getType())+
				 ", "+" config = "+getSqlStr(IOUtil.obj2Json(item.getConfig() ) ) +
				 " where hash = " + getSqlStr(item.getHash());
		db.execSQL(sql);
	}
	
	/**
	 * Updates only subTitles and updatedTime of the row with the item's hash and ignores SQL
	 * errors; the unread mark stays unchanged.
	 */
	private void updateLocalRecord(SQLiteDatabase db, SubscriptionItem item) {
		if (db == null || item == null) return;
		String sql = "update " + SUBSCRIPTION_TABLE + 
					 " set subTitles = " + getSqlStr(IOUtil.obj2Json(item.getSubTitles())) +
					 ", updatedTime = " + item.getUpdatedTime() +
					 " where hash = " + getSqlStr(item.getHash());
		try{
			db.execSQL(sql);
		} catch (Exception e) {
			
		}

	}
	
	
	/**
	 * Null becomes the Java string null, which ends up as the SQL NULL literal when concatenated;
	 * O'Neil becomes 'O''Neil'.
	 */
	private static String getSqlStr(String str) {
		if (str == null) return null;
		return "'" + str.replace("'", "''") + "'";
	}

	/**
	 * Returns true only when a new row was inserted; an empty or null hash returns false without
	 * opening the database.
	 */
	public boolean insertSubscription(SubscriptionItem subscription) {
		if (subscription == null || TextUtils.isEmpty(subscription.getHash())) {
			return false;
		}
		SQLiteDatabase db = null;
		boolean result = false;
		try {
			db = getDatabase(true);
		
			// The hash is passed as a bind argument here, so no quoting is needed.
			Cursor c = db.rawQuery("SELECT " + Field.Hash.getValue() + " FROM " + SUBSCRIPTION_TABLE + " WHERE " + Field.Hash.getValue() + " = ?", new String[]{subscription.getHash()});
			if (c.getCount() == 0) {	//当前表中没有该条记录，直接插入
				c.close();
				ContentValues initialValues = getContentValuesFrom(subscription);
				db.insertOrThrow(SUBSCRIPTION_TABLE, null, initialValues);
				result = true;
			} else {
				//更新内容
				c.close();
				// An existing row keeps all its content and only takes the new lastAccessTime, and
				// the method returns false.
				String sql = "UPDATE " + SUBSCRIPTION_TABLE + 
							 " SET " + Field.LastAccessTime.getValue() + " = " + subscription.getLastAccessTime() +
							 " WHERE " + Field.Hash.getValue() + " = " + getSqlStr(subscription.getHash());
				db.execSQL(sql);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}	
		
		return result;
	}
	

	/**
	 * Maps an item to insert values; local_sort and the three bak columns are left out, so new
	 * rows get local_sort 0 and null bak values. The item's id is stored in the queryId column.
	 */
	private static ContentValues getContentValuesFrom(SubscriptionItem subscription) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(Field.QueryId.getValue(), subscription.getId());
		initialValues.put(Field.Hash.getValue(), subscription.getHash());
		initialValues.put(Field.Query.getValue(), subscription.getQuery());
		initialValues.put(Field.Title.getValue(), subscription.getTitle());
		initialValues.put(Field.SubTitles.getValue(), IOUtil.obj2Json(subscription.getSubTitles()));
		initialValues.put(Field.Image.getValue(), listToString(subscription.getImages()));
		initialValues.put(Field.UpdatedTime.getValue(), subscription.getUpdatedTime());
		initialValues.put(Field.Status.getValue(), subscription.getStatus());
		initialValues.put(Field.Unread.getValue(), subscription.isUnread() ? 1 : 0);
		initialValues.put(Field.AllowRemove.getValue(), subscription.isAllowRemove() ? 1 : 0);
		initialValues.put(Field.FallbackUrl.getValue(), subscription.getFallbackUrl());
		initialValues.put(Field.ClickAction.getValue(), IOUtil.obj2Json(subscription.getClickAction()));
		initialValues.put(Field.IOSQuery.getValue(), subscription.getIosQuery());
		initialValues.put(Field.IsLocal.getValue(), subscription.isLocal() ? 1 : 0);
		initialValues.put(Field.LastAccessTime.getValue(), subscription.getLastAccessTime());
		initialValues.put(Field.ListingType.getValue(), subscription.getListingType());
		initialValues.put(Field.EXTRA.getValue(), IOUtil.obj2Json(subscription.getExtra()));
		initialValues.put(Field.SORT.getValue(), subscription.getSort());
		initialValues.put(Field.TYPE.getValue(), subscription.getType());
		initialValues.put(Field.CONFIG.getValue(), IOUtil.obj2Json(subscription.getConfig()));
		
		return initialValues;
	}


	/**
	 * Cloud rows are only marked status 1, so refreshLocalSubscription still finds their hash and
	 * does not add them again; local rows are deleted outright.
	 */
	public void deleteSubscription(SubscriptionItem item) {
		
		SQLiteDatabase db = null;
		try {
			// A null item throws inside this try, and the exception is caught and printed.
			db = getDatabase(true);
			//云端小秘书将状态修改为删除
			db.execSQL("UPDATE " + SUBSCRIPTION_TABLE + 
					   " SET " + Field.Status.getValue() + " = 1" +
					   " WHERE " + Field.IsLocal.getValue() + " = 0 AND " +
					   Field.Hash.getValue() + " = ?", new String[]{item.getHash()});	
			
			//本地小秘书从数据库删除
			db.execSQL("DELETE FROM " + SUBSCRIPTION_TABLE + 
					   " WHERE " + Field.IsLocal.getValue() + " = 1 AND " + 
					   Field.Hash.getValue() + " = ?", new String[]{item.getHash()});
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
	}
	

	/**
	 * Deletes the listed hashes whatever their local or status values are; an empty or null list
	 * returns before the database is opened.
	 */
	public void deleteSubscriptionForced(List<SubscriptionItem> items) {
		if (items == null || items.size() == 0) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			// For hashes a and b, this yields ,'a','b', which becomes 'a','b' after the leading
			// comma is removed.
			String hashList = "";
			for (SubscriptionItem item : items) {
				hashList += ",'" + String.valueOf(item.getHash()).replace("'", "''") + "'";
			} 
			
			if (hashList.length() > 0)
				hashList = hashList.substring(1);
			db.execSQL("DELETE FROM " + SUBSCRIPTION_TABLE + 
					   " WHERE " + Field.Hash.getValue() + " IN (" + hashList + ")");
				
		}catch (Exception e) {
			e.printStackTrace();
		
		}finally {
			closeDatabase(db);
		}	
	}

	/**
	 * Lists the entries that are marked local and not deleted, in the order the query returns
	 * them.
	 */
	public List<SubscriptionItem> getLocalAddSubscriptionItems() {
		List<SubscriptionItem> itemList = new ArrayList<SubscriptionItem>();
		SQLiteDatabase db = null;
		try {
			db = getDatabase(false);
			Cursor cursor = db.rawQuery("SELECT " + getSelectFields() + 
										" FROM " + SUBSCRIPTION_TABLE +
										" WHERE " + Field.Status.getValue() + " =  0" +
										" and " + Field.IsLocal.getValue() + " = 1" , null);
			
			while(cursor.moveToNext()) {
				SubscriptionItem item = fromCursor(cursor);
				itemList.add(item);
			}
			cursor.close();
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		
		return itemList;	
	}
	
	/**
	 * 获取小秘书用户已经删除的项。
	 * @return 删除的小秘书列表
	 */
	public List<SubscriptionItem> getDeletedSubscriptionItems() {
		// Collects the rows with status 1, cloud and local alike, although local rows are normally
		// removed instead of marked.
		List<SubscriptionItem> itemList = new ArrayList<SubscriptionItem>();
		SQLiteDatabase db = null;
		try {
			db = getDatabase(false);
			final Cursor cursor = db.rawQuery("SELECT " + getSelectFields() +
					" FROM " + SUBSCRIPTION_TABLE +
					" WHERE " + Field.Status.getValue() + " = 1", null);
			while ( cursor.moveToNext() ) {
				SubscriptionItem item = fromCursor(cursor);
				itemList.add(item);
			}
			cursor.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			closeDatabase( db );
		}
		return itemList;
	}
	
	/**
	 * For the Field values in order, this yields id, queryId, …, bak3; substring(2) removes the
	 * leading comma and space.
	 */
	private static String getSelectFields() {
		StringBuffer fields = new StringBuffer();

		for (Field field : Field.values()) {
			fields.append(", ");
			fields.append(field.getValue());
		}
		
		return fields.substring(2);
	}

	/**
	 * Opens a read connection under the gate and returns every distinct hash, deleted rows
	 * included; on error it returns what was read so far.
	 */
	private List<String> getAllHashList() {
		List<String> hashList = new ArrayList<String>();
		
		SQLiteDatabase db = null;
		try {
			db = getDatabase(false);
			String sql = "SELECT DISTINCT hash from " + SUBSCRIPTION_TABLE;
			Cursor cursor = db.rawQuery(sql, null);
			
			while(cursor.moveToNext()) {
				hashList.add(cursor.getString(0));
			}
			
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		
		return hashList;	
	}

	/**
	 * Returns the first non-deleted row with this hash, or null when there is none or the query
	 * fails.
	 */
	public SubscriptionItem findSubscriptionByHash(String hash) {
		SQLiteDatabase db = null;
		SubscriptionItem item = null;
		
		try {
			db  = getDatabase(false);
			// Field.Hash is written through its enum name Hash here; SQLite matches column names
			// without regard to case.
			Cursor cursor = db.rawQuery("SELECT " + getSelectFields() +
										" FROM " + SUBSCRIPTION_TABLE +
										" WHERE " + Field.Status.getValue() + " = 0" +
										" and " + Field.Hash + " = '" + String.valueOf(hash).replace("'", "''") + "' limit 1", null);	//0代表可用
			
			if (cursor.moveToNext()) {
				item = fromCursor(cursor);
			}
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		
		return item;	
	}

	/**
	 * Returns non-deleted rows; a count of 0 or less adds no LIMIT and returns all of them.
	 */
	public List<SubscriptionItem> getValidSubscriptions(int nDisplayCount) {
		List<SubscriptionItem> itemList = new ArrayList<SubscriptionItem>();
		SQLiteDatabase db = null;

		try {
			// Rows are ordered by local_sort descending, then lastAccessTime descending, then
			// priority ascending, where sort 0 counts as 1000, so sort 5 comes before sort 0. Last
			// comes updatedTime descending; the extra priority column sits after the Field columns
			// and does not move fromCursor's indices.
			db  = getDatabase(false);
			//未删除的小秘书，按本地排序、访问时间、优先级、更新时间排列
			Cursor cursor = db.rawQuery("SELECT " +	getSelectFields () +
										 ",  (case sort when 0 then 1000 else sort end) as priority "+
										" FROM " + SUBSCRIPTION_TABLE +
										" WHERE " + Field.Status.getValue() + " = 0" +
										" ORDER BY local_sort desc," +
										Field.LastAccessTime.getValue() + " DESC" +
										","+"priority"+
										"," + Field.UpdatedTime.getValue() + " DESC" +
										(nDisplayCount > 0 ? (" LIMIT " + nDisplayCount) : ""), null);
			
			while(cursor.moveToNext()) {
				SubscriptionItem item = fromCursor(cursor);
				itemList.add(item);
			}
			
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase(db);
		}
		
		return itemList;	
	}
	
	/**
	 * 插入"我的收藏"本地小秘书。
	 */
	public void insertCollectRecord() {
		// insertSubscription adds this entry once; on later calls it only updates lastAccessTime
		// of the existing row.
		final SubscriptionItem item = SubscriptionUtil.constructEmptyItem(SubscriptionItem.SUB_TYPE_COLLECT);
		insertSubscription(item);
	}
	
	/**
	 * 插入"接打电话记录"本地小秘书。
	 */
	public void insertPhoneRecord() {
		final SubscriptionItem item = SubscriptionUtil.constructEmptyItem(SubscriptionItem.SUB_TYPE_PHONEHISTORY);
		insertSubscription(item);
	}
	
	/**
	 * 插入最近聊天本地小秘书。
	 */
	public void insertChatMessage() {
		final SubscriptionItem item = SubscriptionUtil.constructEmptyItem(SubscriptionItem.SUB_TYPE_CHAT);
		insertSubscription(item);
	}
	
	/**
	 * 更新subtitle
	 */
	public void updatePhoneRecordSubTitle(Ad ad) {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			// Builds a local item from the ad, and updateLocalRecord then writes only its
			// subTitles and updatedTime.
			SubscriptionItem local = SubscriptionUtil.constructLocalItemByAd(ad, SubscriptionItem.SUB_TYPE_PHONEHISTORY);
			updateLocalRecord(db, local);
		} catch (Exception e) {
			e.printStackTrace();
			} finally {
				closeDatabase(db);
			}
	}
	
	/**
	 * Same as updatePhoneRecordSubTitle, but for the collection entry.
	 */
	public void updateCollectRecordSubTitle(Ad ad) {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			SubscriptionItem local = SubscriptionUtil.constructLocalItemByAd(ad, SubscriptionItem.SUB_TYPE_COLLECT);
			updateLocalRecord(db, local);
		} catch (Exception e) {
			e.printStackTrace();
			} finally {
				closeDatabase(db);
			}
	}
	
	/**
	 * Refreshes the chat entry's subTitles and updatedTime from the given values.
	 */
	public void updateChatMessageSubTitle(long updatetime ,ArrayList<String> subTitles,boolean isChange) {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(true);
			SubscriptionItem local = SubscriptionUtil.constructLocalItem( updatetime , subTitles , SubscriptionItem.SUB_TYPE_CHAT , isChange );
			updateLocalRecord(db, local);
		} catch (Exception e) {
			e.printStackTrace();
			} finally {
				closeDatabase(db);
			}
	}

	/**
	 * A count of 0 means no limit.
	 */
	public List<SubscriptionItem> getValidSubscriptions() {
		
		return getValidSubscriptions(0);	//返回全部小秘书
	}
	

	/**
	 * Joins non-null strings with commas, so a, null and b give a,b; a null list, an empty list or
	 * a list of only nulls gives null.
	 */
	private static String listToString(List<String> list) {
		String str = null;
		
		if (list != null) {
			StringBuffer buffer = new StringBuffer();
			for (String string : list) {
				if (string != null) {
					buffer.append(",");
					buffer.append(string);
				}
			}
			// The buffer stays empty when every element was null, and the null result is then
			// stored as a NULL column.
			if (buffer.length() > 0) {
				str = buffer.substring(1);
			}
		}
		
		return str;
	}
	
	/**
	 * Reads columns 0 to 21 by position, so the cursor must start with getSelectFields' columns in
	 * Field order; the bak columns and any later columns are not read.
	 */
	public static SubscriptionItem fromCursor(Cursor cursor) {
		SubscriptionItem item = new SubscriptionItem();
		item.setId(cursor.getString(0));
		item.setQueryId(cursor.getString(1));
		item.setQuery(cursor.getString(2));
		item.setHash(cursor.getString(3));
		item.setTitle(cursor.getString(4));
		item.setSubTitles(IOUtil.json2Obj(cursor.getString(5), List.class));
		String encodedImages = cursor.getString(6);
		// A NULL image column gives an empty list; otherwise a,b gives the fixed-size list a and b
		// from Arrays.asList.
		item.setImages(encodedImages != null ? Arrays.asList(encodedImages.split(",")) : new ArrayList<String>());
		item.setUpdatedTime(cursor.getLong(7));
		item.setStatus(cursor.getInt(8));
		item.setUnread(cursor.getInt(9) == 1);
		item.setAllowRemove(cursor.getInt(10) == 1);
		item.setFallbackUrl(cursor.getString(11));
		item.setClickAction(IOUtil.json2Obj(cursor.getString(12), SubscriptionItem.ClickAction.class));
		item.setIosQuery(cursor.getString(13));
		item.setLocal(cursor.getInt(14) == 1);
		item.setLastAccessTime(cursor.getLong(15));
		item.setListingType(cursor.getString(16));
		item.setExtra(IOUtil.json2Obj(cursor.getString(17), new TypeToken<Map<String,Object>>(){}));
		item.setSort(cursor.getInt(18));
		item.setType(cursor.getString(19));
		item.setConfig(IOUtil.json2Obj(cursor.getString(20), new TypeToken<Map<String,Object>>(){}));
		// local_sort is read back here even though getContentValuesFrom never writes it.
		item.setLocal_sort(cursor.getInt(21));
		return item;
	}


	/**
	 * Declaration order defines column positions for getSelectFields and fromCursor, so inserting
	 * a constant before LOCAL_SORT moves every later index.
	 */
	private enum Field {
		Id("id"),
		QueryId("queryId"),
		Query("query"),
		Hash("hash"),
		Title("title"),
		SubTitles("subTitles"),
		Image("image"),
		UpdatedTime("updatedTime"),
		Status("status"),
		Unread("unread"),
		AllowRemove("allowRemove"),
		FallbackUrl("fallbackUrl"),
		ClickAction("clickAction"),
		IOSQuery("iosQuery"),
		IsLocal("local"),
		LastAccessTime("lastAccessTime"),
		ListingType("listingType"),
		EXTRA("extra"),
		SORT("sort"),
		TYPE("type"),//设置类型
		CONFIG("config"),//配置信息 作为扩展使用 Map
		LOCAL_SORT("local_sort"),//本地排序 =0是表示按照优先级方式，>0表示插入在最前面
		BAK1("bak1"),
		BAK2("bak2"),
		BAK3("bak3");
		
		/**
		 * The SQL column name, which may differ in case from the constant's name (for example
		 * IsLocal maps to local).
		 */
		private String value;			
		public String getValue() { return value; }
		Field(String value) {
			this.value = value;
		}
	}
}
