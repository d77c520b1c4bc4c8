package net.jalnero.tnc;

import net.jalnero.events.ResultHandler;
import net.jalnero.events.TextSource;

/**
 * manages the involvement of the IMC modules in the handshake of one
 * connection
 */
public final class HandshakeEngine implements org.c.a.a.b {
	/**
	 * creates a new engine for one handshake
	 * 
	 * @param connection
	 *            the connection the handshake runs over
	 * 
	 * @param registry
	 *            registry providing the modules involved in the handshake
	 */
	public HandshakeEngine(final org.c.a.a.b connection, final ModuleRegistry registry) {
		// The module list is taken once here; modules that load later are not seen by this engine.
		this.connection = connection;

		modules = registry.getActiveModules();
	}

	@Override
	public final void a(final long reconnectTimeout) throws org.c.a.b 
	{
		// state 5 marks a deleted connection
		if (5L == connectionId) {
			throw new org.c.a.b(
					"Can not request handshake retry on deleted connection.",
					8L);
		}

		// The retry request goes to the connection without any check of the receiving flag.
		connection.a(reconnectTimeout);
	}

	/**
	 * Sends a handshake message over the connection; only allowed while
	 * the modules are being called
	 * 
	 * @param messageType
	 *            message type.
	 * 
	 * @param content
	 *            message content.
	 */
	@Override
	public final void a(final long messageType, final byte[] content)
			throws org.c.a.b {
		// Messages are accepted only while this engine is inside a module callback.
		if (false == receiving) {
			throw new org.c.a.b("Invalid connection state.",
					8L);
		}

		connection.a(messageType, content);
	}

	/**
	 * passes a result on to the connection if it can handle one
	 */
	public final void deliverText(final TextSource result) {
		// Results are dropped silently when the connection cannot handle them.
		if (connection instanceof ResultHandler)
			((ResultHandler) connection).handle(result);
	}

	/**
	 * initiate a handshake with this client
	 * 
	 * @param connection
	 *            connection for this handshake
	 */
	public final void beginHandshake(final org.c.a.a.b connection) {
		// Sending is enabled for the whole loop, so modules can send during their handshake
		// callback.
		this.connection = connection;
		receiving = true;
		Object obj = null;
		String error = null;

		for (int i = 0; i < modules.length; i++) {
			obj = modules[i];
			try {
				((IMCModule) obj).getModule().b(this);
			} catch (final org.c.a.b ex) {
				error = ex.getMessage();

				TNCUtil.logError(logTag + "beginHandshake of `"
						+ ((IMCModule) obj).getModuleName()
						+ "' returned with error \"" + error + "\"");

				TNCUtil.logException(ex);
			}
		}
		receiving = false;
	}

	/**
	 * call the IMC modules when the connection state changes
	 * 
	 * @param connection
	 *            handshake being processed
	 * 
	 * @param connectionState
	 *            new connection state
	 */
	public final void notifyConnectionChange(final org.c.a.a.b connection,
			final long connectionState) {
		// The state is recorded before the modules are called, so a retry request made during the
		// callback already sees the new state.
		connectionId = connectionState;
		this.connection = connection;
		Object obj = null;
		String error = null;
		for (int i = 0; i < modules.length; i++) {
			obj = modules[i];
			try {
				((IMCModule) obj).getModule().a(this,
						connectionState);
			} catch (final org.c.a.b ex) {
				error = ex.getMessage();
				TNCUtil.logError(logTag + "notifyConnectionChange of `"
						+ ((IMCModule) obj).getModuleName()
						+ "' returned with error \"" + error + "\"");

				TNCUtil.logException(ex);
			}
		}
	}

	/**
	 * passes a received message to every module subscribed to its type
	 * 
	 * @param conn
	 *            handshake being processed
	 * 
	 * @param messageType
	 *            message type.
	 * 
	 * @param messageContent
	 *            message content.
	 * 
	 * @throws org.c.a.b
	 */
	public final void receiveMessage(final org.c.a.a.b conn,
			final long messageType, final byte[] messageContent)
			throws org.c.a.b {
		try {
			connection = conn;
			receiving = true;
			Object obj = null;
			String error;
			for (int i = 0; i < modules.length; i++) {
				obj = modules[i];
				final IMCModule module = (IMCModule) obj;
				// Only modules whose subscriptions match the type are called. With no
				// subscriptions, a module never receives a message.
				if (module.matchesSubscription(messageType)) {
					try {
						module.getModule().a(this, messageType,
								messageContent);
					} catch (final org.c.a.b ex) {
						error = ex.getMessage();

						TNCUtil.logError(logTag + "receiveMessage of `"
								+ module.getModuleName()
								+ "' returned with error \"" + error + "\"");

						TNCUtil.logException(ex);
					}
				}
			}
		} catch (final Exception ex) {
			// Any other failure, such as a bad cast, is rethrown with code 9. In that case
			// receiving is not set back to false.
			throw new org.c.a.b(ex.getMessage(), 9L);
		}
		receiving = false;
	}

	/**
	 * notify IMC's that the connection is being closed
	 * 
	 * @param connection
	 *            connection being closed
	 */
	public final void notifyConnectionClosed(final org.c.a.a.b connection) {
		// Set so modules can still send while they are told of the close.
		receiving = true;
		this.connection = connection;
		Object obj = null;
		String error = null;
		for (int i = 0; i < modules.length; i++) {
			obj = modules[i];
			try {
				((IMCModule) obj).getModule().a(this);
			} catch (final org.c.a.b ex) {
				error = ex.getMessage();

				// This log text reuses the notifyConnectionChange name, so a close failure appears
				// under that name in logs.
				TNCUtil.logError(logTag + "notifyConnectionChange of `"
						+ ((IMCModule) obj).getModuleName()
						+ "' returned with error \"" + error + "\"");

				TNCUtil.logException(ex);
			}
		}
		receiving = false;
	}

	/**
	 * the connection that handshake messages will be sent over
	 */
	private org.c.a.a.b connection = null;

	/**
	 * the active modules for this handshake
	 */
	private Object[] modules;

	/**
	 * the most recent connection state
	 */
	private long connectionId = 0;

	/**
	 * true while this engine is calling its modules, which is when
	 * handshake messages may be sent
	 */
	private boolean receiving = false;

	private static final String logTag = "HandshakeEngine: ";
}
