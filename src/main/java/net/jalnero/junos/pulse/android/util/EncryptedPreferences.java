package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper around a {@link SharedPreferences} object which encrypts values when they are written and
 * decrypts them when they are read. The crypt key is generated once and kept in the wrapped preferences.
 */
public final class EncryptedPreferences implements SharedPreferences {

    protected static final String SECURITY_TAG = "SecurityShield";

    /** Indicates whether the stored values were already encrypted */
    private static final String ENCRYPTION_FLAG_KEY = "profileEncryption";
    /** Unencrypted crypt key in shared preferences */
    private static final String CRYPT_KEY_PREF_KEY = "cryptKey";
    /** default prefix of 6 characters added to the crypt key when the preference key is too short */
    private static final String DEFAULT_KEY_PREFIX = "j4p2u3";
    /** number of characters in the key prefix */
    private static int KEY_PREFIX_LENGTH = 6;

    /** Crypt key used to encrypt all preferences */
    protected String cryptKey;

    /**
     * The underlying shared preference object.
     */
    protected SharedPreferences prefs;
    protected Context context;

    /**
     * Creates a new instance reading from and writing into prefs. A {@link EncryptedEditor} instance will be
     * used
     */
    public EncryptedPreferences(Context context, SharedPreferences prefs) {
        // The prefs field must be set before loadOrCreateCryptKey and migratePlainPreferences run,
        // since both read the wrapped preferences.
        this.prefs = prefs;
        this.context = context;
        // The key must be loaded before migration, because migration encrypts every value with
        // keyFor, which prepends this key.
        this.cryptKey = loadOrCreateCryptKey();
        migratePlainPreferences();
    }

    /**
     * Creates a new instance reading from and writing into prefs. A {@link EncryptedEditor} instance will be
     * used, this will allow a key to be explicitly set.
     */
    private EncryptedPreferences(Context context, SharedPreferences prefs, String cryptKey) {
        this.prefs = prefs;
        this.context = context;
        if (!TextUtils.isEmpty(cryptKey)) {
            this.cryptKey = cryptKey;
        } else {
            this.cryptKey = loadOrCreateCryptKey();
        }
        migratePlainPreferences();
    }

    /*
     * This function is used to combine key prefix and crypt key and return the crypt key.
     */
    final String keyFor(String theKey) {
        // The derived key is cryptKey plus the first 6 characters of the preference key, so each
        // preference name gives its own key. For "password" the suffix is "passwo"; for "pin" it
        // is the default prefix.
        if (!TextUtils.isEmpty(theKey) && theKey.length() >=KEY_PREFIX_LENGTH)
            return (cryptKey + theKey.substring(0, KEY_PREFIX_LENGTH));

        //special case: for an empty or short key default to the standard 6 letter key prefix
        return (cryptKey + DEFAULT_KEY_PREFIX);
    }

    private void migratePlainPreferences() {
        // The flag itself is stored encrypted, so it can only be read back after cryptKey is set.
        // A missing flag reads as false and starts a migration.
        boolean encrypt = !getBoolean(ENCRYPTION_FLAG_KEY, false);

        if (encrypt) {
            // read the plain values directly from the underlying preferences
            Map<String, ?> profilesMap = prefs.getAll();

            // Here we start an encryption operation so an encrypted editor is used
            final EncryptedEditor editor = createEditor();
            // All values are read raw from the wrapped preferences, because this class's getAll
            // always returns null.
            Iterator iter = profilesMap.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry pairs = (Map.Entry) iter.next();
                String theKey = (String) pairs.getKey();
                Object oValue = pairs.getValue();

                if (oValue != null && theKey != null) {
                    // The crypt key is stored unencrypted and is skipped, so it can still be read
                    // before any decryption is possible.
                    if (!theKey.equals(CRYPT_KEY_PREF_KEY)) {
                        // Values are matched by exact class. Any other type, such as a string set,
                        // is left unencrypted.
                        if (oValue.getClass().equals(String.class)) {
                            String value = (String)oValue;
                            editor.putEncryptedString(theKey, value);

                        } else if (oValue.getClass().equals(Boolean.class)) {
                            boolean value = (Boolean)oValue;
                            editor.putEncryptedBoolean(theKey, value);

                        } else if (oValue.getClass().equals(Integer.class)) {
                            int value = (Integer)oValue;
                            editor.putEncryptedInt(theKey, value);

                        } else if (oValue.getClass().equals(Long.class)) {
                            long value = (Long)oValue;
                            editor.putEncryptedLong(theKey, value);

                        } else if (oValue.getClass().equals(Float.class)) {
                            float value = (Float)oValue;
                            editor.putEncryptedFloat(theKey, value);
                        }
                    }
                } else {
                    AppLog.logDebug("Emtpy value found: key :" + theKey + " value:" + oValue);
                }
            }

            // after the loop is finished just put the flag so no more encrypt operation should occur.
            editor.putEncryptedBoolean(ENCRYPTION_FLAG_KEY, true);
            // The flag is written in the same commit as the values, so the migration either lands
            // as a whole or is retried on the next construction.
            editor.commit();
        }
    }

    /**
     * Loads the encryption key used to encrypt all preferences. If no key exists, a new one
     * will be generated and stored.
     *
     * @return the loaded or created crypt key
     */
    private String loadOrCreateCryptKey() {
        // try to get key from existing preferences
        String cryptKey = prefs.getString(CRYPT_KEY_PREF_KEY, null);
        // An empty stored key counts as missing, so a new key is generated and overwrites it.
        if (TextUtils.isEmpty(cryptKey)) {
            // if we don't have a key, generate a new one
            cryptKey = CryptoUtils.generateAesKeyLong();
            // put it into preferences right away
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CRYPT_KEY_PREF_KEY, cryptKey);
            // The key is written with commit rather than apply, so it is on disk before any value
            // is encrypted with it.
            editor.commit();
        }
        return cryptKey;
    }

    /**
     * Explicitly sets the key which is used to en/decrypt values.
     * @param cryptKey the key to set
     */
    private void setCryptKey(String cryptKey) {
        this.cryptKey = cryptKey;
    }

    /**
     * Explicitly return the key by which the values are en/decrypted .
     * @return the key
     */
    private String getCryptKey() {
        return this.cryptKey;
    }


    private EncryptedEditor createEditor() {
        return new EncryptedEditor(this);
    }

    @Override
    public final boolean contains(String key) {
        // The raw preferences are checked, so this reports presence whether or not the value
        // decrypts.
        return prefs.contains(key);
    }

    @Override
    public final Editor edit() {
        return createEditor();
    }

    /*
     * values are not exposed as a map, always returns null
     */
    @Override
    public final Map<String, ?> getAll() {
        // Callers get null rather than an empty map.
        return null;
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        // Every type is stored as an encrypted string. Unlike the other getters, decrypt or parse
        // failures here are not caught.
        String valueStr = prefs.getString(key, null);
        if (valueStr != null) {
            valueStr = CryptoUtils.decrypt(keyFor(key), valueStr);
            // parseBoolean gives false for any text other than "true", whatever the case, so a bad
            // decrypt reads as false instead of the default.
            defValue = Boolean.parseBoolean(valueStr);
        }
        return defValue;
    }

    @Override
    public final float getFloat(String key, float defValue) {
        String valueStr = prefs.getString(key, null);
        if (valueStr != null) {
            try {
                String decrypted = CryptoUtils.decrypt(keyFor(key), valueStr);
                defValue = Float.parseFloat(decrypted);
            } catch (Exception e) {
                AppLog.logDebug("key:"+key+" value:"+valueStr);
                AppLog.logDebug("Exception in PulseSharedPreference:getFloat: " + e);
            }
        }
        return defValue;
    }

    @Override
    public final int getInt(String key, int defValue) {
        String valueStr = prefs.getString(key, null);
        if (valueStr != null) {
            try {
                String decrypted = CryptoUtils.decrypt(keyFor(key), valueStr);
                defValue = Integer.parseInt(decrypted);
            } catch (Exception e) {
                AppLog.logDebug("key:"+key+" value:"+valueStr);
                AppLog.logDebug("Exception in PulseSharedPreference:getInt: " + e);
            }
        }
        return defValue;
    }

    @Override
    public final long getLong(String key, long defValue) {
        String valueStr = prefs.getString(key, null);
        if (valueStr != null) {
            try {
                String decrypted = CryptoUtils.decrypt(keyFor(key), valueStr);
                defValue = Long.parseLong(decrypted);
            } catch (Exception e) {
                AppLog.logDebug("key:"+key+" value:"+valueStr);
                AppLog.logDebug("Exception in PulseSharedPreference:getLong: " + e);
            }
        }
        return defValue;
    }

    @Override
    public final String getString(String key, String defValue) {
        String valueStr = prefs.getString(key, null);
        if (valueStr != null) {
            try {
                defValue = CryptoUtils.decrypt(keyFor(key), valueStr);
            } catch (Exception e) {
                AppLog.logDebug("key:"+key+" value:"+valueStr);
                AppLog.logDebug("Exception in PulseSharedPreference:getString: " + e);
            }
        }

        return defValue;
    }
    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        // String sets are not supported, and null is returned even when a default is given.
        return null;
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
