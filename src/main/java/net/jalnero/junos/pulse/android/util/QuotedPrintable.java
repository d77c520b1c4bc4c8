package net.jalnero.junos.pulse.android.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

/**
 * The QuotedPrintable helper class has the utility methods to encode and decode
 * a String into a quoted-printable encoded String.
 */
public final class QuotedPrintable {

    private static final byte ESCAPE_CHAR = '=';
    private static final byte SPACE_CHAR = ' ';
    private static final byte TAB_CHAR = '\t';

    // note that we don't add any of the control characters
    private static final BitSet SAFE_CHARS = new BitSet(256);

    static {
        // allowed basic ASCII characters
        for (int i = 33; i <= 126; i++) {
            if (i != ESCAPE_CHAR) {
                SAFE_CHARS.set(i);
            }
        }
        // allowed control characters
        SAFE_CHARS.set(TAB_CHAR);
        SAFE_CHARS.set(SPACE_CHAR);
    }

    /**
     * Returns an encoded string using the quoted-printable encoding.
     */
    public static final String encode(String unencoded) {
        if (unencoded == null) {
            return null;
        }
        // Encoding uses the platform default charset. Bytes are made unsigned before the lookup,
        // so byte -61 is treated as 195.
        byte[] unencodedBytes = unencoded.getBytes();
        ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
        for (int i = 0; i < unencodedBytes.length; i++) {
            int b = unencodedBytes[i];
            if (b < 0) {
                b += 256;
            }
            if (SAFE_CHARS.get(b)) {
                encodedBytes.write(b);
            } else {
                // soft line breaks are not inserted
                char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                char hex2 = Character.toUpperCase(Character.forDigit((b) & 0xF, 16));
                encodedBytes.write(ESCAPE_CHAR);
                encodedBytes.write(hex1);
                encodedBytes.write(hex2);
            }
        }
        return new String(encodedBytes.toString());
    }

    /**
     * Returns a decoded string from a quoted-printable encoded string. If passed
     * a string that cannot be decoded, the unescaped but not decoded string is returned.
     */
    public static final String decode(String encoded) {
        if (!TextUtils.isEmpty(encoded)) {
            // HTML entities are unescaped before decoding, so "&amp;3D" is treated the same as
            // "=3D".
            encoded = QuotedPrintable.unescapeEntities(encoded);
            byte[] encodedBytes = encoded.getBytes();
            ByteArrayOutputStream decodedBytes = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < encodedBytes.length; i++) {
                    int b = encodedBytes[i];
                    // The test i + 2 < length means an escape in the last two positions is copied
                    // literally. An escape with invalid hex digits is dropped along with both
                    // digits.
                    if (b == ESCAPE_CHAR && i + 2 < encodedBytes.length) {
                        // soft line breaks are not handled
                        int upper = Character.digit((char) encodedBytes[++i], 16);
                        int lower = Character.digit((char) encodedBytes[++i], 16);
                        if (upper != -1 && lower != -1) {
                            int code = ((upper << 4) + lower);
                            decodedBytes.write((char) code);
                        }
                    } else {
                        decodedBytes.write(encodedBytes[i]);
                    }
                }
                encoded = new String(decodedBytes.toByteArray());
            } catch (Exception ex) {
                Log.d(EncryptedPreferences.SECURITY_TAG, "Exception in decode String" + ex);
                return encoded;
            }
        }

        return encoded;
    }

    public static String unescapeEntities(String str) {
        if (!TextUtils.isEmpty(str)) {
            str  = str.replace("&amp;", "&");
            str  = str.replace("&quot;", "\"");
            str  = str.replace("\\;", ";");
            str = str.replace("&lt;", "<");
            str = str.replace("&gt;", ">");
        }

        return str;
    }
}
