package com.b.c.exception;

/**
 * A cryptographic step failed.
 */
public class HandshakeException extends CodecException {

    public HandshakeException() {
    }
}
