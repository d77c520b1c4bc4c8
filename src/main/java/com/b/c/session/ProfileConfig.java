package com.b.c.session;

import com.b.c.exception.InputException;
import com.b.c.exception.VersionException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public final class ProfileConfig {
	private String charset = "UTF-8";
	private EntryStore store = null;

	public ProfileConfig(byte[] data, EntryStore parser) throws InputException, VersionException {
		if((data == null) || (parser == null)) {
			throw new InputException();
		}
		
		try {
			this.store = parser;
			this.store.parse(data);
			this.charset = this.store.getEncoding();
		} catch (Exception e) {
			throw new VersionException();
		}
	}

	public final String getCharset() {
		return this.charset;
	}
	
	public final Vector findValues(String sectionName, String[] itemNames, boolean rejectExtensible)
			throws InputException {
		if((sectionName == null) || (itemNames == null)) {
			throw new InputException();
		}
		
		return this.store.listEntries(sectionName, itemNames, rejectExtensible);
	}

	public final int getPinLength() {
		int result = 30;
		int addPin;
		String addPinValue = this.store.lookup("AddPIN");
		if((addPinValue == null) || (addPinValue.length() == 0)) {
			addPinValue = this.store.lookup("DefAddPIN");
		}
		String pinTypeValue = this.store.lookup("PinType");
		if((pinTypeValue == null) || (pinTypeValue.length() == 0)) {
			pinTypeValue = this.store.lookup("DefPinType");
		}
		if((addPinValue != null) && (pinTypeValue != null)) {
			int pinType;
			if(addPinValue.length() > 0) {
				addPin = Integer.parseInt(addPinValue);
			} else
				addPin = -1;
			if(pinTypeValue.length() <= 0) {
				pinType = -1;
			} else {
				pinType = Integer.parseInt(pinTypeValue);
			}
			if(pinType == -1) {
				switch(addPin) {
				default: {
					break;
				}
				case -1: {
					result = 32;
					break;
				}
				case 0: {
					result = 31;
					break;
				}
				case 1: {
					result = 33;
				}
				}
			} else if(pinType == 0) {
				if((addPin == -1) || (addPin == 1)) {
					result = 33;
				} else if(addPin == 0) {
					result = 31;
				}
			} else if(pinType == 1) {
				result = 32;
			}
		}
		return result;
	}

	public final int getAlgorithm() {
		int result = 9;
		String value = this.store.lookup("Alg");
		if((value == null) || (value.length() == 0)) {
			value = this.store.lookup("DefAlg");
		}
		if((value != null) && (value.length() > 0)) {
			switch (Integer.parseInt(value)) {
			default: {
				break;
			}
			case 0: {
				result = 0;
				break;
			}
			case 1: {
				result = 1;
			}
			}
		}
		return result;
	}

	public final int getDigits() {
		int result = 0;
		String value = this.store.lookup("Digits");
		if((value == null) || (value.length() == 0)) {
			value = this.store.lookup("DefDigits");
		}
		if((value != null) && (value.length() > 0)) {
			result = Integer.parseInt(value);
			if((result != 6) && (result != 8)) {
				result = 0;
			}
		}
		return result;
	}

	public final int getFormFactor() {
		int result = 2;
		String value = this.store.lookup("FormFactor");
		if((value == null) || (value.length() == 0)) {
			value = this.store.lookup("DefFormFactor");
		}
		if((value != null) && (value.length() > 0)) {
			if(value.startsWith("2")) {
				result = 1;
			}
		}
		return result;
	}

	public final int getInterval() {
		int result;
		String value = this.store.lookup("Interval");
		if((value == null) || (value.length() == 0)) {
			value = this.store.lookup("DefInterval");
		}
		if((value != null) && (value.length() > 0)) {
			result = Integer.parseInt(value);
			if((result <= 0) || (result > 86400)) {
				result = 0;
			}
		} else
			result = 0;
		return result;
	}

	public final long getDeathTime() throws VersionException {
		try {
			String value = this.store.lookup("Death");
			if((value == null) || (value.length() < 10)) {
				value = this.store.lookup("DefDeath");
			}
			DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			Date date = format.parse(value);
			long time = date.getTime();
			return time;
		} catch (ParseException parseException) {
			throw new VersionException();
		}
	}

	public final String getSerialNumber() {
		return this.store.lookup("SN");
	}

	public final String getNickname() {
		return this.store.lookup("Nickname");
	}

	public final int getMode() {
		int result = 0;
		String value = this.store.lookup("Mode");
		if((value == null) || (value.length() == 0)) {
			value = this.store.lookup("DefMode");
		}
		if((value != null) && (value.length() > 0)) {
			switch(Integer.parseInt(value)) {
				case 0: {
					break;
				}
				case 1: {
					result = 1;
					break;
				}
				case 2: {
					result = 2;
					break;
				}
				case 3: {
					result = 3;
					break;
				}
				default: {
					result = 9;
				}
			}
		}
		return result;
	}

	public final String getSeed() {
		return this.store.lookup("Seed");
	}

	public final String getDeviceSerialNumber() {
		return this.store.lookup("DeviceSerialNumber");
	}

	public final String getName() {
		return this.store.lookup("Name");
	}

	public final String getOrigin() {
		return this.store.lookup("Origin");
	}

	public final String getDest() {
		return this.store.lookup("Dest");
	}

	public final String getSecret() {
		return this.store.lookup("Secret");
	}

	public final String getHeaderMac() {
		return this.store.lookup("HeaderMAC");
	}

	public final String getTokenMac() {
		return this.store.lookup("TokenMAC");
	}

	public final String getBatchSignature() {
		return this.store.lookup("BatchSignature");
	}

	public final String getBatchCertificate() {
		return this.store.lookup("BatchCertificate");
	}
}
