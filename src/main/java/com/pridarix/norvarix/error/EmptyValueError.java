/*
 * TokenRequester throws this InputException subtype when the password hex is empty.
 */
package com.pridarix.norvarix.error;

import com.b.c.exception.InputException;

public final class EmptyValueError extends InputException {
}
