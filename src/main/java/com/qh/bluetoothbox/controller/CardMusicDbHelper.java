/*
 * Keeps a local SQLite copy of a music playlist in cardmusic.db, one row per entry. setMusic
 * replaces the whole table with a given list, and getAllMusic reads every row back into new
 * entries, so a list saved by one can be rebuilt by the other. Each method opens the database from
 * the helper passed in and closes it before returning.
 */
package com.qh.bluetoothbox.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.actions.ibluz.manager.BluzManagerData;

import java.util.ArrayList;
import java.util.List;

public class CardMusicDbHelper extends SQLiteOpenHelper {

	private static final String USENAME_DATABASE = "cardmusic.db";
	private static final int DATABASE_VERSION = 1;
 
	public CardMusicDbHelper(Context context) {
		super(context, USENAME_DATABASE, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建数据表， INTEGER PRIMARY KEY AUTOINCREMENT 整形自增类型， NOT NULL非空
		String sql = "create table cardmusic(id INTEGER PRIMARY KEY AUTOINCREMENT, artist varchar, indexstr INTEGER not null, title varchar)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void setMusic(List<BluzManagerData.PListEntry> list,CardMusicDbHelper mDbHelper){
		SQLiteDatabase db = mDbHelper.getWritableDatabase (); // 可以写的数据
		
		// Old rows are deleted first, so the table ends up holding only this list. There is no
		// transaction, so if an insert returns -1 the loop stops and the table keeps just the rows
		// written before it.
		String sql="delete from cardmusic;";
		db.execSQL(sql);
		for (int i = 0; i < list.size(); i++) {
			ContentValues cv=new ContentValues();
			BluzManagerData.PListEntry mPListEntry=list.get(i);
			cv.put("artist", mPListEntry.artist);
			cv.put("indexstr", mPListEntry.index);
			cv.put("title", mPListEntry.name);
			if(db.insert("cardmusic", null, cv)==-1){
				db.close();
				return;
			}
		}
		db.close();
	}
	
	public List<BluzManagerData.PListEntry> getAllMusic(CardMusicDbHelper mysqlDB){
		 SQLiteDatabase db = mysqlDB.getReadableDatabase (); // 获得数据库
		 List<BluzManagerData.PListEntry> list=null;
		 Cursor cursor = db.query("cardmusic", null, null, null, null, null, null);
	 	if(cursor != null){
	 		list=new ArrayList<BluzManagerData.PListEntry>();
	 		 while(cursor.moveToNext()){
	 			   BluzManagerData.PListEntry mPListEntry=new BluzManagerData.PListEntry();
	 			   mPListEntry.artist=cursor.getString(cursor.getColumnIndex("artist"));
	 			   mPListEntry.index=cursor.getInt(cursor.getColumnIndex("indexstr"));
	 			   mPListEntry.name=cursor.getString(cursor.getColumnIndex("title"));
	 			   list.add(mPListEntry);
	 		  }
	 	}
	 	cursor .close ();
	 	db.close();
		return list;
	}

}
