package com.b.c.exception;

/**
 * Stored or received data can't be decoded.
 */
public class DecodeException extends CodecException {

    public DecodeException() {
    }
}
