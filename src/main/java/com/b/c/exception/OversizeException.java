package com.b.c.exception;

/**
 * Data is longer than its format allows.
 */
public class OversizeException extends InputException {

    public OversizeException() {
    }
}
