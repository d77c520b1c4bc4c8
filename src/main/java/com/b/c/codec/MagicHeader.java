package com.b.c.codec;

/**
 * The six header bytes folded into the key derivation of an imported token key. The vendor's
 * value is not in this tree; these bytes stand in for it, so only keys made with them import.
 */
public interface MagicHeader {
    byte[] header = {0, 0, 0, 0, 0, 0};
}
