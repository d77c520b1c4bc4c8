/*
 * Builds unpadded AES transformers with a 16-byte block and key size. encrypt returns an ECB
 * AesModeCipher, encryptWithIv a CBC one, and decrypt a CTR one. Each call returns a fresh
 * instance whose wrap and unwrap both use the chosen mode.
 */
package com.selvarel.cipher.mode;

import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.zalrefen.seed.crypto.CryptoTag;
import com.b.c.session.BlockCipher;
import com.b.c.session.CipherMode;
import com.selvarel.cipher.Padding;
import com.b.c.session.Transformer;

/**
 * Creates AES transformers without padding in ECB, CBC or CTR mode.
 */
public final class AesCipherFactory implements CryptoTag, BlockCipher {
    @Override
    public final int getBlockSize() {
        final int blockLength = 16;
        return blockLength;
    }

    @Override
    public final Transformer encrypt(final byte[] keyBytes)
            throws HandshakeException, InputException {
        final AesModeCipher cipher = new AesModeCipher();
        // ECB takes no IV, so the IV-free init is used, and any input later given to wrap must be
        // a multiple of 16 bytes.
        cipher.init(keyBytes, CipherMode.ECB, Padding.NoPadding);
        return cipher;
    }

    @Override
    public final Transformer encryptWithIv(final byte[] keyBytes, final byte[] iv)
            throws HandshakeException, InputException {
        final AesModeCipher cipher = new AesModeCipher();
        cipher.initWithIv(keyBytes, CipherMode.CBC, Padding.NoPadding, iv);
        return cipher;
    }

    @Override
    public final int getKeyLength() {
        final int keyLengthBytes = 16;
        return keyLengthBytes;
    }

    @Override
    public final Transformer decrypt(final byte[] keyBytes, final byte[] iv)
            throws HandshakeException, InputException {
        final AesModeCipher cipher = new AesModeCipher();
        // CTR turns AES into a keystream, so NoPadding here still accepts input of any length.
        cipher.initWithIv(keyBytes, CipherMode.CTR, Padding.NoPadding, iv);
        return cipher;
    }
}
