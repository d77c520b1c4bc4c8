/*
 * TokenRequester throws this InputException subtype when the activation payload is empty.
 */
package com.pridarix.norvarix.error;

import com.b.c.exception.InputException;

public final class EmptyNameError extends InputException {
}
