/*
 * Supplies the device identity that license checks bind to. getSerial returns a persistent id that
 * is created once from 12 random bytes as 24 upper-case hex characters and saved in SettingsStore.
 * getAttributes maps DeviceIdType ordinals to the telephony device id and the Wi-Fi MAC. The
 * identifiers are cached in static fields shared by every instance, and the system is queried
 * again only while a value is still null. First-seen values are also written to the store, and
 * getAttributes later compares against them to withhold a MAC that has changed.
 */
package com.zalrefen.otp.platform.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pridarix.engine.TokenData;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.c.identity.IdType;
import com.b.c.c.identity.SettingsStore;
import com.zalrefen.otp.seed.crypto.CryptoManager;

import java.util.HashMap;

public final class DeviceIdentifierProvider implements TokenData {

    /**
     * Null means the value has not been obtained yet, so a null result from the system is queried
     * again on the next call.
     */
    private static String cachedDeviceId = null;
    private static String cachedImei = null;
    private static String cachedMac = null;
    private Context context = null;
    private SettingsStore store = null;

    public DeviceIdentifierProvider(Context context) {
        this.context = context;
        this.store = SettingsStore.getInstance(context);
    }

    /**
     * Writes two upper-case hex digits per byte, with a leading zero below 0x10. Example: {0x0A,
     * 0xFF} gives "0AFF".
     */
    private static String toHex(byte[] data) {
        StringBuffer hexBuffer = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int unsigned = data[i] & 0xff;
            if (unsigned < 0x10) {
                hexBuffer.append('0');
            }
            hexBuffer.append(Integer.toHexString(unsigned));
        }
        return hexBuffer.toString().toUpperCase();
    }

    private String getImei() {
        // The system is asked only while no IMEI is cached and a Context is present.
        if (cachedImei == null && this.context != null) {
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService("phone");
            if (tm != null) {
                try {
                    cachedImei = tm.getDeviceId();
                    if (cachedImei != null) {
                        String storedImei = this.store.getCachedIdentifier(IdType.IMEI);
                        String altStoredImei = this.store.getCachedIdentifier(IdType.AltIMEI);

                        // The first IMEI seen is saved under IMEI, and a different later one goes
                        // to AltIMEI only if that slot is still empty, so this code never
                        // overwrites either stored value.
                        if (storedImei == null || storedImei.equals("")) {
                            this.store.setCachedIdentifier(IdType.IMEI, cachedImei);
                        } else if (storedImei.compareTo(cachedImei) != 0) {
                            if (altStoredImei == null || altStoredImei.equals("")) {
                                this.store.setCachedIdentifier(IdType.AltIMEI, cachedImei);
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                }
            }
        }
        return cachedImei;
    }

    private String getMac() {
        // Follows the getImei pattern: query only while uncached, and save the MAC only if none is
        // stored yet.
        if (cachedMac == null && this.context != null) {
            WifiManager wm = (WifiManager) this.context.getSystemService("wifi");
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                cachedMac = info.getMacAddress();
                if (cachedMac != null) {
                    String storedMac = this.store.getCachedIdentifier(IdType.MAC);
                    if (storedMac == null || storedMac.equals("")) {
                        this.store.setCachedIdentifier(IdType.MAC, cachedMac);
                    }
                }
            }
        }
        return cachedMac;
    }

    @Override
    public final String getSerial() throws FramingException {
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }

        // The store is read only on the first call in the process; later calls return the static
        // cache.
        String existingId = this.store.getDeviceId();
        if (existingId == null || existingId.equals("")) {
            // No stored id yet: create one from 12 random bytes and persist it
            byte[] buffer = new byte[12];
            try {
                // Twelve random bytes become 24 hex characters, so a first byte of 0x05 gives
                // "05". InputException and HandshakeException from generation both surface as
                // FramingException.
                CryptoManager.getInstance().generateRandom(buffer);
                StringBuffer hexBuffer = new StringBuffer(buffer.length * 2);
                for (int i = 0; i < buffer.length; i++) {
                    int unsigned = buffer[i] & 0xff;
                    if (unsigned < 0x10) {
                        hexBuffer.append('0');
                    }
                    hexBuffer.append(Integer.toHexString(unsigned));
                }
                cachedDeviceId = hexBuffer.toString().toUpperCase();
                this.store.setDeviceId(cachedDeviceId);
            } catch (InputException ex) {
                throw new FramingException();
            } catch (HandshakeException ex) {
                throw new FramingException();
            }
        } else {
            cachedDeviceId = existingId;
        }
        return cachedDeviceId;
    }

    /**
     * Every installation reports this same constant, and it is one of the ids LicenseKey tries
     * against the key.
     */
    @Override
    public final String getName() {
        return "a01c4380-fc01-4df0-b113-7fb98ec74694";
    }

    @Override
    public final String getType() {
        return "Android";
    }

    @Override
    public final String getVersion() {
        return "1.2";
    }

    @Override
    public final HashMap getAttributes() {
        // A new map is built on every call, and the IMEI entry is present even when its value is
        // null.
        HashMap attrs = new HashMap();

        String imei = getImei();
        attrs.put(new Integer(DeviceIdType.DEVID_IMEI.ordinal()), imei);

        if (cachedMac == null && this.context != null) {
            WifiManager wm = (WifiManager) this.context.getSystemService("wifi");
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                cachedMac = info.getMacAddress();
                if (cachedMac != null) {
                    String storedMac = this.store.getCachedIdentifier(IdType.MAC);
                    if (storedMac == null || storedMac.equals("")) {
                        this.store.setCachedIdentifier(IdType.MAC, cachedMac);
                    }
                }
            }
        }

        // A MAC that differs from the stored one is not reported
        String mac = cachedMac;
        String storedMac = this.store.getCachedIdentifier(IdType.MAC);
        // The comparison runs only when both values are non-null and non-empty; otherwise the
        // current MAC is reported as it is.
        if (mac != null && storedMac != null && !mac.equals("") && !storedMac.equals("")) {
            if (!mac.equals(storedMac)) {
                mac = null;
            }
        }
        attrs.put(new Integer(DeviceIdType.DEVID_MAC.ordinal()), mac);

        return attrs;
    }
}
