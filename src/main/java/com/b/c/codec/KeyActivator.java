/*
 * Turns a license key string into a stored profile entry. LicenseKey parses and checks the key,
 * the device binding is confirmed, key material is derived and wrapped in a SeedProtector, and an
 * entry built from the key's fields goes to the store visitor before it is returned. All three
 * collaborators are required at construction. The device check runs before any key material is
 * derived.
 */
package com.b.c.codec;

import com.pridarix.engine.TokenData;
import com.b.c.exception.AuthException;
import com.b.c.exception.DecodeException;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.exception.IntegrityException;
import com.b.c.exception.JoinException;
import com.b.c.exception.TruncatedException;
import com.zalrefen.seed.SeedProtector;
import com.zalrefen.seed.crypto.CryptoEngine;
import com.zalrefen.otp.seed.crypto.CryptoManager;
import com.pridarix.store.EntryVisitor;
import com.pridarix.store.ProfileEntry;

public final class KeyActivator {

    private TokenData deviceInfo;
    private CryptoEngine keyData;
    private EntryVisitor store;

    public KeyActivator(TokenData deviceInfo, CryptoEngine keyData, EntryVisitor store) throws InputException {
        if (deviceInfo == null || keyData == null || store == null) {
            throw new InputException();
        }
        this.deviceInfo = deviceInfo;
        this.keyData = keyData;
        this.store = store;
    }

    public final ProfileEntry activate(String keyString, SeedProtector secretProvider)
            throws FramingException, IntegrityException, JoinException,
            InputException, DecodeException, TruncatedException {
        if (keyString == null || secretProvider == null) {
            throw new InputException();
        }

        // The constructor already rejects a key whose length, leading '2' or 15-bit tail check
        // fails, so every getter below reads a checked payload.
        LicenseKey key = new LicenseKey(keyString, secretProvider, this.deviceInfo);
        String orgId = key.getSerial();
        long expiryDate = key.getExpiryTimestamp();
        int profileCount = key.getLicenseCount();
        int usagePeriod = key.getPeriodDays();
        int expiryMode = key.getExpiryMode();
        int codeLength = key.getRecordLimit();
        int productType = key.getProductType();
        boolean authorized = key.isDeviceAuthorized();

        if (!authorized) {
            throw new JoinException();
        }

        // Read after isDeviceAuthorized, because that call stores the matching device id; with the
        // key's device flag clear it stays the empty string.
        String deviceProfileId = key.getBoundDeviceId();

        CryptoManager cryptoManager = CryptoManager.getInstance();
        // The crypto engine is process-wide: one already installed is kept, and an AuthException
        // raised while installing is swallowed.
        if (!cryptoManager.isEngineSet()) {
            try {
                cryptoManager.setEngine(this.keyData);
            } catch (AuthException ae) {
            }
        }

        SeedProtector keyBlob = null;
        byte[] materialBytes = null;
        // Digest and handshake failures both surface as DecodeException, and the finally block
        // wipes the local copy of the material whether or not wrapping succeeded.
        try {
            materialBytes = key.computeKeyMaterial();
            keyBlob = new SeedProtector(materialBytes);
        } catch (HandshakeException he) {
            throw new DecodeException();
        } catch (DigestMismatchException dme) {
            throw new DecodeException();
        } finally {
            if (materialBytes != null) {
                try {
                    SeedProtector.secureWipe(materialBytes);
                } catch (HandshakeException he) {
                }
            }
        }

        // Only product type 1, with payload bit 129 set, proceeds; this check comes after the
        // material has been derived and wrapped.
        if (productType != 1) {
            throw new TruncatedException();
        }

        ProfileEntry profile = new ProfileEntry(keyBlob, "", orgId, expiryDate,
                profileCount, usagePeriod, expiryMode, codeLength, deviceProfileId);
        this.store.visit(profile);
        return profile;
    }
}
