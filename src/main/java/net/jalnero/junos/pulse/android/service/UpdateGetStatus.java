/*
 * Outcomes of fetching an app update, sent with the APP_INSTALL_GET broadcast.
 */
package net.jalnero.junos.pulse.android.service;

public enum UpdateGetStatus {

	GET_SUCCESS,
	GET_ERROR,
	GET_CANCELED,

}
