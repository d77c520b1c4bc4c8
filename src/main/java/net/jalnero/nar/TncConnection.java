package net.jalnero.nar;

import java.nio.ByteBuffer;
import java.util.Locale;

import net.jalnero.events.ResultHandler;
import net.jalnero.events.TextSource;
import org.c.a.b;

/**
 * Class <code>TncConnection</code> collects the TNC packets
 * of a handshake.
 */
public final class TncConnection implements ResultHandler {
	
	/** 
	 * The LOG_PREFIX string identifies messages written
	 * to the log. 
	 */
	private static final String LOG_PREFIX = "TncConnection: ";
	
	/** 
	 * The state of the connection.
	 */
	private long state = 0;
	
	/**
	 * The connection id of the last packet sent.
	 */
	private long lastPacketId = 0;
	
	/**
	 * Points to the handshake that owns this connection
	 */
	private TncHandshake host = null;
	
	/**
	 * Closed flag
	 */
	private boolean closed = false;
	
	/**
	 * The text source listener
	 */
	private TextSource listener = null;
	
	/**
	 * The packets that will be sent to the IVE
	 */
	private AvpList packets = new AvpList();
	
	public TncConnection(TncHandshake host) {
		this.host = host;
	}
	
	/**
	 * Clears the packet list.
	 */
	public final void reset() {
		packets.clear();
	}
	
	@Override
	public final void a(long connectionPointer) {
		if (host != null) {
			// A handshake request from the engine restarts the owning handshake.
			host.retry();
		} else {
			Log2.logMessage(LOG_PREFIX + "handshake requested on invalid connection: state(" + state + "), ptr " + host);
		}
	}
	
	@Override
	public final void a(long connectionPointer, byte[] packet) throws b {
		lastPacketId = connectionPointer;

		try {
			// Each packet is prefixed with the connection pointer truncated to 4 bytes,
			// big-endian, and stored as AVP 3303.
			ByteBuffer b = ByteBuffer.allocate(packet.length + 4);
			b.putInt((int) connectionPointer);
			b.put(packet);
			packets.add(new Avp(3303, b.array()));
		} catch (Exception ex) {
			// Any failure is rethrown as a b with code 9.
			throw new b(ex.getMessage(), 9L);
		}
	}
	
	@Override
	public final void handle(TextSource listener) {
		this.listener = listener;
	}
	
	/**
	 * Logs the closure and sets the state to 5.
	 */
	public final void onConnectionClosed() {
		Log2.logDebug(LOG_PREFIX + "connection closed.");
		// State 5 marks a closed connection; closed is not changed here.
		state = 5L;
	}

    /**
     * Builds the handshake message from the collected packets and an
     * "Accept-Language" header based on the JVM's current locale
     */
    public final byte[] buildHandshake() throws b {
    	
    	// Only the language part of the default locale is sent, for example "en" for en_US.
    	String s = "Accept-Language: " + Locale.getDefault().getLanguage();

    	try {
			// AVP 3300 carries all collected packets and 3301 the language header; both are
			// wrapped in AVP 19. The packet list is not cleared here, so reset must be called
			// between handshakes.
			Avp lang = new Avp(3300, packets.toBytes());
			
			AvpList avps2 = new AvpList();
			avps2.add(lang);
			avps2.add(new Avp(3301, s.getBytes()));
			
			Avp ptype = new Avp(19, avps2.toBytes());
			
			return ptype.encode();
			
		} catch (Exception ex) {
			throw new b(ex.getMessage(), 9L);
		}
    }

	public final TextSource getListener() { 
		return listener; 
	}
}
