/*
 * Stores in SQLite the set of locked package names and a cached list of apps with titles. Every
 * public method locks the same string constant, opens the database, does its work and closes it,
 * so calls from different threads in the process run one at a time across both tables. saveApps
 * replaces the whole app list, while addPackage and removePackage change one locked entry at a
 * time.
 */
package app.lock.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DbManager extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "applocker";
	static final int DATABASE_VERSION = 1;
	/**
	 * Single package column as primary key, so each package is stored at most once.
	 */
	static final String TABLE_LOCKED_APPS = "locked";
	static final String TABLE_APPS = "apps";

	public DbManager(Context context) {
		super(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
	                      int newVersion) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_LOCKED_APPS + " (" +
				"package" +
				" TEXT PRIMARY KEY)");
		db.execSQL("create table " + TABLE_APPS + " (" +
				"package" +
				" TEXT PRIMARY KEY" +
				",title TEXT)");
	}

	/**
	 * An empty table gives an empty list.
	 */
	public ArrayList<String> loadLockedApps() {
		ArrayList<String> list = new ArrayList<>();

		synchronized (TABLE_LOCKED_APPS) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(TABLE_LOCKED_APPS, null, null,
					null, null, null, null);

			int col_package = cursor.getColumnIndex("package");

			if (cursor.moveToFirst()) {
				do {
					String pack = cursor.getString(col_package);
					list.add(pack);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return list;
	}

	/**
	 * A package already present violates the primary key; insert reports that by returning -1
	 * instead of throwing, so the table is unchanged.
	 */
	public void addPackage(String pack) {
		synchronized (TABLE_LOCKED_APPS) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("package", pack);
			db.insert(TABLE_LOCKED_APPS, null, cv);
			db.close();
		}
	}

	public void removePackage(String pack) {
		synchronized (TABLE_LOCKED_APPS) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(TABLE_LOCKED_APPS, "package" + " = ?", new String[]{pack});
			db.close();
		}
	}

	/**
	 * Rows come back sorted by title ascending, each mapped to an AppInfo with pack and name.
	 */
	public ArrayList<AppInfo> loadApps() {
		ArrayList<AppInfo> list = new ArrayList<>();
		synchronized (TABLE_LOCKED_APPS) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(TABLE_APPS, null,
					null, null, null,
					null, "title ASC");
			int col_package = cursor.getColumnIndex("package");
			int col_title = cursor.getColumnIndex("title");
			if (cursor.moveToFirst()) {
				do {
					AppInfo info = new AppInfo();
					info.pack = cursor.getString(col_package);
					info.name = cursor.getString(col_title);
					list.add(info);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return list;
	}

	public void saveApps(ArrayList<AppInfo> list) {
		synchronized (TABLE_LOCKED_APPS) {
			SQLiteDatabase db = getWritableDatabase();
			// Clearing first makes the table hold exactly the given list; if a package repeats in
			// it, only the first insert succeeds.
			db.delete(TABLE_APPS, null, null);
			for (AppInfo i : list) {
				ContentValues cv = new ContentValues();
				cv.put("package", i.pack);
				cv.put("title", i.name);
				db.insert(TABLE_APPS, null, cv);
			}
			db.close();
		}
	}
}
