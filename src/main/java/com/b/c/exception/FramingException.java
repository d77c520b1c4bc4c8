package com.b.c.exception;

/**
 * A device or message frame is malformed.
 */
public class FramingException extends CodecException {

    public FramingException() {
    }
}
