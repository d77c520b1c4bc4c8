package com.b.c.exception;

/**
 * A value can't be encoded.
 */
public class EncodingException extends CodecException {

    public EncodingException() {
    }
}
