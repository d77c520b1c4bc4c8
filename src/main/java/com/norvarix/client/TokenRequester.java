/*
 * Runs one token-provisioning exchange and turns the reply into a profile entry. The constructor
 * only stores its six collaborators, all of which must be non-null. requestToken validates its
 * inputs and re-escapes the activation payload. A SoapClient then processes the payload together
 * with a DeviceInfo string, and requestToken reads the reply's fields. It wraps the returned seed
 * bytes in a SeedProtector, builds a ProfileEntry, hands it to the EntryVisitor and returns it.
 * Handshake failures are rethrown as DecodeException and date-parse failures as ProtocolException.
 */
package com.norvarix.client;

import com.pridarix.norvarix.error.EmptyNameError;
import com.pridarix.norvarix.error.EmptyValueError;
import com.pridarix.norvarix.error.ProtocolException;
import com.pridarix.norvarix.error.RetryError;
import com.pridarix.engine.TokenData;
import com.b.c.exception.AuthException;
import com.b.c.exception.DecodeException;
import com.b.c.exception.FramingException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;
import com.b.c.exception.IntegrityException;
import com.b.c.exception.JoinException;
import com.b.c.exception.TruncatedException;
import com.zalrefen.seed.SeedProtector;
import com.zalrefen.seed.crypto.CryptoEngine;
import com.zalrefen.otp.seed.crypto.CryptoManager;
import com.pridarix.store.EntryVisitor;
import com.pridarix.store.ProfileEntry;

import java.text.ParseException;
import java.util.TimeZone;

public final class TokenRequester {

    private TokenSession configuration;
    private Transport transport;
    private CryptoProvider sessionStore;
    private EntryVisitor codec;
    private CryptoEngine keyProvider;
    private TokenData identity;

    public TokenRequester(CryptoProvider aSessionStore,
            TokenSession aConfiguration,
            Transport aTransport,
            CryptoEngine aKeyProvider,
            TokenData aIdentity,
            EntryVisitor strategy) throws InputException {
        if ((aSessionStore == null) || (aConfiguration == null) || (aTransport == null)
                || (aKeyProvider == null) || (aIdentity == null) || (strategy == null)) {
            throw new InputException();
        }
        sessionStore = aSessionStore;
        configuration = aConfiguration;
        transport = aTransport;
        keyProvider = aKeyProvider;
        identity = aIdentity;
        codec = strategy;
    }

    // Decodes the five predefined XML entities, then escapes the text again
    private static String normalizeXml(String text) {
        // Entities are decoded first so already-escaped text is not escaped twice. &amp; is
        // decoded last, so "&amp;lt;" becomes "<" and is then re-escaped as "&lt;".
        String modified = text.replaceAll("&lt;", "<");
        modified = modified.replaceAll("&gt;", ">");
        modified = modified.replaceAll("&quot;", "\"");
        modified = modified.replaceAll("&apos;", "'");
        modified = modified.replaceAll("&amp;", "&");
        // The & is escaped first so that the ampersands of the entities added by the following
        // lines are not escaped again.
        modified = modified.replace("&", "&amp;");
        modified = modified.replace("<", "&lt;");
        modified = modified.replace(">", "&gt;");
        modified = modified.replace("\"", "&quot;");
        modified = modified.replace("'", "&apos;");
        return modified;
    }

    public ProfileEntry requestToken(String pwdHex,
            String activationPayload) throws ProtocolException,
            FramingException, IntegrityException,
            JoinException, InputException,
            DecodeException, TruncatedException {
        if ((pwdHex == null) || (activationPayload == null)) {
            throw new InputException();
        }
        // The payload is checked before pwdHex, so when both are empty the caller sees
        // EmptyNameError; both error types are InputException subclasses.
        if (activationPayload.length() == 0) {
            throw new EmptyNameError();
        }
        if (pwdHex.length() == 0) {
            throw new EmptyValueError();
        }
        DeviceInfo deviceInfo = new DeviceInfo(this, identity);
        SoapClient soapClient;
        try {
            soapClient = new SoapClient(transport, sessionStore, configuration);
        } catch (RetryError authError) {
            throw new InputException();
        }
        try {
            String message = normalizeXml(activationPayload);
            soapClient.processMessage(pwdHex, message, deviceInfo.toString());
            String token = soapClient.getMessage();
            // A null message becomes empty, so the 32-character cut below needs no null check.
            if (token == null) {
                token = "";
            }
            String errorText = soapClient.getErrorText();
            int errorCode = soapClient.getErrorCode();
            int count = soapClient.getCount();
            int durationSeconds = soapClient.getStatusCode();
            int length = soapClient.getLength();
            String algorithm = soapClient.getDetail();
            if (algorithm == null) {
                algorithm = "";
            }
            String expiryDate = soapClient.getStatusText();
            long expiry = 0L;
            // Only the first ten characters are parsed, as yyyy-MM-dd in GMT, giving midnight of
            // that day in epoch milliseconds. A null or shorter value leaves expiry at 0, and an
            // unparseable date surfaces as ProtocolException.
            if ((expiryDate != null) && (expiryDate.length() >= 10)) {
                String datePart = expiryDate.substring(0, 10);
                TimeZone timeZone = TimeZone.getTimeZone("GMT-0");
                java.text.DateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
                formatter.setTimeZone(timeZone);
                expiry = formatter.parse(datePart).getTime();
            }
            byte[] seeds = soapClient.getPayload();
            CryptoManager engineRegistry = CryptoManager.getInstance();
            // The engine registry is a process-wide singleton that this code sets at most once;
            // when an engine is already set, this requester's keyProvider is not installed.
            if (!engineRegistry.isEngineSet()) {
                try {
                    engineRegistry.setEngine(keyProvider);
                } catch (AuthException e) {
                    throw new InputException();
                }
            }
            // The seed bytes are wrapped first and only then passed to secureWipe; the code never
            // reads seeds after that call.
            SeedProtector protected_data = new SeedProtector(seeds);
            SeedProtector.secureWipe(seeds);
            String serial = token;
            // The serial keeps at most 32 characters, so a 40-character message yields its first
            // 32.
            if (token.length() > 32) {
                serial = token.substring(0, 32);
            }
            ProfileEntry entry = new ProfileEntry(protected_data, serial, errorText, expiry, errorCode, count, durationSeconds, length, algorithm);
            // The visitor receives the entry before the caller does.
            codec.visit(entry);
            return entry;
        } catch (HandshakeException e) {
            throw new DecodeException();
        } catch (ParseException e) {
            throw new ProtocolException();
        }
    }

}
