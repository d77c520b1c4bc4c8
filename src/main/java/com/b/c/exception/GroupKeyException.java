package com.b.c.exception;

/**
 * A group key can't be used.
 */
public class GroupKeyException extends JoinException {

    public GroupKeyException() {
    }
}
