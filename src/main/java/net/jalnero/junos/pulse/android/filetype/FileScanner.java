/*
 * Scans files and directory trees for signature matches and writes each hit to ScanLog. getDebug
 * sets the chunk overlap and builds the multi-pattern searcher that both chunk loops use, so it
 * runs before scanAll or scanInput. walkTree resolves symbolic links and hands regular files to
 * scanPath. scanPath reads each file in overlapping chunks, detects the file type from the first
 * chunk, and accepts a hit once a pattern with more than one piece has its later pieces confirmed
 * by scanWithSignatures. Zip and gzip archives are unpacked and rescanned under the archive's
 * path, with the scanRoot, threatFound and inTempDir fields carrying state between files.
 */
package net.jalnero.junos.pulse.android.filetype;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.jalnero.junos.pulse.android.scan2.engine.core.io.ChunkReader;
import net.jalnero.junos.pulse.android.scan2.engine.core.io.GzipUnpacker;
import net.jalnero.junos.pulse.android.scan2.engine.core.io.JarMetaReader;
import net.jalnero.junos.pulse.android.scan2.engine.core.io.ZipExtractor;
import net.jalnero.junos.pulse.android.cert.signature.CertificateExtractor;
import net.jalnero.junos.pulse.android.cert.signature.HashVerifier;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.scan.storage.StorageScanner;
import net.jalnero.junos.pulse.android.signature.SignatureEntry;
import net.jalnero.junos.pulse.android.util.common.FileUtils;

public final class FileScanner extends ScannerBase {
    String scanRoot;
    /**
     * Set by checkBlock; while inTempDir is true, a true value makes walkTree and scanPath skip
     * the rest of an unpacked archive.
     */
    private boolean threatFound;
    private BoyerMooreScanner signatureMatcher;
    /**
     * Each chunk loop starts its next read this many bytes before the previous read ended, so a
     * match that crosses a chunk boundary is still seen; e.g. a read ending at 8192 with an
     * overlap of 64 makes the next read start at 8128.
     */
    private int overlapSize;
    /**
     * True while entries unpacked from an archive are scanned, so scanRoot keeps the archive path
     * for display and results.
     */
    private boolean inTempDir;
    /**
     * Sum of the bytes counted by scanPath and analyzeTarget; isTempCleared reports it in MiB.
     */
    private long totalBytes = 0;

    {
        strict = true;
        inTempDir = false;
        tempCleared = true;
    }

    private void scanFile(File entry) {
        // The canonical form of the starting entry becomes the reference directory for the
        // symbolic-link checks in walkTree.
        walkTree(FileUtils.canonicalFile(entry), entry);
    }

    /**
     * dir is the canonical root of the current walk. A link that resolves outside dir starts a
     * nested walk rooted at its target. A link to a directory inside dir is followed only when
     * that target or one of its ancestors cannot be listed. A link to a file inside dir is
     * skipped.
     */
    private void walkTree(File dir, File file) {
        // A false tempCleared is treated as a user interrupt and ends the walk.
        if (!tempCleared) {
            ScanLog.printLine("Scan interrrupted by user.");
            ScanLog.appendErrorLog("Scan interrrupted by user.");
            return;
        }
        if (threatFound && inTempDir) {
            return;
        }
        if (file.isFile()) {
            try {
                String fileName = file.getCanonicalPath();
                // Files are passed to scanPath unless the walk root lies under tempDir and the
                // name ends in ".apk" without containing "av_temp".
                if (!(dir.getAbsolutePath().startsWith(tempDir) && (fileName.endsWith(".apk") && !fileName.contains("av_temp")))) {
                    scanPath(fileName);
                    return;
                }
                return;
            } catch (IOException e) {
                ScanLog.appendErrorLog("Error in: " + file.getAbsolutePath());
                return;
            }
        } else if (file.isDirectory() && !Constants.EXCLUDED_PATHS.contains(file.getAbsolutePath())) {
            File dir1;
            try {
                dir1 = file.getCanonicalFile();
            } catch (IOException e1) {
                // Falls back to the uncanonicalized path so the children can still be resolved.
                dir1 = file;
            }
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    try {
                        File absoluteChild = new File(dir1, child.getName());
                        File canonChild = absoluteChild.getCanonicalFile();
                        // Equal canonical and absolute forms mean the child is not reached through
                        // a symbolic link.
                        if (canonChild.equals(absoluteChild.getAbsoluteFile())) {
                            walkTree(dir, child);
                        } else {
                            File currentDir = FileUtils.canonicalFile(child);
                            if (!currentDir.getAbsolutePath().startsWith(dir.getAbsolutePath())) {
                                walkTree(currentDir, child);
                            } else if (canonChild.isDirectory()) {
                                boolean inaccessible;
                                File[] nwChildren = canonChild.listFiles();
                                if (nwChildren == null) {
                                    inaccessible = true;
                                } else {
                                    // Walks up every ancestor, so a single unlistable parent marks
                                    // the target as inaccessible.
                                    File p = canonChild.getParentFile();
                                    inaccessible = false;
                                    while (p != null) {
                                        if (p.listFiles() == null) {
                                            inaccessible = true;
                                            break;
                                        } else {
                                            p = p.getParentFile();
                                        }
                                    }
                                }
                                if (inaccessible) {
                                    walkTree(dir, child);
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        ScanLog.appendErrorLog("Error in: " + child);
                    }
                }
            }
        }
    }

    /**
     * Returns true on the first chunk in which piece number offset of the current signatureMatcher
     * pattern is found. A read error is logged and gives false.
     */
    private boolean matchAtOffset(String path, int offset) throws IOException {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            // The cast is safe here because scanPath rejects files over 2 GB before any
            // confirmation pass.
            int length = (int) file.length();
            int start = 0;
            int end;
            do {
                end = ChunkReader.readRange(file, start, length);
                if (signatureMatcher.containsInSegment(ChunkReader.BUFFER, end - start, offset)) {
                    return true;
                }
                start = end - overlapSize;
            } while (end < length);
            return false;
        } catch (IOException e) {
            ScanLog.logResult(path, e.getMessage());
            return false;
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }

    private boolean scanWithSignatures(String path, SignatureEntry pattern) {
        boolean matched = false;
        // Replaces the matcher that matchAtOffset reads, so the confirmation always uses the
        // pattern just passed in.
        signatureMatcher = new BoyerMooreScanner(pattern);
        try {
            // Piece 0 is not checked here. The result is true only when every later piece matches,
            // and it stays false when the pattern has one piece or fewer.
            for (int piece = 1; piece < pattern.getPieceCount(); ++piece) {
                matched = matchAtOffset(path, piece);
                if (!matched) {
                    break;
                }
            }
        } catch (IOException e1) {
            ScanLog.appendErrorLog(path + " vmpd error");
            matched = false;
        }
        return matched;
    }

    // returns true if scanning is complete, otherwise returns false
    private boolean analyzeTarget(ScanTarget ctx) throws IOException {
        byte[][] segments;
        if (ctx.type == 3) {
            try {
                segments = JarMetaReader.readSignatureEntries(ctx.path);
            } catch (MasterkeyException mke) {
                ScanLog.addResult(new TypeRecord(ctx.displayName, mke.getErrorMessage(), (byte) 0));
                // on error, return true
                return true;
            }
            // packages inside the temporary unpack directory are done when their certificate hash check yields 0
            if (ctx.path.startsWith(tempDir) && ctx.path.contains("av_temp")
                    && HashVerifier.checkHash(CertificateExtractor.getInstance()
                    .parseCertificate(segments[0])) == HashVerifier.RESULT_PASS) {
                return true;
            }
            for (int ixx = 0; ixx < 3; ixx++) {
                if (segments[ixx] == null) {
                    continue;
                }
                totalBytes += segments[ixx].length;
                if (checkBlock(ctx, segments[ixx], segments[ixx].length)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * The multi-pattern searcher runs first. A hit on a pattern with more than one piece is kept
     * only if scanWithSignatures confirms it over the whole file; otherwise threatFound is
     * cleared. A single-piece hit is recorded at once.
     */
    private boolean checkBlock(ScanTarget ctx, byte[] data, int size) {
        boolean found = false;
        if (scanner.scanRange(data, size)) {
            if (ScanResult.getInstance().getPattern().getPieceCount() > 1 && !scanWithSignatures(
                    ctx.path, ScanResult.getInstance().getPattern())) {
                threatFound = false;
            } else {
                ScanLog.addResult(new TypeRecord(ctx.displayName,
                        ScanResult.getInstance().getPattern().getName(), (byte) 0));
                threatFound = true;
                found = true;
            }
        }
        return found;
    }

    /**
     * Returns the directory the archive was unpacked into. Any other type, or a failed unpack,
     * returns an empty string, which scanNamedPath ignores.
     */
    private static String extractContents(ScanTarget ctx) {
        String p = "";
        try {
            switch (ctx.type) {
                case 1:
                    ScanLog.printLine("Extracting " + ctx.displayName);
                    p = ZipExtractor.extractZip(ctx.path);
                    break;
                case 2:
                    ScanLog.printLine("Extracting " + ctx.displayName);
                    p = GzipUnpacker.unpackGzip(ctx.path);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ScanLog.logResult(ctx.path, "unpack failed");
        }
        return p;
    }

    // Wrapper function for scan tree. Different scanning methods are used
    // based on file type.
    private void scanPath(String path) {
        if (threatFound && path.contains("av_temp")) {
            return;
        }
        scanner.setMatchName(path);
        // a path outside the temporary unpack directory starts a new scan root
        if (!inTempDir) {
            if (path.contains("av_temp")) {
                inTempDir = true;
                ScanLog.printLine("Scanning " + scanRoot + File.separatorChar
                        + "*.*");
            } else {
                scanRoot = path;
                threatFound = false;
                ScanResult.getInstance().reset();
                ScanLog.incrementScannedFiles();
                ScanLog.printLine("Scanning " + scanRoot);
            }
        } else {
            ScanLog.printLine("Scanning " + scanRoot + File.separatorChar
                    + "*.*");
        }
        // The target takes scanRoot as its display name, so a hit inside an unpacked archive is
        // reported under the archive's path.
        final ScanTarget ctx = new ScanTarget(this, path);
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long longFileSize = file.length();
            // Later code casts offsets and sizes to int, so any file longer than Integer.MAX_VALUE
            // bytes is skipped.
            if (longFileSize > 2147483647L) {
                ScanLog.logResult(path, " file was skipped as "
                        + "its size exceeds 2 GB");
                ScanLog.incrementSkippedFiles();
                return;
            }
            int fileSize = (int) longFileSize;
            int end;
            int start = 0;
            do {
                if (!tempCleared) {
                    ScanLog.printLine("Scan interrupted by user.");
                    ScanLog.appendErrorLog("Scan interrrupted by user.");
                    return;
                }
                end = ChunkReader.readRange(file, start, fileSize);
                // The type comes from the first chunk only. Types 0 and 10 end the scan. Type 3
                // leaves the loop unless debug is set, and its signature segments are then scanned
                // by analyzeTarget. Other types add the whole file size to totalBytes.
                if (start == 0) {
                    ctx.type = FileTypeDetector.detectType(ChunkReader.BUFFER, path);
                    if (ctx.type == 0) {
                        return;
                    } else {
                        if (ctx.type == 10) {
                            return;
                        } else if (ctx.type == 3) {
                            if (!debug) {
                                break;
                            }
                        } else {
                            totalBytes += fileSize;
                        }
                    }
                }
                if (checkBlock(ctx, ChunkReader.BUFFER, end - start)) {
                    return;
                }
                start = end - overlapSize;
            } while (end < fileSize);
            file.close();
            if (analyzeTarget(ctx)) {
                return;
            }
            // recursive scanning for archives
            if (strict && (ctx.type == 2 || ctx.type == 1)) {
                if (fileSize < ScannerBase.getMaxMemoryBytes()) {
                    scanNamedPath(extractContents(ctx));
                    inTempDir = false;
                } else {
                    ScanLog.appendErrorLog(path + " cannot be unpacked due to space limitations");
                }
            }
        } catch (FileNotFoundException e){
            ScanLog.appendErrorLog(path + " was skipped " + e.getMessage());
            ScanLog.incrementSkippedFiles();
        } catch (NullPointerException ex) {
            ScanLog.appendErrorLog(path + " could not be read " + ex.getMessage());
            ScanLog.incrementSkippedFiles();
        } catch (MasterkeyException mke) {
            ScanLog.addResult(new TypeRecord(ctx.displayName, mke.getErrorMessage(), (byte) 0));
        } catch (Exception e) {
            ScanLog.logResult(path, "generic error occurred.");
            ScanLog.incrementSkippedFiles();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e2) {
                    ScanLog.logResult(path, "error closing input");
                }
            }
        }
    }

    /**
     * Applies the same root bookkeeping as the start of scanPath: a path containing "av_temp"
     * keeps the current root, and any other path resets the root, the result and threatFound.
     */
    private void enterRoot(String input) {
        scanner.setMatchName(input);
            if (!inTempDir) {
                if (input.contains("av_temp")) {
                    inTempDir = true;
                    ScanLog.printLine("Scanning " + scanRoot + File.separatorChar + "*.*");
                } else {
                    scanRoot = input;
                    threatFound = false;
                    ScanResult.getInstance().reset();
                    ScanLog.incrementScannedFiles();
                    ScanLog.printLine("Scanning " + scanRoot);
                }
            } else {
                ScanLog.printLine("Scanning " + scanRoot + File.separatorChar + "*.*");
            }
    }

    private void scanNamedPath(String name) {
        if (!name.isEmpty()) {
            scanFile(new File(name));
        }
    }

    // Entry point for malware scanning
    public final void scanAll(List input) {
        if (input != null && !input.isEmpty()) {
            Iterator iter = input.iterator();
            while (iter.hasNext()) {
                String path = (String) iter.next();
                if (new File(path).isDirectory()) {
                    scanFile(new File(path));
                } else {
                    scanPath(path);
                }
            }
            ScanLog.addBytesScanned(totalBytes);
            cleanTempDir();
        } else {
            throw new NullPointerException("Input file/directory were not specified.");
        }
    }


    public final void scanInput(String input) {
        if (input==null || input.isEmpty()) {
            throw new NullPointerException("Input file/directory were not specified.");
        }
        // "/" is expanded into the storage mount roots, and each root is walked separately.
        if (input.equals("/")) {
            ArrayList input1 = StorageScanner.getMountRoots();
            if (input1 == null || input1.isEmpty()) {
                throw new NullPointerException("Input file/directory were not specified.");
            } else {
                Iterator iter = input1.iterator();
                while (iter.hasNext()) {
                    File file = (File) iter.next();
                    scanFile(file);
                }
            }
        } else {
            scanNamedPath(input);
        }
        ScanLog.addBytesScanned(totalBytes);
        cleanTempDir();
    }

    public final void getDebug() {
        // The overlap equals the largest signature size, so any signature split across two chunks
        // still falls wholly inside one of them.
        overlapSize = input.getSignatures().maxSize;
        scanner = new MultiPatternSearcher(input.getSignatures());
        scanner.prepare();
        new FileTypeDetector();
        ScanResult.getInstance().reset();
    }

    public final long isTempCleared() {
        // Integer division truncates; e.g. 3,145,727 bytes gives 2.
        return totalBytes / 1048576L;
    }

}
