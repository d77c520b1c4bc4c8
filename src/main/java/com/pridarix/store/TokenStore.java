package com.pridarix.store;

import android.content.Context;

import com.b.c.exception.ConnectionException;
import com.b.c.exception.DigestMismatchException;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.exception.JoinException;
import com.b.c.exception.SessionException;
import com.zalrefen.seed.SeedProtector;
import com.zalrefen.seed.crypto.CryptoEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The device's software tokens, kept in one private file. Each seed is sealed with the crypto
 * engine under the device-binding key, so the file opens only on this device. A token is found by
 * its name or its serial number; a new token with the serial of a stored one replaces it.
 */
public final class TokenStore implements EntryStore, EntryVisitor {
	private static final String FILE_NAME = "tokens.dat";
	private final File file;
	private final CryptoEngine engine;
	private final Vector<ProfileEntry> entries = new Vector<ProfileEntry>();

	public TokenStore(Context context, CryptoEngine engine) throws ConnectionException {
		this.file = new File(context.getFilesDir(), FILE_NAME);
		this.engine = engine;
		load();
	}

	private byte[] bindingKey() throws FramingException {
		for (Object key : engine.listTokens()) {
			if (key != null) {
				return (byte[]) key;
			}
		}
		throw new FramingException();
	}

	private synchronized void load() throws ConnectionException {
		if (!file.exists()) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				byte[] key = bindingKey();
				for (int count = in.readInt(); count > 0; count--) {
					ProfileRecord record = new ProfileRecord(readBlock(in));
					entries.add(entryOf(record, engine.decrypt(readBlock(in), key)));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new ConnectionException();
		}
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		byte[] block = new byte[in.readInt()];
		in.readFully(block);
		return block;
	}

	private synchronized void save() throws ConnectionException {
		try {
			byte[] key = bindingKey();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(entries.size());
				for (ProfileEntry entry : entries) {
					byte[] record = entry.getRecord().serialize();
					byte[] seed = entry.getOwner().getValue();
					byte[] sealed = engine.encrypt(seed, key);
					SeedProtector.secureWipe(seed);
					out.writeInt(record.length);
					out.write(record);
					out.writeInt(sealed.length);
					out.write(sealed);
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new ConnectionException();
		}
	}

	private int indexOf(Object key) {
		for (int i = 0; i < entries.size(); i++) {
			ProfileRecord record = entries.get(i).getRecord();
			if (key.equals(record.getName()) || key.equals(record.getOrigin())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public final synchronized Enumeration listEntries() {
		return new Vector<ProfileEntry>(entries).elements();
	}

	@Override
	public final synchronized void addEntry(ProfileEntry entry) throws ConnectionException, InputException {
		if (entry == null) {
			throw new InputException();
		}
		int existing = indexOf(entry.getRecord().getOrigin());
		if (existing >= 0) {
			entries.set(existing, entry);
		} else {
			entries.add(entry);
		}
		save();
	}

	@Override
	public final synchronized void deleteKey(Object key) throws ConnectionException, InputException, SessionException {
		if (key == null) {
			throw new InputException();
		}
		int index = indexOf(key);
		if (index < 0) {
			throw new SessionException();
		}
		entries.remove(index);
		save();
	}

	@Override
	public final synchronized void replaceEntry(Object key, ProfileEntry entry)
			throws ConnectionException, InputException, SessionException {
		if (key == null || entry == null) {
			throw new InputException();
		}
		int index = indexOf(key);
		if (index < 0) {
			throw new SessionException();
		}
		entries.set(index, entry);
		save();
	}

	/**
	 * A copy of the stored token, as read from the file: the generator clears the seed it is
	 * given once the code is made.
	 */
	@Override
	public final synchronized ProfileEntry findEntry(Object key) throws HandshakeException, InputException {
		if (key == null) {
			throw new InputException();
		}
		int index = indexOf(key);
		return index < 0 ? null : copyOf(entries.get(index));
	}

	private static ProfileEntry copyOf(ProfileEntry entry) throws HandshakeException, InputException {
		return entryOf(entry.getRecord(), entry.getOwner().getValue());
	}

	/** A token of the record's fields with the seed sealed anew; the plain seed is wiped. */
	private static ProfileEntry entryOf(ProfileRecord record, byte[] seed) throws HandshakeException, InputException {
		ProfileEntry entry = new ProfileEntry(new SeedProtector(seed), record.getName(), record.getOrigin(),
				record.getDeathTime(), record.getPinLength(), record.getDigits(), record.getAlgorithm(),
				record.getMode(), record.getSecret());
		SeedProtector.secureWipe(seed);
		return entry;
	}

	@Override
	public final synchronized void removeEntry(ProfileEntry entry) throws ConnectionException, InputException {
		if (entry == null) {
			throw new InputException();
		}
		entries.remove(entry);
		save();
	}

	/** A token that was imported or downloaded. */
	@Override
	public final void visit(ProfileEntry entry) throws JoinException, InputException {
		try {
			addEntry(entry);
		} catch (ConnectionException e) {
			throw new JoinException();
		}
	}
}
