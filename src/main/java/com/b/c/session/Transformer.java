package com.b.c.session;

import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

/**
 * A keyed cipher ready for use: wrap encrypts, unwrap decrypts.
 */
public interface Transformer {
	public byte[] wrap(byte[] data) throws HandshakeException, InputException;

	public byte[] unwrap(byte[] data) throws DigestMismatchException, InputException;
}
