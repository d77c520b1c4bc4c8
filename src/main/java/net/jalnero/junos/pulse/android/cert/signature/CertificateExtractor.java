package net.jalnero.junos.pulse.android.cert.signature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import net.jalnero.junos.pulse.android.filetype.MasterkeyException;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.util.common.HexUtils;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.IOUtils;

/**
 * Reads certficate data from a certificate file or from an Android
 * app package file and extracts the public key part of the certificate.
 *
 */
public final class CertificateExtractor {

    // RSA Public key object identifier
    private static final String RSA_OID = "2A864886F70D010101";

    // DSA Public key object identifier
    private static final String EC_OID = "2A8648CE380401";

    // DER encoding tags
    private static final String INTEGER_TAG = "02";
    private static final String BIT_STRING_TAG = "03";
    private static final String SEQUENCE_TAG = "30";
    private static final String LENGTH_TAG = "00";

    // Entry type names
    private static final String DEX_ENTRY_NAME = "classes.dex";
    private static final String META_INF_DIR = "META-INF";
    private static final String RSA_EXTENSION = ".RSA";
    private static final String DSA_EXTENSION = ".DSA";
    private static final String SF_EXTENSION = ".SF";

    // Error messages
    private static final String NOT_FOUND_MSG = " not found ";
    private static final String VERIFY_FAILED_MSG = " verification failed ";
    private static final String RSA_ERROR_MSG = " RSA error ";

    // Singleton instance
    private static CertificateExtractor INSTANCE = null;

    // Current processed APK file
    private String currentPath = "";

    /**
     * Reads the key length from the HEX-encoded
     * certificate data.
     *
     * @param hexData HEX-encoded certificate data
     * @param startPos Start position for reading the integer
     * @return End position of the integer
     * @throws IOException If reading the length fails
     */
    private static int readIntegerEnd(String hexData, int startPos)
            throws IOException {
        // Verify integer tag and move to length tag
        int lengthPos = hexData.indexOf(INTEGER_TAG, startPos);
        // indexOf returns -1 when the tag is missing, and -1 is odd, so this check rejects both a
        // missing tag and a match that starts mid-byte.
        if ((lengthPos & 1) != 0) {
            throw new IOException(INTEGER_TAG + NOT_FOUND_MSG);
        }
        lengthPos += 2;

        // Find the actual end of integer
        int valuePos = hexData.indexOf(LENGTH_TAG, lengthPos);
        int contentLength;
        // An even hit, including a real match, takes the length from the digits before the 00; a
        // missing 00 gives -1, which is odd, and falls to the fixed four-digit branch.
        if ((valuePos & 1) == 0) {
            int length = valuePos - lengthPos;
            // Only take the last six nibbles into account
            if (length > 6) {
                valuePos = lengthPos + 6;
                length = 6;
            } else if (length == 2) {
                // With only one length byte before the 00, widening to four digits makes the
                // substring begin at lengthPos and take in one more byte.
                length = 4;
            }

            // Read the length nibbles before the found 00 position
            contentLength = HexUtils.hexToInt(hexData.substring(valuePos
                    - length + 2, valuePos));
        } else {
            // Read the four nibbles after length tag
            contentLength = HexUtils.hexToInt(hexData.substring(lengthPos + 2,
                   lengthPos + 6));
            // The content is taken to start right after the tag, the length-form byte and two
            // length bytes, which is six hex digits past lengthPos.
            valuePos = lengthPos + 6;
        }
        if (contentLength < 0) {
            throw new IOException(INTEGER_TAG + VERIFY_FAILED_MSG);
        }
        // Each content byte is two hex digits, so 0x81 content bytes move the position on by 258
        // characters.
        return valuePos + (contentLength << 1);
    }

    /**
     * Returns the singleton CertificateExtractor instance.
     * @return the shared instance
     */
    public static CertificateExtractor getInstance() {
        // Lazy creation with no locking; two threads calling at once can each build an instance.
        if (INSTANCE == null) {
            INSTANCE = new CertificateExtractor();
        }
        return INSTANCE;
    }

    /**
     * Private constructor since this is a singleton
     * class.
     */
    private CertificateExtractor() {
    }

    /**
     * Reads the length of a short integer from the
     * HEX-encoded certificate data.
     *
     * @param hexData HEX-encoded certificate data
     * @param startPos Start position for reading the integer
     * @return End position of the integer
     * @throws IOException If reading the length fails
     */
    private static int readShortIntegerEnd(String hexData, int startPos)
            throws IOException {
        // Find the length of Integer
        if ((hexData.indexOf(INTEGER_TAG, startPos) & 1) != 0) {
            throw new IOException(INTEGER_TAG + NOT_FOUND_MSG);
        }

        // Read the integer contents
        final int lengthStart = startPos + 4;
        // A single length byte is read at startPos + 2, so this only fits short-form integers
        // under 128 bytes, for example a public exponent.
        final int integerLength = HexUtils.hexToInt(hexData.substring(startPos
                + 2, lengthStart));
        // With startPos = 100 and length 03, the end is 104 + 6 = 110.
        return lengthStart + (integerLength << 1);
    }

    /**
     * Returns a DER encoded RSA or DSA certificate stored in a
     * compressed app package, once both the signature file and
     * the certificate have been found.
     *
     * @param filePath Path to the app package file
     * @return Certificate byte array, or null if not found
     * @throws IOException Thrown if the package cannot be opened or closed
     * @throws MasterkeyException Thrown if more than one classes.dex entry exists
     */
    @SuppressWarnings("resource")
    private byte[] readCertFromJar(String filePath) throws IOException, MasterkeyException {
        byte[] certificate = null;

        // Remember currentFile for logging
        currentPath = filePath;

        // Boolean markers for finding the both
        // certificate signature file and the certificate
        boolean sfFound = false;
        // Set once an .RSA or .DSA entry has been read; the method returns only after both this
        // and an .SF entry have been seen, in either order.
        boolean modificationFound = false;

        // Open the app package file; failures reach the caller
        ZipFile apkFile =
                new ZipFile(filePath);
        try {
            // Find multiple classes.dex files to
            // detect the Masterkey vulnerability.
            Enumeration<? extends ZipArchiveEntry> entries = apkFile.getEntries();
            boolean foundDex = false;
            while (entries.hasMoreElements()) {
                // Go through all the compressed archive entries
                final ZipArchiveEntry zipEntry = entries.nextElement();
                if (zipEntry.getName().equals(DEX_ENTRY_NAME)) {

                    // If we have already found a dex file earlier
                    // then there may be a mastrkey vulnerability
                    if (foundDex) {
                        // A second entry with the same name is treated as a Masterkey sign and
                        // rejects the whole package.
                        throw new MasterkeyException("A.Masterkey.a");
                    }
                    foundDex = true;
                }
            }

            // Find signature and certificate from JAR
            entries = apkFile.getEntries();
            while (entries.hasMoreElements()) {

                // Go through all the compressed archive entries
                final ZipArchiveEntry zipEntry = entries.nextElement();

                // Check the signature insude package meta data folder
                String name = zipEntry.getName();
                if (name.startsWith(META_INF_DIR)) {

                    if (name.endsWith(SF_EXTENSION)) {
                        // Found compressed archive signature file
                        sfFound = true;
                    } else if ((name.endsWith(RSA_EXTENSION)
                            || name.endsWith(DSA_EXTENSION))) {

                        // Read the certificate from the found entry
                        InputStream is = null;
                        try {
                            is = apkFile.getInputStream(zipEntry);
                            // If several certificate entries come before the .SF entry, each
                            // overwrites the previous one and only the last one is kept.
                            certificate = IOUtils.toByteArray(is);
                        } finally {
                            // Close the stream in any case
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception e) {
                                    ScanLog.logResult("Error closing",
                                            e.getMessage()); // Not considered fatal
                                }
                            }
                        }
                        modificationFound = true;
                    }
                }

                // Return the certificate once both are found
                if (sfFound && modificationFound) {
                    // If the loop ends without both markers, null is returned even when a
                    // certificate was read.
                    return certificate;
                }
            }
        } catch (MasterkeyException exc) {
            throw new MasterkeyException("A.Masterkey.a");
        } catch (IOException e) {
            // The IOException is logged, not rethrown, so the caller cannot fall back to reading
            // the path as a raw certificate file.
            ScanLog.logResult(filePath, RSA_ERROR_MSG);
        } finally {
            // Always close the compressed archive
            apkFile.close();
        }
        // Also reached when the archive holds no .SF entry or no certificate entry.
        return null;
    }

    /**
     * Returns the exhausted bit string byte length from
     * the HEX-encoded certificate data.
     *
     * @param hexData HEX-encoded certificate data
     * @param startPos Start position for reading the integer
     * @return End position of the bit string
     * @throws IOException If reading the length fails
     */
    private static int readBitStringEnd(String hexData, int startPos)
            throws IOException {

        // Verify bit string starting tag position
        if ((hexData.indexOf(BIT_STRING_TAG, startPos) & 1) != 0) {
            throw new IOException(BIT_STRING_TAG + NOT_FOUND_MSG);
        }

        // Read the bit string contents
        int keyEnd = hexData.indexOf(LENGTH_TAG, startPos + 2);
        // Only the missing case is checked; the 00 is not required to be on a byte boundary.
        if (keyEnd < 0) {
            throw new IOException(LENGTH_TAG + " at " + BIT_STRING_TAG
                    + NOT_FOUND_MSG);
        }
        // The length digits lie between the tag's length byte and the 00 that begins the
        // unused-bits byte.
        int keyLength = HexUtils.hexToInt(hexData.substring(startPos + 4,
                keyEnd));
        if (keyLength < 0) {
            throw new IOException(VERIFY_FAILED_MSG);
        }
        // keyEnd points at the 00, so the result is that point plus two hex digits per byte of
        // content.
        return keyEnd + (keyLength << 1);
    }

    /**
     * Returns the first DER encoded RSA or DSA certificate stored
     * in a compressed app package, without the Masterkey check.
     * Errors are logged instead of thrown.
     *
     * @param filePath Path to the app package file
     * @return Certificate byte array, or null if not found
     */
    @SuppressWarnings("resource")
    private byte[] readCertFromJarQuiet(String filePath) {
        byte[] certificate = null;

        // Remember currentFile for logging
        currentPath = filePath;
        ZipFile apkFile = null;
        try {
            // Open the app package file
            apkFile =
                    new ZipFile(filePath);
            // Unlike readCertFromJar, this ignores duplicate classes.dex entries and needs no .SF
            // entry.
            Enumeration<? extends ZipArchiveEntry> entries = apkFile.getEntries();

            // Find signature and certificate from JAR
            ZipArchiveEntry entry = null;
            while (entries.hasMoreElements()) {
                // Go through all the compressed archive entries

                ZipArchiveEntry zipEntry = entries.nextElement();

                // Check the signature insude package meta data folder
                String name = zipEntry.getName();
                if (name.startsWith(META_INF_DIR)
                        && (name.endsWith(RSA_EXTENSION)
                        || name.endsWith(DSA_EXTENSION))) {
                    entry = zipEntry;
                    // Only the first matching certificate entry is used.
                    break;
                }
            }

            // Read the certificate from the found entry
            InputStream is = null;
            try {
                if (entry != null) {
                    is = apkFile.getInputStream(entry);
                    certificate = IOUtils.toByteArray(is);
                }
            } finally {
                // Close the stream in any case
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // Not considered fatal
                        ScanLog.logResult("Error closing", e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            ScanLog.logResult(filePath, RSA_ERROR_MSG);
        } finally {
            // Always close the compressed archive
            if (apkFile != null) {
                try {
                    apkFile.close();
                } catch (IOException e) {
                    // Ignore close failures inside finally
                    ScanLog.logResult("Error closing", e.getMessage());
                }
            }
        }

        // Null if the archive could not be opened or holds no certificate entry.
        return certificate;
    }

    /**
     * Extracts the public key block from the loaded certificate
     * and returns it as a HEX-encoded string. Supports RSA and
     * DSA public keys.
     *
     * @param hexString HEX-encoded certificate string
     * @return HEX-encoded certificate part
     * @throws IOException If no supported key is found or parsing fails
     */
    private String extractCertBlock(String hexString) throws IOException {

        // Find the RSA public key object identifier from the certificate data
        if (hexString == null) {
            return null;
        }
        int rsaPos = hexString.indexOf(RSA_OID);
        String hexCertificate;
        // The OID must not begin the string and must follow a length byte of 09, which matches the
        // nine-byte RSA OID.
        if (rsaPos > 0
                && HexUtils.hexToInt(hexString.substring(rsaPos - 2, rsaPos)) == 9) {
            // RSA public key detected
            rsaPos += 18;

            // The next block is ASN.1 parameters
            // and it always starts with 00
            if (hexString.indexOf(LENGTH_TAG, rsaPos + 2) != rsaPos + 2) {
                // A missing 00 is only logged; parsing carries on.
                ScanLog.logResult(currentPath, LENGTH_TAG + NOT_FOUND_MSG);
            }

            // The public key follows
            // Move pointer to RSA key data
            int keyStartPos = hexString.indexOf(BIT_STRING_TAG, rsaPos);
            int keyEndPos = readBitStringEnd(hexString, keyStartPos);
            int keySize = HexUtils.hexToInt(hexString.substring(keyStartPos + 2,
                    keyStartPos + 4));

            // Searches from the BIT STRING length byte for the SEQUENCE that wraps modulus and
            // exponent.
            int moduluStartPos = hexString.indexOf(SEQUENCE_TAG, keyStartPos + 2);
            if ((moduluStartPos & 1) != 0) {
                // An odd position is not on a byte boundary,
                // search again from the next position
                moduluStartPos = hexString.indexOf(SEQUENCE_TAG, moduluStartPos + 1);
            }
            int keyDecodedSizeLen = HexUtils.hexToInt(
                    hexString.substring(moduluStartPos + 2, moduluStartPos + 4));
            // When the SEQUENCE length byte matches the BIT STRING length byte, six digits are
            // skipped, otherwise four, so the position lands on the modulus INTEGER tag.
            moduluStartPos += (keySize != keyDecodedSizeLen ? 4 : 6);

            // Parse two integers, modulus and public exponent
            int publicExpPos = readIntegerEnd(hexString, moduluStartPos);
            int publicExpEndPos;

            // Verify the public key length
            if (hexString.indexOf(INTEGER_TAG, publicExpPos) == publicExpPos) {
                publicExpEndPos = readShortIntegerEnd(hexString, publicExpPos);
                if (publicExpEndPos != keyEndPos) {
                    ScanLog.logResult(currentPath, INTEGER_TAG + NOT_FOUND_MSG);
                }
            } else {
                ScanLog.logResult(currentPath, "Final" + VERIFY_FAILED_MSG);
                publicExpEndPos = keyEndPos;
            }
            // The key block is cut from the start of the OID to the end of the exponent.
            hexCertificate = hexString.substring(rsaPos - 18,
                    publicExpEndPos);
        } else {
            // Find the DSA public key object identifier from the certificate data
            int eccPos = hexString.indexOf(EC_OID);
            if (eccPos > 0
                    && HexUtils.hexToInt(hexString.substring(eccPos - 2, eccPos)) == 7) {

                int ecKeyPos = hexString.indexOf(SEQUENCE_TAG, eccPos + EC_OID.length());

                // Skip the sequence tag and its length
                ecKeyPos += 4;

                // Expected end of the parameters from the length before the first integer
                int firstIntegerPos = hexString.indexOf(INTEGER_TAG, ecKeyPos);
                // The digits between the SEQUENCE start and the first INTEGER are read as the
                // parameter length, in bytes, and doubled into hex digits.
                int parametersEnd = (HexUtils.hexToInt(hexString.substring(ecKeyPos,
                        firstIntegerPos)) << 1) + firstIntegerPos;

                // The parameters are three integers
                int ecPublicKeyStart = readIntegerEnd(hexString, firstIntegerPos);
                int ecPublicKeyMiddle = readIntegerEnd(hexString, ecPublicKeyStart);
                int ecPublicKeyEnd = readIntegerEnd(hexString, ecPublicKeyMiddle);

                // Verify the parameters length
                if (ecPublicKeyEnd != parametersEnd) {
                    ScanLog.logResult(currentPath, "Final" + VERIFY_FAILED_MSG);
                } else {
                    parametersEnd = ecPublicKeyEnd;
                }
                ecKeyPos = readBitStringEnd(hexString, parametersEnd);
                // Unlike the RSA branch, the block starts at the OID value, not at its tag.
                hexCertificate = hexString.substring(eccPos, ecKeyPos);
            } else {
                // No supported key encryption detected
                throw new IOException("Key" + NOT_FOUND_MSG);
            }
        }
        return hexCertificate;
    }

    /**
     * Reads the signature of the public key certificate
     * from the app package file and returns it as a
     * HEX-encoded string.
     *
     * @param filePath File to extract from, either JAR file
     *            with RSA or DSA files, or a raw .RSA or .DSA
     *            certificate file
     * @return HEX-encoded certificate part
     * @throws MasterkeyException If more than one classes.dex entry exists
     */
    public final String loadCertificate(String filePath) throws MasterkeyException {
        String fileSignature = null;
        currentPath = filePath;
        try {
            byte[] rawCert = null;

            // Some archive types skip the duplicate classes.dex check and use the quiet reader,
            // which never throws.
            if (ArchiveTypes.skipsMasterkeyCheck(filePath)) {
                // Read the first certificate entry only
                rawCert = readCertFromJarQuiet(filePath);
            } else {
                // Read the certificate with the Masterkey check
                try {
                    // readCertFromJar handles its own IOExceptions, so the raw-file fallback below
                    // runs only when opening or closing the archive fails.
                    rawCert = readCertFromJar(filePath);
                } catch (MasterkeyException exc) {
                    throw new MasterkeyException("A.Masterkey.a");
                } catch (IOException e) {

                    // Try to extract certificate file

                    // Only supports certificate files
                    if (filePath.endsWith(RSA_EXTENSION)
                            || filePath.endsWith(DSA_EXTENSION)) {

                        // Read the certificate
                        InputStream is = null;
                        try {
                            is = new FileInputStream(filePath);
                            rawCert = IOUtils.toByteArray(is);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception ex) {
                                    // Not considered fatal
                                    ScanLog.logResult("Error closing",
                                            ex.getMessage());
                                }
                            }
                        }
                    }
                }
            }
            // Missing or empty data is logged and the method returns null, with no exception.
            if (rawCert == null || rawCert.length == 0) {
                ScanLog.logResult(filePath, "Certificate" + NOT_FOUND_MSG);
            } else {
                fileSignature = parseCertificate(rawCert);
            }
        } catch (MasterkeyException e) {
            throw new MasterkeyException("A.Masterkey.a");
        } catch (IOException e) {
            // Parse and read failures are logged, so callers get null, not an exception.
            ScanLog.logResult(filePath, e.getMessage());
        }
        return fileSignature;
    }

    /**
     * Extracts the public key block from the loaded certificate,
     * supporting RSA and DSA public keys, and returns it passed
     * through HexUtils.md5HexUtf8.
     *
     */
    public final String parseCertificate(byte[] rawCert) throws IOException {

        String certificateSignature = null;
        // Null or empty input returns null without hashing.
        if (rawCert != null && rawCert.length != 0 ) {
            try {
                // Convert binary certificate to HEX-string
                final String hexString = HexUtils.toHex(rawCert);

                if (hexString != null) {

                    // Find the RSA public key object identifier from the certificate data
                    int rsaPos = hexString.indexOf(RSA_OID);
                    String hexCertificate;
                    // This repeats extractCertBlock's parsing inline; a change to one should be
                    // made to the other too.
                    if (rsaPos > 0  && HexUtils.hexToInt(hexString.substring(rsaPos - 2, rsaPos)) == 9) {
                        // RSA public key detected
                        rsaPos += 18;

                        // The next block is ASN.1 parameters
                        // and it always starts with 00
                        if (hexString.indexOf(LENGTH_TAG, rsaPos + 2) != rsaPos + 2) {
                            ScanLog.logResult(currentPath, LENGTH_TAG + NOT_FOUND_MSG);
                        }

                        // The public key follows
                        // Move pointer to RSA key data
                        int keyStartPos = hexString.indexOf(BIT_STRING_TAG, rsaPos);
                        int keyEndPos = readBitStringEnd(hexString, keyStartPos);
                        int keySize = HexUtils.hexToInt(hexString.substring(keyStartPos + 2,
                                keyStartPos + 4));

                        int moduluStartPos = hexString.indexOf(SEQUENCE_TAG, keyStartPos + 2);
                        if ((moduluStartPos & 1) != 0) {
                            // An odd position is not on a byte boundary,
                            // search again from the next position
                            moduluStartPos = hexString.indexOf(SEQUENCE_TAG, moduluStartPos + 1);
                        }
                        int keyDecodedSizeLen = HexUtils.hexToInt(
                                hexString.substring(moduluStartPos + 2, moduluStartPos + 4));
                        moduluStartPos += (keySize != keyDecodedSizeLen ? 4 : 6);

                        // Parse two integers, modulus and public exponent
                        int publicExpPos = readIntegerEnd(hexString, moduluStartPos);
                        int publicExpEndPos;

                        // Verify the public key length
                        if (hexString.indexOf(INTEGER_TAG, publicExpPos) == publicExpPos) {
                            publicExpEndPos = readShortIntegerEnd(hexString, publicExpPos);
                            if (publicExpEndPos != keyEndPos) {
                                ScanLog.logResult(currentPath, INTEGER_TAG + NOT_FOUND_MSG);
                            }
                        } else {
                            ScanLog.logResult(currentPath, "Final" + VERIFY_FAILED_MSG);
                            publicExpEndPos = keyEndPos;
                        }

                        // Return the found public key in HEX-string format,
                        // starting at the object identifier
                        hexCertificate = hexString.substring(rsaPos - 18,
                                publicExpEndPos);
                    } else {
                        // Find the DSA public key object identifier from the certificate data
                        int eccPos = hexString.indexOf(EC_OID);
                        if (eccPos > 0  && HexUtils.hexToInt(hexString.substring(eccPos - 2, eccPos)) == 7) {

                            int ecKeyPos = hexString.indexOf(SEQUENCE_TAG, eccPos + EC_OID.length());

                            // Skip the sequence tag and its length
                            ecKeyPos += 4;

                            // Expected end of the parameters from the length before the first integer
                            int firstIntegerPos = hexString.indexOf(INTEGER_TAG, ecKeyPos);
                            int parametersEnd = (HexUtils.hexToInt(hexString.substring(ecKeyPos,
                                    firstIntegerPos)) << 1) + firstIntegerPos;

                            // The parameters are three integers
                            int ecPublicKeyStart = readIntegerEnd(hexString, firstIntegerPos);
                            int ecPublicKeyMiddle = readIntegerEnd(hexString, ecPublicKeyStart);
                            int ecPublicKeyEnd = readIntegerEnd(hexString, ecPublicKeyMiddle);

                            // Verify the parameters length
                            if (ecPublicKeyEnd != parametersEnd) {
                                ScanLog.logResult(currentPath, "Final" + VERIFY_FAILED_MSG);
                            } else {
                                parametersEnd = ecPublicKeyEnd;
                            }
                            ecKeyPos = readBitStringEnd(hexString, parametersEnd);
                            hexCertificate = hexString.substring(eccPos, ecKeyPos);
                        } else {
                            // No supported key encryption detected
                            throw new IOException("Key" + NOT_FOUND_MSG);
                        }
                    }
                    certificateSignature = hexCertificate;
                }
                // The key block's hex string is hashed, so equal public keys give the same
                // signature whatever else is in the certificate.
                certificateSignature = HexUtils.md5HexUtf8(certificateSignature);
                
            } catch (NullPointerException e) {
                // Any NullPointerException while parsing is reported as a missing certificate,
                // with the original cause dropped.
                throw new NullPointerException("Certificate" + NOT_FOUND_MSG);
            } catch (IOException e) {
                // A new exception carries only the message, and the original stack trace is lost.
                throw new IOException(e.getMessage());
            }
           
        }
        return certificateSignature;
    }
}
