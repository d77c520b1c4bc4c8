package com.pridarix.crypto;

public final class CmacGenerator {
	private AesCipher cipher = new AesCipher();

	// Each 16-byte block of data keys the cipher, which encrypts the running value.
	private byte[] cbcMacChain(byte[] data) {
		byte[] mask = new byte[16];
		byte[] block = new byte[16];
		for(int i = 0; i < 16; i++)
			mask[i] = -1;

		int i = 0;
		while(i < data.length) {
			cipher = new AesCipher();
			cipher.init(data, i, true);
			cipher.encryptBlock(mask, block);
			for(int j = 0; j < 16; j++)
				mask[j] = (byte)(mask[j] ^ block[j]);
			i += 16;
		}
		return mask;
	}

	public final byte[] computeCmac(byte[] data) {
		byte[] lenBlock = new byte[16];
		int bitLen = data.length * 8;
		for(int i = 0; i < 16; i++)
			lenBlock[i] = 0;
		for(int idx = 15; bitLen > 0; idx--) {
			lenBlock[idx] = (byte)(bitLen & 255);
			bitLen >>= 8;
		}
		int dataLen = data.length;
		int remainder = dataLen % 16;
		int fullBlocks = (dataLen - remainder) / 16;
		int paddedLen;
		if(remainder > 0) {
			paddedLen = (fullBlocks % 2 == 1) ?
					fullBlocks * 16 + 16 + 16 + 16 :
					fullBlocks * 16 + 16 + 16;
		} else {
			paddedLen = (fullBlocks % 2 == 1) ?
					fullBlocks * 16 + 16 :
					fullBlocks * 16 + 16 + 16;
		}
		byte[] padded = new byte[paddedLen];
		System.arraycopy(data, 0, padded, 0, data.length);
		System.arraycopy(lenBlock, 0, padded, paddedLen - 16, 16);
		byte[] chain1 = cbcMacChain(padded);
		byte[] concat = new byte[padded.length + chain1.length];
		System.arraycopy(padded, 0, concat, 0, padded.length);
		System.arraycopy(chain1, 0, concat, padded.length, chain1.length);
		return cbcMacChain(concat);
	}
}
