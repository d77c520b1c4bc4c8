package com.b.c.exception;

/**
 * A format or protocol version is not supported.
 */
public class VersionException extends CodecException {

    public VersionException() {
    }
}
