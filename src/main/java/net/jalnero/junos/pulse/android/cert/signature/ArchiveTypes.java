package net.jalnero.junos.pulse.android.cert.signature;

import java.util.Locale;

import net.jalnero.junos.pulse.android.filetype.FileTypeDetector;

/**
 * The "master key" check (two classes.dex entries) concerns installable packages only; other
 * archives skip it.
 */
final class ArchiveTypes {

    private ArchiveTypes() {
    }

    static boolean skipsMasterkeyCheck(String filePath) {
        return !filePath.toLowerCase(Locale.US).endsWith(FileTypeDetector.APK_EXTENSION);
    }
}
