package com.pridarix.engine.algorithm;

import com.pridarix.crypto.OtpToken;

/**
 * The token code algorithm under the names the generator drives it by: a 128-bit AES token whose
 * keys are re-derived from the time, mixing in the PIN where the mode asks for it.
 */
public final class OtpAlgorithm extends OtpToken {

	public OtpAlgorithm() {
		setAlgorithm(1);
	}

	public final void setTimeStep(int seconds) {
		setInterval(seconds);
	}

	/** Starts from mode 0, no PIN in the code. */
	public final void initialize() {
		resetMode();
	}

	public final void setTimeSource(TimeCounter counter) {
		setTime(counter);
	}

	public final void setTimeBased(boolean timeBased) {
		setTimeDerivedSeeds(timeBased);
	}

	/** The token's serial number, which goes into every block. */
	public final void setParameters(String serialNumber) {
		setSerialNumber(serialNumber);
	}

	public final String generate(int offset) {
		return generateCode(offset);
	}
}
