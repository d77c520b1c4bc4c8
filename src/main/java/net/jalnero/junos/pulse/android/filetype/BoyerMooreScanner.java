/*
 * Finds byte signatures in a buffer with Horspool-style searching, where a signature entry is a
 * list of byte pieces and each piece gets a 256-slot bad-character skip table. An instance built
 * from a SignatureSet needs prepare called first; prepare creates one MatchState per entry holding
 * that entry's tables in piece order, and scanRange then indexes matchStates and skipTables by
 * entry and piece position. scanRange stops at the first entry whose pieces are all found and
 * stores the entry, the name from setMatchName and an offset in the ScanResult singleton. The
 * single-entry constructor feeds containsInSegment, which builds a fresh table for the requested
 * piece on each call.
 */
package net.jalnero.junos.pulse.android.filetype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalnero.junos.pulse.android.signature.SignatureEntry;
import net.jalnero.junos.pulse.android.signature.SignatureSet;

public final class BoyerMooreScanner extends Scanner
{

    /**
     * Wraps a single entry, so patternCount is 1 and minLength becomes the length of its shortest
     * piece.
     */
    public BoyerMooreScanner(SignatureEntry entry)
    {
        patterns = entry;
        patternCount = 1;
        minLength = computeMinLength();
    }

    /**
     * In this set-based form, patternCount follows the number of entries and minLength is taken
     * from the set's minSize rather than computed here. matchStates starts empty and is filled
     * only by prepare.
     */
    private BoyerMooreScanner(SignatureSet patterns)
    {
        matchStates = new ArrayList();
        patternSet = patterns;
        patternCount = patterns.entries.size();
        minLength = patterns.minSize;
    }

    /**
     * Maps a signed byte to 0..255 so it can index a skip table; for example (byte)0xF0, which is
     * -16, becomes 240.
     */
    private static int toUnsigned(byte b)
    {
        if(b >= 0)
            return b;
        else
            return b + 256;
    }

    private void setPatterns(SignatureEntry entry)
    {
        patterns = entry;
        minLength = computeMinLength();
    }

    // Horspool search: true if pattern occurs in the first datalen bytes of data
    private static boolean containsPattern(byte data[], int datalen, byte pattern[], Object skipTable)
    {
        int skipTableData[] = (int[])skipTable;
        int i = pattern.length - 1;
        int k;
        // k is the data index aligned with the pattern's last byte. After each failed alignment it
        // jumps by the skip for the data byte at k, so with a 4-byte pattern and a data byte that
        // does not occur in it, k advances by 4.
        for(k = i; k < datalen; k += skipTableData[toUnsigned(data[k])])
        {
            int p = k;
            int j;
            // Compares from the pattern's end backwards; j reaching -1 means every pattern byte
            // matched.
            for(j = i; j >= 0 && data[p] == pattern[j] && p >= 0;)
            {
                j--;
                p--;
            }

            if(j == -1)
                return true;
        }

        return false;
    }

    // Horspool search: start offset of the first occurrence of pattern, or -1
    private static int indexOfPattern(byte data[], int datalen, byte pattern[], Object skipTable)
    {
        int skipTableData[] = (int[])skipTable;
        int i = pattern.length - 1;
        for(int c = i; c < datalen; c += skipTableData[toUnsigned(data[c])])
        {
            int k = c;
            int j;
            for(j = i; j >= 0 && data[k] == pattern[j] && k >= 0;)
            {
                j--;
                k--;
            }

            // After a full match k has stepped one position before the start, so k + 1 is the
            // start offset. A 3-byte pattern whose last byte matched at c = 10 returns 8.
            if(j == -1)
                return k + 1;
        }

        return -1;
    }

    private SignatureEntry getPatterns()
    {
        return patterns;
    }

    /**
     * Every byte value defaults to the pattern length, and each byte except the last gets its
     * distance from the end, with a later occurrence overwriting an earlier one. For pattern bytes
     * A B C A the table holds A=3, B=2, C=1 and 4 for every other value. The final A is left out
     * so no shift is ever 0.
     */
    private static int[] buildSkipTable(byte pattern[])
    {
        int patternlen = pattern.length;
        int skipTable[] = new int[256];
        Arrays.fill(skipTable, patternlen);
        int limit = patternlen - 1;
        for(int i = 0; i < limit; i++)
            skipTable[toUnsigned(pattern[i])] = limit - i;

        return skipTable;
    }

    /**
     * Returns the shortest piece length; for pieces of 5, 3 and 8 bytes it returns 3. Scans use
     * this value to reject short buffers before any search.
     */
    private int computeMinLength()
    {
        int minlen = patterns.getFirstPieceLength();
        for(int i = 1; i < patterns.getPieceCount(); i++)
        {
            byte pieceBytes[] = (byte[])patterns.getPieces().get(i);
            minlen = Math.min(pieceBytes.length, minlen);
        }

        return minlen;
    }

    /**
     * Runs the same search as containsPattern; containsInSegment calls it.
     */
    private static boolean matchesPattern(byte data[], int datalen, byte pattern[], Object skipTable)
    {
        int skipTableData[] = (int[])skipTable;
        int i = pattern.length - 1;
        int k;
        for(k = i; k < datalen; k += skipTableData[toUnsigned(data[k])])
        {
            int p = k;
            int j;
            for(j = i; j >= 0 && data[p] == pattern[j] && p >= 0;)
            {
                j--;
                p--;
            }

            if(j == -1)
                return true;
        }

        return false;
    }

    /**
     * Runs the same search as indexOfPattern, returning the start offset or -1.
     */
    private static int indexOfPatternAt(byte data[], int datalen, byte pattern[], Object skipTable)
    {
        int skipTableData[] = (int[])skipTable;
        int i = pattern.length - 1;
        for(int c = i; c < datalen; c += skipTableData[toUnsigned(data[c])])
        {
            int k = c;
            int j;
            for(j = i; j >= 0 && data[k] == pattern[j] && k >= 0;)
            {
                j--;
                k--;
            }

            if(j == -1)
                return k + 1;
        }

        return -1;
    }

    @Override
    public final void prepare()
    {
        // Builds one MatchState per entry, with a skip table for each piece in piece order, so
        // skipTables.get(i) belongs to piece i of entry i's list position. Each call appends,
        // while scanRange reads only indices 0..patternCount-1.
        for(int i = 0; i < patternCount; i++)
        {
            MatchState state = new MatchState(this);
            for(int j = 0; j < ((SignatureEntry)patternSet.entries.get(i)).getPieceCount(); j++)
                state.skipTables.add(buildSkipTable((byte[])((SignatureEntry)patternSet.entries.get(i)).getPieces().get(j)));

            matchStates.add(state);
        }

    }

    @Override
    public final void setMatchName(String name)
    {
        matchName = name;
    }

    @Override
    public final boolean scan(byte data[])
    {
        return scanRange(data, data.length);
    }

    @Override
    public final boolean scanRange(byte data[], int datalen)
    {
        // Rejects a buffer shorter than the shortest signature piece before any entry is tried.
        if(data.length < minLength)
            return false;
        int pos = 0;
        for(int p = 0; p < patternCount; p++)
        {
            // The first piece is located first; an entry whose first piece is missing is skipped
            // without searching its other pieces.
            pos = indexOfPattern(data, datalen, ((SignatureEntry)patternSet.entries.get(p)).getFirstPiece(), ((MatchState)matchStates.get(p)).skipTables.get(0));
            if(pos < 0)
                continue;
            // Each later piece is searched on its own from the buffer start; the search stops at
            // the first missing piece, leaving pos at -1, otherwise pos ends up as the last
            // piece's offset.
            for(int i = 1; pos >= 0 && i < ((SignatureEntry)patternSet.entries.get(p)).getPieceCount(); i++)
                pos = indexOfPattern(data, datalen, (byte[])((SignatureEntry)patternSet.entries.get(p)).getPieces().get(i), ((MatchState)matchStates.get(p)).skipTables.get(i));

            if(pos >= 0)
            {
                // Records the entry with matchName in the path argument and returns at once, so
                // later entries are not tried and entry order decides which match is reported.
                ScanResult.getInstance().recordMatchAt(matchName, (SignatureEntry)patternSet.entries.get(p), pos);
                return true;
            }
        }

        return false;
    }

    /**
     * Tests whether one piece of the single wrapped entry, chosen by index, occurs in the first
     * datalen bytes. The skip table is rebuilt on every call rather than cached.
     */
    public final boolean containsInSegment(byte data[], int datalen, int segmentindex)
    {
        if(data.length < minLength)
            return false;
        // An index at or beyond the piece count throws ArrayIndexOutOfBoundsException with the
        // index in its message.
        if(patterns.getPieces().size() <= segmentindex)
        {
            throw new ArrayIndexOutOfBoundsException((new StringBuilder()).append(segmentindex).append("is out of boundaries").toString());
        } else
        {
            int skipTable[] = buildSkipTable((byte[])patterns.getPieces().get(segmentindex));
            return matchesPattern(data, datalen, (byte[])patterns.getPieces().get(segmentindex), skipTable);
        }
    }

    private static final int ALPHABET_SIZE = 256;
    private SignatureSet patternSet;
    private final int patternCount;
    /**
     * Filled by prepare with one MatchState per entry, in entry order.
     */
    private List matchStates;
    private int minLength;
    private String matchName;
    /**
     * Set only by the single-entry constructor and setPatterns; containsInSegment and
     * computeMinLength read it.
     */
    private SignatureEntry patterns;

}
