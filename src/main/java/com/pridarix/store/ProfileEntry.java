package com.pridarix.store;

import com.b.c.exception.InputException;
import com.zalrefen.seed.SeedProtector;

public final class ProfileEntry {
	private SeedProtector owner;
	private ProfileRecord record;

	public ProfileEntry(SeedProtector passwordProtector, String name, String origin, long deathTime, int pinLength, int digits, int algorithm, int mode, String secret) throws InputException {
		if((passwordProtector == null) || (name == null) || (origin == null) || (secret == null)) {
			throw new InputException();
		}
		this.owner = passwordProtector;
		this.record = new ProfileRecord(name, origin, deathTime, pinLength, digits, algorithm, mode, secret);
	}

	public final ProfileRecord getRecord() {
		return this.record;
	}

	public final SeedProtector getOwner() {
		return this.owner;
	}
}
