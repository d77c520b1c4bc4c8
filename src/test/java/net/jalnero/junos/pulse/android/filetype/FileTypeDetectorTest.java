package net.jalnero.junos.pulse.android.filetype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The scanner tells archives apart by their leading bytes before it unpacks them. */
public class FileTypeDetectorTest {

    private static final byte[] ZIP_HEADER = {0x50, 0x4b, 0x03, 0x04, 0x14, 0x00, 0x08, 0x00};

    @Test
    public void zipGzipAndApkHeadersAreToldApart() {
        new FileTypeDetector();
        assertEquals(FileTypeDetector.ZIP, FileTypeDetector.detectType(ZIP_HEADER, "photos.zip"));
        assertEquals(FileTypeDetector.APK, FileTypeDetector.detectType(ZIP_HEADER, "game.apk"));
        assertEquals(FileTypeDetector.GZIP,
                FileTypeDetector.detectType(new byte[] {0x1f, (byte) 0x8b, 0x08, 0x00}, "logs.tgz"));
        assertEquals(FileTypeDetector.DEX, FileTypeDetector.detectType("dex\n035\0....".getBytes(), "classes.bin"));
    }

    @Test
    public void aKnownExtensionMustCarryItsOwnMagic() {
        new FileTypeDetector();
        assertEquals(FileTypeDetector.MATCH,
                FileTypeDetector.detectType(new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A}, "a.PNG"));
        // a zip that calls itself a picture is reported, and an Office file needs the longer header
        assertEquals(FileTypeDetector.UNKNOWN, FileTypeDetector.detectType(ZIP_HEADER, "cat.png"));
        assertEquals(FileTypeDetector.UNKNOWN, FileTypeDetector.detectType(ZIP_HEADER, "report.docx"));
    }
}
