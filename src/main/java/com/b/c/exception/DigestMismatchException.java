package com.b.c.exception;

/**
 * A digest or MAC does not match its data.
 */
public class DigestMismatchException extends CodecException {

    public DigestMismatchException() {
    }
}
