package com.b.c.codec.error;

import com.b.c.exception.DecodeException;

public class InvalidOctalDigitException extends DecodeException {

    public InvalidOctalDigitException() {
    }
}
