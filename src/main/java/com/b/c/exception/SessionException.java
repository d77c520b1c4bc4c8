package com.b.c.exception;

/**
 * The provisioning session failed.
 */
public class SessionException extends CodecException {

    public SessionException() {
    }
}
