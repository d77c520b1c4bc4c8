/*
 * Adds nothing to TokenInfoSource; TokenRequester takes it as its configuration.
 */
package com.norvarix.client;

import com.zalrefen.store.TokenInfoSource;

public interface TokenSession extends TokenInfoSource {
}
