/*
 * Local SQLite helper whose schema is the six table definitions in TABLES: onCreate turns each
 * into a CREATE TABLE statement, and onUpgrade drops every table by name and recreates it, so any
 * version change discards all stored rows. Both database getters hand out one extra reference per
 * call.
 */
package com.syrivo.jump.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：用户、绳友、新的绳友、提醒、运动记录和发现（看看）六张表。
 */
public class JumpDB extends SQLiteOpenHelper {

	/**
	 * Each entry is a table name followed by its column list, so prefixing CREATE TABLE gives a
	 * full statement, and the text before the first '(' is the table name.
	 */
	private static final String[] TABLES = {
		"busi_user(user_key TEXT,user_id TEXT,user_name TEXT,password TEXT,create_date TEXT,edit_date TEXT,"
				+ "is_vail TEXT,sex TEXT,height TEXT,weight TEXT,brithday TEXT,touxiang TEXT,province TEXT,city TEXT)",
		"busi_friends(user_id TEXT,user_friend_key TEXT,user_friend_id TEXT,user_friend_name TEXT,"
				+ "user_friend_touxiang TEXT,user_friend_edit_date TEXT)",
		"busi_friend_tips(user_id TEXT,user_friend_id TEXT,user_friend_name TEXT,status TEXT,touxiang TEXT,edit_date TEXT)",
		"busi_plan_remind(user_id TEXT,remind_date TEXT,remind_time TEXT,edit_date TEXT)",
		"busi_sports(key TEXT,user_id TEXT,jump_type TEXT,jump_num INTEGER,calori INTEGER,jump_start_time TEXT,"
				+ "jump_end_time TEXT,create_time TEXT,create_date TEXT)",
		"busi_find(key TEXT,title TEXT,hind TEXT,srcfrom TEXT,type TEXT,zan TEXT,backmsg TEXT,titlepic TEXT,url TEXT,"
				+ "create_date TEXT,urltype TEXT,other1 TEXT)"
	};

	public JumpDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/** 每次取库都是一次自己的使用：调用方的 close() 只结束这一次，别的线程手里的库照常可用 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		// This reference pairs with the caller's own close(); a caller that never closes leaves
		// its reference held.
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// For example "busi_plan_remind(user_id TEXT,...)" yields DROP TABLE IF EXISTS
			// busi_plan_remind.
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf('(')));
		}
		onCreate(db);
	}
}
