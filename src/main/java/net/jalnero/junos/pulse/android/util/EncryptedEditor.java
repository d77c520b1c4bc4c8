package net.jalnero.junos.pulse.android.util;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Implementation of an editor for a {@link EncryptedPreferences} shared preference object.
 * Each time a value is written using this editor it will be stored in an encrypted manner
 * into the underlying shared preference object.
 */
public final class EncryptedEditor implements SharedPreferences.Editor {

    /** The encrypted shared preferences used to read/write the data */
    final EncryptedPreferences owner;
    /** The shared preferences editor object */
    protected SharedPreferences.Editor editor;

    /**
     * Creates a new editor for the given owner. The values written through this editor are encrypted
     * and passed on to the editor of the underlying shared preference object
     */
    public EncryptedEditor(EncryptedPreferences owner) {
        this.owner = owner;
        // Each editor wraps its own editor on the underlying preferences, so changes only land
        // after commit or apply.
        editor = owner.prefs.edit();
    }

    private EncryptedEditor wipe() {
        editor.clear();

        return this;
    }

    private EncryptedEditor removeKey(String key) {
        editor.remove(key);
        return this;
    }

    public final EncryptedEditor putEncryptedFloat(String key, float value) {
        String encryptedStr = Float.toString(value);
        // Numbers are stored as their decimal text, encrypted under the derived key. For example,
        // 1.5f is stored as the encryption of "1.5".
        encryptedStr = CryptoUtils.encrypt(owner.keyFor(key), encryptedStr);
        editor.putString(key, encryptedStr);
        return this;
    }

    public final EncryptedEditor putEncryptedInt(String key, int value) {
        String encryptedStr = Integer.toString(value);
        encryptedStr = CryptoUtils.encrypt(owner.keyFor(key), encryptedStr);
        editor.putString(key, encryptedStr);
        return this;
    }

    public final EncryptedEditor putEncryptedLong(String key, long value) {
        String encryptedStr = Long.toString(value);
        encryptedStr = CryptoUtils.encrypt(owner.keyFor(key), encryptedStr);
        editor.putString(key, encryptedStr);
        return this;
    }

    public final EncryptedEditor putEncryptedString(String key, String value) {
        // Unlike the other put methods, the value is passed to encrypt as given, with no
        // conversion to text.
        String encryptedStr = CryptoUtils.encrypt(owner.keyFor(key),value);
        editor.putString(key, encryptedStr);
        return this;
    }

    public final EncryptedEditor putEncryptedBoolean(String key, boolean value) {
        String encryptedStr = Boolean.toString(value);
        encryptedStr = CryptoUtils.encrypt(owner.keyFor(key), encryptedStr);
        editor.putString(key, encryptedStr);
        return this;
    }

    @Override
    public final void apply() {
        editor.apply();
    }

    @Override
    public final SharedPreferences.Editor clear() {
        // The crypt key and the encryption flag are put back, so values written after the clear
        // in the same commit can still be read.
        wipe();
        editor.putString("cryptKey", owner.cryptKey);
        return putEncryptedBoolean("profileEncryption", true);
    }

    @Override
    public final boolean commit() {
        return editor.commit();
    }

    @Override
    public final SharedPreferences.Editor putBoolean(String key, boolean value) {
        return putEncryptedBoolean(key, value);
    }

    @Override
    public final SharedPreferences.Editor putFloat(String key, float value) {
        return putEncryptedFloat(key, value);
    }

    @Override
    public final SharedPreferences.Editor putInt(String key, int value) {
        return putEncryptedInt(key, value);
    }

    @Override
    public final SharedPreferences.Editor putLong(String key, long value) {
        return putEncryptedLong(key, value);
    }

    @Override
    public final SharedPreferences.Editor putString(String key, String value) {
        return putEncryptedString(key, value);
    }

    @Override
    public final SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        // String sets are not supported. This returns null rather than the editor, so chained
        // calls will throw.
        return null;
    }

    @Override
    public final SharedPreferences.Editor remove(String key) {
        return removeKey(key);
    }
}
