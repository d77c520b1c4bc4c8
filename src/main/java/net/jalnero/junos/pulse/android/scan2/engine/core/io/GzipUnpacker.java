/*
 * Decompresses gzip data, either into a file under a fresh random subdirectory of
 * Constants.tempDirPath or into memory. unpackGzip returns the subdirectory path in every case, so
 * a caller gets a path even when decompression failed, and only a log entry records the failure.
 * The two private readers return a list holding one decompressed byte array, or an empty list when
 * the data is not gzip or reading fails.
 */
package net.jalnero.junos.pulse.android.scan2.engine.core.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.jalnero.junos.pulse.android.filetype.Constants;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

import org.apache.commons.io.IOUtils;

public final class GzipUnpacker
{

    public GzipUnpacker()
    {
    }

    public static String unpackGzip(String jarfile)
    {
        // The output keeps the input's file name inside a random-named subdirectory, which mkdirs
        // on the parent creates.
        String tempdir = Constants.tempDirPath + File.separatorChar + HexUtils.randomToken();
        try
        {
            File f = new File(tempdir, (new File(jarfile)).getName());
            f.getParentFile().mkdirs();
            f.createNewFile();
            GZIPInputStream in = new GZIPInputStream(new FileInputStream(jarfile));
            FileOutputStream out = new FileOutputStream(f);
            try
            {
                // Copies the whole decompressed stream; the finally block closes out whether or
                // not the copy succeeds.
                IOUtils.copy(in, out);
            }
            finally
            {
                out.close();
            }
            in.close();
        }
        catch(IOException ex)
        {
            // The failure is logged against the input path and swallowed, which can leave an empty
            // or partial file in tempdir.
            ScanLog.logResult(jarfile, "unpack failed");
        }
        catch(NullPointerException npea)
        {
            ScanLog.logResult(jarfile, "unpack failed");
        }
        return tempdir;
    }

    private static List readGzipBytes(byte bytes[])
    {
        List entries;
        entries = new ArrayList();
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            GZIPInputStream zin = new GZIPInputStream(in);
            byte bytes2[] = IOUtils.toByteArray(zin);
            // The list holds at most one element, the whole decompressed content.
            entries.add(bytes2);
            zin.close();
            in.close();
        }
        catch(EOFException eofea) { } catch(IOException ioa) { }
        catch(IllegalArgumentException iae) { }
        catch(NullPointerException iae) { }
        // Errors in any step are swallowed without logging, so an empty list is the only sign of
        // failure.
        return entries;
    }

    /**
     * Same as readGzipBytes but reads from a file path, and logs each failure against that path.
     */
    private static List readGzipFile(String path)
    {
        List entries;
        entries = new ArrayList();
        try
        {
            FileInputStream in = new FileInputStream(path);
            GZIPInputStream zin = new GZIPInputStream(in);
            byte bytes[] = IOUtils.toByteArray(zin);
            entries.add(bytes);
            zin.close();
            in.close();
        }
        catch(EOFException eofea)
        {
            ScanLog.logResult(path, "unpack failed");
        }
        catch(IOException ioa)
        {
            ScanLog.logResult(path, "unpack failed");
        }
        catch(IllegalArgumentException iae)
        {
            ScanLog.logResult(path, "unpack failed");
        }
        catch(NullPointerException npea)
        {
            ScanLog.logResult(path, "unpack failed");
        }
        return entries;
    }
}
