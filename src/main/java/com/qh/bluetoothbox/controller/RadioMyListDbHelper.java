/*
 * Stores a saved list of radio channels in myradio.db, each row holding a channel number and a
 * name. setRadio appends one channel, setAllRadioList replaces the whole table with a list, and
 * getAllMyRadio and getAllRadio both read every row back as new entries through the same query.
 * Each method opens the database from the helper passed in and closes it before returning.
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

public class RadioMyListDbHelper extends SQLiteOpenHelper {

	private static final String USENAME_DATABASE = "myradio.db";
	private static final int DATABASE_VERSION = 1;
 
	public RadioMyListDbHelper(Context context) {
		super(context, USENAME_DATABASE, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建数据表， INTEGER PRIMARY KEY AUTOINCREMENT 整形自增类型， NOT NULL非空
		String sql = "create table myradio(id INTEGER PRIMARY KEY AUTOINCREMENT, channel int, name varchar)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Adds one row without clearing the table, so saving the same channel twice leaves two rows.
	 * Both branches only close the database, so a failed insert is not reported to the caller.
	 */
	public void setRadio(BluzManagerData.RadioEntry entry,RadioMyListDbHelper mDbHelper){
		SQLiteDatabase db = mDbHelper.getWritableDatabase (); // 可以写的数据
		ContentValues cv=new ContentValues();
		cv.put("channel", entry.channel);
		cv.put("name", entry.name);
		if(db.insert("myradio", null, cv)==-1){
			db.close();
		}else{
			db.close();
			}
	}
	public void setAllRadioList(List<BluzManagerData.RadioEntry> list,RadioMyListDbHelper mDbHelper){
		SQLiteDatabase db = mDbHelper.getWritableDatabase (); // 可以写的数据
		
		// Clearing first makes the table mirror the given list. With no transaction, an insert
		// returning -1 ends the method and leaves only the rows written before it; for example, a
		// failure on the third of five entries keeps two.
		String sql="delete from myradio;";
		db.execSQL(sql);
		for (int i = 0; i < list.size(); i++) {
			ContentValues cv=new ContentValues();
			BluzManagerData.RadioEntry entry=list.get(i);
			cv.put("channel", entry.channel);
			cv.put("name", entry.name);
			if(db.insert("myradio", null, cv)==-1){
				db.close();
				return;
			}
		}
		db.close();
	}
	public List<BluzManagerData.RadioEntry> getAllMyRadio(RadioMyListDbHelper mysqlDB){
		SQLiteDatabase db = mysqlDB.getReadableDatabase (); // 获得数据库
	 	List<BluzManagerData.RadioEntry> list=null;
	 	Cursor cursor=db.query("myradio", null, null, null, null, null, null);
	 	if(cursor != null){
	 		list=new ArrayList<BluzManagerData.RadioEntry>();
	 		 // Builds a fresh entry for each row, filling only channel and name; for an empty
	 		 // table the list comes back empty.
	 		 while(cursor.moveToNext()){
	 			 BluzManagerData.RadioEntry entry=new BluzManagerData.RadioEntry();
	 			 entry.channel=cursor.getInt(cursor.getColumnIndex("channel"));
		 		 entry.name=cursor.getString(cursor.getColumnIndex("name"));
		 		 list.add(entry);
	 		  }
	 	 }
		 cursor .close ();
		 db.close();
		 return list;
	}
	
	public List<BluzManagerData.RadioEntry> getAllRadio(RadioMyListDbHelper mysqlDB) {
		SQLiteDatabase db = mysqlDB.getReadableDatabase (); // 获得数据库
		List<BluzManagerData.RadioEntry> list=null;
	 	Cursor cursor=db.query("myradio", null, null, null, null, null, null);
	 	if(cursor != null){
	 		list=new ArrayList<BluzManagerData.RadioEntry>();
	 		 while(cursor.moveToNext()){
	 			 BluzManagerData.RadioEntry entry=new BluzManagerData.RadioEntry();
	 			 entry.channel=cursor.getInt(cursor.getColumnIndex("channel"));
		 		 entry.name=cursor.getString(cursor.getColumnIndex("name"));
		 		 list.add(entry);
	 		  }
	 	 }
		 cursor .close ();
		 db.close();
		 return list;
	}

}
