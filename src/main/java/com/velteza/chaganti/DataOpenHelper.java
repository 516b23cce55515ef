package com.velteza.chaganti;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "catalogue.db";
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_NAME = "CATALOGUE";

	public DataOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A file is one row. The unique key lets insertRowsProd run on every start without
		// adding the same file twice.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "FOLDER1 TEXT, FOLDER2 TEXT, FILE_NAME TEXT, FILE_URL TEXT, "
				+ "UNIQUE (FOLDER1, FOLDER2, FILE_NAME))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
