package net.jalnero.junos.pulse.android.backup;

import android.text.TextUtils;

/**
 * Codec for converting between string representations and comma-separated value lists.
 */
final class ValueCodec {
    
    /**
     * Joins strings with the specified separator.
     * 
     * @param separator the string to place between elements
     * @param values the array of strings to join
     * @return the joined string
     */
    public static String joinWith(String separator, String[] values) {
        // An empty array yields "", never null; a null array throws.
        String result = "";
        
        if (values.length > 0) {
            // The first element goes in without a separator, so {"a","b"} joined with "," gives
            // "a,b".
            StringBuffer buffer = new StringBuffer();
            buffer.append(values[0]);

            for (int index = 1; index < values.length; index++) {
                buffer.append(separator).append(values[index]);
            }

            result = buffer.toString();
        }
        return result;
    }

    /**
     * Converts non-zero bytes to string array.
     * 
     * @param bytes the byte array to convert
     * @return the string array, or null if input is null or has no non-zero values
     */
    public static String[] nonZeroBytesToStrings(byte[] bytes) {
        // Null is returned both for null input and for input holding only zeros, never an empty
        // array.
        String[] strings = null;
        
        if (bytes == null) {
            return null;
        }
        
        // The first pass counts non-zero values so the result array can be sized exactly, e.g.
        // {0,3,0,5} gives {"3","5"}.
        int nonZeroCount = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                nonZeroCount++;
            }
        }

        if (nonZeroCount > 0) {
            strings = new String[nonZeroCount];
            
            int stringIndex = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    strings[stringIndex] = String.valueOf(bytes[i]);
                    stringIndex++;
                }
            }
        }
        
        return strings;
    }

    /**
     * Converts non-zero shorts to string array.
     * 
     * @param shorts the short array to convert
     * @return the string array, or null if input is null or has no non-zero values
     */
    public static String[] nonZeroShortsToStrings(short[] shorts) {
        // Same contract as nonZeroBytesToStrings: zeros are dropped and order is kept.
        String[] strings = null;
        
        if (shorts == null) {
            return null;
        }
        
        int nonZeroCount = 0;
        for (int i = 0; i < shorts.length; i++) {
            if (shorts[i] != 0) {
                nonZeroCount++;
            }
        }

        if (nonZeroCount > 0) {
            strings = new String[nonZeroCount];

            int stringIndex = 0;
            for (int i = 0; i < shorts.length; i++) {
                if (shorts[i] != 0) {
                    strings[stringIndex] = String.valueOf(shorts[i]);
                    stringIndex++;
                }
            }
        }
        
        return strings;
    }

    /**
     * Parses comma-separated shorts string.
     * 
     * @param csv the comma-separated string
     * @return the parsed short array or null
     */
    public static short[] parseShorts(String csv) {
        short[] result = null;
        
        // Null and "" both return null. TextUtils is an Android class, so this needs the Android
        // runtime.
        if (TextUtils.isEmpty(csv)) {
            return result;
        }
        
        // Trailing empty parts are dropped by split, so "1,2," gives two entries.
        String[] parts = csv.split(",");
        
        if (parts != null) {
            result = new short[parts.length];

            for (int i = 0; i < parts.length; i++) {
                try {
                    // Any part that fails to parse, such as " 3" or "x", or that is out of range
                    // becomes 0, and the array length still equals the number of parts.
                    result[i] = Short.parseShort(parts[i]);
                } catch (Exception e) {
                    result[i] = 0;
                }
            }
        }
        
        return result;
    }

    /**
     * Parses comma-separated byte string.
     * 
     * @param csv the comma-separated string
     * @return the parsed byte array or null
     */
    public static byte[] parseBytes(String csv) {
        byte[] result = null;
        
        // Same as parseShorts, but the empty check is done by hand and values outside -128..127
        // become 0.
        if (csv == null || csv.length() == 0) {
            return result;
        }
        
        String[] parts = csv.split(",");
        
        if (parts != null) {
            result = new byte[parts.length];

            for (int i = 0; i < parts.length; i++) {
                try {
                    result[i] = Byte.parseByte(parts[i]);
                } catch (Exception e) {
                    result[i] = 0;
                }
            }
        }
        
        return result;
    }

    /**
     * Converts non-zero shorts to string array, negative values as their magnitude with a - suffix.
     * 
     * @param shorts the short array to convert
     * @return the string array, or null if input is null or has no non-zero values
     */
    public static String[] signedShortsToStrings(short[] shorts) {
        // Negative values become their magnitude plus "-", e.g. {2,-1,0} gives {"2","1-"}.
        String[] strings = null;
        
        if (shorts == null) {
            return null;
        }
        
        int nonZeroCount = 0;
        for (int i = 0; i < shorts.length; i++) {
            if (shorts[i] != 0) {
                nonZeroCount++;
            }
        }

        if (nonZeroCount > 0) {
            strings = new String[nonZeroCount];

            int stringIndex = 0;
            for (int i = 0; i < shorts.length; i++) {
                if (shorts[i] > 0) {
                    strings[stringIndex] = String.valueOf(shorts[i]);
                    stringIndex++;
                } else if (shorts[i] < 0) {
                    // Short is widened to int before negation, so -32768 gives "32768-" without
                    // overflow.
                    strings[stringIndex] = String.valueOf(shorts[i] * -1) + "-";
                    stringIndex++;
                }
            }
        }
        
        return strings;
    }

    /**
     * Converts non-zero shorts to string array with a + suffix for positive values
     * and a - suffix on the magnitude of negative values.
     * 
     * @param shorts the short array to convert
     * @return the string array, or null if input is null or has no non-zero values
     */
    public static String[] shortsWithPlusSign(short[] shorts) {
        // Positives get "+", negatives get "-", e.g. {1,-3} gives {"1+","3-"}.
        String[] strings = null;
        
        if (shorts == null) {
            return null;
        }
        
        int nonZeroCount = 0;
        for (int i = 0; i < shorts.length; i++) {
            if (shorts[i] != 0) {
                nonZeroCount++;
            }
        }

        if (nonZeroCount > 0) {
            strings = new String[nonZeroCount];

            int stringIndex = 0;
            for (int i = 0; i < shorts.length; i++) {
                if (shorts[i] > 0) {
                    strings[stringIndex] = String.valueOf(shorts[i]) + "+";
                    stringIndex++;
                } else if (shorts[i] < 0) {
                    strings[stringIndex] = String.valueOf(shorts[i] * -1) + "-";
                    stringIndex++;
                }
            }
        }
        
        return strings;
    }
}
