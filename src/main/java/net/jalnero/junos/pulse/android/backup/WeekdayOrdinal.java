/*
 * Pairs a Weekday with an optional ordinal: the one-argument constructor leaves the ordinal null,
 * and the two-argument one boxes the given short.
 */
package net.jalnero.junos.pulse.android.backup;

final class WeekdayOrdinal {
    public Weekday weekday;
    public Short ordinal;

    public WeekdayOrdinal(Weekday day) {
        weekday = day;
        ordinal = null;
    }

    public WeekdayOrdinal(Weekday day, short ord) {
        weekday = day;
        ordinal = Short.valueOf(ord);
    }
}
