package net.jalnero.junos.pulse.android.util;

/**
 * Three-state security verdict; kUnknown keeps "not determined" apart from both outcomes.
 */
public enum SecurityLevel {
  kUnknown, kSecure, kUnsecure
}
