package com.selvarel.cipher;

import com.pridarix.security.error.CryptoFailureException;
import com.pridarix.security.random.RandomFiller;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random-byte utility backed by {@code SHA1PRNG}.
 * <p>
 * Held as a lazily-initialised singleton; callers obtain the instance via
 * {@link #getInstance()} without supplying a seed. On each {@link #fill} call
 * a fresh {@link java.security.SecureRandom} instance is constructed with the
 * {@code SHA1PRNG} algorithm and used to fill the target buffer.
 */
public final class SecureRandomHolder implements RandomFiller {
    /**
     * This field is read and written only inside the synchronized getInstance, which keeps a
     * single instance across threads.
     */
    private static SecureRandomHolder instance;

    /**
     * Private constructor.
     * <p>
     * Access the singleton exclusively through {@link #getInstance()}.
     */
    private SecureRandomHolder() {
    }

    /**
     * Returns the singleton instance, creating it on first access.
     * <p>
     * Synchronised to prevent a double-construction race on the first
     * invocation in a multi-threaded environment.
     *
     * @return The shared {@code SecureRandomHolder} instance.
     */
    public static synchronized SecureRandomHolder getInstance() {
        if (instance == null) {
            instance = new SecureRandomHolder();
        }
        return instance;
    }

    /**
     * Fills {@code buffer} with cryptographically random bytes.
     * <p>
     * Constructs a fresh {@link java.security.SecureRandom} instance with the
     * {@code SHA1PRNG} algorithm on each call and invokes {@code nextBytes}
     * to populate the buffer. The operation is a no-op for {@code null} or
     * zero-length buffers.
     *
     * @param buffer  Buffer to fill with random bytes; silently ignored if
     *                {@code null} or empty.
     * @throws CryptoFailureException  If the {@code SHA1PRNG} algorithm is
     *                                 unavailable.
     */
    @Override
    public final void fill(final byte[] buffer) throws CryptoFailureException {
        if ((buffer != null) && (buffer.length != 0)) {
            try {
                // Each call creates a new SHA1PRNG instance. No setSeed precedes nextBytes, so
                // each instance seeds itself from the system source.
                final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                sr.nextBytes(buffer);
            } catch (final NoSuchAlgorithmException nsae) {
                // This exception arises on providers that lack SHA1PRNG, and it is the only
                // failure mapped here.
                throw new CryptoFailureException();
            }
        }
    }
}
