package net.jalnero.nar;

import java.io.ByteArrayOutputStream;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A run of encoded attribute-value pairs, read from bytes or built to be sent.
 */
final class AvpList implements Iterable<Avp> {
	private final List<Avp> avps = new ArrayList<Avp>();

	AvpList() {
	}

	/** Reads every pair; a length that runs past the end, or under the header, is corrupt. */
	AvpList(byte[] bytes) throws StreamCorruptedException {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		while (buffer.remaining() >= Avp.HEADER_LENGTH) {
			int type = buffer.getInt();
			int length = buffer.getInt() & 0xFFFFFF;
			if (length < Avp.HEADER_LENGTH || length - Avp.HEADER_LENGTH > buffer.remaining()) {
				throw new StreamCorruptedException("bad AVP length " + length);
			}
			byte[] data = new byte[length - Avp.HEADER_LENGTH];
			buffer.get(data);
			avps.add(new Avp(type, data));
			int padding = ((length + 3) & ~3) - length;
			buffer.position(Math.min(buffer.limit(), buffer.position() + padding));
		}
		if (buffer.hasRemaining()) {
			throw new StreamCorruptedException("trailing bytes after the last AVP");
		}
	}

	@Override
	public final Iterator<Avp> iterator() {
		return avps.iterator();
	}

	final void add(Avp avp) {
		avps.add(avp);
	}

	final void clear() {
		avps.clear();
	}

	final byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Avp avp : avps) {
			byte[] encoded = avp.encode();
			out.write(encoded, 0, encoded.length);
		}
		return out.toByteArray();
	}
}
