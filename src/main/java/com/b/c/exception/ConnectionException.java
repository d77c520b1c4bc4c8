package com.b.c.exception;

/**
 * The server can't be reached.
 */
public class ConnectionException extends CodecException {

    public ConnectionException() {
    }
}
