package net.jalnero.junos.pulse.android.util;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

	public static String generateAesKey() {
    	String aesKeyStr = null;
    	try {
    		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
    		int aesKeyLen = 128;
    		keyGenerator.init(aesKeyLen);
    		SecretKey aesKey = keyGenerator.generateKey();
    		byte[] aesKeyBytes = aesKey.getEncoded();
    		aesKeyStr = DeviceUtils.toHexString(aesKeyBytes);
    	}
    	catch (Exception ex) {
    		FileLogger.logError2(ex.getMessage());
    	}
    	return aesKeyStr;
    }

    public static String generateAesKeyLong() {
        String aesKeyStr = null;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            int aesKeyLen = 100;
            keyGenerator.init(aesKeyLen);
            SecretKey aesKey = keyGenerator.generateKey();
            byte[] aesKeyBytes = aesKey.getEncoded();
            aesKeyStr = DeviceUtils.toHexString(aesKeyBytes);
        }
        catch (Exception ex) {
            FileLogger.logError2(ex.getMessage());
        }
        return aesKeyStr;
    }

    public static String encrypt(String aesKeyStr, String msg) {
        String encrypted = null;
        try {
            Cipher cipher = createCipher(aesKeyStr, Cipher.ENCRYPT_MODE);
            if (cipher != null) {
                byte[] encryptedBytes = cipher.doFinal(msg.getBytes());
                encrypted = Base642.encode(encryptedBytes);
            }
        }
        catch (Exception ex) {
            FileLogger.logError2(ex.getMessage());
        }
        return encrypted;
    }

    public static String decrypt(String aesKeyStr, String msg) {
        String decrypted = null;
        try {
            Cipher cipher = createCipher(aesKeyStr, Cipher.DECRYPT_MODE);
            if (cipher != null) {
                byte[] decodedBytes = Base642.decode(msg);
                byte[] decryptedBytes = cipher.doFinal(decodedBytes);
                decrypted = new String(decryptedBytes);
            }
        }
        catch (Exception ex) {
            FileLogger.logError2(ex.getMessage());
        }
        return decrypted;
    }

    private static Cipher createCipher(String aesKeyStr, int mode) {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(aesKeyStr.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, aesKey);
            return cipher;
        }
        catch (Exception ex) {
            FileLogger.logError2(ex.getMessage());
        }
        return null;
    }
}
