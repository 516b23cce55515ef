/*
 * Loads the bundled catalogue into the CATALOGUE table and answers the three browsing levels:
 * first-level folders, the second-level folders inside one of them, and the files inside a pair.
 * Each query opens the database through the shared DataOpenHelper and hands the caller a Cursor,
 * which the caller must close. The inserts ignore conflicts on the table's unique key, so calling
 * insertRowsProd again leaves existing rows as they are.
 */
package com.velteza.chaganti;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DataAdapter {

	private static final String TABLE = DataOpenHelper.TABLE_NAME;

	private Context context;
	private DataOpenHelper helper_ob;

	public DataAdapter(Context context) {
		this.context = context;
		helper_ob = new DataOpenHelper(context);
	}

	/**
	 * Loads the catalogue shipped in res/raw/catalogue.txt, one file a line:
	 * FOLDER1|FOLDER2|FILE_NAME|FILE_URL. Rows already present are skipped.
	 * */
	public void insertRowsProd() {
		// Every line goes in under one transaction, so a catalogue of many lines costs a single
		// commit rather than one commit per row.
		SQLiteDatabase db = helper_ob.getWritableDatabase();
		db.beginTransaction();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.catalogue), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The pipe is a regex metacharacter, so it has to be escaped. split drops trailing
				// empty fields, so "A|B|C|" gives three fields and the check below skips that
				// line.
				String[] fields = line.split("\\|");
				if (fields.length < 4)
					continue;
				ContentValues values = new ContentValues();
				values.put("FOLDER1", fields[0]);
				values.put("FOLDER2", fields[1]);
				values.put("FILE_NAME", fields[2]);
				values.put("FILE_URL", fields[3]);
				// A row whose (FOLDER1, FOLDER2, FILE_NAME) already exists returns -1 and is left
				// alone, keeping its _id and its old FILE_URL.
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			reader.close();
			// This runs only after the whole file has been read. An IOException skips it, and
			// endTransaction then rolls back every row inserted during this call.
			db.setTransactionSuccessful();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	// Each folder name once, in the order the catalogue first lists it. Its first row's _id
	// serves as the _id that SimpleCursorAdapter needs.
	public Cursor queryFolder1() {
		return helper_ob.getReadableDatabase().rawQuery("SELECT MIN(_id) AS _id, FOLDER1 FROM "
				+ TABLE + " GROUP BY FOLDER1 ORDER BY _id", null);
	}

	/**
	 * Uses the same MIN(_id) grouping as queryFolder1, narrowed to one FOLDER1 passed as a bound
	 * argument, so FOLDER2 names come back in first-listed order.
	 */
	public Cursor queryFolder2(String folder1) {
		return helper_ob.getReadableDatabase().rawQuery("SELECT MIN(_id) AS _id, FOLDER2 FROM "
				+ TABLE + " WHERE FOLDER1 = ? GROUP BY FOLDER2 ORDER BY _id",
				new String[] { folder1 });
	}

	/**
	 * Ordering by _id returns files in the order their catalogue lines were first inserted.
	 */
	public Cursor queryFiles(String folder1, String folder2) {
		return helper_ob.getReadableDatabase().rawQuery("SELECT _id, FILE_NAME, FILE_URL FROM "
				+ TABLE + " WHERE FOLDER1 = ? AND FOLDER2 = ? ORDER BY _id",
				new String[] { folder1, folder2 });
	}
}
