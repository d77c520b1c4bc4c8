/*
 * Sends SOAP requests over a Transport and runs a two-round provisioning exchange held in a
 * ProvisioningRequest. processMessage loads auth and provisioning data into the session and sends
 * the client request. It then turns the reply into the next message, sends that, processes the
 * final reply and passes the TokenSession to parseEnrollment. sendRequest shares responseBuffer
 * with resetBuffer: responses with a known length are buffered there and handed to the listener
 * after each send, and the buffer is cleared between rounds. The getters then read the values the
 * session collected.
 */
package com.norvarix.client;

import com.b.c.exception.InputException;
import com.pridarix.norvarix.error.ClientError;
import com.pridarix.norvarix.error.InvalidStateError;
import com.pridarix.norvarix.error.ProtocolException;
import com.pridarix.norvarix.error.RetryError;
import com.pridarix.norvarix.error.ServerError;
import com.pridarix.norvarix.error.TimeoutError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public final class SoapClient {

    private ProvisioningRequest session;
    private TokenSession listener;
    private Transport connection;
    /**
     * Raw bytes of the latest response whose length was known; created on first use and set back
     * to null by resetBuffer.
     */
    private ByteArrayOutputStream responseBuffer;

    /**
     * All three collaborators are required; any null aborts construction with InputException
     * before the session is built from the crypto provider.
     */
    public SoapClient(final Transport trans,
                       final CryptoProvider crypto,
                       final TokenSession token) throws RetryError, InputException
    {
        if (trans == null || crypto == null || token == null) {
            throw new InputException();
        }
        session = new ProvisioningRequest(crypto);
        listener = token;
        connection = trans;
    }

    /** Wrap a SOAP body string with the standard envelope headers and footers. */
    private static String wrapInEnvelope(String soapBody) {
        // Builds the same envelope text that sendRequest assembles inline; the body is inserted as
        // is, so it must already be well-formed XML.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
               "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
               "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> " +
               "<soapenv:Body> " + soapBody + "</soapenv:Body></soapenv:Envelope>";
    }

    /** POST a SOAP envelope, returns the response body. */
    private String sendRequest(
            String endpoint,
            String authToken,
            String soapAction,
            String payload) throws ProtocolException
    {
        InputStream resStrm = null;
        OutputStream reqStrm = null;
        // Stays empty when a TLS failure without a certificate cause skips the exchange.
        String response = "";

        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                   "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                   "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"1.0\"> " +
                   "<soapenv:Body> " +
                   payload +
                   "</soapenv:Body></soapenv:Envelope>";

        try {
            // Records whether opening the connection succeeded; false skips all header, write and
            // read steps.
            boolean flag = true;
            try {
                /* open the connection */
                connection.sendRequest(endpoint);
            } catch (SSLException e) {
                // A TLS failure whose cause is a certificate problem is reported as ClientError.
                if (e.getCause() != null && (Exception) e.getCause() instanceof CertificateException) {
                    throw new ClientError();
                }
                // any other TLS failure skips the exchange and returns what was read so far
                flag = false;
            } catch (IOException e) {
                // Any other I/O failure while opening is reported as TimeoutError.
                throw new TimeoutError();
            }

            if (flag) {
                try {
                    connection.closeConnection();
                    connection.sendHeader("SOAPAction", soapAction);
                    connection.sendHeader("Content-Type", "application/vnd.otps.ct-kip");
                    connection.sendHeader("Accept", "application/soap+xml, application/dime, multipart/related, text/xml");
                    connection.sendHeader("Authorization", authToken);
                    connection.sendHeader("Connection", "close");

                    reqStrm = connection.getOutputStream();
                    reqStrm.write(envelope.getBytes());
                    // The status is read after the envelope is written. 500 maps to ServerError
                    // and every other non-200 code to InvalidStateError, so the body is read only
                    // for 200.
                    int status = connection.readStatus();
                    if(status != 200) {
                        if (status == 500){
                            throw new ServerError();
                        } else {
                            throw new InvalidStateError();
                        }
                    }

                    resStrm = connection.getInputStream();
                    // A positive value is used as the body length; zero or negative selects the
                    // read-to-end branch.
                    int resLen = connection.readResponseCode();

                    if ( resLen > 0 ) {/* known content length */
                        // Earlier bytes are discarded so the listener sees only this response.
                        if (responseBuffer != null)
                            responseBuffer.reset();

                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        // Chunks are capped at 4096 bytes; for resLen 10000 the reads request
                        // 4096, 4096, then min(4096, 10000-8192) = 1808.
                        byte buffer[] = new byte[Math.min(resLen, 4096)];
                        int pos = 0, rdLen = 0;
                        while ( pos < resLen ) {
                            rdLen = resStrm.read(buffer, 0, Math.min(buffer.length, resLen - pos));
                            // If the stream ends early, the loop stops with fewer bytes than
                            // declared and keeps what arrived.
                            if (rdLen == -1)
                                break;
                            body.write(buffer, 0, rdLen);
                            pos += rdLen;
                        }
                        byte data[] = body.toByteArray();
                        if (responseBuffer==null)
                            responseBuffer = new ByteArrayOutputStream();
                        responseBuffer.write(data);
                        // Bytes are decoded with the platform default charset.
                        response = "" + new String (data);
                    } else  {/* unknown length: read until end of stream */
                        int rdValue = 0;
                        // Each byte becomes one char, so multi-byte characters are not decoded,
                        // and this branch does not write to responseBuffer.
                        do{
                            rdValue = resStrm.read();
                            if (rdValue == -1)
                                break;
                            response += (char)rdValue;
                        } while (true);
                    }
                    if (status != 200) {
                        throw new InvalidStateError();
                    }
                } catch (SSLException e) {
                    if (e.getCause() != null && (Exception) e.getCause() instanceof CertificateException) {
                        throw new ClientError();
                    }
                } catch (IOException e) {
                    // Any other I/O failure during the exchange becomes InvalidStateError.
                    throw new InvalidStateError();
                }
            }
        } finally {
            // Streams are closed and the output flushed even after an exception; an IOException
            // here throws ProtocolException, which replaces any exception already leaving the try
            // block.
            try {
                if ( resStrm != null ) {
                    resStrm.close();
                }

                if ( reqStrm != null ) {
                    reqStrm.close();
                }

                if (connection != null ) {
                    connection.flushOutput();
                }
            } catch ( IOException inste ) {
                throw new ProtocolException();
            }
        }
        // The listener gets a copy of the buffered bytes; anything parse throws is ignored, so it
        // never changes the returned string.
        if(listener != null)
            if (responseBuffer != null && responseBuffer.size() > 0) {
                try {
                    byte sv[] = responseBuffer.toByteArray();
                    listener.parse(sv);
                } catch (Exception e) {}
            }
        return response;
    }

    /** Append bytes to the response buffer. */
    private void appendResponse(byte[] data) throws IOException {
        // Creates the buffer on first use, in the same way sendRequest does.
        if (responseBuffer == null) {
            responseBuffer = new ByteArrayOutputStream();
        }
        responseBuffer.write(data);
    }

    /** Flush the response buffer to the listener. */
    private void flushToListener() {
        // Same hand-off as the end of sendRequest: only a non-empty buffer is parsed, and listener
        // exceptions are dropped.
        if (listener != null && responseBuffer != null && responseBuffer.size() > 0) {
            try {
                byte sv[] = responseBuffer.toByteArray();
                listener.parse(sv);
            } catch (Exception e) {
                // ignore listener errors
            }
        }
    }

    /** Reset the response buffer. */
    private void resetBuffer() {
        // Closing a ByteArrayOutputStream has no effect; setting the field to null is what makes
        // the next response start a fresh buffer.
        if (responseBuffer != null) {
            try {
                responseBuffer.close();
            } catch (IOException e) {
                // ignore
            }
            responseBuffer = null;
        }
    }

    /**
     * Runs the two-message provisioning exchange with the server and applies the result.
     */
    public final void processMessage(final String endpoint,
                               final String authToken,
                               final String message) {
        try {
            // Null arguments raise InputException, which the outer catch rethrows unchanged as an
            // undeclared exception.
            if ( endpoint == null || authToken == null || message == null) {
                throw new InputException();
            }
            // The session needs auth and provisioning data before buildClientRequest can produce
            // the first message.
            session.setAuthData(authToken);
            session.setProvisioningData(message);

            String res = sendRequest(endpoint, authToken, "processClientMessage", session.buildClientRequest());

            try {
                // The first reply is turned into the second client message; clearing the buffer
                // keeps the first reply's bytes out of the second round.
                String next = session.processServerReply(res);
                resetBuffer();

                // The second round uses the same SOAPAction and credentials as the first.
                String last = sendRequest(endpoint, authToken, "processClientMessage", next);

                /* proceeding to parsing the last response message */
                session.processServerReply(last);

                /* apply the data collected from the responses */
                session.parseEnrollment(listener);

                // Clearing after success means a later call starts with no leftover response
                // bytes.
                resetBuffer();
                return;
            } catch (ProtocolException e) {
                // The rethrown ProtocolException reaches the outer catch and leaves processMessage
                // unchanged.
                throw e;
            }
        } catch (Throwable t) {
            // rethrowUnchecked always throws; the throw keyword only tells the compiler this path
            // does not return.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * These accessors pass straight through to the session, and their names differ from the
     * session getters they call; for example getErrorCode returns the OTP length.
     */
    public final byte[] getPayload () {
        return session.getSessionKey();
    }

    public final String getStatusText () throws ProtocolException {
        return session.getKeyExpiryDate();
    }

    public final String getErrorText() throws ProtocolException {
        return session.getKeyId();
    }

    public final int getErrorCode() throws ProtocolException {
        return session.getOtpLength();
    }

    public final int getStatusCode() throws ProtocolException{
        return session.getOtpMode();
    }

    public final int getLength() throws ProtocolException {
        return session.getOtpWindow();
    }

    public final String getMessage() throws ProtocolException {
        return session.getNickname();
    }

    public final String getDetail() throws ProtocolException {
        return session.getDeviceSerialNumber();
    }

    public final int getCount () throws ProtocolException {
        return session.getTimeInterval();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is rethrown
        // as is without needing a throws declaration.
        throw (T) thrown;
    }
}
