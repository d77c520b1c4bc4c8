package com.b.c.codec.error;

import com.b.c.exception.DecodeException;

public class BadLengthException extends DecodeException {

    public BadLengthException() {
    }
}
