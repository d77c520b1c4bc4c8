/*
 * Stand-in for the zip-file reader of a compression library that the first commit names only in its
 * shrunk form (org.a.a.a.a.f.aj). It hands the work on to java.util.zip.ZipFile.
 */
package org.a.a.a.a.f;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class aj {

    private final ZipFile zip;

    public aj(String path) throws IOException {
        zip = new ZipFile(path);
    }

    /** Every entry of the central directory, in order. */
    public Enumeration<u> b() {
        final Enumeration<? extends ZipEntry> entries = zip.entries();
        return new Enumeration<u>() {
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            public u nextElement() {
                return new u(entries.nextElement());
            }
        };
    }

    /** The uncompressed content of the entry. */
    public InputStream a(u entry) throws IOException {
        return zip.getInputStream(entry);
    }

    /** Closes the file. */
    public void a() throws IOException {
        zip.close();
    }
}
