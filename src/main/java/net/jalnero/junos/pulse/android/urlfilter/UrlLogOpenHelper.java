/*
 * Creates and opens the local SQLite file urlLog.db, which holds a urlHistory table and two
 * id-only tables, pendingAlert and pendingActivities. Callers never construct the helper
 * themselves. They call the static open methods, which build a new helper on each call, retry once
 * after an SQLiteException and return null if the retry also fails. The public integer constants
 * are codes for callers; REPORT_NONE and ALERT_NONE are 0, the same as the default of the two
 * reported columns.
 */
package net.jalnero.junos.pulse.android.urlfilter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import net.jalnero.junos.pulse.android.util.FileLogger;

final public class UrlLogOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "urlLog.db";
    private static final int DATABASE_VERSION = 1;

    public  static final int ACTION_ALLOW = 0;
    public  static final int ACTION_BLOCK = 1;
    public  static final int ACTION_REPORT = 2;

    public  static final int REPORT_NONE = 0;
    public  static final int REPORT_PENDING = 1;

    public  static final int ALERT_NONE = 0;
    public  static final int ALERT_PENDING = 1;
    public  static final int ALERT_SENT = 2;

    /**
     * Private, so helpers are created only by the two static open methods.
     */
    private UrlLogOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only an SQLiteException on the first attempt leads to a retry; any other exception from that
     * attempt propagates. If the second attempt fails with any exception, the failure is logged
     * and null is returned, so callers must check for null.
     */
    public static SQLiteDatabase openWritableDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db =  new UrlLogOpenHelper(context).getWritableDatabase();
        } catch (SQLiteException ex) {
            /* Try once more */
            try {
                db = new UrlLogOpenHelper(context).getWritableDatabase();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("Unable to open a writeable database", ex);
            }
        }
        return db;
    }

    /**
     * Same retry-once rule as openWritableDatabase, for a read-only handle.
     */
    public static SQLiteDatabase openReadableDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db = new UrlLogOpenHelper(context).getReadableDatabase();
        } catch (SQLiteException ex) {
            /* Try once more */
            try {
                db = new UrlLogOpenHelper(context).getReadableDatabase();
            } catch (Exception e) {
                FileLogger.logErrorWithThrowable("Unable to open a readable database", ex);
            }
        }
        return db;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, and it creates
     * all three tables.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // urlName, actionCode and time must be present on insert; categories may be null; both
        // reported columns default to 0.
        StringBuilder urlHistoryQuery = new StringBuilder()
                .append("CREATE TABLE ")
                .append("urlHistory")
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("  urlName TEXT NOT NULL,")
                .append(" actionCode INTEGER NOT NULL,")
                .append(" categories TEXT,")
                .append(" time INTEGER NOT NULL,")
                .append(" reportedAlert INTEGER DEFAULT 0,")
                .append("reportedActivities INTEGER DEFAULT 0")
                .append(");");

        db.execSQL(urlHistoryQuery.toString());

        // Both pending tables hold only an integer primary key per row.
        String pendingAlertTableQuery = "CREATE TABLE pendingAlert (id INTEGER PRIMARY KEY);";
        db.execSQL(pendingAlertTableQuery);

        String pendingActivitiesTableQuery ="CREATE TABLE pendingActivities (id INTEGER PRIMARY KEY);";
        db.execSQL(pendingActivitiesTableQuery);
    }

    /**
     * DATABASE_VERSION is 1, so SQLiteOpenHelper calls this only after that constant is raised.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
