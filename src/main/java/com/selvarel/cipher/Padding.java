package com.selvarel.cipher;

/**
 * AES block-padding schemes.
 * <p>
 * Passed to the JCE transformation string as the third component
 * ({@code "AES/MODE/PADDING"}).
 */
public enum Padding {

    /**
     * Apply no padding; the caller is responsible for ensuring the plaintext
     * length is already a multiple of the 16-byte AES block size.
     */
    NoPadding,

    /**
     * Apply PKCS#5/PKCS#7 padding; each padding byte holds the total padding
     * length. Required when plaintext length is not block-aligned.
     */
    PKCS5Padding
}
