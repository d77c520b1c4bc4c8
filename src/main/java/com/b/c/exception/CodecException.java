package com.b.c.exception;

/**
 * The base of the token engine's errors: callers that don't tell them apart catch this one.
 */
public class CodecException extends Exception {

    public CodecException() {
    }
}
