package com.pridarix.crypto;

import com.pridarix.core.seed.crypto.BlockEngine;

public final class AesCipher {
	public static byte[] shiftRows;
	public static byte[] roundKeyA;
	public static byte[] roundKeyB;
	private boolean encrypting;
	private byte[] iv;
	private BlockEngine engine;

	static {
		byte[] indices = new byte[]{0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18};
		shiftRows = indices;
		byte[] keyA = new byte[16];
		roundKeyA = keyA;
		byte[] keyB = new byte[16];
		roundKeyB = keyB;
	}

	public AesCipher() {
		this.encrypting = true;
		this.iv = new byte[16];
		this.engine = new BlockEngine();
	}

	private static void clear(byte[] data) {
		int i = 0;
		while(i < data.length) {
			data[i] = 0;
			++i;
		}
	}

	public final int encryptInPlace(byte[] data) {
		return this.encryptBlock(data, data);
	}

	public final int encryptBlock(byte[] input, byte[] output) {
		return this.engine.encryptBlock(input, 0, output, 0);
	}

	public final void reset() {
		byte[] buffer = this.iv;
		int i = 0;
		while(i < buffer.length) {
			buffer[i] = 0;
			++i;
		}
	}

	public final void init(byte[] key, int offset, boolean encrypt) {
		if(encrypt) {
			encrypting = true;
		} else {
			encrypting = false;
		}
		System.arraycopy(key, offset, iv, 0, 16);
		this.engine.init(key, offset, encrypt);
	}

	public final int decryptBlock(byte[] input, byte[] output) {
		return this.engine.decryptBlock(input, 0, output, 0);
	}

}
