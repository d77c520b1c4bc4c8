package com.b.c.c.identity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device identifiers that token binding uses, so a token stays bound when an identifier
 * can no longer be read, and the random device id made on first use.
 */
public final class SettingsStore {
    private static final String PREFS_NAME = "token_identity";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static SettingsStore instance;
    private final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context.getApplicationContext());
        }
        return instance;
    }

    public final String getCachedIdentifier(IdType type) {
        return prefs.getString(type.name(), null);
    }

    public final void setCachedIdentifier(IdType type, String value) {
        prefs.edit().putString(type.name(), value).commit();
    }

    public final String getDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    public final void setDeviceId(String deviceId) {
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
    }
}
