/*
 * Stand-in for the stream helpers of an I/O library that the first commit names only in its shrunk
 * form (org.a.a.b.t): copy a stream, read a stream whole.
 */
package org.a.a.b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class t {

    private t() {
    }

    /** Copies the input to the output; returns the number of bytes copied. */
    public static int a(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int n; (n = in.read(buffer)) != -1; total += n) {
            out.write(buffer, 0, n);
        }
        return total;
    }

    /** Reads the input to its end. */
    public static byte[] b(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a(in, out);
        return out.toByteArray();
    }
}
