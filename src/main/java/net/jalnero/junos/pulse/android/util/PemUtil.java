package net.jalnero.junos.pulse.android.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PemUtil {

	public static final String PRIVATE_KEY_SUFFIX = " PRIVATE KEY-----";

	public static final String CERTIFICATE_SUFFIX = " CERTIFICATE-----";

	/**
	 * Both a certificate block and a private-key block must decode from the same file.
	 */
	public static boolean hasCertificateAndKey(final String filename) {
		return !TextUtils.isEmpty(filename) &&
				isNonEmpty(readCertificate(filename)) &&
				isNonEmpty(readPrivateKey(filename));
	}

	private static boolean isNonEmpty(final byte[] block) {
		return block != null && block.length > 0;
	}

	/**
	 * Returns the Base64-decoded body of the first block whose BEGIN and END lines end with the
	 * suffix. If no block is found, the body is empty and the result is an empty array. Read and
	 * decode failures return null.
	 */
	public static byte[] readPemBlock(String filename, String pemBlockHeaderSuffix) {
		byte[] data = null;

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filename));
			BufferedReader reader =
					new BufferedReader(new InputStreamReader(fis));

			StringBuilder sbPem = new StringBuilder();
			boolean blockFound = false;

			String line = reader.readLine();
			while (line != null) {
				if (blockFound == false) {
					if (line.startsWith("-----BEGIN ") &&
							line.endsWith(pemBlockHeaderSuffix)) {
						blockFound = true;
					}
				} else {
					if (line.startsWith("-----END ") &&
							line.endsWith(pemBlockHeaderSuffix)) {
						break;
					}
					// Lines are joined without newlines, because the decoder accepts only Base64
					// characters.
					sbPem.append(line);
				}
				line = reader.readLine();
			}
			data = Base642.decode(sbPem.toString());

		} catch (Exception ex) {
			data = null;
		} finally {
			if (fis != null) {
				// A failed close is ignored; the data is already read.
				try { fis.close(); } catch (IOException e) { }
			}
		}

		return data;
	}

	public static byte[] readPrivateKey(String filename) {
		return (TextUtils.isEmpty(filename)) ? 
				null : readPemBlock(filename, PRIVATE_KEY_SUFFIX);
	}
	
	private static byte[] readCertificate(String filename) {
		return (TextUtils.isEmpty(filename)) ?
				null : readPemBlock(filename, CERTIFICATE_SUFFIX);
	}
}
