/*
 * Wraps the writable SQLite database that holds VPN connection profiles, application log entries
 * and visit history. Method arguments become ContentValues rows, and the methods return cursors,
 * row ids or success flags. A caller builds the adapter with a Context and calls open(), which
 * creates the DatabaseHelper and gets the database that every other method uses, and later calls
 * close(). Profile writes escape backslashes in usernames, and updates may add a flag bit to the
 * mdm field. syncProfilesToApp reads every profile row into VpnProfile objects and passes the list
 * to the application instance.
 */
package net.jalnero.junos.pulse.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.util.FileLogger;

public final class JunosDbAdapter
{
	private static final String				COLUMN_MESSAGE_LENGTH							= "message_length";
	private static final String				COLUMN_FIELD_NUMBER							= "field_number";
	private static final String				COLUMN_TIME									= "time";
	private static final String				COLUMN_LOG_LEVEL							= "log_level";
	private static final String				COLUMN_USER									= "user";
	private static final String				COLUMN_PROCESS_NAME							= "process_name";
	private static final String				COLUMN_MODULE_NAME							= "module_name";
	private static final String				COLUMN_PROCESS_ID							= "process_id";
	private static final String				COLUMN_THREAD_ID							= "thread_id";
	private static final String				COLUMN_MESSAGE								= "message";
	private static final String				COLUMN_MILLIS								= "millis";
	/**
	 * The same column name is used in two tables. In logs it is declared as text, and in history
	 * it is declared as an integer.
	 */
	public static final String					COLUMN_DATE									= "date";
	private static final String				COLUMN_PROFILE_NAME							= "profile_name";
	private static final String				COLUMN_PROFILE_URL							= "profile_url";
	private static final String				COLUMN_PROFILE_CERT_PATH					= "profile_cert_path";
	private static final String				COLUMN_PROFILE_KEY_PATH						= "profile_key_path";
	private static final String				COLUMN_PROFILE_USERNAME						= "profile_username";
	private static final String				COLUMN_PROFILE_REALM						= "profile_realm";
	private static final String				COLUMN_PROFILE_ROLE							= "profile_role";
	private static final String				COLUMN_PROFILE_MDM							= "profile_mdm";
	private static final String				COLUMN_PROFILE_UUID							= "profile_uuid";
	private static final String				COLUMN_PROFILE_HASH							= "profile_hash";
    private static final String             COLUMN_THIRD_PARTY_PKG_NAME                 = "third_party_pkg_name";
	public static final String				COLUMN_PROFILE_CERT_ALIAS					= "profile_cert_alias";
	public static final String				COLUMN_LINK_NAME							= "link_name";
	public static final String				COLUMN_LINK_URL								= "link_url";
	public static final String				COLUMN_CONNECTION_URL						= "connection_url";
	public static final String				COLUMN_USER_NAME							= "user_name";
	public static final String				COLUMN_ID									= "_id";

	private static final String				TAG											= "JunosDbAdapter";

	private static final String				DATABASE_NAME								= "junos";
	private static final String				TABLE_PROFILES								= "profiles";
	private static final String				TABLE_LOGS									= "logs";
	private static final String				TABLE_HISTORY								= "history";
	/**
	 * These values match the name and version that DatabaseHelper passes to SQLiteOpenHelper.
	 */
	private static final int				DATABASE_VERSION							= 11;

	// Bit flags for Mdm handling
	public static final int 				FLAG_1										= 1 << 0;
	/**
	 * Each flag is one bit of the profile_mdm value, so FLAG_n has the value n (FLAG_4 = 1 << 2 =
	 * 4). Flags are combined with | and tested with &, for example 1 | 4 = 5.
	 */
	public static final int 				FLAG_2										= 1 << 1;
	public static final int 				FLAG_4										= 1 << 2;
	public static final int 				FLAG_8										= 1 << 3;
	public static final int 				FLAG_16                                     = 1 << 4;
	public static final int 				FLAG_32										= 1 << 5;
	public static final int 				FLAG_64										= 1 << 6;
	/**
	 * Lists the same columns, in the same order, as the profiles table that
	 * DatabaseHelper.onCreate creates.
	 */
	private static final String				CREATE_PROFILES_SQL							= "create table " + TABLE_PROFILES + " ("
			+ COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_PROFILE_NAME + " text not null, " +
			COLUMN_PROFILE_URL + " text not null," +
			COLUMN_PROFILE_CERT_PATH + " text, " +
			COLUMN_PROFILE_KEY_PATH + " text," +
			COLUMN_PROFILE_USERNAME + " text, " +
			COLUMN_PROFILE_REALM + " text, " +
			COLUMN_PROFILE_ROLE + " text," +
			COLUMN_PROFILE_MDM + " integer default 0 not null, " +
			COLUMN_PROFILE_UUID + " text, " +
			COLUMN_PROFILE_HASH + " text, " +
			COLUMN_THIRD_PARTY_PKG_NAME + " text, " +
			COLUMN_PROFILE_CERT_ALIAS + " text);";

	private static final String				CREATE_LOGS_SQL								= "create table " + TABLE_LOGS + " ("
																								+ COLUMN_ID + " integer primary key autoincrement, " +
																								COLUMN_MESSAGE_LENGTH + " text not null, " +
																								COLUMN_FIELD_NUMBER + " text not null, " +
																								COLUMN_DATE + " text not null, " +
																								COLUMN_TIME + " text not null, " +
																								COLUMN_LOG_LEVEL + " text not null, " +
																								COLUMN_USER + " text not null, " +
																								COLUMN_PROCESS_NAME + " text not null, " +
																								COLUMN_MODULE_NAME + " text not null, " +
																								COLUMN_PROCESS_ID + " text not null, " +
																								COLUMN_THREAD_ID + " text not null, " +
																								COLUMN_MESSAGE + " text not null, " +
																								COLUMN_MILLIS + " integer not null);";

	private static final String				CREATE_HISTORY_SQL							= "create table " + TABLE_HISTORY + " ("
																								+ COLUMN_ID + " integer primary key autoincrement, " +
																								COLUMN_LINK_NAME + " text not null, " +
																								COLUMN_LINK_URL + " text not null," +
																								COLUMN_CONNECTION_URL + " text not null, " +
																								COLUMN_USER_NAME + " text, " +
																								COLUMN_DATE + " integer not null);";

	/**
	 * One static object shared by every adapter instance. The synchronized methods below lock on
	 * the instance, not on this object.
	 */
	public static volatile Object			LOCK										= new Object();

	private DatabaseHelper					dbHelper;
	private final Context					context;
	/**
	 * Stays null until open() runs, so any query or write before open() throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase					database;

	public JunosDbAdapter( Context context )
	{
		this.context = context;
	}

	/**
	 * Each call creates a new helper and gets a writable database, which also runs onCreate or
	 * onUpgrade if needed. It returns this so construction and opening can be chained.
	 */
	public JunosDbAdapter open()
	{
		this.dbHelper = new DatabaseHelper( context );
		this.database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Depends on open() having set dbHelper. Closing the helper also closes the database that
		// every method here uses.
		this.dbHelper.close();
	}

	public long insertProfile( String name, String url, String username, String realm, String role, String certPath, String keyPath, int mdmValue, String uuid,
			String hash,String packageName,String certAlias)
	{
		if( !TextUtils.isEmpty( username ) )
		{
		    // If there is a single backslash then escape it, if already escaped then no need
            if( username.contains( "\\" ) && !username.contains( "\\\\" ) )
            {
                username = username.replace( "\\", "\\\\" );
            }
		}

		ContentValues values = new ContentValues();
		values.put( COLUMN_PROFILE_NAME, name );
		values.put( COLUMN_PROFILE_URL, url );
		values.put( COLUMN_PROFILE_USERNAME, username );
		values.put( COLUMN_PROFILE_REALM, realm );
		values.put( COLUMN_PROFILE_ROLE, role );
		values.put( COLUMN_PROFILE_CERT_PATH, certPath );
		values.put( COLUMN_PROFILE_KEY_PATH, keyPath );
		values.put( COLUMN_PROFILE_MDM, mdmValue );
		values.put( COLUMN_PROFILE_HASH, hash );
		values.put( COLUMN_PROFILE_UUID, uuid );
		values.put( COLUMN_PROFILE_CERT_ALIAS, certAlias );
		values.put( COLUMN_THIRD_PARTY_PKG_NAME, packageName);

		// SQLiteDatabase.insert returns the new _id, or -1 if the row could not be written.
		return database.insert( TABLE_PROFILES, null, values );
	}

	/**
	 * Puts LogEntry into database
	 * @param logEntry LogEntry to insert
	 * @return long Row ID
	 */
	public long insertLog( LogEntry logEntry )
	{
		ContentValues values = new ContentValues();

		// The getters do not match the column names: the prefix goes to message_length, the code
		// to field_number, the type to log_level and the app name to module_name.
		values.put( COLUMN_MESSAGE_LENGTH, logEntry.getPrefix() );
		values.put( COLUMN_FIELD_NUMBER, logEntry.getCode() );
		values.put( COLUMN_DATE, logEntry.getDate() );
		values.put( COLUMN_TIME, logEntry.getTime() );
		values.put( COLUMN_LOG_LEVEL, logEntry.getType() );
		values.put( COLUMN_USER, logEntry.getUser() );
		values.put( COLUMN_PROCESS_NAME, logEntry.getProcessName() );
		values.put( COLUMN_MODULE_NAME, logEntry.getAppName() );
		values.put( COLUMN_PROCESS_ID, logEntry.getPid() );
		values.put( COLUMN_THREAD_ID, logEntry.getTid() );
		values.put( COLUMN_MESSAGE, logEntry.getMessage() );
		values.put( COLUMN_MILLIS, logEntry.getTimestamp() );

		// All log columns are not null, so a LogEntry with a null field makes insert return -1
		// instead of a row id.
		return database.insert( TABLE_LOGS, null, values );
	}

	public Cursor queryHistory( String ipAddress )
	{
		// Returns every history row recorded for one connection URL, in table order. _id is
		// included so a row can later be passed to deleteHistory, and the caller must close the
		// cursor.
		Cursor cursor = database.query( TABLE_HISTORY, new String[] {
				COLUMN_ID, COLUMN_LINK_NAME, COLUMN_LINK_URL, COLUMN_USER_NAME, COLUMN_DATE }, COLUMN_CONNECTION_URL + "=?", new String[] { String.valueOf( ipAddress ) }, null,
				null, null );

		return cursor;
	}

	public Cursor queryLogs( )
	{
		// Returns all log rows without _id or millis and with no ordering, so rows come back in
		// whatever order SQLite returns them.
		Cursor cur = database.query( TABLE_LOGS, new String[] {
				COLUMN_MESSAGE_LENGTH,
				COLUMN_FIELD_NUMBER,
				COLUMN_DATE,
				COLUMN_TIME,
				COLUMN_LOG_LEVEL,
				COLUMN_USER,
				COLUMN_PROCESS_NAME,
				COLUMN_MODULE_NAME,
				COLUMN_PROCESS_ID,
				COLUMN_THREAD_ID,
				COLUMN_MESSAGE }, null, null, null, null, null );
		return cur;
	}

	/**
	 * Queries SQL for 'millis' column, which has time stamps in milliseconds.<br>
	 * Returns cursor sorted by UNIX times, in milliseconds, ASC.
	 * @return Cursor
	 */
	public synchronized Cursor queryLogsByMillis()
	{
		// Returns only _id, with the oldest timestamp first. For example, rows with millis 300,
		// 100 and 200 come back as the ids of 100, 200 and 300.
		Cursor cur = database.query( TABLE_LOGS, new String[] { COLUMN_ID }, null, null, null, null, COLUMN_MILLIS + " ASC" );
		return cur;
	}

	public void insertHistory( BookmarkItem detection, String ipAddress, String username )
	{
		ContentValues values = new ContentValues();

		values.put( COLUMN_LINK_NAME, detection.getName() );
		values.put( COLUMN_LINK_URL, detection.getUrl() );
		values.put( COLUMN_CONNECTION_URL, ipAddress );
		values.put( COLUMN_USER_NAME, username );
		values.put( COLUMN_DATE, detection.getLastVisit() );

		// The row id from insert is stored on the item through setServerTime. updateHistory later
		// uses that value as the _id key, and it is -1 if the insert failed.
		detection.setServerTime( database.insert( TABLE_HISTORY, null, values ) );
	}

	public void updateHistory( BookmarkItem detection, String ipAddress, String username )
	{
		ContentValues values = new ContentValues();

		values.put( COLUMN_LINK_NAME, detection.getName() );
		values.put( COLUMN_LINK_URL, detection.getUrl() );
		values.put( COLUMN_CONNECTION_URL, ipAddress );
		values.put( COLUMN_USER_NAME, username );
		values.put( COLUMN_DATE, detection.getLastVisit() );

		// The row is found by the id that insertHistory stored on the item. If no row has that id,
		// nothing changes.
		database.update( TABLE_HISTORY, values, COLUMN_ID + "=" + detection.getServerTime(), null );
	}

	public void deleteHistory( long id )
	{
		// Removes at most one row. An id that does not exist deletes nothing.
		database.delete( TABLE_HISTORY, COLUMN_ID + "=" + id, null );
	}

	public void clearHistory()
	{
		database.delete( TABLE_HISTORY, null, null );
	}

	/**
	 * Clears log entries.
	 * @return boolean - true if the number of entries deleted is greater than 0.
	 */
	public synchronized boolean clearLogs()
	{
		// An empty table gives false, because delete returns the number of rows removed.
		return database.delete( TABLE_LOGS, null, null ) > 0;
	}

	public synchronized boolean deleteLog( long rowId )
	{
		// Returns true only when a row with that id existed and was removed.
		return database.delete( TABLE_LOGS, COLUMN_ID + "=\"" + rowId + "\"", null ) > 0;
	}

	/**
	 * Finds the id of a VPN profile if it already exists in database
	 * @param profileUrl Name of the VPN profile
	 * @return Profile id if it exists and -1 otherwise
	 */
	public long findProfileId(String profileUrl, String packageName)
	{
		Cursor cursor;
        // The match is against profile_name, not profile_url. With no package name, every profile
        // of that name matches whatever its package. With a package name, both columns must match.
        if(TextUtils.isEmpty(packageName))
        {
            cursor = database.query(TABLE_PROFILES, new String[]{COLUMN_ID},
                    COLUMN_PROFILE_NAME + " = ?", new String[]{profileUrl}, null, null, null);
        }
        else
        {
            cursor = database.query(TABLE_PROFILES, new String[]{COLUMN_ID},
                    "(" + COLUMN_PROFILE_NAME + " = ? AND " + COLUMN_THIRD_PARTY_PKG_NAME + " = ?)", new String[]{profileUrl,packageName}, null, null, null);
        }
		// If several rows match, each one overwrites profileId, so the last row returned wins. No
		// match leaves the value at -1.
		long profileId = -1;
		while(cursor.moveToNext())
		{
			profileId = cursor.getLong(0);
		}
		cursor.close();
		return profileId;
	}


    public boolean updateProfile2( long profileId, String profileName, String profileUrl, String profileUsername,
            String profileRealm, String profileRole, String certPath, String keyPath, int mdmValue, String hash,
            String packageName, String certAlias ) {
        // Passes every argument through unchanged, so the result is the same as calling
        // updateProfile.
        return updateProfile(profileId,profileName,profileUrl,profileUsername,profileRealm,profileRole,certPath,keyPath,mdmValue,hash,packageName,certAlias);
    }

	public boolean updateProfile( long profileId, String profileName, String profileUrl, String profileUsername,
			String profileRealm, String profileRole, String certPath, String keyPath, int mdmValue, String hash,
			String packageName,String certAlias )
	{
		FileLogger.logDebug( "Updating profile " + profileName );

		// Uses the same backslash rule as insertProfile, so a username stored through either path
		// is escaped the same way.
		if( !TextUtils.isEmpty( profileUsername ) )
		{           // If there is a single backslash then escape it, if already escaped then no need
            if( profileUsername.contains( "\\" ) && !profileUsername.contains( "\\\\" ) )
            {
                profileUsername = profileUsername.replace( "\\", "\\\\" );
            }
		}

		ContentValues values = new ContentValues();
		values.put( COLUMN_PROFILE_NAME, profileName );
		values.put( COLUMN_PROFILE_URL, profileUrl );
		values.put( COLUMN_PROFILE_USERNAME, profileUsername );
		values.put( COLUMN_PROFILE_REALM, profileRealm );
		values.put( COLUMN_PROFILE_ROLE, profileRole );
		values.put( COLUMN_PROFILE_CERT_PATH, certPath );
		// Every column below is overwritten, even with null. The one exception is hash, which is
		// written only when a value is given.
		values.put( COLUMN_PROFILE_KEY_PATH, keyPath );

		// turn on FLAG_4 when cert and key paths are 32-character names without a slash
		if( ( mdmValue & FLAG_4 ) == 0 // flag not set already
				&& !TextUtils.isEmpty( certPath ) && !certPath.contains( "/" ) && certPath.length() == 32
				&& !TextUtils.isEmpty( keyPath ) && !keyPath.contains( "/" ) && keyPath.length() == 32 )
		{
			// Example: cert and key paths that are each 32 characters with no slash, and mdmValue
			// 3, store 3 | 4 = 7. A path such as "/sdcard/a.p12" leaves the value unchanged. This
			// step only ever sets the bit and never clears it.
			mdmValue = mdmValue | FLAG_4;
		}

		values.put( COLUMN_PROFILE_MDM, mdmValue );
		values.put( COLUMN_THIRD_PARTY_PKG_NAME, packageName );
		values.put( COLUMN_PROFILE_CERT_ALIAS, certAlias );

		if( !TextUtils.isEmpty( hash ) )
		{
			// An empty or null hash keeps whatever hash the row already holds.
			values.put( COLUMN_PROFILE_HASH, hash );
		}

		// The id is joined into the where clause as a number, so only the row with that _id is
		// targeted.
		return ( database.update( TABLE_PROFILES, values, COLUMN_ID + "=" + profileId, null ) != -1 );
	}

	public void syncProfilesToApp() {
		// Reads every profile column for every row, with no filter or ordering.
		Cursor cursor = database.query(TABLE_PROFILES,
				new String[]{COLUMN_ID, COLUMN_PROFILE_NAME,
						COLUMN_PROFILE_URL, COLUMN_PROFILE_CERT_PATH,
						COLUMN_PROFILE_KEY_PATH, COLUMN_PROFILE_USERNAME,
						COLUMN_PROFILE_REALM, COLUMN_PROFILE_ROLE,
						COLUMN_PROFILE_MDM, COLUMN_PROFILE_UUID,
						COLUMN_PROFILE_HASH, COLUMN_THIRD_PARTY_PKG_NAME,
						COLUMN_PROFILE_CERT_ALIAS }, null, null, null, null, null);

		List<VpnProfile> profiles = new ArrayList<>();
		while (cursor.moveToNext()) {
			VpnProfile profile = new VpnProfile();
			try {
				// _id is read as an int and widened to long to fit setId.
				profile.setId((long) cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
				profile.setDisplayName(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_NAME)));
				profile.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_URL)));
				// The columns map to setters with different names: cert path goes to token, key
				// path to password, hash to alias, mdm to flags, package name to secret and cert
				// alias to host.
				profile.setToken(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_CERT_PATH)));
				profile.setPassword(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_KEY_PATH)));
				profile.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_USERNAME)));
				profile.setRealm(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_REALM)));
				profile.setRole(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_ROLE)));
				profile.setUuid(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_UUID)));
				profile.setAlias(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_HASH)));
				profile.setFlags(cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_MDM)));
				profile.setSecret(cursor.getString(cursor.getColumnIndex(COLUMN_THIRD_PARTY_PKG_NAME)));
				profile.setHost(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_CERT_ALIAS)));
			} catch (Exception e) {
				// An exception here stops filling the current profile partway, but that profile is
				// still added to the list below with only the fields set so far.
				FileLogger.logDebug("Failed to sync in-app Connection profiles object");
			}
			profiles.add(profile);
		}
		// The full list, including any partly filled profiles, is passed to the application
		// instance before the cursor is closed.
		JunosApplication.getInstance().setHistory(profiles);

		//Release cursor Resources
		cursor.close();
	}

	/**
	 * Removes profile from database
	 * @param profileId Profile to remove
	 * @return boolean
	 */
	public boolean deleteProfile( long profileId )
	{
		// Returns false when no profile has that id.
		return database.delete( TABLE_PROFILES, COLUMN_ID + "=" + profileId, null ) > 0;
	}
}
