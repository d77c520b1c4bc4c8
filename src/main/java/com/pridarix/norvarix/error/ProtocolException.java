/*
 * The base of the protocol error types, itself a CodecException, with no extra state.
 */
package com.pridarix.norvarix.error;

import com.b.c.exception.CodecException;

public class ProtocolException extends CodecException {
}
