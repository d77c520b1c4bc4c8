/*
 * Opens an archive with Commons Compress ZipFile and walks every entry once, copying the bytes of
 * three kinds of entry into a fixed three-slot array. Archives that hold classes.dex twice are
 * refused. Slot 0 takes a META-INF entry whose name ends in SA, slot 1 one ending in MF, and slot
 * 2 AndroidManifest.xml. A slot with no matching entry stays null, and a later match replaces an
 * earlier one. The archive is closed in finally whether the walk completes or throws.
 */
package net.jalnero.junos.pulse.android.scan2.engine.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import net.jalnero.junos.pulse.android.filetype.MasterkeyException;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.IOUtils;

public final class JarMetaReader
{

    public JarMetaReader()
    {
    }

    // Collects the signature file, the manifest and AndroidManifest.xml; a second classes.dex entry is rejected
    public static byte[][] readSignatureEntries(String jarfile)
        throws IOException
    {
        int count = 0;
        byte entries[][] = new byte[3][];
        InputStream in = null;
        ZipFile in_jar = new ZipFile(jarfile);
        boolean dex = false;
        Enumeration files = in_jar.getEntries();
        try
        {
            do
            {
                // Stops once every entry has been visited, so a duplicate classes.dex anywhere
                // in the archive is seen.
                if(!files.hasMoreElements())
                    break;
                ZipArchiveEntry entry = (ZipArchiveEntry)files.nextElement();
                String entryname = entry.getName();
                in = in_jar.getInputStream(entry);
                if(entryname.equals("classes.dex"))
                {
                    // A second classes.dex entry throws MasterkeyException with the message
                    // A.Masterkey.a, discarding whatever was already collected.
                    if(dex)
                        throw new MasterkeyException("A.Masterkey.a");
                    dex = true;
                    continue;
                }
                if(entryname.equals("AndroidManifest.xml"))
                {
                    entries[2] = IOUtils.toByteArray(in);
                    count++;
                    continue;
                }
                // The AndroidManifest.xml test is an exact name match, so a nested copy of it does
                // not reach slot 2. This prefix test has no slash, so any name beginning with
                // META-INF qualifies.
                if(!entryname.startsWith("META-INF"))
                    continue;
                // Suffix tests are case-sensitive. META-INF/MANIFEST.MF goes to slot 1, and a name
                // ending in .RSA or .DSA also ends in SA and goes to slot 0.
                if(entryname.endsWith("MF"))
                {
                    entries[1] = IOUtils.toByteArray(in);
                    count++;
                } else
                if(entryname.endsWith("SA"))
                {
                    entries[0] = IOUtils.toByteArray(in);
                    count++;
                }
            } while(true);
        }
        finally
        {
            if(in != null)
                in.close();
            in_jar.close();
        }
        return entries;
    }

    /**
     * These constants match the slot used for SA entries and the array length.
     */
    public static final int SA_INDEX = 0;
    public static final int ENTRY_COUNT = 3;
    private static final int DEX_FLAG = 1;
    private static final int MANIFEST_INDEX = 2;
}
