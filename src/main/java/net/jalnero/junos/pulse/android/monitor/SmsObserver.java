package net.jalnero.junos.pulse.android.monitor;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Watches the SMS store while a phone number is validated: the server's "SMOBILE:" message marks
 * the number valid, is deleted, and the watch ends.
 */
public final class SmsObserver extends ContentObserver {

    private static final Uri SMS = Uri.parse("content://sms");

    private static SmsObserver current = null;

    private final Context context;

    private SmsObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
    }

    /** Starts the watch, once. */
    public static synchronized void register(Context context) {
        if (current == null) {
            current = new SmsObserver(context);
            context.getContentResolver().registerContentObserver(SMS, true, current);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SMS, new String[] {"body"},
                    "body LIKE ?", new String[] {"SMOBILE:%"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                PreferenceStore.setPhoneValidated(true);
                DeviceUtils.cleanupSms(context);
                synchronized (SmsObserver.class) {
                    context.getContentResolver().unregisterContentObserver(this);
                    current = null;
                }
            }
        } catch (RuntimeException e) {
            FileLogger.logErrorWithThrowable("Failed to read the validation SMS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
