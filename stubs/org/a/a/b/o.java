/*
 * Stand-in for the file helpers of an I/O library that the first commit names only in its shrunk
 * form (org.a.a.b.o): write a stream to a file.
 */
package org.a.a.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class o {

    private o() {
    }

    /** Writes the whole stream to the file and closes both. */
    public static void a(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            t.a(in, out);
        } finally {
            out.close();
            in.close();
        }
    }
}
