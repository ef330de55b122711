/*
 * Keeps a local SQLite copy of a music playlist in upan.db, with the same layout and flow as the
 * card playlist store. setMusic clears the upan table and writes the list, and getAllMusic
 * rebuilds entries from every row. Each call opens and closes its own database handle on the
 * helper passed in.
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

public class uPanMusicDbHelper extends SQLiteOpenHelper {

	private static final String USENAME_DATABASE = "upan.db";
	private static final int DATABASE_VERSION = 1;
 
	public uPanMusicDbHelper(Context context) {
		super(context, USENAME_DATABASE, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建数据表， INTEGER PRIMARY KEY AUTOINCREMENT 整形自增类型， NOT NULL非空
		String sql = "create table upan(id INTEGER PRIMARY KEY AUTOINCREMENT, artist varchar, indexstr INTEGER not null, title varchar)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void setMusic(List<BluzManagerData.PListEntry> list,uPanMusicDbHelper mDbHelper){
		SQLiteDatabase db = mDbHelper.getWritableDatabase (); // 可以写的数据
		
		// Deleting first means the table holds only the latest list. Each insert commits on its
		// own, so a -1 from insert stops the loop with earlier rows kept and later ones never
		// written.
		String sql="delete from upan;";
		db.execSQL(sql);
		for (int i = 0; i < list.size(); i++) {
			ContentValues cv=new ContentValues();
			BluzManagerData.PListEntry mPListEntry=list.get(i);
			cv.put("artist", mPListEntry.artist);
			cv.put("indexstr", mPListEntry.index);
			cv.put("title", mPListEntry.name);
			if(db.insert("upan", null, cv)==-1){
				db.close();
				return;
			}
		}
		db.close();
	}
	
	public List<BluzManagerData.PListEntry> getAllMusic(uPanMusicDbHelper mysqlDB){
		 SQLiteDatabase db = mysqlDB.getReadableDatabase (); // 获得数据库
		 List<BluzManagerData.PListEntry> list=null;
		 Cursor cursor = db.query("upan", null, null, null, null, null, null);
	 	if(cursor != null){
	 		list=new ArrayList<BluzManagerData.PListEntry>();
	 		 while(cursor.moveToNext()){
	 			   BluzManagerData.PListEntry mPListEntry=new BluzManagerData.PListEntry();
	 			   mPListEntry.artist=cursor.getString(cursor.getColumnIndex("artist"));
	 			   // indexstr holds the entry's index and title holds its name, matching the
	 			   // columns written by setMusic.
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
