package com.b.c.session;

import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

public interface BlockCipher {
	public Transformer encrypt(byte[] data) throws HandshakeException, InputException;

	public Transformer encryptWithIv(byte[] data, byte[] iv) throws HandshakeException, InputException;

	public int getBlockSize();

	public int getKeyLength();

	public Transformer decrypt(byte[] data, byte[] iv) throws HandshakeException, InputException;
}
