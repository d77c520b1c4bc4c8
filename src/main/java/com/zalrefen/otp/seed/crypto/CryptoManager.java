package com.zalrefen.otp.seed.crypto;

import com.b.c.exception.AuthException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.pridarix.security.error.CryptoFailureException;
import com.selvarel.cipher.SecureRandomHolder;
import com.zalrefen.seed.crypto.CryptoEngine;

/**
 * Holds the process's one crypto engine, which is set once and then kept.
 */
public final class CryptoManager {
    private static CryptoManager instance;
    private CryptoEngine engine;

    private CryptoManager() {
    }

    public static synchronized CryptoManager getInstance() {
        if (instance == null) {
            instance = new CryptoManager();
        }
        return instance;
    }

    public final synchronized boolean isEngineSet() {
        return engine != null;
    }

    /** A second engine, or none, is refused. */
    public final synchronized void setEngine(CryptoEngine cryptoEngine) throws AuthException {
        if (cryptoEngine == null || engine != null) {
            throw new AuthException();
        }
        engine = cryptoEngine;
    }

    public final synchronized CryptoEngine getEngine() {
        return engine;
    }

    public final void generateRandom(byte[] buffer) throws InputException, HandshakeException {
        if (buffer == null) {
            throw new InputException();
        }
        try {
            SecureRandomHolder.getInstance().fill(buffer);
        } catch (CryptoFailureException e) {
            throw new HandshakeException();
        }
    }
}
