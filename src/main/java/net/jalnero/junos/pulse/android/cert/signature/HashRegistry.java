/*
 * Keeps a map from MD5 hex hash strings to the relative certificate paths they belong to. Entries
 * come in either as a path and hash pair or as a path whose hash is resolved through the shared
 * CertificateExtractor. Both routes check the hash format and keep the first path seen for a hash.
 * They log added, skipped or failed outcomes to ScanLog instead of throwing. Callers look up by
 * hash or by path, can replace the whole map and can clear an active flag.
 */
package net.jalnero.junos.pulse.android.cert.signature;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

public final class HashRegistry {

	private static final String NOT_FOUND_MESSAGE = "Doesn't exist";

	// Certificate map
	private Map hashes = new HashMap();
	/**
	 * Starts at 1; deactivate sets it to 0 and getActive reads it back.
	 */
	private int active = 1;
	private CertificateExtractor resolver = CertificateExtractor.getInstance();

	private void registerHash(String RelativePath, String Hash) {
		try {
			// Check hash validity
			if (!HexUtils.isMd5Hex(Hash)) {
				throw new IOException("Invalid hash value");
			}
			// The first path registered for a hash wins: registering pathA=h and then pathB=h
			// keeps pathA and logs pathB as skipped.
			if (!hashes.containsKey(Hash)) {
				hashes.put(Hash, RelativePath);
				ScanLog.appendErrorLog("Added: " + RelativePath + "=" + Hash);
			} else {
				ScanLog.appendErrorLog("Skipped: " + RelativePath + "=" + Hash);
			}
		} catch (NullPointerException e) {
			// A NullPointerException from anywhere in the block is reported against the path as
			// not found rather than propagated.
			ScanLog.logResult(RelativePath, NOT_FOUND_MESSAGE);
		} catch (IOException e) {
			ScanLog.logResult(RelativePath, e.getMessage());
		} catch (Exception e) {
			ScanLog.logResult(RelativePath, e.getMessage());
		}
	}

	private void registerName(String RelativePath) {
		try {
			// The hash is resolved from the path first, so the same validation and first-wins rule
			// as registerHash apply to the resolved value.
			String Hash = resolver.loadCertificate(RelativePath);
			try {
				// Check hash validity
				if (!HexUtils.isMd5Hex(Hash)) {
					throw new IOException("Invalid hash value");
				}

				if (!hashes.containsKey(Hash)) {
					hashes.put(Hash, RelativePath);
					ScanLog.appendErrorLog("Added: " + RelativePath + "=" + Hash);
				} else {
					ScanLog.appendErrorLog("Skipped: " + RelativePath + "=" + Hash);
				}
			} catch (NullPointerException e) {
				ScanLog.logResult(RelativePath, NOT_FOUND_MESSAGE);
			} catch (IOException e) {
				ScanLog.logResult(RelativePath, e.getMessage());
			} catch (Exception e) {
				ScanLog.logResult(RelativePath, e.getMessage());
			}
		} catch (NullPointerException e) {
			ScanLog.logResult(RelativePath, NOT_FOUND_MESSAGE);
		} catch (IOException e) {
			ScanLog.logResult(RelativePath, e.getMessage());
		} catch (Exception e) {
			ScanLog.logResult(RelativePath, e.getMessage());
		}
	}

	/**
	 * Yields 0 both for an empty map and for a map set to null through setHashes.
	 */
	private int countHashes() {
		return hashes == null || hashes.isEmpty() ? 0 : hashes.size();
	}

	private void clearHashes() {
		hashes.clear();
	}

	/**
	 * Returns the live map itself, so changes made through it are seen by containsHash and
	 * containsName.
	 */
	public final Map getHashes() {
		return hashes;
	}

	public final void setHashes(Map hashes) {
		this.hashes = hashes;
	}

	public final boolean containsHash(String Hash) {
		return hashes.containsKey(Hash);
	}

	public final boolean containsName(String RelativePath) {
		// Looks up values, so this scans every entry instead of using the hash key.
		return hashes.containsValue(RelativePath);
	}

	private int getActive() {
		return active;
	}

	public final void deactivate() {
		active = 0;
	}
}
