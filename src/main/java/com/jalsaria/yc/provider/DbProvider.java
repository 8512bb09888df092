/*
 * Base for table providers: subclasses name their table, and clear deletes every row of it through
 * SubscriptionDatabaseOpenHelper, printing and swallowing any exception.
 */
package com.jalsaria.yc.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbProvider {

	protected Context context;

	public DbProvider(Context context) {
		this.context = context;
	}

	public abstract String getTableName();

	public void clear(){
		SQLiteDatabase db = null;
		try {
			db = SubscriptionDatabaseOpenHelper.getInstance(context).getDatabase(
					false);
			db.delete(getTableName(), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SubscriptionDatabaseOpenHelper.getInstance(context).closeDatabase(
					db);
		}
	}
}
