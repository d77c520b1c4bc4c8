/*
 * Computes a CMAC (OMAC) tag over a byte stream with the supplied BlockCipher. Callers must run
 * init, then any number of update calls, then doFinal. The status field records this as -1 before
 * init, 0 while accumulating and 1 once finished, and out-of-order calls throw RuntimeException.
 * update XORs bytes into macState and encrypts each full block except the last, which doFinal
 * masks with a subkey before the final encryption.
 */
package com.pridarix.norvarix.protocol.crypto;

public final class CmacGenerator {

    private BlockCipher cipher;
    private int blockSize;
    private byte[] subkeyBuffer;
    private byte[] macState;
    /**
     * Free bytes in the current block of macState: blockSize means the block is empty, and 0 means
     * a full block is still pending.
     */
    private int bytesRemaining;
    private int status;
    private int reductionPolynomial;

    public CmacGenerator(BlockCipher aCipher) {
        cipher = aCipher;
        blockSize = 16;
        bytesRemaining = 16;
        if ((16 != blockSize) && (8 != blockSize)) {
            throw new RuntimeException("Block size not supported");
        }
        // This is the doubling constant, XORed into the last byte when a shift drops a set top
        // bit. blockSize is fixed at 16 here, so the value is always 135.
        reductionPolynomial = (16 == blockSize) ? 135 : 27;
        subkeyBuffer = new byte[blockSize];
        zeroize(subkeyBuffer);
        macState = new byte[blockSize];
        zeroize(macState);
        status = -1;
    }

    private static void zeroize(byte[] buffer) {
        int length = buffer.length;
        for (int i = 0; i < length; i++) {
            buffer[i] = 0;
        }
    }

    private void processLastBlock() {
        if (0 != status) {
            throw new RuntimeException("OMAC computation not initialized");
        }
        int i;
        if (bytesRemaining > 0) {
            // Derive the second subkey by doubling the first one, then pad the partial block
            boolean msbNotSet = (0 == (0x80 & subkeyBuffer[0]));
            for (i = 0; i < (blockSize - 1); i++) {
                subkeyBuffer[i] = (byte) (subkeyBuffer[i] << 1 | ((subkeyBuffer[(i + 1)] & 0xFF) >>> 7));
            }
            subkeyBuffer[(blockSize - 1)] = (byte) (subkeyBuffer[(blockSize - 1)] << 1 ^ (msbNotSet ? 0 : reductionPolynomial));
            macState[(blockSize - bytesRemaining)] = (byte) (macState[(blockSize - bytesRemaining)] ^ 0x80);
            bytesRemaining = 0;
        }
        for (i = 0; i < blockSize; i++) {
            macState[i] = (byte) (macState[i] ^ subkeyBuffer[i]);
        }
        cipher.encryptBlock(macState, macState);
        status = 1;
    }

    public void init() {
        // First subkey: the encrypted zero block, doubled in GF(2^n)
        zeroize(subkeyBuffer);
        cipher.encryptBlock(subkeyBuffer, subkeyBuffer);
        // The top bit is read before shifting, since the shift drops it; if it was set, the
        // reduction constant is XORed into the last byte.
        boolean msbNotSet = (0 == (0x80 & subkeyBuffer[0]));
        for (int i = 0; i < (blockSize - 1); i++) {
            subkeyBuffer[i] = (byte) (subkeyBuffer[i] << 1 | ((subkeyBuffer[(i + 1)] & 0xFF) >>> 7));
        }
        subkeyBuffer[(blockSize - 1)] = (byte) (subkeyBuffer[(blockSize - 1)] << 1 ^ (msbNotSet ? 0 : reductionPolynomial));
        zeroize(macState);
        bytesRemaining = blockSize;
        status = 0;
    }

    public void update(byte[] message, int length) {
        if (0 != status) {
            throw new RuntimeException("OMAC computation not initialized");
        }
        int i = 0;
        int chunkStart = blockSize - bytesRemaining;
        // The strict comparison keeps a block that ends exactly at the data's end unencrypted,
        // because doFinal must mask it first. For example, 20 bytes after init encrypt one block
        // and leave 4 bytes, with bytesRemaining at 12.
        while (length > bytesRemaining) {
            for (int j = 0; j < bytesRemaining; j++) {
                macState[(chunkStart + j)] = (byte) (macState[(chunkStart + j)] ^ message[(i + j)]);
            }
            cipher.encryptBlock(macState, macState);
            length -= bytesRemaining;
            i += bytesRemaining;
            bytesRemaining = blockSize;
            chunkStart = 0;
        }
        for (int j = 0; j < length; j++) {
            macState[(chunkStart + j)] = (byte) (macState[(chunkStart + j)] ^ message[(i + j)]);
        }
        bytesRemaining -= length;
    }

    public byte[] doFinal() {
        // For example, with bytesRemaining at 12 the subkey is doubled into the second subkey and
        // 0x80 is placed at index 4. A full block (bytesRemaining 0) uses the first subkey without
        // padding, and an empty message is padded at index 0.
        if (0 == status) {
            if (0 != status) {
                throw new RuntimeException("OMAC computation not initialized");
            }
            int i;
            if (bytesRemaining > 0) {
                boolean msbNotSet = (0 == (0x80 & subkeyBuffer[0]));
                for (i = 0; i < (blockSize - 1); i++) {
                    subkeyBuffer[i] = (byte) (subkeyBuffer[i] << 1 | ((subkeyBuffer[(i + 1)] & 0xFF) >>> 7));
                }
                subkeyBuffer[(blockSize - 1)] = (byte) (subkeyBuffer[(blockSize - 1)] << 1 ^ (msbNotSet ? 0 : reductionPolynomial));
                macState[(blockSize - bytesRemaining)] = (byte) (macState[(blockSize - bytesRemaining)] ^ 0x80);
                bytesRemaining = 0;
            }
            for (i = 0; i < blockSize; i++) {
                macState[i] = (byte) (macState[i] ^ subkeyBuffer[i]);
            }
            cipher.encryptBlock(macState, macState);
            status = 1;
        } else if (1 != status) {
            throw new RuntimeException("OMAC computation not initialized");
        }
        // The returned array is macState itself, so a later init zeroes it; copy the array to keep
        // the tag.
        return macState;
    }
}
