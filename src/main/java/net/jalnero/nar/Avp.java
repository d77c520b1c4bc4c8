package net.jalnero.nar;

import java.nio.ByteBuffer;

/**
 * One attribute-value pair of the host-check messages: a 4-byte type, a flags byte, a 3-byte
 * length that counts the 8-byte header and the data, the data, then zero padding to 4 bytes.
 */
final class Avp {
	static final int HEADER_LENGTH = 8;
	private final int type;
	private final byte[] data;

	Avp(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	final int getType() {
		return type;
	}

	final byte[] getData() {
		return data;
	}

	final byte[] encode() {
		int length = HEADER_LENGTH + data.length;
		ByteBuffer buffer = ByteBuffer.allocate((length + 3) & ~3);
		buffer.putInt(type);
		buffer.putInt(length & 0xFFFFFF);
		buffer.put(data);
		return buffer.array();
	}
}
