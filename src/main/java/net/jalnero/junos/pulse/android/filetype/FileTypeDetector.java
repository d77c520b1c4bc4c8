package net.jalnero.junos.pulse.android.filetype;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.ByteArrays;
import net.jalnero.junos.pulse.android.util.common.HexUtils;

/**
 * Recognizes file types from their leading magic bytes. The signature tables are filled in
 * when the class is loaded.
 */
public final class FileTypeDetector {
    /* Type codes returned by detectType() */
    public static final int MATCH = 0; // Content fits the extension, or is a JPEG or blank header.
    public static final int ZIP = 1;
    public static final int GZIP = 2;
    public static final int APK = 3;
    public static final int DEX = 4;
    public static final int UNKNOWN = 10;
    public static final String APK_EXTENSION = ".apk";
    public static final String ZIP_EXTENSION = ".zip";
    private static byte[] ZIP_MAGIC;
    private static byte[] GZIP_MAGIC;
    private static byte[] DEX_MAGIC;
    private static byte[] BLANK_MAGIC;
    private static byte[] JPEG_MAGIC;
    /**
     * Keys are lower-case extensions without the dot, and each value is a byte[][] of alternative
     * leading signatures. The map is static and filled once.
     */
    private static final Map MAGIC_BY_EXTENSION = new HashMap();

    static {
        loadSignatures();
    }

    /** detectType() reads only static fields, which are filled when the class is loaded. */
    public FileTypeDetector() {
    }

    /**
     * Returns a type code for a file based on its contents and file name. The ".apk" suffix of
     * the file name tells an APK apart from a ZIP.
     */
    public static int detectType(byte[] bytes, String fileName) {
        // With no dot, or with the dot only at index 0 (as in ".apk"), the extension stays empty
        // and the lookup falls through to the generic checks.
        String extension = "";

        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            extension = fileName.substring(dot + 1);
        }

        // Lower-casing makes "PNG" and "png" hit the same entry. An unlisted extension gives null
        // and takes the generic path.
        byte[][] magics = (byte[][]) MAGIC_BY_EXTENSION.get(extension.toLowerCase());
        if (magics != null) {
            for (byte[] magic : magics) {
                // Since multiple magic values may be matched to a single ext, if any one
                // is matched, the file matches the expectation.
                if (ByteArrays.startsWith(bytes, magic)) {
                    return MATCH;
                }
            }
            // If none of the magic values are matched, different should be reported.
            return UNKNOWN;
        } else {
            if (ByteArrays.startsWith(bytes, ZIP_MAGIC)) {
                // This suffix test is case-sensitive, unlike the table lookup, so "APP.APK" is
                // reported as ZIP.
                if (fileName.endsWith(APK_EXTENSION)) {
                    return APK;
                } else {
                    return ZIP;
                }
            } else if ((ByteArrays.startsWith(bytes, GZIP_MAGIC))) {
                return GZIP;
            } else if ((ByteArrays.startsWith(bytes, DEX_MAGIC))) {
                return DEX;
            } else if ((ByteArrays.startsWith(bytes, JPEG_MAGIC))) {
                return MATCH;
            } else if ((ByteArrays.startsWith(bytes, BLANK_MAGIC))) {
                return MATCH;
            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * Fills the tables that detectType() reads. A parse failure is logged and leaves them partly
     * filled.
     */
    private static void loadSignatures() {
        try {
            ZIP_MAGIC = HexUtils.parseHex("504b0304");
            GZIP_MAGIC = HexUtils.parseHex("1f8b");
            // Read as literal characters rather than hex, so the newline and the trailing NUL are
            // part of the eight bytes compared.
            DEX_MAGIC = HexUtils.stringToBytes("dex\n035\0");
            JPEG_MAGIC = HexUtils.parseHex("ffd8ff");
            // Sixteen zero bytes, so a header counts as blank only when its first sixteen bytes
            // are all zero.
            BLANK_MAGIC = new byte[16];
            byte[][] aacMagic = {HexUtils.parseHex("FFF1"), HexUtils.parseHex("FFF9")};
            MAGIC_BY_EXTENSION.put("aac", aacMagic);
            byte[][] aviMagic = {HexUtils.parseHex("52494646")};
            MAGIC_BY_EXTENSION.put("avi", aviMagic);
            byte[][] threeGpMagics = new byte[][]{HexUtils.parseHex("0000001466747970"),
                    HexUtils.parseHex("0000001866747970"), HexUtils.parseHex("0000002066747970")};
            MAGIC_BY_EXTENSION.put("3gp", threeGpMagics);
            // Several extensions share one array instance. Changing its contents changes the entry
            // for every one of them.
            MAGIC_BY_EXTENSION.put("3gg", threeGpMagics);
            MAGIC_BY_EXTENSION.put("3g2", threeGpMagics);
            MAGIC_BY_EXTENSION.put("m4r", threeGpMagics);
            MAGIC_BY_EXTENSION.put("m4v", threeGpMagics);
            byte[][] m4aMagic = {HexUtils.parseHex("0000002066747970")};
            MAGIC_BY_EXTENSION.put("m4a", m4aMagic);
            byte[][] midMagic = {HexUtils.parseHex("4D546864")};
            MAGIC_BY_EXTENSION.put("mid", midMagic);
            byte[][] movMagic = {HexUtils.parseHex("000007B56D6F6F76")};
            MAGIC_BY_EXTENSION.put("mov", movMagic);
            byte[][] mp3Magics = {HexUtils.parseHex("494433"), HexUtils.parseHex("FFFB")};
            MAGIC_BY_EXTENSION.put("mp3", mp3Magics);
            byte[][] mp4Magics = {HexUtils.parseHex("0000001466747970"),
                    HexUtils.parseHex("0000001866747970"), HexUtils.parseHex("0000001C66747970")};
            MAGIC_BY_EXTENSION.put("mp4", mp4Magics);
            byte[][] mpegMagics = {HexUtils.parseHex("000001BA"), HexUtils.parseHex("000001B3")};
            MAGIC_BY_EXTENSION.put("mpg", mpegMagics);
            MAGIC_BY_EXTENSION.put("mpeg", mpegMagics);
            byte[][] wavMagic = {HexUtils.parseHex("52494646")};
            MAGIC_BY_EXTENSION.put("wav", wavMagic);
            byte[][] wmaMagic = {HexUtils.parseHex("3026B2758E66CF11")};
            MAGIC_BY_EXTENSION.put("wma", wmaMagic);
            byte[][] wmvMagic = {HexUtils.parseHex("3026b275")};
            MAGIC_BY_EXTENSION.put("wmv", wmvMagic);
            byte[][] mkvMagic = {HexUtils.parseHex("1A45DFA3")};
            MAGIC_BY_EXTENSION.put("mkv", mkvMagic);
            byte[][] bmpMagic = {HexUtils.parseHex("424D")};
            MAGIC_BY_EXTENSION.put("bmp", bmpMagic);
            byte[][] gifMagic = {HexUtils.parseHex("47494638")};
            MAGIC_BY_EXTENSION.put("gif", gifMagic);
            byte[][] jpgMagic = {HexUtils.parseHex("FFD8FF")};
            MAGIC_BY_EXTENSION.put("jpg", jpgMagic);
            MAGIC_BY_EXTENSION.put("jpeg", jpgMagic);
            byte[][] hdrMagic = {HexUtils.parseHex("233F52414449414E")};
            MAGIC_BY_EXTENSION.put("hdr", hdrMagic);
            byte[][] pngMagic = {HexUtils.parseHex("89504E470D0A1A0A")};
            MAGIC_BY_EXTENSION.put("png", pngMagic);
            byte[][] tifMagics = {HexUtils.parseHex("49492A00"), HexUtils.parseHex("4D4D002A")};
            MAGIC_BY_EXTENSION.put("tif", tifMagics);
            MAGIC_BY_EXTENSION.put("tiff", tifMagics);
            byte[][] pdfMagic = {HexUtils.parseHex("25504446")};
            MAGIC_BY_EXTENSION.put("pdf", pdfMagic);
            // An Office file starts with the ZIP signature followed by three more bytes, so a docx
            // that fails this longer check is reported as UNKNOWN and never as ZIP.
            byte[][] officeMagic = {HexUtils.parseHex("504B0304140006")};
            MAGIC_BY_EXTENSION.put("docx", officeMagic);
            MAGIC_BY_EXTENSION.put("xlsx", officeMagic);
            MAGIC_BY_EXTENSION.put("pptx", officeMagic);
        } catch (IOException e) {
            ScanLog.logResult("magic numbers", e.getMessage());
        }
    }
}
