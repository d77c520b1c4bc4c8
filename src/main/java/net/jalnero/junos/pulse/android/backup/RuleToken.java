/*
 * One parsed KEY=VALUE pair from an RRULE; the value keeps its original text.
 */
package net.jalnero.junos.pulse.android.backup;

final class RuleToken {
    public RuleToken(RuleProperty rtkey, String rtvalue) {
        ruleKey = rtkey;
        ruleValue = rtvalue;
    }
    public RuleProperty ruleKey;
    public String ruleValue;
}
