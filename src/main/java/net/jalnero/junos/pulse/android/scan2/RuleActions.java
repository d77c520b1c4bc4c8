package net.jalnero.junos.pulse.android.scan2;

import java.util.ArrayList;
import java.util.List;

/**
 * What a matching rule does: the scores it gives, and whether later rules are skipped.
 */
public final class RuleActions {

    public final List<RuleScore> scores = new ArrayList<RuleScore>();
    public boolean stop;

    public List<RuleScore> getScores() {
        return scores;
    }
}
