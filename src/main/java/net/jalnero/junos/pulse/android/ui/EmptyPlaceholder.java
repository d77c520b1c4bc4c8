/*
 * Declares an empty package-private final class with no state or behaviour.
 */
package net.jalnero.junos.pulse.android.ui;

final class EmptyPlaceholder
{
}
