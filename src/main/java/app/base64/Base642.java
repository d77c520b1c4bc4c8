/*
 * Decodes base64 text, given as a String or as a byte array, into a byte array. It passes the
 * input to one shared StreamBase64Decoder that writes into an in-memory buffer and then returns
 * the buffered bytes.
 */
package app.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base642 {
    private static final Base64Decoder decoder = new StreamBase64Decoder();

    public static byte[] decode(final String base64) {
        // The initial capacity is three bytes per four input characters; for example, 8 characters
        // give 6. Padding or whitespace can make the real output shorter, and the buffer still
        // grows if needed.
        int length = base64.length() / 4 * 3;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);

        try {
            decoder.decode(base64, baos);
        } catch (IOException e) {
            // The decoder's checked IOException is rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(
                    "exception decoding base64 string: " + e);
        }

        return baos.toByteArray();
    }

    public static byte[] decode(final byte[] base64) {
        int length = base64.length / 4 * 3;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);

        try {
            decoder.decode(base64, base64.length, baos);
        } catch (IOException e) {
            throw new RuntimeException(
                    "exception decoding base64 string: " + e);
        }

        return baos.toByteArray();
    }
}
