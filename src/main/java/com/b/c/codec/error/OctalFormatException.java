package com.b.c.codec.error;

import com.b.c.exception.DecodeException;

public class OctalFormatException extends DecodeException {

    public OctalFormatException() {
    }
}
