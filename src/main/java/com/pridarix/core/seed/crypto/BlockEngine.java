package com.pridarix.core.seed.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A raw AES block engine: one 16-byte block in, one out, under a 128-bit key.
 */
public final class BlockEngine {
	private static final int BLOCK_SIZE = 16;
	private Cipher cipher;

	public final void init(byte[] key, int offset, boolean encrypt) {
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, offset, BLOCK_SIZE, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public final int encryptBlock(byte[] input, int inOffset, byte[] output, int outOffset) {
		return processBlock(input, inOffset, output, outOffset);
	}

	public final int decryptBlock(byte[] input, int inOffset, byte[] output, int outOffset) {
		return processBlock(input, inOffset, output, outOffset);
	}

	private int processBlock(byte[] input, int inOffset, byte[] output, int outOffset) {
		if (cipher == null) {
			throw new IllegalStateException("not initialised");
		}
		try {
			return cipher.doFinal(input, inOffset, BLOCK_SIZE, output, outOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
