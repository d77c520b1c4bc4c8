package net.jalnero.junos.pulse.android.backup;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Reads the value tokens of a compact (vCalendar 1.0) rule such as "MP1 1+ SU 2- MO #10". The
 * tokens from index 1 up to endInd, both included, are the values; index 0 is the prefix.
 */
final class RuleValueParser {

    /**
     * The interval that follows the prefix letters, or the default of 1 when it is missing or not
     * a number.
     */
    public static int parseInterval(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return RuleConstants.DEFAULT_INTERVAL;
        }
    }

    /**
     * A count token is "#" and a number, as in "#10"; anything else gives null.
     */
    public static Integer parseCount(String value) {
        if (value == null || !value.startsWith("#")) {
            return null;
        }
        try {
            return Integer.valueOf(value.substring(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An until token in the shared UTC format, or null when the token is not one.
     */
    public static Date parseUntil(String value) {
        try {
            synchronized (RecurrenceParser.utcFormat) {
                return RecurrenceParser.utcFormat.parse(value);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public static EnumSet<Weekday> parseWeekdays(String[] args, int endInd) {
        EnumSet<Weekday> days = EnumSet.noneOf(Weekday.class);
        for (int i = 1; i <= endInd; i++) {
            Weekday day = weekdayOf(args[i]);
            if (day != null) {
                days.add(day);
            }
        }
        return days;
    }

    /**
     * Numbers such as "15", "1+" or "2-"; a trailing minus counts from the end. A token that is
     * not a number becomes 0, which the formatters leave out.
     */
    public static short[] parseShortList(String[] args, int endInd) {
        short[] values = new short[Math.max(endInd, 0)];
        for (int i = 1; i <= endInd; i++) {
            values[i - 1] = signedValue(args[i]);
        }
        return values;
    }

    /**
     * Week numbers and weekdays, as in "YW1 1 20- MO".
     */
    public static YearWeekRuleParams parseYearWeek(String[] args, int endInd) {
        YearWeekRuleParams params = new YearWeekRuleParams();
        ArrayList<Short> numbers = new ArrayList<Short>();
        params.weekdays = new ArrayList<WeekdayOrdinal>();
        for (int i = 1; i <= endInd; i++) {
            Weekday day = weekdayOf(args[i]);
            if (day != null) {
                params.weekdays.add(new WeekdayOrdinal(day));
            } else {
                numbers.add(signedValue(args[i]));
            }
        }
        params.weekNumbers = toShorts(numbers);
        return params;
    }

    /**
     * Months are plain numbers. Signed numbers ("1+", "2-") before a weekday are its set
     * positions; the ones with no weekday after them are month days.
     */
    public static YearMonthRuleParams parseYearMonth(String[] args, int endInd) {
        YearMonthRuleParams params = new YearMonthRuleParams();
        ArrayList<Short> months = new ArrayList<Short>();
        ArrayList<Short> positions = new ArrayList<Short>();
        ArrayList<Short> pending = new ArrayList<Short>();
        params.weekdays = new ArrayList<WeekdayOrdinal>();
        for (int i = 1; i <= endInd; i++) {
            String token = args[i];
            Weekday day = weekdayOf(token);
            if (day != null) {
                params.weekdays.add(new WeekdayOrdinal(day));
                positions.addAll(pending);
                pending.clear();
            } else if (token.endsWith("+") || token.endsWith("-")) {
                pending.add(signedValue(token));
            } else {
                months.add(signedValue(token));
            }
        }
        params.months = new byte[months.size()];
        for (int i = 0; i < params.months.length; i++) {
            params.months[i] = months.get(i).byteValue();
        }
        params.weekNumbers = toShorts(positions);
        params.monthDays = toShorts(pending);
        return params;
    }

    /**
     * Set positions and weekdays, as in "MP1 1+ SU 2- MO".
     */
    public static RecurrenceSpec parseMonthlyPosition(String[] args, int endInd) {
        RecurrenceSpec spec = new RecurrenceSpec();
        ArrayList<Short> positions = new ArrayList<Short>();
        ArrayList<WeekdayOrdinal> days = new ArrayList<WeekdayOrdinal>();
        for (int i = 1; i <= endInd; i++) {
            Weekday day = weekdayOf(args[i]);
            if (day != null) {
                days.add(new WeekdayOrdinal(day));
            } else {
                positions.add(signedValue(args[i]));
            }
        }
        spec.monthDays = toShorts(positions);
        spec.weekdays = days;
        return spec;
    }

    static Weekday weekdayOf(String code) {
        String[] codes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equalsIgnoreCase(code)) {
                return Weekday.values()[i];
            }
        }
        return null;
    }

    private static short signedValue(String token) {
        boolean negative = token.endsWith("-");
        String digits = token.endsWith("-") || token.endsWith("+")
                ? token.substring(0, token.length() - 1) : token;
        try {
            short value = Short.parseShort(digits);
            return negative ? (short) -value : value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static short[] toShorts(ArrayList<Short> list) {
        short[] values = new short[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }
}
