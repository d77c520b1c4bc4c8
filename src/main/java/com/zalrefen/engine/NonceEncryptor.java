package com.zalrefen.engine;

import com.b.c.exception.InputException;
import com.pridarix.security.error.CryptoFailureException;
import com.selvarel.cipher.SecureRandomHolder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the provisioning client's nonce to the server's RSA public key (PKCS#1 v1.5).
 */
public final class NonceEncryptor {
    private static NonceEncryptor instance;

    private NonceEncryptor() {
    }

    public static synchronized NonceEncryptor getInstance() {
        if (instance == null) {
            instance = new NonceEncryptor();
        }
        return instance;
    }

    public final byte[] encrypt(byte[] nonce, BigInteger modulus, BigInteger exponent,
            SecureRandomHolder random) throws InputException {
        try {
            byte[] seed = new byte[32];
            random.fill(seed);
            SecureRandom padding = new SecureRandom();
            padding.setSeed(seed);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, padding);
            return cipher.doFinal(nonce);
        } catch (GeneralSecurityException e) {
            throw new InputException();
        } catch (CryptoFailureException e) {
            throw new InputException();
        }
    }
}
