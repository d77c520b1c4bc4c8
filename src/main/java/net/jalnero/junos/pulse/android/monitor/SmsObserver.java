package net.jalnero.junos.pulse.android.monitor;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Watches the SMS store while a phone number is validated: the server's "SMOBILE:" message marks
 * the number valid, is deleted, and the watch ends; a validation that waited for it sends the
 * registration held for it (4, or 5 for a web registration) through the service.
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
                if (PreferenceStore.getEnablePhoneValidation() == 0) {
                    // the registration held for the validation goes out now (2: registering)
                    PreferenceStore.setEnablePhoneValidation(2);
                    context.startService(new Intent(context, RemoteService.class).putExtra("action",
                            PreferenceStore.getRegType() ? 5 : DeviceUtils.SERVICE_ACTION_REGISTER));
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
