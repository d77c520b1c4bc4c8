package net.jalnero.junos.pulse.android.backup;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Reads the values of the KEY=VALUE parts of an RRULE, such as BYDAY=1SU,-1FR or BYMONTHDAY=1,15.
 * A part that is missing gives an empty or null value.
 */
final class RuleFieldParser {

    public static int parseInterval(String value) {
        return RuleValueParser.parseInterval(value);
    }

    public static Integer parseCount(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date parseUntil(String value) {
        return RuleValueParser.parseUntil(value);
    }

    public static EnumSet<Weekday> weekdaysOf(RuleToken[] tokens) {
        EnumSet<Weekday> days = EnumSet.noneOf(Weekday.class);
        for (WeekdayOrdinal day : weekdayOrdinals(tokens)) {
            days.add(day.weekday);
        }
        return days;
    }

    public static RecurrenceSpec monthPositionOf(RuleToken[] tokens) {
        RecurrenceSpec spec = new RecurrenceSpec();
        spec.monthDays = ValueCodec.parseShorts(valueOf(tokens, RuleProperty.BySetPosition));
        spec.weekdays = weekdayOrdinals(tokens);
        return spec;
    }

    public static short[] monthDaysOf(RuleToken[] tokens) {
        return ValueCodec.parseShorts(valueOf(tokens, RuleProperty.ByMonthDay));
    }

    public static YearMonthRuleParams yearMonthOf(RuleToken[] tokens, String crRRule) {
        YearMonthRuleParams params = new YearMonthRuleParams();
        params.months = ValueCodec.parseBytes(valueOf(tokens, RuleProperty.ByMonth));
        params.weekNumbers = ValueCodec.parseShorts(valueOf(tokens, RuleProperty.BySetPosition));
        params.weekdays = weekdayOrdinals(tokens);
        params.monthDays = ValueCodec.parseShorts(valueOf(tokens, RuleProperty.ByMonthDay));
        return params;
    }

    public static short[] yearDaysOf(RuleToken[] tokens) {
        return ValueCodec.parseShorts(valueOf(tokens, RuleProperty.ByYearDay));
    }

    public static YearWeekRuleParams yearWeekOf(RuleToken[] tokens) {
        YearWeekRuleParams params = new YearWeekRuleParams();
        params.weekNumbers = ValueCodec.parseShorts(valueOf(tokens, RuleProperty.ByWeekNo));
        params.weekdays = weekdayOrdinals(tokens);
        return params;
    }

    private static String valueOf(RuleToken[] tokens, RuleProperty key) {
        for (RuleToken token : tokens) {
            if (token != null && token.ruleKey == key) {
                return token.ruleValue;
            }
        }
        return null;
    }

    /**
     * BYDAY entries are a weekday code with an optional signed ordinal in front, as in "-1FR".
     */
    private static ArrayList<WeekdayOrdinal> weekdayOrdinals(RuleToken[] tokens) {
        ArrayList<WeekdayOrdinal> days = new ArrayList<WeekdayOrdinal>();
        String value = valueOf(tokens, RuleProperty.ByDay);
        if (value == null) {
            return days;
        }
        for (String entry : value.split(",")) {
            if (entry.length() < 2) {
                continue;
            }
            Weekday day = RuleValueParser.weekdayOf(entry.substring(entry.length() - 2));
            if (day == null) {
                continue;
            }
            String ordinal = entry.substring(0, entry.length() - 2).replace("+", "");
            days.add(ordinal.length() == 0 ? new WeekdayOrdinal(day)
                    : new WeekdayOrdinal(day, Short.parseShort(ordinal)));
        }
        return days;
    }
}
