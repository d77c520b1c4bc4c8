package com.selvarel.cipher;

import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateful AES block-cipher wrapper.
 * <p>
 * Constructs dedicated {@link Cipher} instances for encryption and decryption
 * at construction time, configures them with the selected mode and padding,
 * and exposes synchronous {@link #encrypt} and {@link #decrypt} operations.
 * For CBC and CTR modes, a fixed 16-byte IV is set explicitly and
 * applied during cipher initialization. Key material is accepted as a raw
 * byte array and truncated to the AES-128 key size before use.
 * <p>
 * This class is used by {@link CipherProvider} as its internal processing
 * engine.
 * <p>
 * Counter-mode (CTR) uses a fixed IV, which introduces a nonce-reuse risk
 * if the same key is applied to multiple independent messages.
 */
public final class AesCipherCore {
    /* Fixed IV applied to CBC and CTR modes; not randomised per session */
    private static final byte[] iv = {40, -9, -98, -88, 127, 90, 87, -79, -125,
            49, -52, -45, -32, -87, 7, 52};
    private String transformation;
    private String padding;
    /**
     * For ECB, paramSpec stays null and ivRequired stays false, because only CBC and CTR set them
     * in the constructor.
     */
    private AlgorithmParameterSpec paramSpec;
    private boolean ivRequired;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Initialises the cipher core with the specified mode and padding scheme.
     * <p>
     * Configures a matched pair of {@link Cipher} instances (one for
     * encryption, one for decryption) using the {@code "AES/MODE/PADDING"}
     * transformation string. For CBC and CTR modes a fixed 16-byte IvParameterSpec
     * is stored and applied during each {@code init} call.
     *
     * @param blockMode            AES block mode: CBC, CTR, or ECB.
     * @param paddingScheme        Block padding scheme: PKCS5Padding or NoPadding.
     * @throws InputException  If either argument is {@code null}, or the
     *                         transformation is unavailable.
     */
    public AesCipherCore(final BlockMode blockMode, final Padding paddingScheme)
            throws InputException {
        // This check runs before toString, so a null argument becomes InputException rather than a
        // NullPointerException.
        if ((blockMode == null) || (paddingScheme == null)) {
            throw new InputException();
        }

        this.transformation = blockMode.toString();
        this.padding = paddingScheme.toString();
        // Only CBC and CTR get the IV spec. Any other mode is initialised with the key alone in
        // initCiphers.
        if ((this.transformation == BlockMode.CBC.toString())
                || (this.transformation == BlockMode.CTR.toString())) {
            this.paramSpec = new IvParameterSpec(iv);
            this.ivRequired = true;
        }

        /* Build separate encrypt and decrypt cipher instances */
        final String transformationTag = "AES" + "/" +
                transformation + "/" + padding;
        try {
            // The ciphers are created here but not initialised. They first receive a key on the
            // first encrypt or decrypt call.
            this.encryptCipher = Cipher.getInstance(transformationTag);
            this.decryptCipher = Cipher.getInstance(transformationTag);
        } catch (final NoSuchPaddingException nspe) {
            throw new InputException();
        } catch (final NoSuchAlgorithmException nsae) {
            throw new InputException();
        }
    }

    /**
     * Initialises the encrypt and decrypt {@link Cipher} instances with the
     * supplied {@link SecretKeySpec}.
     * <p>
     * Passes the stored {@link AlgorithmParameterSpec} (if the current mode
     * requires an IV) alongside the key.
     *
     * @param keySpec  AES SecretKeySpec derived from the raw key bytes.
     * @throws InvalidAlgorithmParameterException  If the IV does not satisfy
     *                                             the requirements of the
     *                                             selected mode.
     * @throws InvalidKeyException                 If the key is rejected by
     *                                             the JCE provider.
     */
    private void initCiphers(final SecretKeySpec keySpec)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Both ciphers are re-keyed together, so an encrypt call also resets the decrypt cipher
        // and the reverse. The same IV spec is applied on every call.
        if (this.ivRequired) {
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, this.paramSpec);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, this.paramSpec);
        } else {
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
        }
    }

    /**
     * Reinitialises both ciphers with the supplied key and encrypts
     * the input data.
     * <p>
     * Takes only the first 16 bytes of {@code keyBytes} as the AES-128 key;
     * any bytes beyond that index are ignored. A new {@link SecretKeySpec}
     * is constructed on each call.
     *
     * @param data       Plaintext bytes to encrypt.
     * @param keyBytes   Raw key material; first 16 bytes used as AES-128 key.
     * @return           Ciphertext bytes.
     * @throws HandshakeException  If the cipher engine rejects the operation.
     * @throws InputException      If {@code data} is {@code null}, or
     *                             {@code keyBytes} is {@code null} or empty.
     */
    public final byte[] encrypt(final byte[] data, final byte[] keyBytes)
            throws HandshakeException, InputException {
        // An empty data array passes this check. With PKCS5Padding it encrypts to one 16-byte
        // padding block, and with NoPadding the result is empty.
        if ((data == null) || (keyBytes == null) || (keyBytes.length == 0)) {
            throw new InputException();
        }

        /* Extract AES-128 key from the leading 16 bytes */
        final byte[] automatic128AES = new byte[16];
        // keyBytes must hold at least 16 bytes. A shorter array makes arraycopy throw
        // IndexOutOfBoundsException, which is not mapped to InputException. Bytes from index 16
        // onward never reach the key.
        System.arraycopy(keyBytes, 0, automatic128AES, 0, 16);

        byte[] encryptionResult = null;
        try {
            final SecretKeySpec keySpec =
                    new SecretKeySpec(automatic128AES, "AES");
            initCiphers(keySpec);

            this.encryptCipher.getOutputSize(data.length);
            // With PKCS5Padding the output rounds up to a whole block past the input: 20 plaintext
            // bytes give 32 ciphertext bytes, and 32 give 48. With NoPadding in CBC or ECB, a
            // length not divisible by 16 fails and surfaces as HandshakeException.
            encryptionResult = this.encryptCipher.doFinal(data);
        } catch (final GeneralSecurityException gse) {
            throw new HandshakeException();
        }

        return encryptionResult;
    }

    /**
     * Reinitialises both ciphers with the supplied key and decrypts
     * the input data.
     * <p>
     * Takes only the first 16 bytes of {@code keyBytes} as the AES-128 key;
     * any bytes beyond that index are ignored.
     *
     * @param data        Ciphertext bytes to decrypt.
     * @param keyBytes    Raw key material; first 16 bytes used as AES-128 key.
     * @return            Decrypted plaintext bytes.
     * @throws DigestMismatchException  If the ciphertext fails padding
     *                                  validation or the key is incorrect.
     * @throws InputException           If either argument is {@code null} or
     *                                  has zero length.
     */
    public final byte[] decrypt(final byte[] data, final byte[] keyBytes)
            throws DigestMismatchException, InputException {
        // Unlike encrypt, this method rejects an empty ciphertext.
        if ((data == null) || (keyBytes == null) || (data.length == 0)
                || (keyBytes.length == 0)) {
            throw new InputException();
        }

        /* Extract AES-128 key from the leading 16 bytes */
        final byte[] automatic128AES = new byte[16];
        // The same 16-byte minimum applies as in encrypt, so only the leading 16 bytes must match
        // between the two calls.
        System.arraycopy(keyBytes, 0, automatic128AES, 0, 16);

        byte[] decryptionResult = null;
        try {
            final SecretKeySpec keySpec =
                    new SecretKeySpec(automatic128AES, "AES");
            initCiphers(keySpec);

            this.decryptCipher.getOutputSize(data.length);
            decryptionResult = this.decryptCipher.doFinal(data);
        } catch (final GeneralSecurityException gse) {
            // Every GeneralSecurityException becomes DigestMismatchException, including a wrong
            // block length or a rejected key, not only padding failures.
            throw new DigestMismatchException();
        }

        return decryptionResult;
    }
}
