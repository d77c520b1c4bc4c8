/*
 * Process-wide CryptoProvider that forwards seedRandom and encryptNonce to a replaceable delegate.
 * getInstance lazily creates the single instance under the class lock, and both forwarding calls
 * throw AuthException while no delegate is set.
 */
package com.norvarix.client;

import com.b.c.exception.AuthException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

public final class SessionHolder implements CryptoProvider {

    private static SessionHolder instance = null;
    private CryptoProvider delegate;

    private SessionHolder() {
    }

    public static synchronized SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    public void setDelegate(CryptoProvider olders) throws AuthException {
        // Once the current delegate reports ready, it can no longer be replaced; until then,
        // passing null clears it.
        if (isReady()) {
            throw new AuthException();
        }
        // Refusing itself as delegate keeps isReady from calling itself without end.
        if (this != olders) {
            delegate = olders;
        }
    }

    public boolean isReady() {
        return (delegate != null) && (true == delegate.isReady());
    }

    public void seedRandom(byte[] seed) throws AuthException, HandshakeException {
        if (delegate == null) {
            throw new AuthException();
        }
        delegate.seedRandom(seed);
    }

    public byte[] encryptNonce(byte[] plain, java.math.BigInteger model1,
            java.math.BigInteger model2) throws AuthException, InputException {
        // The argument checks come first, so null models give InputException even when no delegate
        // is set.
        if ((model1 == null) || (model2 == null)) {
            throw new InputException();
        }
        if (delegate == null) {
            throw new AuthException();
        }
        return delegate.encryptNonce(plain, model1, model2);
    }
}
