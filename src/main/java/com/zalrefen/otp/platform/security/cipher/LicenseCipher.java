/*
 * Provides the random fill and nonce encryption for CryptoProvider, delegating both to singletons
 * that are fetched when an instance is created; isReady always returns true.
 */
package com.zalrefen.otp.platform.security.cipher;

import java.math.BigInteger;
import com.norvarix.client.CryptoProvider;
import com.zalrefen.engine.NonceEncryptor;
import com.pridarix.security.error.CryptoFailureException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.selvarel.cipher.SecureRandomHolder;

public final class LicenseCipher implements CryptoProvider {

    private SecureRandomHolder random = SecureRandomHolder.getInstance();
    private NonceEncryptor keyProvider = NonceEncryptor.getInstance();

    @Override
    public final void seedRandom(byte[] seed) throws HandshakeException {
        // Fills the buffer (the client nonce) with random bytes; an empty or null one is left as it is.
        if (seed != null && seed.length != 0) {
            try {
                // A CryptoFailureException from the random source is rethrown as
                // HandshakeException.
                random.fill(seed);
            } catch (CryptoFailureException ex) {
                throw new HandshakeException();
            }
        }
    }

    @Override
    public final byte[] encryptNonce(byte[] nonce, BigInteger sessionKey,
            BigInteger deviceKey) throws InputException {
        if (nonce == null || sessionKey == null || deviceKey == null) {
            throw new InputException();
        }
        // The same random source used for seeding is passed to the encryptor.
        return keyProvider.encrypt(nonce, sessionKey, deviceKey, random);
    }

    @Override
    public final boolean isReady() {
        return true;
    }
}
