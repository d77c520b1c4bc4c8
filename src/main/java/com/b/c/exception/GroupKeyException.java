package com.b.c.exception;

/**
 * A group key can't be used.
 */
public class GroupKeyException extends CodecException {

    public GroupKeyException() {
    }
}
