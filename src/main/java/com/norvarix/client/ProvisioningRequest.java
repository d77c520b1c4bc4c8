/*
 * Wraps a KipClient in a request envelope: each ClientRequest carries AuthData, ProvisioningData
 * and a Base64 protocol message under Request. buildClientRequest opens the exchange with a
 * ClientHello. processServerReply unpacks each server reply, passes the decoded Response to
 * KipClient, and returns the next ClientRequest after a ServerHello or null after a
 * ServerFinished. parseEnrollment then reads the PIN, nickname and serial settings from the last
 * reply's ProvisioningData. The getters delegate to KipClient and throw ProtocolException until
 * the exchange has finished.
 */
package com.norvarix.client;

import net.jalnero.junos.pulse.android.util.Base642;
import com.pridarix.norvarix.error.ProtocolException;
import com.pridarix.norvarix.error.RetryError;
import com.b.c.exception.HandshakeException;
import com.b.c.exception.InputException;

import java.io.UnsupportedEncodingException;

public final class ProvisioningRequest {
	private KipClient kipSession;
	private String authData = null;
	private String provisioningData = null;
	private String provisioningResponse = null;
	private String authResponse = null;

    public ProvisioningRequest(CryptoProvider p) throws RetryError {
		this.kipSession = new KipClient(p);
	}

	/**
	 * 
	 * Parses the provisioning data of the last server reply, applies its PIN
	 * settings, nickname and device serial number, and stores the resulting
	 * PIN mode.
	 * 
	 * @param session 
     *     Token session that receives the provisioning data, may be null
	 * 
     * @return the resulting PIN mode
	 * @throws ProtocolException 
     *     if provisioning has not finished
	 */
	public final int parseEnrollment(TokenSession session) throws ProtocolException {
		// -2 is also the result for an empty ProvisioningData.
		final int ERR_SUCCESS = -2;
		int returnValue = ERR_SUCCESS;
		int CMP_USES_PIN = 1;
		int CMP_NOT_USES_PIN = 0;

		// -1 means absent or unrecognised; 0 or 1 comes from the first character of PinType or
		// AddPIN.
		int do_we_use_a_pin = -1;
		int do_we_use_a_sep_pin = -1;

		if (provisioningResponse == null)
			throw new ProtocolException();
		// An empty ProvisioningData skips all parsing, so the result stays -2.
		if (provisioningResponse.length() != 0) {
			byte[] data = Base642.decode(provisioningResponse);
			String data2 = new String(data);
			// No Xml header! Add it in!
			if (data2.indexOf("encoding") < 0) {
				byte[] buffer = null;
				byte[] header = null;
				try {
					header = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
							.getBytes("UTF-8");
				} catch (UnsupportedEncodingException ex) {
					header = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
							.getBytes();
				}
				// Drops everything up to and including the first '>' and puts the UTF-8
				// declaration in its place. Example: <?xml version="1.0"?><T/> becomes the header
				// followed by <T/>.
				int data_index = -1;
				for (int i = 0; i < data.length; i++) {
					if (data[i] == '>') {
						data_index = i + 1;
						break;
					}
				}
				buffer = new byte[header.length + data.length - data_index];
				System.arraycopy(header, 0, buffer, 0, header.length);
				System.arraycopy(data, data_index, buffer, header.length,
						(data.length - data_index));
				data = buffer;
			}

			// Only the session gets the rebuilt bytes; the lookups below read data2, the decoded
			// text as it arrived.
			if (session != null) {
				try {
					session.parse(data);
				} catch (Exception e) {
					throw new ProtocolException();
				}
			}

			// Pin Type
			try {
				// Each lookup sits in its own catch, so a missing element, or a KipClient setter
				// refusing because state is not 0, is ignored.
				String tmpPinType = this.kipSession.getXmlElementValue(data2,
						"PinType", 1);
				if (tmpPinType.length() != 0) {
					// Only the first character counts: 1 or 0 sets the flag, and anything else
					// leaves it at -1.
					if (tmpPinType.charAt(0) == '1') {
						do_we_use_a_pin = CMP_USES_PIN;
						this.kipSession.setPinType(true);
					}
					if (tmpPinType.charAt(0) == '0') {
						do_we_use_a_pin = CMP_NOT_USES_PIN;
						this.kipSession.setPinType(false);
					}
				}
			} catch (Exception e) {
			}
			// Add PIN
			try {
				String tmpAddPin = this.kipSession.getXmlElementValue(data2,
						"AddPIN", 1);
				if (tmpAddPin.length() != 0) {
					if (tmpAddPin.charAt(0) == '1') {
						do_we_use_a_sep_pin = CMP_USES_PIN;
						this.kipSession.setAddPin(true);
					}
					if (tmpAddPin.charAt(0) == '0') {
						do_we_use_a_sep_pin = CMP_NOT_USES_PIN;
						this.kipSession.setAddPin(false);
					}
				}
			} catch (Exception e) {
			}
			// Nickname, respect session nickname
			try {
				// A session's Nickname takes precedence over the one in the data.
				if (session != null) {
					String sessionNickname = session.getElementText("Nickname", 0);
					this.kipSession.setNickname(sessionNickname);
				} else {
					String tmpNickname = this.kipSession.getXmlElementValue(
							data2, "Nickname", 1);
					if (tmpNickname != null && tmpNickname.trim() != "") {
						this.kipSession.setNickname(tmpNickname.trim());
					} else {
						this.kipSession.setNickname("");
					}
				}
			} catch (Exception e) {
			}
			// DeviceSerialNumber
			try {
				String tmpDeviceSerialNumber = this.kipSession
						.getXmlElementValue(data2, "DeviceSerialNumber", 1);
				if (tmpDeviceSerialNumber != null
						&& tmpDeviceSerialNumber.trim() != "") {
					this.kipSession
							.setDeviceSerialNumber(tmpDeviceSerialNumber.trim());
				} else {
					this.kipSession.setDeviceSerialNumber("");
				}
			} catch (Exception e) {
			}

			// Ok, do our rule table
			if (do_we_use_a_pin == -1) {
				// PinType 1 gives 32 whatever AddPIN holds. PinType 0 gives 31 with AddPIN 0, and
				// 33 otherwise. With PinType absent, AddPIN absent, 0 or 1 maps to 32, 31 or 33.
				switch (do_we_use_a_sep_pin) {
				case -1:
					returnValue = 32;
					break;
				case 0:
					returnValue = 31;
					break;
				case 1:
					returnValue = 33;
					break;
				default:
					returnValue = ERR_SUCCESS;
					break;
				}
			} else if (do_we_use_a_pin == CMP_USES_PIN) {
				returnValue = 32;
			} else if (do_we_use_a_pin == CMP_NOT_USES_PIN) {
				switch (do_we_use_a_sep_pin) {
				case 0:
					returnValue = 31;
					break;
				case 1:
				case -1:
					returnValue = 33;
					break;
				default:
					break;
				}
			}

		}
		try {
			// The mode is stored through setOtpWindow, so getOtpWindow later returns it. This
			// setter's state check is the one failure here that is not swallowed.
			this.kipSession.setOtpWindow(returnValue);
		} catch (Exception e) {
			throw new ProtocolException();
		}

		return (returnValue);
	}

	/**
	 * AuthData goes in as given, while ProvisioningData is Base64-encoded from its default-charset
	 * bytes. Building the Base64 ClientHello for Request resets KipClient's state to 1.
	 */
	public final String buildClientRequest() {
		String value = null;
		if (this.authData != null)
			value = "<ClientRequest xmlns=\"http://ctkipservice.vendor.example\">"
					+ this.kipSession.buildXmlElement("AuthData", "", this.authData);
		else
			value = "<ClientRequest xmlns=\"http://ctkipservice.vendor.example\">"
					+ this.kipSession.buildXmlElement("AuthData", "", "");

		if (this.provisioningData != null)
			value += this.kipSession.buildXmlElement("ProvisioningData", "",
					this.provisioningData.getBytes());

		else
			value += this.kipSession.buildXmlElement("ProvisioningData", "",
					"");

		value += this.kipSession.buildXmlElement("Request", "", this.kipSession.buildClientHello()
				.getBytes());
		value += "</ClientRequest>";
		return value;
	}

	public final String processServerReply(String kipResp)
			throws ProtocolException, HandshakeException, InputException {
		// Kept as raw text for the next request and for parseEnrollment; each reply overwrites the
		// previous one.
		this.provisioningResponse = this.kipSession.tryGetXmlField("ProvisioningData",
				kipResp);

		this.authResponse = this.kipSession.tryGetXmlField("AuthData", kipResp);
		// A reply without a Response element is rejected.
		byte[] tmp = this.kipSession.getXmlBytes("Response", kipResp);
		if (tmp == null)
			throw new ProtocolException();
		String response = new String(tmp);

		String toSign = this.kipSession.processServerResponse(response);
		String kipRequet = null;
		// toSign is non-null only after a ServerHello, so a null return tells the caller the
		// exchange is complete.
		if (toSign != null) {
			if (this.authResponse != null)
				kipRequet = "<ClientRequest xmlns=\"http://ctkipservice.vendor.example\">"
						+ this.kipSession.buildXmlElement("AuthData", "", this.authResponse);
			else
				kipRequet = "<ClientRequest xmlns=\"http://ctkipservice.vendor.example\">"
						+ this.kipSession.buildXmlElement("AuthData", "", "");

			// The server's ProvisioningData text is echoed back without re-encoding, unlike
			// buildClientRequest, which encodes its own.
			if (this.provisioningResponse != null)
				kipRequet += this.kipSession.buildXmlElement("ProvisioningData", "",
						this.provisioningResponse);
			else
				kipRequet += this.kipSession.buildXmlElement("ProvisioningData", "",
						"");

			kipRequet += this.kipSession.buildXmlElement("Request", "", toSign.getBytes());
			kipRequet += "</ClientRequest>";
		}

		return kipRequet;
	}

	public final void setAuthData(String xmlAuthData) {
		this.authData = xmlAuthData;
	}

	public final byte[] getSessionKey() {
		return this.kipSession.getSessionKey();
	}

	public final void setProvisioningData(String encodedData) {
		this.provisioningData = encodedData;
	}

	public final String getKeyExpiryDate() throws ProtocolException {
		return this.kipSession.getKeyExpiryDate();
	}

	public final String getKeyId() throws ProtocolException {
		return this.kipSession.getKeyId();
	}

	public final int getOtpLength() throws ProtocolException {
		return this.kipSession.getOtpLength();
	}

	public final int getOtpWindow() throws ProtocolException {
		return this.kipSession.getOtpWindow();
	}

	public final int getOtpMode() throws ProtocolException {
		return this.kipSession.getOtpMode();
	}

	public final String getNickname() throws ProtocolException {
		return this.kipSession.getNickname();
	}

	public final int getTimeInterval() throws ProtocolException {
		return this.kipSession.getTimeInterval();
	}

	public final String getDeviceSerialNumber() throws ProtocolException {
		return this.kipSession.getDeviceSerialNumber();
	}

}
