package com.selvarel.cipher;

import com.b.c.exception.AuthException;
import com.b.c.exception.InputException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 message digest engine.
 * <p>
 * At construction time a {@link Mac} instance is configured with a
 * SecretKeySpec built from the supplied key bytes and the "HmacSHA256"
 * algorithm tag. The instance accumulates message data via repeated
 * {@link #update} calls and emits the authentication code via a single
 * {@link #digest} call. After {@code digest()} completes the internal MAC
 * state is cleared per the JCE {@link Mac} contract, so the object can
 * be reused for a new message without re-instantiation.
 */
public final class HmacSigner {
    /**
     * A Mac keeps accumulated state between update and digest, so one HmacSigner must not be used
     * from several threads without external locking.
     */
    private Mac mac;
    private SecretKeySpec keySpec;

    /**
     * Instantiates an HMAC-SHA256 engine keyed with the supplied byte array.
     * <p>
     * Obtains a {@link Mac} instance for {@code "HmacSHA256"}, constructs
     * a {@link SecretKeySpec} from the key bytes, and calls {@code mac.init}
     * to finalise the keyed state. Any failure at any stage is wrapped in an
     * {@link AuthException}.
     *
     * @param hmacKey  Raw authentication key for the HMAC-SHA256 computation.
     * @throws AuthException  If the key is invalid, the algorithm is
     *                        unavailable, or any initialisation step fails.
     */
    public HmacSigner(final byte[] hmacKey) throws AuthException {
        // This rejection is needed here because SecretKeySpec throws IllegalArgumentException on
        // an empty key.
        if ((hmacKey == null) || (hmacKey.length == 0)) {
            throw new AuthException();
        }

        try {
            this.mac = javax.crypto.Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            throw new AuthException();
        }

        try {
            this.keySpec = new SecretKeySpec(hmacKey, "HmacSHA256");
        } catch (IllegalArgumentException e) {
            throw new AuthException();
        }

        try {
            // HMAC has no fixed key length, so any non-empty key is accepted, even a single byte.
            this.mac.init(this.keySpec);
        } catch (final Exception e) {
            throw new AuthException();
        }
    }

    /**
     * Parameterised MAC initializer that configures the keyed state with an
     * arbitrary algorithm string.
     * <p>
     * Equivalent to the primary constructor body but accepts a separate
     * {@code macKey} and {@code algorithm} pair.
     *
     * @param macKey    Raw authentication key bytes.
     * @param algorithm JCE algorithm name for the {@link Mac} instance
     *                  (e.g. {@code "HmacSHA256"}).
     * @throws AuthException  If {@code macKey} is {@code null} or empty,
     *                        {@code algorithm} is {@code null}, the algorithm
     *                        is unavailable, or initialisation fails.
     */
    private void initMac(final byte[] macKey, final String algorithm)
            throws AuthException {
        if ((macKey == null) || (algorithm == null) || (macKey.length == 0)) {
            throw new AuthException();
        }

        try {
            this.mac = javax.crypto.Mac.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new AuthException();
        }

        try {
            this.keySpec = new SecretKeySpec(macKey, algorithm);
        } catch (IllegalArgumentException e) {
            throw new AuthException();
        }

        try {
            this.mac.init(this.keySpec);
        } catch (final Exception e) {
            throw new AuthException();
        }
    }

    /**
     * Feeds a chunk of message data into the MAC accumulator.
     * <p>
     * May be called zero or more times before {@link #digest}. Each call
     * appends {@code chunk} to the internal MAC state. Calling
     * {@code digest()} without any prior {@code update()} yields the MAC
     * over an empty message.
     *
     * @param chunk  Next segment of message data to incorporate into the MAC.
     * @throws AuthException   If the MAC is in an invalid state for
     *                         accumulation.
     * @throws InputException  If {@code chunk} is {@code null}.
     */
    public final void update(final byte[] chunk)
            throws AuthException, InputException {
        // A zero-length chunk passes this check and leaves the MAC state unchanged.
        if (chunk == null) {
            throw new InputException();
        }

        try {
            this.mac.update(chunk);
        } catch (final IllegalStateException e) {
            throw new AuthException();
        }
    }

    /**
     * Completes the MAC computation and returns the authentication code.
     * <p>
     * Calls {@link Mac#doFinal()} on the accumulated state. After this
     * method returns, the {@link Mac} instance is automatically reset and
     * ready for a fresh message accumulation cycle via further
     * {@link #update} calls.
     *
     * @return  32-byte HMAC-SHA256 authentication code.
     * @throws AuthException  If the MAC is in an illegal state when
     *                        {@code doFinal()} is called.
     */
    public final byte[] digest() throws AuthException {
        byte[] result = null;
        try {
            // Since doFinal resets the state, calling digest twice in a row returns the MAC of the
            // empty message the second time. The output is always 32 bytes.
            result = this.mac.doFinal();
        } catch (final IllegalStateException e) {
            throw new AuthException();
        }
        return result;
    }
}
