package com.b.c.exception;

/**
 * Protected data failed its integrity check.
 */
public class IntegrityException extends CodecException {

    public IntegrityException() {
    }
}
