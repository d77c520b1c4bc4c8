package com.zalrefen.seed;

/**
 * A fixed row of bits, most significant bit of each byte first.
 */
public final class BitArray {
    private final boolean[] bits;

    public BitArray(int size) {
        bits = new boolean[size];
    }

    public static BitArray fromBytes(byte[] bytes) {
        BitArray array = new BitArray(bytes.length * 8);
        for (int i = 0; i < array.bits.length; i++) {
            array.bits[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        return array;
    }

    public final int size() {
        return bits.length;
    }

    /** A bit past the end reads as clear. */
    public final boolean getBit(int index) {
        return index >= 0 && index < bits.length && bits[index];
    }

    public final void setBit(int index, boolean value) {
        bits[index] = value;
    }

    /** The nbits bits from start, packed from the top of the first byte; the last byte is padded with zeros. */
    public final byte[] toBytes(int start, int nbits) {
        byte[] bytes = new byte[(nbits + 7) / 8];
        for (int i = 0; i < nbits; i++) {
            if (getBit(start + i)) {
                bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return bytes;
    }
}
