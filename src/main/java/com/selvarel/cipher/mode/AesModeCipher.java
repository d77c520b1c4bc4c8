/*
 * Holds a pair of JCE AES ciphers, one per direction, built from the same key, mode, padding and
 * optional IV. init or initWithIv must run first, because wrap and unwrap read ciphers that are
 * assigned only there; calling either again replaces both. JCE failures are remapped: setup and
 * encrypt errors become HandshakeException, decrypt errors become DigestMismatchException, and
 * null or empty arguments become InputException.
 */
package com.selvarel.cipher.mode;

import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.session.CipherMode;
import com.selvarel.cipher.Padding;
import com.b.c.session.Transformer;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES transformer holding an encrypt and a decrypt cipher initialised with
 * the same key, mode, padding and optional IV.
 */
public final class AesModeCipher implements Transformer {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public final void init(final byte[] key, final CipherMode mode,
            final Padding padding) throws HandshakeException, InputException {
        if ((key == null) || (mode == null) || (padding == null)
                || (key.length == 0)) {
            throw new InputException();
        }
        // SecretKeySpec does not check the key length; Cipher.init does. 16, 24 or 32 bytes select
        // AES-128, -192 or -256, and any other length raises InvalidKeyException, which surfaces
        // as HandshakeException.
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // Padding adds its constant name, such as NoPadding, as the third field of the
        // transformation string.
        final String cipherTransformation = "AES" + "/" + mode.toString() + "/"
                + padding.toString();

        try {
            this.encryptCipher = Cipher.getInstance(cipherTransformation);
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            this.decryptCipher = Cipher.getInstance(cipherTransformation);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
        } catch (final NoSuchAlgorithmException nsae) {
            throw new HandshakeException();
        } catch (final NoSuchPaddingException nspe) {
            throw new HandshakeException();
        } catch (final InvalidKeyException ike) {
            throw new HandshakeException();
        }
    }

    public final void initWithIv(final byte[] key, final CipherMode mode,
            final Padding padding, final byte[] iv) throws HandshakeException,
            InputException {
        if ((key == null) || (mode == null) || (padding == null) || (iv == null)
                || (key.length == 0) || (iv.length == 0)) {
            throw new InputException();
        }
        // Cipher.init checks the IV length: AES in CBC or CTR expects 16 bytes, and any other
        // length raises InvalidAlgorithmParameterException, which is mapped to HandshakeException.
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        final String cipherTransformation = "AES" + "/" + mode.toString() + "/"
                + padding.toString();

        try {
            this.encryptCipher = Cipher.getInstance(cipherTransformation);
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            this.decryptCipher = Cipher.getInstance(cipherTransformation);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (final NoSuchAlgorithmException nsae) {
            throw new HandshakeException();
        } catch (final NoSuchPaddingException nspe) {
            throw new HandshakeException();
        } catch (final InvalidKeyException ike) {
            throw new HandshakeException();
        } catch (final InvalidAlgorithmParameterException iape) {
            throw new HandshakeException();
        }
    }

    /**
     * Returns its argument unchanged after rejecting null or empty arrays with InputException.
     */
    private static byte[] requireNonEmpty(final byte[] data)
            throws InputException {
        if ((data == null) || (data.length == 0)) {
            throw new InputException();
        }
        return data;
    }

    @Override
    public final byte[] wrap(final byte[] data) throws HandshakeException,
            InputException {
        byte[] encryptionResult = null;
        try {
            // Null or empty input is rejected before the cipher is used; the InputException passes
            // through the catch clauses, which handle only cipher exceptions.
            if ((data == null) || (data.length == 0)) {
                throw new InputException();
            }

            final byte[] inputData = data;
            if ((inputData == null) || (inputData.length == 0)) {
                throw new InputException();
            }

            this.encryptCipher.getOutputSize(inputData.length);
            // doFinal resets the cipher to its initialised state, so each call encrypts one
            // complete message with the same key and IV. With NoPadding in ECB or CBC the length
            // must be a multiple of 16: 32 bytes give 32 bytes, while 20 bytes raise
            // IllegalBlockSizeException.
            encryptionResult = this.encryptCipher.doFinal(inputData);
        } catch (final IllegalBlockSizeException ibse) {
            throw new HandshakeException();
        } catch (final BadPaddingException bpe) {
            throw new HandshakeException();
        }
        return encryptionResult;
    }

    @Override
    public final byte[] unwrap(final byte[] data) throws DigestMismatchException,
            InputException {
        byte[] decryptionResult = null;
        try {
            if ((data == null) || (data.length == 0)) {
                throw new InputException();
            }

            this.decryptCipher.getOutputSize(data.length);
            // Decryption also resets after each call; a block-size or padding failure here is
            // reported as DigestMismatchException.
            decryptionResult = this.decryptCipher.doFinal(data);
        } catch (final IllegalBlockSizeException ibse) {
            throw new DigestMismatchException();
        } catch (final BadPaddingException bpe) {
            throw new DigestMismatchException();
        }
        return decryptionResult;
    }
}
