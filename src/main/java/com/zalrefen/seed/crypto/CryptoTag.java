package com.zalrefen.seed.crypto;

/**
 * Marks the cipher factories of the token library.
 */
public interface CryptoTag {
}
