package com.pridarix.security.error;

import com.b.c.exception.CodecException;

/**
 * A cryptographic primitive was not available or failed.
 */
public class CryptoFailureException extends CodecException {

    public CryptoFailureException() {
    }
}
