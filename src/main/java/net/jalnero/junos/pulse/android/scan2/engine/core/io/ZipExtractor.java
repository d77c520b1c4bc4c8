package net.jalnero.junos.pulse.android.scan2.engine.core.io;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import net.jalnero.junos.pulse.android.filetype.Constants;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

import org.a.a.a.a.f.aj;
import org.a.a.a.a.f.u;
import org.a.a.b.o;

public final class ZipExtractor
{

    public ZipExtractor()
    {
    }

    /**
     * Extracts every entry into a fresh random temp directory and returns its path; a failing
     * entry is logged, counted as skipped, and extraction goes on.
     */
    public static String extractZip(String file)
    {
        String output = Constants.tempDirPath + File.separatorChar + HexUtils.randomToken();
        aj in = null;
        try
        {
            in = new aj(file);
            Enumeration entries = in.b();
            while(entries.hasMoreElements())
            {
                try
                {
                    u entry = (u)entries.nextElement();
                    File outputfile = new File(output, entry.getName());
                    // skip entries whose names point outside the output directory
                    if(!outputfile.getCanonicalPath().startsWith(new File(output).getCanonicalPath() + File.separator))
                        continue;
                    if(entry.isDirectory())
                    {
                        outputfile.mkdirs();
                        continue;
                    }
                    outputfile.getParentFile().mkdirs();
                    outputfile.createNewFile();
                    o.a(in.a(entry), outputfile);
                }
                catch(IOException ioea)
                {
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
            ScanLog.logResult(file, (new StringBuilder()).append("Error opening input ").append(ioea.getMessage()).toString());
            ScanLog.incrementSkippedFiles();
        }
        finally
        {
            if(in != null)
                try
                {
                    in.a();
                }
                catch(IOException ioea)
                {
                    ScanLog.logResult(file, "Error closing output");
                }
        }
        return output;
    }
}
