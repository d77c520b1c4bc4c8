/*
 * A ProtocolException subtype that carries no extra state or behaviour.
 */
package com.pridarix.norvarix.error;

public final class ServerError extends ProtocolException {
}
