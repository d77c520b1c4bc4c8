package net.jalnero.junos.pulse.android.scan2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * Opens security.db: the detections of the scans (spyware for apps, virus for files), the rules
 * that found them, and the in-app message history. Callers hold DB_LOCK while they use it.
 */
public final class VirusDatabaseHelper extends SQLiteOpenHelper {

    public static final Object DB_LOCK = new Object();

    private static final String DATABASE_NAME = "security.db";
    private static final int DATABASE_VERSION = 1;

    private VirusDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns null where the database can't be opened.
     */
    public static SQLiteDatabase openWritableDatabase(Context context) {
        try {
            return new VirusDatabaseHelper(context).getWritableDatabase();
        } catch (SQLiteException ex) {
            FileLogger.logErrorWithThrowable("Unable to open a writeable database", ex);
            return null;
        }
    }

    /**
     * Returns null where the database can't be opened.
     */
    public static SQLiteDatabase openReadableDatabase(Context context) {
        try {
            return new VirusDatabaseHelper(context).getReadableDatabase();
        } catch (SQLiteException ex) {
            FileLogger.logErrorWithThrowable("Unable to open a readable database", ex);
            return null;
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The order of the virus columns is the one ThreatDatabase's INSERT ... SELECT gives.
        db.execSQL("CREATE TABLE virus (_id INTEGER PRIMARY KEY AUTOINCREMENT, fileName TEXT UNIQUE,"
                + " virusName TEXT, active INTEGER, reminder INTEGER, reminderInHours INTEGER,"
                + " reported INTEGER, lastModified INTEGER, fileLength INTEGER);");
        db.execSQL("CREATE TABLE spyware (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkgName TEXT UNIQUE,"
                + " appId TEXT, time INTEGER, removed INTEGER DEFAULT 0, reminder INTEGER DEFAULT -1,"
                + " reminderInHours INTEGER DEFAULT 0, malware REAL DEFAULT 0, suspicious REAL DEFAULT 0,"
                + " blackList REAL DEFAULT 0, active INTEGER DEFAULT 1, certRule TEXT,"
                + " reported INTEGER DEFAULT 0, lastModified INTEGER, fileLength INTEGER);");
        db.execSQL("CREATE TABLE spywareLink (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkgName TEXT,"
                + " malwareId TEXT);");
        db.execSQL("CREATE TABLE rules (_id INTEGER PRIMARY KEY AUTOINCREMENT, malwareId TEXT UNIQUE,"
                + " type INTEGER, expression TEXT, scores TEXT, stop INTEGER DEFAULT 0, message TEXT,"
                + " description TEXT, url TEXT);");
        db.execSQL("CREATE TABLE av_rules (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE,"
                + " description TEXT);");
        db.execSQL("CREATE TABLE messageHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT,"
                + " ttl INTEGER, message TEXT, link TEXT, viewed INTEGER DEFAULT 0, title TEXT, html TEXT,"
                + " expire INTEGER, lbId INTEGER, lbLabel TEXT, lbUrl TEXT, rbId INTEGER, rbLabel TEXT,"
                + " rbUrl TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
