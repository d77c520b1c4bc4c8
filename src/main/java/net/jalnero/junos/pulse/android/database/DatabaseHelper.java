/*
 * Opens the local SQLite database "junos" at schema version 11 and keeps its three tables,
 * profiles, logs and history, matched to that version. SQLiteOpenHelper compares the version
 * stored in the file with 11 and calls onCreate for a new file, onUpgrade for an older one and
 * onDowngrade for a newer one. The upgrade steps are cumulative, so any older file ends up with
 * the same columns that onCreate builds. The table definitions list the same columns as the
 * CREATE_*_SQL strings kept in JunosDbAdapter.
 */
package net.jalnero.junos.pulse.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import net.jalnero.junos.pulse.android.util.FileLogger;

final class DatabaseHelper extends SQLiteOpenHelper
{

	DatabaseHelper  ( Context context  ){

		// The version passed here decides which callback runs, so raising it needs a matching
		// oldVersion block in onUpgrade; it equals DATABASE_VERSION in JunosDbAdapter.
		super(context, "junos", null, 11);
	}

	@Override
	public  void onCreate( SQLiteDatabase db )
	{
		// profile_mdm defaults to 0, so a row inserted without that value still meets its not null
		// rule.
		db.execSQL(  "create table profiles (_id integer primary key autoincrement, profile_name text not null, profile_url text not null," + "profile_cert_path text, profile_key_path text," + "profile_username text, profile_realm text, profile_role text," + "profile_mdm integer default 0 not null, profile_uuid text, profile_hash text, third_party_pkg_name text, profile_cert_alias text);");
		// Every logs column except _id is not null, so a log row must supply all twelve values or
		// the insert fails.
		db.execSQL( "create table logs (_id integer primary key autoincrement, message_length text not null, field_number text not null, date text not null, time text not null, log_level text not null, user text not null, process_name text not null, module_name text not null, process_id text not null, thread_id text not null, message text not null, millis integer not null);") ;
		db.execSQL( "create table history (_id integer primary key autoincrement, link_name text not null, link_url text not null," + "connection_url text not null, user_name text, date integer not null);") ;
	}

	@Override
	public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		// A downgrade cannot map newer columns back, so all three tables are dropped and every
		// stored profile, log and history row is lost.
		FileLogger.logWarn( "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data" );
		db.execSQL( "DROP TABLE IF EXISTS "+"profiles");
		db.execSQL( "DROP TABLE IF EXISTS " + "logs" );
		db.execSQL( "DROP TABLE IF EXISTS " + "history" );
		// Reusing onCreate rebuilds the tables with the current definitions rather than with the
		// older version's layout.
		onCreate( db );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		FileLogger.logWarn( "Upgrading database from version " + oldVersion + " to " + newVersion );
		// These are separate if blocks, not else-if, so a version 7 file runs the <8, <9, <10 and
		// <11 blocks in that order, and a version 10 file runs only the last one.
		if( oldVersion < 8 )
		{
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_username" + " text" );
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_realm" + " text" );
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_role" + " text" );

			// Force deletion of old logs and history tables
			db.execSQL( "DROP TABLE IF EXISTS " + "logs" );
			db.execSQL( "DROP TABLE IF EXISTS " + "history" );
			// The logs and history tables are recreated from scratch with the current definitions
			// instead of being altered column by column.
			db.execSQL(  "create table logs (_id integer primary key autoincrement, message_length text not null, field_number text not null, date text not null, time text not null, log_level text not null, user text not null, process_name text not null, module_name text not null, process_id text not null, thread_id text not null, message text not null, millis integer not null);");
			db.execSQL( "create table history (_id integer primary key autoincrement, link_name text not null, link_url text not null," + "connection_url text not null, user_name text, date integer not null);") ;
		}

		if( oldVersion < 9 )
		{
			// SQLite will not add a not null column to a table that already has rows unless a
			// default is given, so the default 0 fills every existing profile.
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_mdm" + " integer default 0 not null" );
		}

		if( oldVersion < 10 )
		{
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_uuid" + " text" );
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_hash" + " text" );

			// Give every existing profile a random UUID
			Cursor profileCur = db.query("profiles", new String[]{"_id"}, null, null, null, null, null);
			if( profileCur != null && profileCur.getCount() > 0 ) {
				try {
					// The updates share one transaction. If an exception stops the loop,
					// setTransactionSuccessful is skipped and endTransaction rolls back every UUID
					// written so far.
					db.beginTransaction();
					while (profileCur.moveToNext()) {
						Integer profileID = profileCur.getInt(profileCur.getColumnIndex("_id"));
						ContentValues cv = new ContentValues();
						cv.put("profile_uuid", UUID.randomUUID().toString());
						db.update("profiles", cv, "_id" + "=?", new String[]{profileID.toString()});
					}
					db.setTransactionSuccessful();
				}
				catch(Exception ex)
				{
				}
				finally
				{
					// The finally block closes the cursor and ends the transaction whether the
					// loop finished or threw.
					profileCur.close();
					db.endTransaction();
				}
			}
		}

		if( oldVersion < 11 )
		{
			// Both columns are nullable, so existing profiles simply read null for them.
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "third_party_pkg_name" + " text" );
			db.execSQL( "ALTER TABLE " + "profiles" + " ADD COLUMN " + "profile_cert_alias" + " text" );
		}
	}

}
