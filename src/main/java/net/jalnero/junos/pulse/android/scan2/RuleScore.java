package net.jalnero.junos.pulse.android.scan2;

/**
 * One score of a rule: its category (0 malware, 1 suspicious, 2 blacklisted), its type (1 added to the
 * score so far, 2 replacing it) and its value.
 */
public final class RuleScore {

    public final int category;
    public final int scoreType;
    public final double score;

    RuleScore(int category, int scoreType, double score) {
        this.category = category;
        this.scoreType = scoreType;
        this.score = score;
    }

    public int getCategory() {
        return category;
    }
}
