package com.pridarix.store;

import com.b.c.exception.EncodingException;
import com.b.c.exception.InputException;
import com.b.c.exception.PaddingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProfileRecord implements Limits {
	private String name;
	private String origin;
	private int pinLength;
	private int digits;
	private int algorithm;
	private long deathTime;
	private int mode;
	private String secret;

	ProfileRecord(String name, String origin, long deathTime, int pinLength, int digits, int algorithm, int mode, String secret) {
		this.name = name;
		this.origin = origin;
		this.pinLength = pinLength;
		this.digits = digits;
		this.algorithm = algorithm;
		this.deathTime = deathTime;
		this.mode = mode;
		this.secret = secret;
	}

	ProfileRecord(byte[] data) throws EncodingException, InputException {
		if((data == null) || (data.length <= 0)) {
			throw new InputException();
		}
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			this.name = dataInputStream.readUTF();
			this.origin = dataInputStream.readUTF();
			this.pinLength = dataInputStream.readInt();
			this.digits = dataInputStream.readInt();
			this.algorithm = dataInputStream.readInt();
			this.mode = dataInputStream.readInt();
			this.deathTime = dataInputStream.readLong();
			this.secret = dataInputStream.readUTF();
		} catch (IOException e) {
			throw new EncodingException();
		}
	}

	private void readFields(byte[] data) throws EncodingException, InputException {
		if((data == null) || (data.length <= 0)) {
			throw new InputException();
		}
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			this.name = dataInputStream.readUTF();
			this.origin = dataInputStream.readUTF();
			this.pinLength = dataInputStream.readInt();
			this.digits = dataInputStream.readInt();
			this.algorithm = dataInputStream.readInt();
			this.mode = dataInputStream.readInt();
			this.deathTime = dataInputStream.readLong();
			this.secret = dataInputStream.readUTF();
		} catch (IOException e) {
			throw new EncodingException();
		}
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final boolean isExpiredAt(long time) {
		return time > this.deathTime;
	}

	public final String getOrigin() {
		return this.origin;
	}

	public final int getPinLength() {
		return this.pinLength;
	}

	public final int getDigits() {
		return this.digits;
	}

	public final int getAlgorithm() {
		return this.algorithm;
	}

	public final long getDeathTime() {
		return this.deathTime;
	}

	public final int getMode() {
		return this.mode;
	}

	public final String getSecret() {
		return this.secret;
	}

	public final byte[] serialize() throws PaddingException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			dataOutputStream.writeUTF(this.name == null ? "" : this.name);
			dataOutputStream.writeUTF(this.origin == null ? "" : this.origin);
			dataOutputStream.writeInt(this.pinLength);
			dataOutputStream.writeInt(this.digits);
			dataOutputStream.writeInt(this.algorithm);
			dataOutputStream.writeInt(this.mode);
			dataOutputStream.writeLong(this.deathTime);
			dataOutputStream.writeUTF(this.secret == null ? "" : this.secret);
			dataOutputStream.flush();
		} catch (IOException e) {
			throw new PaddingException();
		}
		return byteArrayOutputStream.toByteArray();
	}
}
