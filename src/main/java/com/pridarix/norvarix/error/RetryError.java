/*
 * TokenRequester turns this into an InputException when creating SoapClient throws it.
 */
package com.pridarix.norvarix.error;

public final class RetryError extends ProtocolException {
}
