package net.jalnero.junos.pulse.android.util;

/**
 * A utility class for comparing verisons
 */
public final class VersionUtil {

	/**
	 * Only the sign matters to callers; compareVersions returns exactly one of these three values.
	 */
	private static final int LESS = -1;
	private static final int EQUAL = 0;
	private static final int GREATER = 1;

	/**
	 * Stands in for a null version, so null compares like "0.0.0".
	 */
	private static final int[] ZERO_VERSION = { 0, 0, 0 };
	private static final String[] ZERO_VERSION_PARTS = { "0", "0", "0" };

	/**
	 * A null version2 always gives false, even when version1 is also null.
	 */
	public static boolean isEqual(String version1, String version2) {
		return (version2 != null) ? version2.equals(version1) : false;
	}
	
	/**
	 * Splits on dots and parses each part as a decimal int, so "1.10.2" gives {1, 10, 2}. A
	 * non-numeric part makes parseInt throw NumberFormatException.
	 */
	private static int[] parseVersionNumbers(final String version) {
		int[] versionNumbers;
		
		if (version == null) {
			versionNumbers = ZERO_VERSION;
		} else {
			String[] versionParts = (version == null) ? ZERO_VERSION_PARTS : version.split("\\.");
			
			versionNumbers = new int[versionParts.length];
	    
			for (int i = 0; i < versionParts.length; i++) {
				versionNumbers[i] = Integer.parseInt(versionParts[i]);
			}
		}
		
		return versionNumbers;
	}
	
	/**
	 * Determine whether version1 is greater than version2
	 * @param version1
	 * @param version2
	 * @return true - version1 greater than version2 otherwise false
	 */
	private static boolean isGreater(String version1, String version2) {
		return compareVersions(version1, version2) == GREATER;
	}

	private static String[] splitVersionParts(final String version) {
		return (version == null) ? ZERO_VERSION_PARTS : version.split("\\.");
	}
	
	/**
	 * Determine whether version1 is less than version2
	 * @param version1
	 * @param version2
	 * @return true - version1 less than version2 otherwise false
	 */
	private static boolean isLess(String version1, String version2) {
		return compareVersions(version1, version2) == LESS;
	}

	/**
	 * Compares part by part, only over the shorter length, so "1.2" and "1.2.3" count as EQUAL.
	 */
	private static int compareVersions(String version1, String version2) {
		// Any value other than EQUAL only means a difference was found and stops the loop. The
		// direction is kept in versionIter.
		int compVal = EQUAL;
		int versionIter = LESS;

		int[] version1Parts = parseVersionNumbers(version1);
		int[] version2Parts = parseVersionNumbers(version2);

		int minLength = version1Parts.length;

		if (version2Parts.length < version1Parts.length) {
			minLength = version2Parts.length;
		}

		// The first differing part decides the result; later parts are never looked at.
		for (int i = 0; i < minLength && compVal == EQUAL; i++) {
			if (version1Parts[i] < version2Parts[i]){
				compVal = LESS;
				versionIter = LESS;
			} else if (version1Parts[i] > version2Parts[i]){
				compVal = LESS;
				versionIter = GREATER;
			}

		}

		if (compVal == EQUAL)
			return EQUAL;
		else
			return versionIter;
	}

}
