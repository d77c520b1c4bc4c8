package com.b.c.exception;

/**
 * A key was refused.
 */
public class KeyRejectedException extends CodecException {

    public KeyRejectedException() {
    }
}
