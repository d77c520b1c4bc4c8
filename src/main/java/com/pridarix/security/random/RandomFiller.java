package com.pridarix.security.random;

import com.pridarix.security.error.CryptoFailureException;

/**
 * A source of random bytes.
 */
public interface RandomFiller {
    void fill(byte[] buffer) throws CryptoFailureException;
}
