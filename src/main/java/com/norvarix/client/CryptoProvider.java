/*
 * Supplies the client's cryptography: seeding randomness from given bytes, encrypting a nonce
 * under a public modulus and exponent, and reporting readiness before any use.
 */
package com.norvarix.client;

import java.math.BigInteger;
import com.b.c.exception.AuthException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

public interface CryptoProvider {
    public void seedRandom(byte[] seedData) throws AuthException, HandshakeException ;
	public byte[] encryptNonce(byte[] a_random, BigInteger modulusKey,BigInteger exponentKey) throws AuthException, InputException;
	public boolean isReady();
}
