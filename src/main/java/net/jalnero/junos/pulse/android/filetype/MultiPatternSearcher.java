package net.jalnero.junos.pulse.android.filetype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.jalnero.junos.pulse.android.logging.ScanLog;
import net.jalnero.junos.pulse.android.signature.SignatureEntry;
import net.jalnero.junos.pulse.android.signature.SignatureSet;
import net.jalnero.junos.pulse.android.util.common.ByteArrays;

/**
 * Uses shift tables over hashed byte blocks, in the manner of Wu-Manber, to find any signature's
 * first piece in a buffer. prepare() must run before scan() or scanRange().
 */
public final class MultiPatternSearcher extends Scanner {

    private final SignatureSet corpus;
    private final int patternLength;
    private final int minBlock;
    private final int blockSize;
    private final int patternCount;
    // Shift used for blocks that occur in no pattern.
    private final int defaultShift;

    private int[] shiftTable;
    private Map bucketsByHash;
    private Map indexByHash;
    private String label;

    private static final int[] PRIMES = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53};
    private static final int BYTE_RANGE = 256;
    /**
     * 256 squared over 2 gives 32768, a power of two, so TABLE_MASK (32767) can reduce a hash with
     * a bitwise AND.
     */
    private static final int TABLE_SIZE = (int) (Math.pow(BYTE_RANGE, 2) / 2);
    private static final int TABLE_MASK = TABLE_SIZE - 1;

    public MultiPatternSearcher(SignatureSet corpus) {
        this.corpus = corpus;
        patternLength = corpus.minSize;
        minBlock = Math.min(patternLength, 4); // Lower bound for the block size, at most 4.
        patternCount = corpus.entries.size();
        blockSize = computeBlockSize();
        // Example: with patternLength 8 and blockSize 4, an unknown block shifts the window by 5.
        defaultShift = patternLength - blockSize + 1;
    }

    /**
     * Check what signature ends at the given offset of the data, among the candidates of a bucket.
     */
    private int findCandidate(byte[] data, int offset, List candidates) {
        int matchAt = -1;
        try {
            for (int i = 0; i < candidates.size(); i++) {
                // Bounds check, in case the file and pattern overlap the beginning of file.
                int matchOffset = offset - ((byte[]) candidates.get(i)).length;
                if (matchOffset < 0) {
                    continue;
                }

                // Compare pieces if bounds check was ok.
                if (ByteArrays
                        .regionMatches(data, (byte[]) candidates.get(i), matchOffset, offset)) {
                    // Relies on byte[].hashCode() being identity-based. The same array instance
                    // stored in prepare() must be looked up here.
                    return (Integer) indexByHash.get((((byte[]) candidates.get(i)).hashCode()));
                }
            }
        } catch (Exception e) {
            // A missing bucket or index counts as no match.
        }

        return matchAt;
    }

    private void addToBucket(String hashCode, byte[] piece) {
        List bucket = (List) bucketsByHash.get(hashCode);

        if (bucket == null) {
            bucket = new ArrayList(1);
            bucketsByHash.put(hashCode, bucket);
        }

        bucket.add(piece);
    }

    /**
     * Picks the block size from the base-256 logarithm of twice the pattern length times the
     * pattern count, kept between minBlock and the number of primes.
     */
    private int computeBlockSize() {
        int log2 = 2;
        try {
            // Example: length 8 and 100 patterns give log10(1600)/log10(256), about 1.33, which
            // truncates to 1. The result is then raised to minBlock.
            log2 = (int) (Math.log10(patternLength * 2 * patternCount) / Math.log10(BYTE_RANGE));
        } catch (Exception ex) {
            ScanLog.appendErrorLog("Exception when calculating block size");
        }
        // Capped at PRIMES.length because hashWindow takes one prime per byte position.
        return Math.min(Math.max(log2, minBlock), PRIMES.length);
    }

    private final int hashWindow(byte[] array, int offset) {
        int value = 0;

        for (int pos = offset; pos < offset + blockSize; pos++) {
            // Sum of each unsigned byte times the prime for its position.
            value += (array[pos] & 0xff) * PRIMES[pos - offset];
        }

        return TABLE_MASK & value;
    }

    @Override
    public final void prepare() {
        shiftTable = new int[TABLE_SIZE];
        // The following data structures are "write-once".
        bucketsByHash = new HashMap();
        indexByHash = new HashMap();
        Arrays.fill(shiftTable, defaultShift);

        // Populate the shift table and the buckets.
        for (int i = 0; i < patternCount; i++) {
            byte[] pattern = ((SignatureEntry) corpus.entries.get(i)).getFirstPiece();
            int len = pattern.length;

            int hashValue = 0;
            // Slides the block over every position of the pattern. A block ending at p gets the
            // shift len - p, and 0 at the pattern's end.
            for (int p = blockSize; p <= len; p++) {
                hashValue = hashWindow(pattern, p - blockSize);

                shiftTable[hashValue] = Math.min(len - p, shiftTable[hashValue]);
            }

            // hashValue holds the hash of the pattern's last block, so a bucket gathers the
            // patterns that share a final-block hash.
            String hash = Integer.toString(hashValue);
            List bucket = (List) bucketsByHash.get(hash);
            if (bucket == null) {
                bucket = new ArrayList(1);
                bucketsByHash.put(hash, bucket);
            }
            bucket.add(pattern);
            indexByHash.put(Integer.valueOf(pattern.hashCode()), Integer.valueOf(i));
        }
    }

    @Override
    public final void setMatchName(String matchName) {
        label = matchName;
    }

    @Override
    public final boolean scan(byte[] data) {
        return scanRange(data, data.length);
    }

    @Override
    public final boolean scanRange(byte[] data, int lengthRange) {
        boolean found = false;
        // The first window ends at patternLength, the length of the shortest pattern, so no
        // pattern can end sooner.
        int offset = patternLength;

        while (offset <= lengthRange) {
            int hashValue = hashWindow(data, offset - blockSize);
            int shift = shiftTable[hashValue];
            // A shift of zero means a pattern ends with a block that has this hash. Any other
            // value is the smallest safe skip.
            if (shift != 0) {
                // If the hashed frame is not in the table, then shift the frame.
                offset += shift;
                continue;
            }

            // If the frame is in the table, retrieve the bucket.
            List bucket = (List) bucketsByHash.get(Integer.toString(hashValue));
            // Check what matches.
            int candidate = findCandidate(data, offset, bucket);

            if (candidate >= 0) {
                ScanResult.getInstance().recordMatchAt(label,
                       (SignatureEntry) corpus.entries.get(candidate), offset);
                found = true;
                break;
            } else {
                // After a false hit, advance by one to the next window end.
                offset++;
            }
        }

        return found;
    }
}
