package net.jalnero.junos.pulse.android.notification;

/**
 * The notifier a screen bound to the service may hold; the screens use none of its members yet.
 */
public final class Notifier {
}
