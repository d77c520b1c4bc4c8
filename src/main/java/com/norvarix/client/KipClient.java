/*
 * Runs the client side of a two-round key-provisioning exchange carried as XML strings.
 * buildClientHello produces the opening message. processServerResponse then handles a ServerHello
 * by reading the server's public modulus, exponent and nonce, and returns a ClientNonce message
 * carrying the encrypted client nonce. A later ServerFinished stores the token and OTP settings
 * and checks the server's MAC against a session key derived from both nonces and the modulus. The
 * state field tracks progress, and the OTP getters and setters refuse to run until it reaches 0.
 */
package com.norvarix.client;

import java.math.BigInteger;
import net.jalnero.junos.pulse.android.util.Base642;
import com.pridarix.norvarix.protocol.crypto.NorvaRixConstants;
import com.pridarix.norvarix.error.ProtocolException;
import com.pridarix.norvarix.error.RetryError;
import com.b.c.exception.AuthException;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

public final class KipClient {
    /**
     * Seeds randomness and encrypts the client nonce; it must report ready at construction.
     */
    private CryptoProvider provider;
	private byte[] keyId = null;
	private byte[] sessionKey = null;
	/**
	 * Raw bytes from ds:Modulus, kept alongside modulusKey because session-key derivation in the
	 * ServerFinished branch takes the bytes themselves.
	 */
	private byte[] modulus; // hello response
    private byte[] exponent; //hello response
	private BigInteger modulusKey;
    private BigInteger exponentKey;
	private String serialNumber = null;
	private byte[] tokenId = null;
	/**
	 * Starts as sixteen zero bytes and is handed to seedRandom and encryptNonce. The same array
	 * later feeds the MAC check and session-key derivation, so it must stay the same object
	 * between ServerHello and ServerFinished.
	 */
	private byte[] clientNonce = new byte[16];
	private byte[] serverNonce = new byte[16]; // hello response
	private String userId = null;
	private String serviceId = null;
	private byte[] mac = null;
	private String keyExpiryDate = null;
	private String otpFormat = null;
	private int otpMode = 0;
	private int timeInterval = 0;
	private int otpLength = 0;
	/**
	 * Defaults to 30, but ProvisioningRequest.parseEnrollment overwrites it with its PIN-mode
	 * result.
	 */
	private int otpWindow = 30;
	private boolean macRequired = false;
	private boolean pinType = true;
	private boolean addPin = true;
	private String nickname = null;
	private String deviceSerialNumber = null;
	/**
	 * Return code from previous API call
	 */
	private int resultCode = -2;

	/**
	 * Current method<br>
	 * 0 once provisioning has finished; the getters and setters below
	 * require that state.
	 */
	private int state = -1;
    /**
     * When non-null, element lookups go through this parser instead of the string scanners below.
     */
    private TokenSession xmlParser;


    /**
     * Throws RetryError when the provider is not ready, so no client is ever built around an
     * unready provider.
     */
    public KipClient(CryptoProvider adapter) throws RetryError {
        provider = adapter;
        if (!provider.isReady()){
            throw new RetryError();
        }
    }

    /**
     * Takes a 1-based index and passes index - 1 to the parser. Without a parser it fails, and any
     * exception leaves unchecked through sneakyThrow.
     */
    private String getXmlField(String fieldName, int index) {
		try {
			String value = null;
			if (xmlParser != null) {
				value = xmlParser.getElementText(fieldName, index - 1);
			} else {
				throw (new Exception(
						"NORVARIXClient.getXmlField> Invalid Xml Parser"));
			}
			return (value);
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}
    
    /**
     * attr must be non-null; an empty attr adds no space, and value is appended unchanged.
     * Example: ("AuthData", "", "x") gives <AuthData>x</AuthData>.
     */
    protected static String buildXmlElement(String tag, String attr, String value) {
        StringBuffer buf = new StringBuffer("<");
        buf.append(tag);
        if (attr.length() != 0) {
            buf.append(" ").append(attr);
        }
        buf.append(">");
        buf.append(value);
        buf.append("</").append(tag).append(">");
        return buf.toString();
    }

    /**
     * Base64-encodes the bytes and uses the result as the element text.
     */
    protected static String buildXmlElement(String tag, String attr, byte[] value) {
        return buildXmlElement(tag, attr, Base642.encode(value));
    }
    
    /**
     * Without a parser, this reads the first double-quoted string after the first occurrence of
     * key. Example: Status="Continue" gives Continue, and it returns null when key is absent.
     */
    private String getXmlValue(String key, String responseXml) {
        String returnString = null;
        if (xmlParser != null) {
            returnString = xmlParser.lookup(key);
        } else {
            int keyIndex = responseXml.indexOf(key);
            if (-1 != keyIndex) {
                int startIndex = responseXml.indexOf("\"", keyIndex) + 1;
                int endIndex = responseXml.indexOf("\"", startIndex);
                returnString = responseXml.substring(startIndex, endIndex);
            }

        }
        return returnString;
    }
    
    /**
     * Walks back from the key to the preceding '<' so namespace prefixes are kept. Example: in
     * <p:OTPMode>, OTPMode gives p:OTPMode, and it returns null when the key is absent.
     */
    private static String findTagName(String keylist, String responseStr) {
        //OTPFormat OTPLength OTPMode
        int offset = responseStr.indexOf((keylist));
        if (offset == -1) {
            return null;
        }
        int tagStart = responseStr.lastIndexOf('<', offset);
        return responseStr.substring(tagStart + 1, offset + keylist.length());

    }

    /**
     * The text is tested for ServerHello first and then for ServerFinished. The method returns the
     * ClientNonce message after a ServerHello and null after a ServerFinished, which lets
     * ProvisioningRequest tell the two rounds apart.
     */
    protected final String processServerResponse(String hswResp) throws ProtocolException, HandshakeException, InputException {
        String toSign = null;
        String response = hswResp;
        String prfAlgorithm = NorvaRixConstants.prfAesUri;
        if (response.indexOf("ServerHello") >= 0) {
            String Status = getXmlValue("Status", response);
            // Only Continue or Success lets the handshake go on; any other or absent Status ends
            // it.
            if (!("Continue".equals(Status) || "Success".equals(Status))) {
                throw new ProtocolException();
            }
            String Vers = getXmlValue("Version", response);
            String sessionId = getXmlValue("SessionID", response);
            exponent = getXmlBytes("ds:Exponent", response);
            modulus = getXmlBytes("ds:Modulus", response);
            // Signum 1 reads the bytes as unsigned, so a modulus whose top byte is 0x80 or above
            // stays positive.
            modulusKey = new BigInteger(1, modulus);
            exponentKey = new BigInteger(1, exponent);
            serverNonce = getXmlBytes("Nonce", response);
            String extensions="";                                    
            //parse extensions
            try {
                // The server's Extensions content is echoed back inside the ClientNonce message,
                // so a missing element aborts the exchange here.
                extensions = getXmlElementValue(response, "Extensions", 1);
            } catch (Exception e) {
                throw new ProtocolException();
            }
            //verify server mac
            String strMac;
            if (macRequired) {
                try {
                    strMac = getXmlElementValue(response, "Mac", 1);
                } catch (Exception e) {
                    throw new ProtocolException();
                }
                byte[] serverMac = Base642.decode(strMac);
                byte[] computedMac = KipPrf.computeServerMac(clientNonce, serverNonce, sessionKey, prfAlgorithm);
                int i;
                boolean mismatch = true;
                for (i = 0; i < 16; i++) {
                    if (computedMac[i] != serverMac[i]) {
                        mismatch = false;
                    }
                }
                if (!mismatch) {
                    throw new ProtocolException();
                }
            }
            try {
                // An AuthException from either provider call is turned into a HandshakeException.
                provider.seedRandom(clientNonce);
                byte[] clientEncryptedNonce = provider.encryptNonce(clientNonce,modulusKey,exponentKey);
                String encryptedNonce = buildXmlElement("EncryptedNonce", "xmlns=\"\"", clientEncryptedNonce) +
                        buildXmlElement("Extensions", "xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", extensions);
                // Version and SessionID are copied from the ServerHello attributes into the
                // ClientNonce element, which wraps the Base64 encrypted nonce and the echoed
                // Extensions.
                toSign = "<ClientNonce xmlns=\"http://www.vendor.example/labs/otps/schemas/2005/11/ct-kip#\" " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"" + Vers + "\" SessionID=\"" + sessionId + "\">" + encryptedNonce + "</ClientNonce>";
            } catch (AuthException ex) {
                throw new HandshakeException();
            }
            resultCode = 0;
            // State 2 marks a processed ServerHello. The ServerFinished branch relies on the
            // nonces and modulus stored here.
            state = 2;
        } else if (response.indexOf("ServerFinished") >= 0) {
            String response1 = hswResp;
            String status = getXmlValue("Status", response1);
            if (!("Continue".equals(status) || "Success".equals(status))) {
                throw new ProtocolException();
            }
            mac = getXmlBytes("Mac", response1);
            tokenId = getXmlBytes("TokenID", response1);
            keyId = getXmlBytes("KeyID", response1);
            // These fields are optional: tryGetXmlField yields null for a missing element, and the
            // field stays null.
            keyExpiryDate = tryGetXmlField("KeyExpiryDate", response1);
            serviceId = tryGetXmlField("ServiceID", response1);
            userId = tryGetXmlField("UserID", response1);
            // findTagName recovers the prefixed tag name, so a prefixed element such as
            // <p:OTPFormat> is found.
            otpFormat = tryGetXmlField(findTagName("OTPFormat", response1), response1);
            String temp = tryGetXmlField(findTagName("OTPLength", response1), response1);
            if (temp != null) {
                // When OTPLength is absent, otpLength stays 0; non-numeric text makes parseInt
                // throw NumberFormatException.
                otpLength = Integer.parseInt(temp);
            }
            temp = tryGetXmlField(findTagName("OTPMode", response1), response1);
            // 12 is the length of TimeInterval, and the extra 2 skips the =" that follows it.
            // Example: for temp <Time TimeInterval="60"/>, the name is at 6, the value starts at
            // 20 and ends at the quote at 22, which gives 60.
            int openLength = 12;
            int indexOfTime = temp.indexOf("TimeInterval");

            if (indexOfTime == -1) {
                otpMode = 1;
            } else {
                // skip past TimeInterval=" to the value
                indexOfTime += openLength + 2;
                int indexOfEnd = temp.indexOf("\"", indexOfTime);
                timeInterval = Integer.parseInt(temp.substring(indexOfTime, indexOfEnd));
            }
            mac = getXmlBytes("Mac", response1);
            // The session key is derived here, after ServerHello stored both nonces and the
            // modulus. A failed check below sets it back to null, so getSessionKey then returns
            // null.
            sessionKey = KipPrf.deriveSessionKey(clientNonce, serverNonce, modulus, prfAlgorithm);
            byte[] serverMac = KipPrf.computeMac(clientNonce, sessionKey, prfAlgorithm);
            // Only the first 16 bytes are compared. mismatch stays true only while every byte
            // agrees, and a false value rejects the server's MAC.
            boolean mismatch = true;
            for (int i = 0; i < 16; i++) {
                if (serverMac[i] != mac[i]) {
                    mismatch = false;
                }
            }
            if (!mismatch) {
                // The values -2 and -5 record the failed MAC check, and the getters keep throwing
                // because state is not 0.
                state = -2;
                resultCode = -5;
                sessionKey = null;
                throw new ProtocolException();
            }
            resultCode = 0;
            // State 0 unlocks the OTP getters and setters.
            state = 0;
        } else {
            // When neither message name is present, state becomes -2 and the result code -4.
            state = -2;
            resultCode = -4;
            throw new ProtocolException();
        }

        return toSign;
    }

    /**
     * Any parse failure, such as a missing or unterminated element, is swallowed and returns null,
     * which callers treat as absent.
     */
    protected final String tryGetXmlField(String key, String responseStr) {
        String retStr = null;
        try {
            retStr = getXmlElementValue(responseStr, key, 1);
        } catch (Exception e) {

        }
        return retStr;
    }
   
	/**
	 * index is 1-based, and checked exceptions escape unchecked through sneakyThrow.
	 */
	public final String getXmlElementValue(String xml, String elementName,
			int index) {
		try {
			String retString = null;
			if (xmlParser != null) {
				if (xmlParser == null) {
					throw (new Exception(
							"NORVARIXClient.getXmlField> Invalid Xml Parser"));

				}
				// On the parser path the element at position 0 is read.
				retString = xmlParser.getElementText(elementName, 0);
			} else {
				String startTag = "<" + elementName;
				String endTag = "</" + elementName + ">";
				int i1 = 0;
				int i2 = 0;
				// Only tags followed by a space or '>' are counted, so <Mac does not match
				// <MacAlgorithm. Running out of matches throws ERR_FORMAT.
				while (index > 0) {
					i1 = xml.indexOf(startTag, i2);
					if (i1 < 0) {
						throw (new Exception("ERR_FORMAT"));
					}
					String snippet = xml.substring(
							i1 + startTag.length(),
							i1 + startTag.length() + 1);
					// Make sure we have all of startTag in snippet Ignore
					// startTag's that are embedded
					if ((snippet.compareTo(" ") == 0)
							|| (snippet.compareTo(">") == 0)) {
						index--;
					}
					i2 = i1 + startTag.length();
				}
				// The content runs from the first '>' after the last matched tag to the next end
				// tag. Example: <Mac x="1">abc</Mac> gives abc.
				i2 = xml.indexOf(">", i1);
				if (i2 < 0) {
					throw (new Exception("ERR_FORMAT"));
				}
				i1 = xml.indexOf(endTag, i2);
				if (i1 < 0) {
					throw (new Exception("ERR_FORMAT"));
				}
				retString = xml.substring(i2 + 1, i1);
			}
			return (retString);
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Like every setter and getter below, it throws ProtocolException unless state is 0, meaning
	 * ServerFinished passed its MAC check.
	 */
	public final void setOtpWindow(int lwrcase) throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}
		otpWindow = lwrcase;
	}

	public final void setPinType(boolean usePin) throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}
		pinType = usePin;
	}

	public final byte[] getSessionKey() {
		return (sessionKey);
	}

	/**
	 * Advertises one key type, RSA 1.5 encryption and one PRF MAC algorithm. Calling it sets state
	 * to 1, which locks the OTP getters again until a ServerFinished succeeds.
	 */
	public final String buildClientHello() {
		macRequired = false;
		boolean activateToken = macRequired;
		String kipProvRequest = null;
		if( tokenId == null || activateToken != true) {
			kipProvRequest =
				"<ClientHello xmlns=\"http://www.vendor.example/labs/otps/schemas/2005/11/ct-kip#\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> ";
	    }
	    else {
	        kipProvRequest =
	                "<ClientHello xmlns=\"http://www.vendor.example/labs/otps/schemas/2005/11/ct-kip#\" "
	                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
	                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> "
                    + buildXmlElement("TokenID", "xmlns=\"\"", tokenId);
	    }
        
	    kipProvRequest +=  
				"<SupportedKeyTypes xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.vendor.example/labs/otps/schemas/2005/09/otps-wst#SecurID-AES"
				+ "</Algorithm> </SupportedKeyTypes>"
				+ " <SupportedEncryptionAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.w3.org/2001/04/xmlenc#rsa-1_5"
				+ "</Algorithm> </SupportedEncryptionAlgorithms>"
				+ " <SupportedMACAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.vendor.example/labs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes"
				+ "</Algorithm> </SupportedMACAlgorithms> </ClientHello> ";

		resultCode = 0;
		state = 1;
		return kipProvRequest;
	}

	public final void setNickname(String nickname) throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}
		this.nickname = nickname;
	}

	/**
	 * Sets Addition of PIN.<br>
	 * <ul>
	 * <li>If true separate input of PIN is requested.
	 * <li>If false separate input of PIN is NOT requested.
	 * </ul>
	 */
	public final void setAddPin(boolean addPin_) throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}
		addPin = addPin_;
	}

	/**
	 * Base64-decodes the element text, or returns null when the element is absent.
	 */
	protected final byte[] getXmlBytes(String key, String responseStr) {
		String returnStr = tryGetXmlField(key, responseStr);
		byte[] retValue = null;
		if (returnStr != null) {
			retValue = Base642.decode(returnStr);
		}

		return (retValue);
	}

	public final String getKeyExpiryDate() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (keyExpiryDate);
	}

	public final void setDeviceSerialNumber(String deviceSerialNumber_)
			throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}
		deviceSerialNumber = deviceSerialNumber_;
	}

	/**
	 * keyId holds the Base64-decoded KeyID from ServerFinished, and it is turned into text with
	 * the platform default charset.
	 */
	public final String getKeyId() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (new String(keyId));
	}

	/**
	 * @return The OTP length sent by the server
	 */
	public final int getOtpLength() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (otpLength);
	}

	/**
	 * @return 1 when the server sent no time interval, else 0
	 */
	public final int getOtpMode() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (otpMode);
	}

	public final int getOtpWindow() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (otpWindow);
	}

	/**
	 * @return The nickname taken from the provisioning data.
	 */
	public final String getNickname() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}
		return (nickname);
	}

	/**
	 * @return The value of the DeviceSerialNumber field taken from the
	 *         provisioning data.
	 */
	public final String getDeviceSerialNumber() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (deviceSerialNumber);
	}

	/**
	 * @return The TimeInterval value of the OTP mode sent by the server
	 */
	public final int getTimeInterval() throws ProtocolException {
		if (state != 0) {
			throw (new ProtocolException());
		}

		return (timeInterval);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception propagates unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}
