package net.jalnero.junos.pulse.android.cert.signature;

import java.util.Map;

import net.jalnero.junos.pulse.android.filetype.MasterkeyException;
import net.jalnero.junos.pulse.android.filetype.TypeRecord;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

/**
 * Base for the hash lists. checkHash consults AllowList before DenyList, so a hash present in both
 * reports as listed.
 */
public abstract class HashVerifier {

	public static final int RESULT_PASS = 0;
	public static final int RESULT_LISTED = 1;
	public static final int RESULT_UNKNOWN = 2;
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = 1;

	/**
	 * Check whether the string is an MD5 hash or symbolic name & resolve it to
	 * its MD5 hash
	 * 
	 * @param check
	 *            either a md5 string or string of certificate name within the
	 *            maps
	 * @return one of the RESULT_ constants
	 */
	public static int checkHash(String check) {

		String hash = null;
		
		try {
			// A name the extractor resolves takes precedence. Only when it returns null is the
			// argument itself accepted as a raw MD5 hash.
			hash = CertificateExtractor.getInstance()
					.loadCertificate(check);
			if (hash == null) {
				if (HexUtils.isMd5Hex(check)) {
					hash = check;
				} else {
					return RESULT_UNKNOWN;
				}
			} 
			
			if (AllowList.getInstance().containsHash(hash)) {
				return RESULT_LISTED;
			} else if (DenyList.getInstance().containsHash(hash)) {
				String message = (String) DenyList.getInstance().getHashes()
						.get(hash);
				ScanLog.addResult(new TypeRecord(check, message,
						(byte) 0));
				return RESULT_PASS;
			}
		} catch (NullPointerException e) {
			ScanLog.appendErrorLog("Hash doesn't exist");
		} catch (MasterkeyException e) {
			ScanLog.addResult(new TypeRecord(check, e.getErrorMessage(),
					(byte) 0));
			return RESULT_PASS;
		} catch (Exception e) {
			// hash is still null here if loadCertificate itself threw.
			ScanLog.logResult(hash, "Verification failed: " + e.getMessage());
		}
		return RESULT_UNKNOWN;
	}
	
	abstract public void setHashes(Map m);
	

	abstract public boolean containsHash(String hash);
	
	/*
	 * @return the map of hashes
	 */
	abstract public Map getHashes();
	
	/**
	 * @param relPath
	 *            the file (certificate) name as a / separated relative file
	 *            path
	 * @return true if file path is in list
	 */
	abstract public boolean containsName(String relPath);


}
