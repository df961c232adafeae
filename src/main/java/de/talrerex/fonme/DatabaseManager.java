/*
 * Defines an SQLite schema of six tables and opens it through SQLiteOpenHelper. The helper calls
 * onCreate when the database file is first made, and onUpgrade when DB_VERSION is higher than the
 * version stored in the file. Activities create an instance and take readable or writable handles
 * from it.
 */
package de.talrerex.fonme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the helper run onUpgrade on devices that still hold a file of an
	 * older version.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "myhomezone.db";

	private static final String DB_CREATE_SERVICE = "CREATE TABLE service (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , name VARCHAR, phoneNumber VARCHAR, serviceDescription VARCHAR, category VARCHAR, pricePerMinute DOUBLE, pricePerCall DOUBLE)";
	private static final String DB_DROP_SERVICE = "DROP TABLE IF EXISTS service";
	
	private static final String DB_CREATE_CDR = "CREATE TABLE cdr (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , callDate DATETIME, creationDate DATETIME, disposition VARCHAR, dst VARCHAR, duration INTEGER, isNew BOOL, src VARCHAR)";
	private static final String DB_DROP_CDR = "DROP TABLE IF EXISTS cdr";
	
	private static final String DB_CREATE_CONTACT = "CREATE TABLE contact (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , recordId INTEGER, company VARCHAR, firstName VARCHAR, fullName VARCHAR, lastName VARCHAR)";
	private static final String DB_DROP_CONTACT = "DROP TABLE IF EXISTS contact";
	
	private static final String DB_CREATE_PHONENUMBER = "CREATE TABLE phoneNumber (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , contactId INTEGER, phoneNumber VARCHAR, phoneNumberLabel VARCHAR, firstName VARCHAR, fullName VARCHAR, lastName VARCHAR, isMobile BOOL)";
	private static final String DB_DROP_PHONENUMBER = "DROP TABLE IF EXISTS phoneNumber";
	
	private static final String DB_CREATE_PHONESTATUS = "CREATE TABLE phoneStatus (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , callId VARCHAR, creationDate DATETIME, dst VARCHAR, src VARCHAR)";
	private static final String DB_DROP_PHONESTATUS = "DROP TABLE IF EXISTS phoneStatus";
	
	/**
	 * The feedback list screen fills this table: ts holds seconds since the epoch, and
	 * creationDate holds a text timestamp whose text order matches time order.
	 */
	private static final String DB_CREATE_FEEDBACK = "CREATE TABLE feedback (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , sender VARCHAR, creationDate DATETIME, message VARCHAR, ts LONG)";
	private static final String DB_DROP_FEEDBACK = "DROP TABLE IF EXISTS feedback";
	

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a new file. Every table is created here, so a table added later also needs
		// a matching drop in onUpgrade.
		db.execSQL(DB_CREATE_SERVICE);
		db.execSQL(DB_CREATE_CDR);
		db.execSQL(DB_CREATE_CONTACT);
		db.execSQL(DB_CREATE_PHONENUMBER);
		db.execSQL(DB_CREATE_PHONESTATUS);
		db.execSQL(DB_CREATE_FEEDBACK);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped before onCreate runs again, so an upgrade discards all stored
		// rows instead of migrating them. IF EXISTS lets each drop succeed even when that table is
		// absent.
		db.execSQL(DB_DROP_SERVICE);
		db.execSQL(DB_DROP_CDR);
		db.execSQL(DB_DROP_CONTACT);
		db.execSQL(DB_DROP_PHONENUMBER);
		db.execSQL(DB_DROP_PHONESTATUS);
		db.execSQL(DB_DROP_FEEDBACK);
		// After the drops, recreating the tables leaves the same empty schema that a fresh install
		// gets.
		onCreate(db);
	}

}
