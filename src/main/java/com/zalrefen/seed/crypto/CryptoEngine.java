package com.zalrefen.seed.crypto;

import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

import java.util.Vector;

/**
 * The engine that keeps token secrets encrypted in memory and in the store: its keys are derived
 * from the device identifiers, so a secret opens only on the device it is bound to.
 */
public interface CryptoEngine {
    /** Overwrites the buffer so the secret it held is gone. */
    void wipe(byte[] buffer) throws HandshakeException;

    byte[] encrypt(byte[] data, byte[] key) throws HandshakeException, InputException;

    byte[] decrypt(byte[] data, byte[] key) throws DigestMismatchException, InputException;

    /** One key per device identifier, null where the identifier is not available. */
    Vector listTokens() throws FramingException;
}
