package com.selvarel.cipher;

import com.pridarix.crypto.CmacGenerator;
import com.b.c.exception.CodecException;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.zalrefen.otp.platform.device.DeviceIdentifierProvider;
import com.zalrefen.seed.SeedProtector;
import com.zalrefen.seed.crypto.CryptoEngine;
import com.pridarix.security.error.CryptoFailureException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Concrete implementation of the cryptographic engine interface.
 * <p>
 * Composes an {@link AesCipherCore} instance for encrypt/decrypt operations
 * and a {@link SecureRandomHolder} singleton for filling buffers with random
 * bytes. Token material is retrieved via the supplied
 * {@link DeviceIdentifierProvider}, expanded via a CMAC chain, and returned
 * as a vector of raw key arrays.
 */
public final class CipherProvider implements CryptoEngine {
    private AesCipherCore core;
    private SecureRandomHolder random;
    private DeviceIdentifierProvider source;

    /**
     * Constructs a new {@code CipherProvider} using the specified device
     * identifier source and AES cipher parameters.
     * <p>
     * Instantiates an {@link AesCipherCore} for the given mode and padding,
     * obtains the {@link SecureRandomHolder} singleton, and stores the
     * {@link DeviceIdentifierProvider} for subsequent token enumeration.
     *
     * @param idProvider          Source of raw token strings keyed by slot.
     * @param cipherMode          AES block-cipher mode (CBC, CTR, or ECB).
     * @param cipherPadding       Block padding scheme (PKCS5Padding or NoPadding).
     * @throws InputException  If {@code idProvider} is {@code null}, or the
     *                         cipher core cannot be created.
     */
    public CipherProvider(final DeviceIdentifierProvider idProvider,
            final BlockMode cipherMode, final Padding cipherPadding)
            throws InputException {
        if (idProvider == null) {
            throw new InputException();
        }

        // AesCipherCore rejects a null mode or padding, so this constructor also throws
        // InputException in those cases.
        this.core = new AesCipherCore(cipherMode, cipherPadding);
        this.random = SecureRandomHolder.getInstance();
        this.source = idProvider;
    }

    /**
     * Expands a raw token string into a derived key using a CMAC-based KDF.
     * <p>
     * The token is upper-cased first; the expansion then proceeds in three
     * CMAC rounds:
     * <ol>
     *   <li>Compute {@code CMAC(rawToken)} → {@code cmac1}.</li>
     *   <li>Compute {@code CMAC(rawToken || cmac1)} → {@code cmac2}.</li>
     *   <li>Compute {@code CMAC(rawToken || cmac2)} → final output key.</li>
     * </ol>
     * The token bytes and all intermediate buffers are wiped from memory
     * before the final key is returned.
     *
     * @param rawToken  Plain-text token string retrieved from the device
     *                  identifier provider.
     * @return          Derived key.
     */
    private static byte[] expandKey(final String rawToken) {
        // rawToken must be non-null. toUpperCase() without a locale uses the platform default, so
        // one token can derive different keys under different default locales.
        final StringBuffer uppercaseToken = new StringBuffer();
        uppercaseToken.append(rawToken.toUpperCase());

        final CmacGenerator cmac = new CmacGenerator();
        // getBytes() uses the platform default charset, so tokens with non-ASCII characters encode
        // differently across platforms.
        final byte[] tokenBytes = uppercaseToken.toString().getBytes();

        /* Round 1: CMAC over raw token bytes */
        final byte[] round1Tag = cmac.computeCmac(tokenBytes);

        /* Round 2: CMAC over (token || round1Tag) */
        final byte[] intermediate1 = new byte[tokenBytes.length + round1Tag.length];
        System.arraycopy(tokenBytes, 0, intermediate1, 0, tokenBytes.length);
        System.arraycopy(round1Tag, 0, intermediate1,
                tokenBytes.length, round1Tag.length);
        final byte[] round2Tag = cmac.computeCmac(intermediate1);

        /* Round 3: CMAC over (token || round2Tag) → final key */
        final byte[] intermediate2 = new byte[tokenBytes.length + round2Tag.length];
        // Round 3 builds on round2Tag only. round1Tag reaches it only through round 2.
        System.arraycopy(tokenBytes, 0, intermediate2, 0, tokenBytes.length);
        System.arraycopy(round2Tag, 0, intermediate2,
                tokenBytes.length, round2Tag.length);
        // finalKey is returned and not wiped here, so clearing it falls to the caller.
        final byte[] finalKey = cmac.computeCmac(intermediate2);

        /* Wipe all intermediate material */
        try {
            // One try covers all five wipes. A CodecException from any wipe skips the wipes after
            // it, and the key is still returned.
            SeedProtector.secureWipe(tokenBytes);
            SeedProtector.secureWipe(round1Tag);
            SeedProtector.secureWipe(intermediate1);
            SeedProtector.secureWipe(round2Tag);
            SeedProtector.secureWipe(intermediate2);
        } catch (final CodecException ce) {
            /* Swallowed: best-effort wipe */
        }

        return finalKey;
    }

    /**
     * Fills the given buffer with cryptographically random bytes, overwriting
     * any prior contents.
     * <p>
     * Delegates to {@link SecureRandomHolder#fill}.
     *
     * @param buffer  Target buffer; silently ignored if {@code null} or empty.
     * @throws HandshakeException  If the underlying secure RNG fails.
     */
    @Override
    public final void wipe(final byte[] buffer) throws HandshakeException {
        // Null and empty buffers return without touching the RNG, so they can never raise
        // HandshakeException.
        if ((buffer != null) && (buffer.length != 0)) {
            try {
                // The buffer is overwritten with random bytes, not zeros.
                this.random.fill(buffer);
            } catch (final CryptoFailureException cfe) {
                throw new HandshakeException();
            }
        }
    }

    /**
     * Delegates an AES encryption request to the internal {@link AesCipherCore}.
     *
     * @param data   Plaintext bytes to encrypt.
     * @param key    Raw key material.
     * @return       Ciphertext bytes.
     * @throws HandshakeException  If the cipher engine fails during encryption.
     * @throws InputException      If an argument is {@code null} or the key
     *                             is empty.
     */
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key)
            throws HandshakeException, InputException {
        return core.encrypt(data, key);
    }

    /**
     * Delegates an AES decryption request to the internal {@link AesCipherCore}.
     *
     * @param data   Ciphertext bytes to decrypt.
     * @param key    Raw key material.
     * @return       Decrypted plaintext bytes.
     * @throws DigestMismatchException  If the ciphertext fails padding
     *                                  validation or the key is incorrect.
     * @throws InputException           If either argument is {@code null}
     *                                  or empty.
     */
    @Override
    public final byte[] decrypt(final byte[] data, final byte[] key)
            throws DigestMismatchException, InputException {
        return core.decrypt(data, key);
    }

    /**
     * Expands every token string supplied by the device identifier provider
     * into a derived key.
     *
     * @return  Vector of derived keys, with {@code null} for absent entries.
     * @throws FramingException  If no provider is set.
     */
    @Override
    public final Vector listTokens() throws FramingException {
        if (source == null) {
            throw new FramingException();
        }

        // Keys are cast to Integer and values to String below. Any other type in the map raises
        // ClassCastException.
        final HashMap tokenMap = source.getAttributes();
        final int keyCount = tokenMap.keySet().size();
        // The initial capacity equals the key count, and the loop adds exactly one element per
        // key.
        final Vector tokenVector = new Vector(keyCount);

        /* Expand each token string; add null for absent entries */
        final Iterator keyIterator = tokenMap.keySet().iterator();
        // Order follows HashMap iteration, not numeric slot order, so element i need not belong to
        // slot i.
        while (keyIterator.hasNext()) {
            final Integer slotKey = (Integer) keyIterator.next();
            final String rawToken = (String) tokenMap.get(slotKey);

            if (rawToken == null) {
                // A null is added instead of skipping, so each key still contributes one element.
                tokenVector.add(null);
            } else {
                tokenVector.add(expandKey(rawToken));
            }
        }

        return tokenVector;
    }
}
