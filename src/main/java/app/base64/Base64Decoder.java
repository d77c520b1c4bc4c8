package app.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base642 holds a single instance for all calls, so implementations should keep no per-call state.
 */
public interface Base64Decoder {

    // Base64-decodes the whole string into the destination.
    // Returns the number of bytes written.
    int decode(String bytes, OutputStream destination) throws IOException;

    // Base64-decodes the first count bytes of the source into the destination.
    // Returns the number of bytes written.
    int decode(byte[] bytes, int count, OutputStream destination)
            throws IOException;
}
