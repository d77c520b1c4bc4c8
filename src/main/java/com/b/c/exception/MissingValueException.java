package com.b.c.exception;

/**
 * A required value is absent.
 */
public class MissingValueException extends InputException {

    public MissingValueException() {
    }
}
