package com.pridarix.config.compat;

import com.b.c.exception.DecodeException;

public final class DefaultCipher extends DecodeException {
}
