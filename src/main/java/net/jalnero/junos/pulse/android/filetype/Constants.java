/*
 * Holds the shared sizes and directory names used by scanning, plus the temp directory path.
 * initTempDir sets up that directory and the excluded-path list. It has to run before code reads
 * tempDirPath or EXCLUDED_PATHS, because tempDirPath starts null and the list starts empty.
 */
package net.jalnero.junos.pulse.android.filetype;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.jalnero.junos.pulse.android.logging.ScanLog;

public final class Constants
{

    public Constants()
    {
    }

    /**
     * Creates the directory with mkdir, which makes only the last path level. It stores the
     * canonical path, falling back to the absolute path and logging if canonicalization fails. It
     * then adds /dev, /proc, /sys, /system and the temp path to EXCLUDED_PATHS, and each call
     * appends these again.
     */
    public static final void initTempDir(String path)
    {
        File f = new File(path);
        f.mkdir();
        try
        {
            tempDirPath = f.getCanonicalPath();
        }
        catch(IOException ioea)
        {
            tempDirPath = f.getAbsolutePath();
            ScanLog.logResult("temp", (new StringBuilder()).append("Canonical path error ").append(ioea.getMessage()).toString());
        }
        String paths[] = {
            "/dev", "/proc", "/sys", "/system"
        };
        EXCLUDED_PATHS.addAll(Arrays.asList(paths));
        if(tempDirPath != null)
            EXCLUDED_PATHS.add(tempDirPath);
    }

    public static final String VERSION = "5.1.0718";
    public static final int KB = 1024;
    public static final int MB = 0x100000;
    /**
     * Equals Integer.MAX_VALUE as a long.
     */
    public static final long MAX_INT_AS_LONG = 0x7fffffffL;
    public static String tempDirPath;
    public static final String TEMP_DIR_NAME = "av_temp";
    public static final String SDCARD_NAME = "sdcard";
    public static final String PATH_SEPARATOR = "/";
    public static final String STORAGE_DIR = "storage";
    public static final String MNT_DIR = "mnt";
    public static final String DATA_APP_DIR = "/data/app";
    public static final String SYSTEM_APP_DIR = "/system/app";
    /**
     * 0x20000 is 131,072 bytes, that is 128 KiB.
     */
    public static final int BUFFER_SIZE = 0x20000;
    /**
     * Starts empty with capacity 5, the number of paths one initTempDir call adds.
     */
    public static final ArrayList<String> EXCLUDED_PATHS = new ArrayList<String>(5);
    public static final int SEGMENT_BYTES = 0x100000;
    public static final int CACHE_BYTES = 0x100000;
    public static final int SEARCH_BYTES = 0x100000;
    /**
     * 0x500000 is 5,242,880 bytes, that is 5 MiB.
     */
    public static final int LARGE_BUFFER_BYTES = 0x500000;
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
}
