package com.b.c.exception;

/**
 * Data is shorter than its format needs, or of another product type.
 */
public class TruncatedException extends CodecException {

    public TruncatedException() {
    }
}
