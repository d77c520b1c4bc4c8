/*
 * Days of the week starting with Sunday, so ordinal 0 is Sunday and ordinal 6 is Saturday.
 */
package net.jalnero.junos.pulse.android.backup;

enum Weekday {
    Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday
}
