package com.selvarel.cipher;

/**
 * AES block-cipher operating modes.
 * <p>
 * Passed to the JCE transformation string as the second component
 * ({@code "AES/MODE/PADDING"}).
 */
public enum BlockMode {

    /**
     * Cipher Block Chaining mode.
     * Requires a 16-byte IV; padding is applied when specified.
     */
    CBC,

    /**
     * Counter mode.
     * Requires a 16-byte IV.
     */
    CTR,

    /**
     * Electronic Codebook mode.
     * Requires no IV; the same plaintext block always encrypts to the same
     * ciphertext block under a given key.
     */
    ECB
}
