/*
 * Enumerates two attribute modes, RAW_ATTRIBUTE_VALUES and RESOLVE_ATTRIBUTE_VALUES, with no
 * fields or behavior.
 */
package net.jalnero.junos.pulse.android.util;

public enum AttributeMode {
    RAW_ATTRIBUTE_VALUES,
    RESOLVE_ATTRIBUTE_VALUES,
}
