package com.b.c.exception;

/**
 * A store or token limit is reached.
 */
public class QuotaException extends CodecException {

    public QuotaException() {
    }
}
