package com.pridarix.token.manager;

import android.content.Context;

import com.b.c.codec.KeyActivator;
import com.b.c.exception.CodecException;
import com.b.c.exception.DecodeException;
import com.b.c.exception.GroupKeyException;
import com.b.c.exception.InputException;
import com.b.c.exception.QuotaException;
import com.b.c.session.ProfileConfig;
import com.norvarix.client.SessionHolder;
import com.norvarix.client.TokenRequester;
import com.pridarix.engine.OtpGenerator;
import com.pridarix.engine.OtpResult;
import com.pridarix.store.ProfileEntry;
import com.pridarix.store.TokenStore;
import com.selvarel.cipher.BlockMode;
import com.selvarel.cipher.CipherProvider;
import com.selvarel.cipher.Padding;
import com.zalrefen.otp.platform.device.DeviceIdentifierProvider;
import com.zalrefen.otp.platform.security.cipher.LicenseCipher;
import com.zalrefen.otp.platform.xml.XmlDocumentReader;
import com.zalrefen.otp.seed.crypto.CryptoManager;
import com.zalrefen.seed.SeedProtector;
import com.zalrefen.seed.crypto.CryptoEngine;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import net.jalnero.junos.pulse.android.util.Base642;

import org.apache.commons.io.FileUtils;

/**
 * The software-token library as the app uses it: codes from the stored tokens, tokens imported
 * from a key string or a token file or downloaded over CT-KIP, and the store's list, rename and
 * delete. It binds the device identifiers, the crypto engine built on them, the token store and
 * the code generator together.
 */
public final class TokenManager {
	private final DeviceIdentifierProvider device;
	private final CryptoEngine engine;
	private final TokenStore store;
	private final OtpGenerator generator = OtpGenerator.getInstance();

	public TokenManager(Context context) throws CodecException {
		device = new DeviceIdentifierProvider(context);
		CryptoManager manager = CryptoManager.getInstance();
		if (!manager.isEngineSet()) {
			manager.setEngine(new CipherProvider(device, BlockMode.CBC, Padding.PKCS5Padding));
		}
		engine = manager.getEngine();
		store = new TokenStore(context, engine);
		try {
			generator.setStore(store);
		} catch (QuotaException e) {
			// this store is already the generator's
		}
		if (!SessionHolder.getInstance().isReady()) {
			SessionHolder.getInstance().setDelegate(new LicenseCipher());
		}
	}

	public final String getDeviceId() throws CodecException {
		return device.getSerial();
	}

	/** The token's current code, with the PIN applied as its PIN type says. */
	public final OtpResult addToken(String name, byte[] pin) throws CodecException {
		return generator.generateOtp(name, new SeedProtector(pin), System.currentTimeMillis(), false);
	}

	/** The code of the token's next interval. */
	public final OtpResult addTimedToken(String name, byte[] pin) throws CodecException {
		return generator.generateOtp(name, new SeedProtector(pin), System.currentTimeMillis(), true);
	}

	/**
	 * Provisions a token over CT-KIP from the server at the URL, with the activation code as the
	 * authentication data; allowUntrusted accepts a server certificate that the device does not
	 * trust. A token that is already stored under the same serial is refused. Returns the new
	 * token's serial.
	 */
	public final String downloadToken(String serverUrl, String activationCode, boolean allowUntrusted) throws CodecException {
		TokenRequester requester = new TokenRequester(SessionHolder.getInstance(), new XmlDocumentReader(),
				new HttpTransport(allowUntrusted), engine, device, new NewTokenVisitor(store));
		return requester.requestToken(serverUrl, activationCode).getRecord().getOrigin();
	}

	/** Imports an 81-character token key, decrypted with the password. Returns the token's serial. */
	public final String importFromString(String keyString, byte[] password) throws CodecException {
		KeyActivator activator = new KeyActivator(device, engine, store);
		return activator.activate(keyString, new SeedProtector(password)).getRecord().getOrigin();
	}

	/**
	 * Imports a token file whose Seed element holds the seed in base64. Files whose seed is sealed
	 * with a password need the file format's own cipher, which this library does not have, and
	 * are refused.
	 */
	public final String importFile(String path, byte[] password) throws CodecException {
		if (password != null && password.length > 0) {
			throw new DecodeException();
		}
		byte[] data;
		try {
			data = FileUtils.readFileToByteArray(new File(path));
		} catch (IOException e) {
			throw new InputException();
		}
		ProfileConfig config = new ProfileConfig(data, new XmlDocumentReader());
		String seedText = config.getSeed();
		if (seedText == null || config.getSerialNumber() == null) {
			throw new DecodeException();
		}
		byte[] seed = Base642.decode(seedText.trim());
		String name = config.getNickname() == null ? "" : config.getNickname();
		String deviceSerial = config.getDeviceSerialNumber() == null ? "" : config.getDeviceSerialNumber();
		ProfileEntry entry = new ProfileEntry(new SeedProtector(seed), name, config.getSerialNumber(),
				config.getDeathTime(), config.getDigits(), config.getInterval(), config.getMode(),
				config.getPinLength(), deviceSerial);
		SeedProtector.secureWipe(seed);
		store.visit(entry);
		return config.getSerialNumber();
	}

	/** The stored tokens' records (ProfileRecord). */
	public final Enumeration listTokens() throws CodecException {
		Vector records = new Vector();
		for (Enumeration entries = generator.listRecords(); entries.hasMoreElements(); ) {
			records.add(((ProfileEntry) entries.nextElement()).getRecord());
		}
		return records.elements();
	}

	public final void deleteToken(String name) throws CodecException {
		generator.removeRecord(name);
	}

	/** Renames the token. */
	public final void setTokenPin(String oldName, String newName) throws CodecException {
		generator.updateRecord(oldName, newName);
	}

	/** Stores a downloaded token only when no token with its serial is stored yet. */
	private static final class NewTokenVisitor implements com.pridarix.store.EntryVisitor {
		private final TokenStore store;

		NewTokenVisitor(TokenStore store) {
			this.store = store;
		}

		@Override
		public void visit(ProfileEntry entry) throws com.b.c.exception.FramingException,
				com.b.c.exception.IntegrityException, com.b.c.exception.JoinException, InputException,
				com.b.c.exception.TruncatedException {
			try {
				if (store.findEntry(entry.getRecord().getOrigin()) != null) {
					throw new GroupKeyException();
				}
			} catch (com.b.c.exception.HandshakeException e) {
				throw new com.b.c.exception.IntegrityException();
			}
			store.visit(entry);
		}
	}
}
