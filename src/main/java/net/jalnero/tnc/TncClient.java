package net.jalnero.tnc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jalnero.events.Logger;

/**
 * TNC client that loads the IMCs listed in tnc_config and passes the
 * handshake calls of each connection on to them
 */
public final class TncClient implements org.c.a.a.a_2
{
	/**
	 * initialize the client. In this method the conf file is read and the
	 * platform callbacks are stored
	 * @param platform the callbacks to the platform that the TNCClient is running on
	 * @throws org.c.a.b
	 * 
	 */
	@Override
	public final void a(final org.c.a.a.c platform) throws org.c.a.b
	{
		try
		{
			Logger logger;
			try
			{
				// The cast is tried only so that a platform which is not a Logger leaves logging
				// off instead of failing initialization.
				logger = (Logger) platform;
			}
			catch (final ClassCastException ex)
			{
				logger = null;
			}
			TNCUtil.setLogger(logger);
			
			TNCUtil.logInfo(logTag + "initializing");
			
			this.platform = platform;
			
			// The config is /etc/tnc_config, or c:\windows\tnc_config when os.name starts with
			// "windows" in any case.
			String path = System.getProperty("os.name").regionMatches(true,
					0, "windows", 0, 7) ? "c:\\windows\\" : "/etc/";
					path += "tnc_config";
			
					// read tnc_config and load IMC module
					loadConfig(path);
		}
		catch (final Exception ex)
		{
			// Any setup failure is reported as code 9.
			throw new org.c.a.b(ex.toString(),
					9L);
		}
	}
	
	/**
	 * passes a handshake message to the engine of the connection
	 * @param connection the handshake to be processed
	 * @param messageType the type of the message
	 * @param messageBlob the message to process
	 * 
	 * @throws org.c.a.b
	 */
	@Override
	public final void a(final org.c.a.a.b connection,
			final long messageType, final byte[] messageBlob)
					throws org.c.a.b
					{
		final HandshakeEngine engine = (HandshakeEngine) connections
				.get(connection);
		// Code 6 means no engine exists for this connection, because state 0 was never seen.
		if (null == engine)
			throw new org.c.a.b(
					"Unknown connection.", 6L);

		engine.receiveMessage(connection, messageType, messageBlob);
					}
	
	/**
	 * tells the modules that the connection is being closed
	 * @param connection the connection to close
	 * 
	 * @throws org.c.a.b
	 */
	@Override
	public final void a(final org.c.a.a.b connection)
			throws org.c.a.b
					{
		final HandshakeEngine engine = (HandshakeEngine) connections
				.get(connection);
		if (null == engine)
			throw new org.c.a.b(
					"Unknown connection.", 6L);
		
		engine.notifyConnectionClosed(connection);
					}
	
	/**
	 * passes a connection state change to the engine of the connection;
	 * state 0 creates the engine and state 5 removes it
	 * 
	 * @param connection the connection associated with this handshake
	 * 
	 * @param connectionState the new connection state
	 * 
	 * @throws org.c.a.b
	 */
	@Override
	public final void a(final org.c.a.a.b connection,
			final long connectionState) throws org.c.a.b {
		HandshakeEngine engine;
		// Only state 0 creates an engine. A repeated state 0 reuses the engine, so module lists
		// are not rebuilt mid-connection.
		if (0 == connectionState) {
			try {
				if (connections
						.containsKey(connection)) {
					engine = (HandshakeEngine)
							connections
							.get(connection);
				} else {
					engine = new HandshakeEngine(connection,
							registry);
					connections.put(connection,
							engine);
				}
			} catch (final Exception ex) {
				throw new org.c.a.b(ex.getMessage(),
						9L);
			}
		} else {
			engine = (HandshakeEngine) connections
					.get(connection);
		}
		if (null == engine)
			throw new org.c.a.b("Unknown connection.",
					6L);
		
		// Modules are told of state 5 before the engine is dropped, so they still get the final
		// notification.
		engine.notifyConnectionChange(connection, connectionState);
		
		if (5 == connectionState) {
			connections.remove(connection);
		}
	}
	
	/**
	 * initiates a handshake on a connection
	 * 
	 * @param connection the handshake to be opened
	 * 
	 * @throws org.c.a.b
	 */
	@Override
	public final void b(final org.c.a.a.b connection)
			throws org.c.a.b
					{
		final HandshakeEngine engine = (HandshakeEngine) connections
				.get(connection);
		if (null == engine)
			throw new org.c.a.b(
					"Unknown connection.", 6L);
		
		engine.beginHandshake(connection);
					}
	
	/**
	 * loads the TNCC external configuration file
	 */
	private void loadConfig(final String config) {
		try {
			final File configFile = new File(config);
			// A missing or unreadable file is logged at info level and leaves only modules
			// registered in code.
			if (false == configFile.canRead()) {
				TNCUtil.logInfo(logTag + "Unable to read "
						+ config);
			} else {
				final StreamTokenizer configTokens =
						new StreamTokenizer(
								new BufferedReader(
										new FileReader(configFile)));
				
				// Only space and CR separate tokens, and LF ends a line. Every other character,
				// including tabs, is part of a word. '#' starts a comment and '"' quotes the
				// instance name.
				configTokens.resetSyntax();
				configTokens.wordChars(1, 9);
				configTokens.wordChars(11, 0xFFFF);
				configTokens.quoteChar('"');
				configTokens.whitespaceChars(' ', ' ');
				configTokens.whitespaceChars(0x0D, 0x0D);
				configTokens.commentChar('#');
				configTokens.eolIsSignificant(true);
				int result;
				do {
					result = parseLine(configTokens);
				} while (StreamTokenizer.TT_EOF != result);
			}
		} catch (final Exception ex) {
			TNCUtil.logException(ex);
		}
	}
	
	/**
	 * terminate the client. In this method, all established connections are
	 * closed and everything is cleared
	 * @throws org.c.a.b
	 * 
	 */
	@Override
	public final void a() throws org.c.a.b {
		try {
			TNCUtil.logInfo(logTag + "terminating");
			
			// The platform is cleared first, so sendMessage fails with code 1 from here on.
			platform = null;
			
			connections.clear();
			// Logging stops before the modules are terminated, so module errors during stop are
			// not logged.
			TNCUtil.clearLogger();
			registry.stopAll();
		} catch (final Exception ex) {
			throw new org.c.a.b(ex.getMessage(),
					9L);
		}
	}
	
	/**
	 * skips a line in the configuration file when the line does not contain a valid entry
	 * @param tokenizer stream where configuration information is stored
	 * 
	 * @throws java.io.IOException
	 */
	private static int skipLine(final StreamTokenizer tokenizer)
			throws IOException {
		int result = tokenizer.nextToken();
		while (StreamTokenizer.TT_EOF != result && StreamTokenizer.TT_EOL != result) {
			result = tokenizer.nextToken();
		}
		return result;
	}
	
	/**
	 * parse the line (if there is a line to be parsed. Otherwise, skip the line and keep parsing
	 * @param tokenizer steam containing configuration information
	 * 
	 * @throws java.io.IOException
	 */
	private int parseLine(final StreamTokenizer tokenizer) throws IOException {
		int result;
		// A valid line is a keyword, a quoted name, two words, then the line end.
		final int[] pattern = { StreamTokenizer.TT_WORD, '"', StreamTokenizer.TT_WORD,
				StreamTokenizer.TT_WORD, StreamTokenizer.TT_EOL };
		final String[] tokens = new String[pattern.length];
		int tokenIndex = 0;
		while (tokenIndex < pattern.length
				&& pattern[tokenIndex] == (result = tokenizer.nextToken())) {
			tokens[tokenIndex] = tokenizer.sval;
			// After the path token, spaces become word characters, so the final word keeps any
			// spaces up to the line end.
			if (TOKEN_PATH == tokenIndex) {
				tokenizer.wordChars(' ', ' ');
			}
			++tokenIndex;
		}
		
		// Only complete lines whose keyword is "java-imc", in any case, register a module. Other
		// lines are ignored.
		if (tokenIndex == pattern.length
				&& 0 == tokens[TOKEN_KEYWORD].compareToIgnoreCase("java-imc")) {
			registry.addModule(tokens[TOKEN_QUOTED], tokens[TOKEN_CLASS], tokens[TOKEN_PATH]);
		}
		
		// back to normal handling of whitespace
		tokenizer.whitespaceChars(' ', ' ');
		
		// skip the rest of a line that did not match
		if (tokenIndex < pattern.length && StreamTokenizer.TT_EOL != tokenizer.ttype) {
			result = skipLine(tokenizer);
		} else {
			result = tokenizer.ttype;
		}
		return result;
	}
	
	/**
	 * loads the default configuration file
	 */
	private void loadDefaultConfig() {
		String path = System.getProperty("os.name").regionMatches(true, 0,
				"windows", 0, 7) ? "c:\\windows\\" : "/etc/";
				path += "tnc_config";
				
				// read tnc_config and load IMC module
				loadConfig(path);
	}
	
	public final void sendMessage(final long sohMsgType)
			throws org.c.a.b
					{
		// Code 1 means the platform is missing, either before initialization or after termination.
		if (null == platform)
			throw new org.c.a.b(
					"Client not initialized.",
					1L);
		
		platform.a(sohMsgType);
					}
	
	/**
	 * register the module with the name of the module and the class with the IMC in the registry
	 * @param moduleName name of the module loaded by this loader.
	 * @param classname name of the module class
	 * 
	 */
	public final void registerModule(final String moduleName, final String classname)
	{
		// A null URL makes the module load from the platform class loader.
		registry.addModule(moduleName, null, classname);
	}
	
	/**
	 * the platform callback methods
	 */
	private org.c.a.a.c platform = null;
	
	/**
	 * the modules configured for this client
	 */
	private ModuleRegistry registry = new ModuleRegistry(this);
	
	/**
	 * handshake engines by connection
	 */
	private Map connections =
			Collections.synchronizedMap(new HashMap());
	
	/***************** Constants *********************************************/
	
	private static final int TOKEN_KEYWORD = 0;
	/**
	 * Indexes into the tokens of parseLine, in the order they appear on a line.
	 */
	private static final int TOKEN_QUOTED = TOKEN_KEYWORD + 1;
	private static final int TOKEN_PATH = TOKEN_QUOTED + 1;
	private static final int TOKEN_CLASS = TOKEN_PATH + 1;
	
	private static final String logTag = "TNCClintNAR: ";
}
