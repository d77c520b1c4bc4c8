package net.jalnero.junos.pulse.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
