/*
 * Process-wide SQLite access for user records. getInstance lazily creates one instance, which
 * opens the database through the inner SQLiteOpenHelper that creates the USER table. queryUser
 * reads a user by username. updateUser upserts one, updating rows that match the name or inserting
 * a row when none do. Listeners can be registered and removed, and duplicates are rejected.
 */
package com.mj.userdistributed.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mj.userdistributed.User;

import java.util.ArrayList;
import java.util.List;

public class DBHelper {
	public static final int MESSAGE = 1;
	public static final int TABLE = 2;
	public static final String TABLE_USER = "USER";
	private List<DBListener> listeners;
	private static DBHelper helper = null;

	private SQLHelper sqlHelper;

	public static interface DBListener {
		public void onDataBaseChange(int type);
	}
	
	/**
	 * The first caller's Context builds the instance; contexts passed on later calls are ignored.
	 */
	public static DBHelper getInstance(Context mContext){
		if(helper == null){
			helper = new DBHelper(mContext);
		}
		return helper;
	}

	private DBHelper(Context mContext) {
		configDB(mContext);
		listeners = new ArrayList<DBListener>();
	}

	public void registerDBListener(DBListener listener) {
		// contains compares with equals, so the same listener is kept at most once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeDBListener(DBListener listener) {
		listeners.remove(listener);
	}

	private void configDB(Context mContext) {
		sqlHelper = new SQLHelper(mContext, "ZALLETIX_USER");

	}

	private class SQLHelper extends SQLiteOpenHelper {

		/**
		 * Version passed to SQLiteOpenHelper; raising it triggers onUpgrade on existing databases.
		 */
		private static final int VERSION = 1;

		public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public SQLHelper(Context context, String name, int version) {
			this(context, name, null, version);
		}

		public SQLHelper(Context context, String name) {
			this(context, name, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer sql = new StringBuffer();
			// _id is the autoincrement key; username carries no unique constraint, so several rows
			// may share a name.
			sql.append("CREATE TABLE IF NOT EXISTS ").append(DBHelper.TABLE_USER).append("(_id integer primary key autoincrement,")
					.append("userID").append(" varchar(50),")
					.append("username").append(" varchar(50),")
					.append("nickname").append(" varchar(50),")
					.append("avatar").append(" varchar(100),")
					.append("hashFingerPrint").append(" varchar(100),")
					.append("jabberID").append(" varchar(100),")
					.append("otherID").append(" varchar(100),")
					.append("modifyTime integer DEFAULT 0)");
			db.execSQL(sql.toString());
			sql.setLength(0);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping and rebuilding the table means all stored users are lost on a version
			// change.
			db.execSQL("DROP TABLE IF EXISTS "+DBHelper.TABLE_USER);
			onCreate(db);
		}

	}
	
	
	public User queryUser(String userName){
		User user = null;
		String sql = "select userID,nickname,avatar from USER where username = ?";
		Cursor cursor = null;
		try {
			cursor = this.sqlHelper.getReadableDatabase().rawQuery(sql, new String[]{userName});
			// Only the first matching row is read; with no match, user stays null.
			if (cursor.moveToFirst()) {
				user = new User();
				user.setUserName(userName);
				user.setId(cursor.getString(cursor.getColumnIndex("userID")));
				user.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
				user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The cursor is closed even on failure; it is still null if rawQuery threw.
			if(cursor != null){
				cursor.close();
			}
		}
		
		return user;
	}
	
	public boolean updateUser(User user){
		SQLiteDatabase sqlDB = this.sqlHelper.getWritableDatabase();
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("userID",user.getId());
		// the username column is needed so an inserted row can be found again by queryUser
		localContentValues.put("username",user.getUserName());
        localContentValues.put("nickname",user.getNickName());
        localContentValues.put("avatar",user.getAvatar());
		// Stamped with the current epoch milliseconds on every write.
		localContentValues.put("modifyTime", Long.valueOf(System.currentTimeMillis()));
		// Update by username first; a name not yet stored updates 0 rows and so falls through to
		// the insert.
		int num = sqlDB.update(DBHelper.TABLE_USER, localContentValues, "username = ?", new String[]{user.getUserName()});
		if(num < 1){
			sqlDB.insert(DBHelper.TABLE_USER, null, localContentValues);
		}
		// Reports true whether the update or the insert path ran.
		return true;
	}
}
