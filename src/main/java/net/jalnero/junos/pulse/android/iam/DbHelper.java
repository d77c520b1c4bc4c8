package net.jalnero.junos.pulse.android.iam;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.jalnero.junos.pulse.android.scan2.VirusDatabaseHelper;

/**
 * The message history lives in the security database beside the detections, under the same lock.
 */
final class DbHelper {

    static final Object lock = VirusDatabaseHelper.DB_LOCK;

    private DbHelper() {
    }

    static SQLiteDatabase openWritable(Context context) {
        return VirusDatabaseHelper.openWritableDatabase(context);
    }

    static SQLiteDatabase openReadable(Context context) {
        return VirusDatabaseHelper.openReadableDatabase(context);
    }
}
