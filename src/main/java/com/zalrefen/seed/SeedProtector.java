package com.zalrefen.seed;

import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.zalrefen.otp.seed.crypto.CryptoManager;
import com.zalrefen.seed.crypto.CryptoEngine;

import java.util.Arrays;

/**
 * Keeps a secret (a seed, a PIN, key material) encrypted while it is held: the bytes are sealed
 * with the registered crypto engine under a key of its own, and opened only when asked for.
 * Before an engine is registered the secret is held as a copy.
 */
public final class SeedProtector {
    private byte[] sealed;
    private byte[] key;

    public SeedProtector(byte[] secret) throws HandshakeException {
        CryptoEngine engine = CryptoManager.getInstance().getEngine();
        if (secret == null) {
            return;
        }
        if (engine == null) {
            sealed = secret.clone();
            return;
        }
        key = new byte[16];
        try {
            CryptoManager.getInstance().generateRandom(key);
            sealed = engine.encrypt(secret, key);
        } catch (InputException e) {
            throw new HandshakeException();
        }
    }

    /** The plaintext secret, or null once cleared; the caller wipes the copy. */
    public final byte[] getValue() throws HandshakeException {
        if (sealed == null) {
            return null;
        }
        if (key == null) {
            return sealed.clone();
        }
        try {
            return CryptoManager.getInstance().getEngine().decrypt(sealed, key);
        } catch (DigestMismatchException e) {
            throw new HandshakeException();
        } catch (InputException e) {
            throw new HandshakeException();
        }
    }

    public final byte[] decrypt() throws HandshakeException {
        return getValue();
    }

    public final void clear() {
        try {
            secureWipe(sealed);
            secureWipe(key);
        } catch (HandshakeException e) {
            // the arrays are dropped in any case
        }
        sealed = null;
        key = null;
    }

    /** Overwrites the buffer, with the engine's wipe where one is registered. */
    public static void secureWipe(byte[] buffer) throws HandshakeException {
        if (buffer == null) {
            return;
        }
        CryptoEngine engine = CryptoManager.getInstance().getEngine();
        if (engine != null) {
            engine.wipe(buffer);
        } else {
            Arrays.fill(buffer, (byte) 0);
        }
    }
}
