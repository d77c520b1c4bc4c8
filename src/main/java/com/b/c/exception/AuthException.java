package com.b.c.exception;

/**
 * Authentication with the server or key failed.
 */
public class AuthException extends CodecException {

    public AuthException() {
    }
}
