/*
 * Stand-in for the zip entry of a compression library that the first commit names only in its shrunk
 * form (org.a.a.a.a.f.u): a java.util.zip.ZipEntry.
 */
package org.a.a.a.a.f;

import java.util.zip.ZipEntry;

public class u extends ZipEntry {

    public u(ZipEntry entry) {
        super(entry);
    }
}
