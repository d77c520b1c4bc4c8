package net.jalnero.junos.pulse.android.util.common;

/**
 * Comparisons of byte patterns with data.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && regionMatches(data, prefix, 0, prefix.length);
    }

    /** True where data[from..to) holds the pattern. */
    public static boolean regionMatches(byte[] data, byte[] pattern, int from, int to) {
        if (to - from != pattern.length || from < 0 || to > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[from + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }
}
