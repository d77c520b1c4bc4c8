package com.b.c.exception;

/**
 * An input value is missing or malformed.
 */
public class InputException extends CodecException {

    public InputException() {
    }
}
