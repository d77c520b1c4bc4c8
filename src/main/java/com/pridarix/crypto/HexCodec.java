package com.pridarix.crypto;

public final class HexCodec {
	private static final char[] HEX_DIGITS;

	private static final int hexValue(char c) {
		int value = 0;
		if(('0' <= c) && (c <= '9')) {
			value = c - 48;
		} else if(('a' <= c) && (c <= 'f')) {
			value = c - 97 + 10;
		} else if(('A' <= c) && (c <= 'F')) {
			value = c - 65 + 10;
		}
		return value;
	}

	public static final int nibbleAt(byte[] bytes, int index) {
		int nibble = (index & 1) == 1 ? bytes[index / 2] & 15 : bytes[index / 2] >>> 4 & 15;
		return nibble;
	}

	public static final String toHex(byte[] bytes, int start, int count) {
		StringBuffer stringBuffer = new StringBuffer();
		int i = 0;
		while(i < count) {
			int nibble = HexCodec.nibbleAt(bytes, start + i);
			stringBuffer.append(HEX_DIGITS[nibble]);
			++i;
		}
		return stringBuffer.toString();
	}

	public static final void fillBytes(byte[] bytes, int start, int value, int count) {
		int i = start;
		while(i < start + count) {
			bytes[i] = (byte)(value & 255);
			++i;
		}
	}

	public static final byte[] fromHex(String hex, int byteCount, int align) {
		int last;
		int first;
		int length = first = hex.length();
		int offset = 0;
		int digitCount = 0;
		if(length < byteCount * 2) {
			if(align == 0) {
				last = --first;
				first = 0;
			} else {
				first = byteCount * 2 - first;
				last = byteCount * 2 - 1;
			}
		} else {
			digitCount = byteCount * 2;
			offset = first - digitCount;
			last = digitCount;
			first = 0;
		}
		byte[] bytes = new byte[byteCount];
		int pos = 0;
		while(pos < byteCount * 2) {
			int nibble = 0;
			if((pos >= first) && (pos <= last)) {
				int ch = hex.charAt(pos - first + offset);
				nibble = '0' <= ch && ch <= '9' ? ch - 48 : 'a' <= ch && ch <= 'f' ? ch - 97 + 10 : 'A' <= ch && ch <= 'F' ? ch - 65 + 10 : 0;
			}
			HexCodec.setNibble(bytes, pos, nibble);
			++pos;
		}
		return bytes;
	}

	public static final void setNibble(byte[] bytes, int index, int value) {
		int lowHalf = index & 1;
		int current = bytes[index / 2];
		int updated = lowHalf == 1 ? current & 240 | value & 15 : current & 15 | (value & 15) << 4;
		bytes[index / 2] = (byte)(updated & 255);
	}

	static {
		char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		HEX_DIGITS = digits;
	}
}
