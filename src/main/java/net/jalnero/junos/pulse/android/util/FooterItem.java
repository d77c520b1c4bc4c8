package net.jalnero.junos.pulse.android.util;

/**
 * One message of the rotating footer: its icon and text, how long it shows (0 for the default), and
 * the listener a click on it goes to (null where it can't be clicked).
 */
public final class FooterItem {

    public int id;
    public int iconResId;
    public CharSequence text;
    public long displayTime;
    public OnViewSelectedListener action;
}
