package net.jalnero.junos.pulse.android.util.common;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the scanners.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The canonical form of the file, or its absolute form where that can't be read. */
    public static File canonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /** Deletes the file or the folder with all it holds; a missing path is left as it is. */
    public static void deletePath(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
