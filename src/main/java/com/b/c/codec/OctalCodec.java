package com.b.c.codec;

import com.pridarix.crypto.CmacGenerator;
import com.zalrefen.seed.BitArray;

/**
 * The number forms of the 81-character token key: octal digits three bits each, 15-bit
 * verifiers, and day numbers.
 */
public final class OctalCodec {
    /** Day 0 of the key's expiry day numbers, 1986-01-01 UTC, the token clock's own epoch. */
    private static final long EPOCH_MILLIS = 504921600000L;
    private static final int SIGNATURE_BITS = 15;

    private OctalCodec() {
    }

    /** Each character '0' to '7' becomes three bits, most significant first. */
    public static BitArray octalToBits(byte[] digits) {
        BitArray bits = new BitArray(digits.length * 3);
        for (int i = 0; i < digits.length; i++) {
            int value = (digits[i] - '0') & 7;
            bits.setBit(i * 3, (value & 4) != 0);
            bits.setBit(i * 3 + 1, (value & 2) != 0);
            bits.setBit(i * 3 + 2, (value & 1) != 0);
        }
        return bits;
    }

    /** True when the first 15 bits of the data's CMAC equal the 15-bit verifier. */
    public static boolean sameSignature(byte[] data, byte[] verifier) {
        BitArray mac = BitArray.fromBytes(new CmacGenerator().computeCmac(data));
        BitArray expected = BitArray.fromBytes(verifier);
        for (int i = 0; i < SIGNATURE_BITS; i++) {
            if (mac.getBit(i) != expected.getBit(i)) {
                return false;
            }
        }
        return true;
    }

    public static long dayNumberToMillis(int dayNumber) {
        return EPOCH_MILLIS + dayNumber * 86400000L;
    }
}
