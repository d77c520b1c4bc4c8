/*
 * Holds configuration shared by scanners: a loaded SignatureLoader, a temp directory, debug and
 * strict flags, a process-wide memory limit and a temp-cleared flag. setInput parses signatures
 * from a stream. cleanTempDir deletes Constants.tempDirPath and logs if the directory is still
 * present.
 */
package net.jalnero.junos.pulse.android.filetype;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.signature.SignatureLoader;
import net.jalnero.junos.pulse.android.util.common.FileUtils;

public class ScannerBase
{

    public ScannerBase()
    {
    }

    public static void resetState()
    {
        tempCleared = false;
    }

    /**
     * Converts megabytes to bytes; 64 gives 67,108,864. The long arithmetic keeps large values
     * from overflowing int.
     */
    public static void setMaxMemoryMb(long maxMb)
    {
        maxMemoryBytes = maxMb * 1024L * 1024L;
    }

    public static long getMaxMemoryBytes()
    {
        return maxMemoryBytes;
    }

    protected static void cleanTempDir()
    {
        FileUtils.deletePath(Constants.tempDirPath);
        File file = new File(Constants.tempDirPath);
        // Existence is checked after deletion, and a leftover directory is only logged, not
        // thrown.
        if(file.exists())
            ScanLog.appendErrorLog("Temp files were not deleted successfully");
    }

    private boolean getDebug()
    {
        return debug;
    }

    private static boolean isTempCleared()
    {
        return tempCleared;
    }

    private boolean getStrict()
    {
        return strict;
    }

    private String getTempDir()
    {
        return tempDir;
    }

    public final void setInput(InputStream in)
        throws IOException
    {
        // Rejects a null stream, or one whose available() reports 0 or less, before parsing.
        // available() is only an estimate, so a stream that could still deliver data can be
        // refused here.
        if(in == null || in.available() <= 0)
        {
            throw new IOException("Input file was empty.");
        } else
        {
            // A new loader replaces any previous one, so signatures from an earlier call are not
            // kept.
            input = new SignatureLoader();
            input.load(in);
            return;
        }
    }

    public final void setTempDir(String tempDir)
    {
        this.tempDir = tempDir;
    }

    public final void setDebug(boolean debugFlag)
    {
        debug = debugFlag;
    }

    public final void setStrict(boolean strict)
    {
        this.strict = strict;
    }

    protected static boolean tempCleared = false;
    /**
     * The default is 0x2000000 bytes, that is 32 MiB.
     */
    private static long maxMemoryBytes = 0x2000000L;
    protected SignatureLoader input;
    protected String tempDir;
    protected boolean debug;
    protected boolean strict;
    protected Scanner scanner;

}
