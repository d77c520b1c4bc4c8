package com.b.c.exception;

/**
 * Key parts can't be joined.
 */
public class JoinException extends CodecException {

    public JoinException() {
    }
}
