package com.pridarix.crypto;

public final class GuardedBuffer extends OtpToken {
	private boolean hasBytes;
	private boolean hasFile;

	public GuardedBuffer() {
		this.setAlgorithm(0);
		this.setTimeDerivedSeeds(false);
		super.resetMode();
		this.hasBytes = false;
		this.hasFile = false;
	}

	@Override
	public final String generateCode(int n) {
		if(!(this.hasBytes)) {
			throw new IllegalArgumentException();
		}
		if(!(this.hasFile)) {
			throw new IllegalArgumentException();
		}
		return super.generateCode(n);
	}

	@Override
	public final void setTime(IsoTime isoTime) {
		this.hasFile = true;
		super.setTime(isoTime);
	}

	@Override
	public final void setSeed(byte[] seed) {
		this.hasBytes = true;
		super.setSeed(seed);
	}
}
