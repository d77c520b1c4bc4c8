/*
 * Extracts every entry of a zip archive into a fresh random subdirectory of Constants.tempDirPath
 * and returns that path, including when opening the archive failed. An error on one entry is
 * logged and counted as skipped, and the remaining entries still run. Failing to open the archive
 * logs once and counts one skipped file. The output directory is created only as entries are
 * written, so for an archive with no extractable entries the returned path may not exist.
 */
package net.jalnero.junos.pulse.android.scan2.engine.core.io;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import net.jalnero.junos.pulse.android.filetype.Constants;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FileUtils;

public final class ZipExtractor
{

    public ZipExtractor()
    {
    }

    public static String extractZip(String file)
    {
        String output = Constants.tempDirPath + File.separatorChar + HexUtils.randomToken();
        ZipFile in = null;
        try
        {
            in = new ZipFile(file);
            Enumeration entries = in.getEntries();
            while(entries.hasMoreElements())
            {
                try
                {
                    ZipArchiveEntry entry = (ZipArchiveEntry)entries.nextElement();
                    File outputfile = new File(output, entry.getName());
                    // skip entries whose names point outside the output directory
                    if(!outputfile.getCanonicalPath().startsWith(new File(output).getCanonicalPath() + File.separator))
                        continue;
                    if(entry.isDirectory())
                    {
                        outputfile.mkdirs();
                        continue;
                    }
                    // Parent directories are made first because an entry can appear without a
                    // directory entry for its folder.
                    outputfile.getParentFile().mkdirs();
                    outputfile.createNewFile();
                    FileUtils.copyInputStreamToFile(in.getInputStream(entry), outputfile);
                }
                catch(IOException ioea)
                {
                    // Entry failures are logged with the exception message and counted as skipped.
                    // A NullPointerException from an entry is dropped with no log entry and no
                    // count.
                    ScanLog.logResult(file, ioea.getMessage());
                    ScanLog.incrementSkippedFiles();
                }
                catch(NullPointerException npea)
                {
                }
            }
        }
        catch(IOException ioea)
        {
            // Failing to open the archive is logged with its message and counts the whole input as
            // one skipped file.
            ScanLog.logResult(file, (new StringBuilder()).append("Error opening input ").append(ioea.getMessage()).toString());
            ScanLog.incrementSkippedFiles();
        }
        finally
        {
            if(in != null)
                try
                {
                    in.close();
                }
                catch(IOException ioea)
                {
                    // A failure closing the archive is only logged, and the output path is still
                    // returned.
                    ScanLog.logResult(file, "Error closing output");
                }
        }
        return output;
    }
}
