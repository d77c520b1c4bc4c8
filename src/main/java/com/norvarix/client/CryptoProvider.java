package com.norvarix.client;

import com.pridarix.crypto.math.BigNumber;
import com.b.c.exception.AuthException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

public interface CryptoProvider {
    public void seedRandom(byte[] seedData) throws AuthException, HandshakeException ;
	public byte[] encryptNonce(byte[] a_random, BigNumber modulusKey,BigNumber exponentKey) throws AuthException, InputException;
	public boolean isReady();
}
