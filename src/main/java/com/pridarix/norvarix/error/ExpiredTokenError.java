/*
 * A distinct InputException subtype that carries no extra state or behaviour.
 */
package com.pridarix.norvarix.error;

import com.b.c.exception.InputException;

public final class ExpiredTokenError extends InputException {
}
