/*
 * Single-block encryption contract; CmacGenerator passes the same array as both input and output.
 */
package com.pridarix.norvarix.protocol.crypto;

public abstract class BlockCipher {

    public abstract int getBlockSize();

    public abstract void encryptBlock(byte[] input, byte[] output);
}
