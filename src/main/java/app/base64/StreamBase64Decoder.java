package app.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes the standard alphabet. Space, tab, CR and LF are skipped between characters. The last
 * four characters are decoded separately so that '=' padding is handled.
 */
public final class StreamBase64Decoder implements Base64Decoder {

    protected final byte[] alphabet = new byte[] { (byte) 'A', (byte) 'B',
            (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
            (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
            (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q',
            (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V',
            (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a',
            (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
            (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k',
            (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
            (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
            (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
            (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) '+', (byte) '/' };

    /**
     * Indexed by ASCII code and filled from alphabet in initDecodeTable.
     */
    protected final byte[] decodeTable = new byte[128];
    protected byte padding = (byte) '=';

    public StreamBase64Decoder() {
        initDecodeTable();
    }

    private int decodeQuantum(OutputStream destination, char arg1, char arg2,
            char arg3, char arg4) throws IOException {
        int numBytes;
        // Example: "QQ==" has padding in arg3, so one byte is written: Q is 16, and (16 << 2) |
        // (16 >> 4) = 65.
        if (arg3 == padding) { // byte 2 is or might have been included in the
            // sequence
            byte byte0 = decodeTable[arg1];
            byte byte1 = decodeTable[arg2];

            // write keeps only the low 8 bits, so bits shifted above bit 7 are dropped.
            destination.write((byte0 << 2) | (byte1 >> 4));

            numBytes = 1;
        } else if (arg4 == padding) { // byte 3 is or might have been included
            // in the sequence
            byte byte0 = decodeTable[arg1];
            byte byte1 = decodeTable[arg2];
            byte byte2 = decodeTable[arg3];

            destination.write((byte0 << 2) | (byte1 >> 4));
            destination.write((byte1 << 4) | (byte2 >> 2));

            numBytes = 2;
        } else { // No padding bytes at all found in the sequence
            byte byte0 = decodeTable[arg1];
            byte byte1 = decodeTable[arg2];
            byte byte2 = decodeTable[arg3];
            byte byte3 = decodeTable[arg4];

            destination.write((byte0 << 2) | (byte1 >> 4));
            destination.write((byte1 << 4) | (byte2 >> 2));
            destination.write((byte2 << 6) | byte3);

            numBytes = 3;
        }

        return numBytes;
    }

    private static int skipWhitespace(final String bytes, int index,
            final int end) {
        while (index < end && isWhitespace(bytes.charAt(index)))
            index++;

        return index;
    }

    private static int skipWhitespace(final byte[] bytes, int index,
            final int end) {
        while (index < end && isWhitespace((char) bytes[index]))
            index++;

        return index;
    }

    private void initDecodeTable() {
        for (int i = 0; i < alphabet.length; i++)
            decodeTable[alphabet[i]] = (byte) i;
    }

    private static boolean isWhitespace(final char b) {
        return b == '\n' || b == '\r' || b == '\t' || b == ' ';
    }

    @Override
    public final int decode(final String base64,
            final OutputStream destination) throws IOException {
        // Strip off any trailing whitespace in the sequence.

        int end = base64.length();

        while (end > 0 && isWhitespace(base64.charAt(end - 1)))
            end--;

        // The main loop stops four characters before end; those last four always go through
        // decodeQuantum. For example, "QUJD" gives limit 0, the loop is skipped, and the quantum
        // writes 3 bytes.
        int limit = end - 4;
        int index = 0;
        int numBytes = 0;

        // Extract the bytes in groups of four (except for possibly trailing '='
        // characters).
        // index always marks beginning of four byte sequence.

        index = skipWhitespace(base64, index, limit);

        while (index < limit) {
            byte byte0 = decodeTable[base64.charAt(index)];

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more
            // whitespace in
            // the sequence.

            byte byte1 = decodeTable[base64.charAt(index)];

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more
            // whitespace in
            // the sequence.

            byte byte2 = decodeTable[base64.charAt(index)];

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more
            // whitespace in
            // the sequence.

            byte byte3 = decodeTable[base64.charAt(index)];

            // Four 6-bit values make 24 bits, which are written as 3 bytes.
            destination.write((byte0 << 2) | (byte1 >> 4));
            destination.write((byte1 << 4) | (byte2 >> 2));
            destination.write((byte2 << 6) | byte3);

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more whitespace
            // in the sequence.

            numBytes += 3;
        }

        // Fewer than four characters after trailing whitespace is removed decodes nothing; an
        // empty string returns 0.
        if (end < 4)
            return numBytes;

        // These four characters are read as they are. Whitespace within them is not skipped, so
        // they must be alphabet or padding characters.
        numBytes += decodeQuantum(destination, base64.charAt(end - 4),
                base64.charAt(end - 3), base64.charAt(end - 2),
                base64.charAt(end - 1));

        return numBytes;
    }

    @Override
    public final int decode(final byte[] base64, final int count,
            final OutputStream destination) throws IOException {
        // Strip off any trailing whitespace in the sequence.

        int end = 0 + count;

        // Bytes are read as chars, and the same rules as the String form apply; count must not
        // exceed the array length.
        while (end > 0 && isWhitespace((char) base64[end - 1]))
            end--;

        int limit = end - 4;
        int index = 0;
        int numBytes = 0;

        // Extract the bytes in groups of four (except for possibly trailing '='
        // characters).
        // index always marks beginning of four byte sequence.

        index = skipWhitespace(base64, index, limit);

        while (index < limit) {
            byte byte0 = decodeTable[base64[index]];

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more
            // whitespace in
            // the sequence.

            byte byte1 = decodeTable[base64[index]];

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more
            // whitespace in
            // the sequence.

            byte byte2 = decodeTable[base64[index]];

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more
            // whitespace in
            // the sequence.

            byte byte3 = decodeTable[base64[index]];

            destination.write((byte0 << 2) | (byte1 >> 4));
            destination.write((byte1 << 4) | (byte2 >> 2));
            destination.write((byte2 << 6) | byte3);

            index = skipWhitespace(base64, index + 1, limit); // Skip one or
            // more whitespace
            // in the sequence.

            numBytes += 3;
        }

        if (end < 4)
            return numBytes;

        // As in the String form, the last four bytes are read as they are.
        numBytes += decodeQuantum(destination, (char) base64[end - 4],
                (char) base64[end - 3], (char) base64[end - 2],
                (char) base64[end - 1]);

        return numBytes;
    }
}
