/*
 * Per-entry holder that BoyerMooreScanner.prepare fills with one skip table per signature piece,
 * in piece order, along with a reference to the owning scanner.
 */
package net.jalnero.junos.pulse.android.filetype;

import java.util.ArrayList;
import java.util.List;

final class MatchState
{

    public MatchState(BoyerMooreScanner scanner)
    {
        owner = scanner;
        skipTables = new ArrayList(1);
    }

    public List skipTables;
    final BoyerMooreScanner owner;
}
