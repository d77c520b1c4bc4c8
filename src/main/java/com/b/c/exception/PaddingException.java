package com.b.c.exception;

/**
 * Cipher padding is malformed.
 */
public class PaddingException extends CodecException {

    public PaddingException() {
    }
}
