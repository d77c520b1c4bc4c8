/*
 * Outcomes of an app update check, sent with the APP_UPDATE_CHECK broadcast.
 */
package net.jalnero.junos.pulse.android.service;

public enum UpdateCheckStatus {

	UPDATE_AVAILABLE,
	UP_TO_DATE,
	UPDATE_ERROR,
	UPDATE_CANCELED,

}
