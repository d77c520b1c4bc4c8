/*
 * Enumerates six SIM states, from SIM_STATE_UNKNOWN to SIM_STATE_READY, carrying no data.
 */
package net.jalnero.junos.pulse.android.util;

public enum SimState {
    SIM_STATE_UNKNOWN,
    SIM_STATE_ABSENT,
    SIM_STATE_PIN_REQUIRED,
    SIM_STATE_PUK_REQUIRED,
    SIM_STATE_NETWORK_LOCKED,
    SIM_STATE_READY;
}
