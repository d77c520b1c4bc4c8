package com.norvarix.client;

import com.pridarix.core.seed.crypto.BlockEngine;
import com.pridarix.norvarix.protocol.crypto.BlockCipher;
import com.pridarix.norvarix.protocol.crypto.CmacGenerator;

/**
 * The CT-KIP pseudo-random function PRF-AES: block i of the output is AES-CMAC under the key over
 * the input followed by i as four big-endian bytes, and the first length bytes are kept. The
 * token key, the server's MAC and the MAC on its hello are all taken from it.
 */
final class KipPrf {
    private static final int MAC_LENGTH = 16;

    private KipPrf() {
    }

    /** K_TOKEN = PRF(client nonce, "Key generation" || server key modulus || server nonce, 16). */
    static byte[] deriveSessionKey(byte[] clientNonce, byte[] serverNonce, byte[] modulus, String prfAlgorithm) {
        return prf(clientNonce, concat("Key generation".getBytes(), modulus, serverNonce), MAC_LENGTH);
    }

    /** The ServerFinished MAC: PRF(K_TOKEN, "MAC 1 computation" || client nonce, 16). */
    static byte[] computeMac(byte[] clientNonce, byte[] sessionKey, String prfAlgorithm) {
        return prf(sessionKey, concat("MAC 1 computation".getBytes(), clientNonce), MAC_LENGTH);
    }

    /** The ServerHello MAC: PRF(K_TOKEN, "MAC 2 computation" || server nonce, 16). */
    static byte[] computeServerMac(byte[] clientNonce, byte[] serverNonce, byte[] sessionKey, String prfAlgorithm) {
        return prf(sessionKey, concat("MAC 2 computation".getBytes(), serverNonce), MAC_LENGTH);
    }

    static byte[] prf(byte[] key, byte[] input, int length) {
        final BlockEngine engine = new BlockEngine();
        engine.init(key, 0, true);
        CmacGenerator cmac = new CmacGenerator(new BlockCipher() {
            @Override
            public int getBlockSize() {
                return MAC_LENGTH;
            }

            @Override
            public void encryptBlock(byte[] in, byte[] out) {
                engine.encryptBlock(in, 0, out, 0);
            }
        });
        byte[] out = new byte[length];
        for (int i = 1, done = 0; done < length; i++, done += MAC_LENGTH) {
            byte[] block = concat(input, new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
            cmac.init();
            cmac.update(block, block.length);
            byte[] tag = cmac.doFinal();
            System.arraycopy(tag, 0, out, done, Math.min(MAC_LENGTH, length - done));
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        byte[] all = new byte[size];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
