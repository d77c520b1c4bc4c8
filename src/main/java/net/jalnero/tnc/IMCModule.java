package net.jalnero.tnc;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

import net.jalnero.events.Logger;

/**
 * provides a way to load IMC modules and deal with plug-in related issues
 */
public final class IMCModule implements Logger {
	/**
	 * the name of the IMC class
	 */
	private String moduleName;

	/**
	 * creates a new instance of an IMC module type that's in a Jar file
	 * 
	 * @param engine the TncClient instance that will host the IMC
	 * @param instanceName the symbolic name of this module instance
	 * @param moduleURL the location of the code for this module
	 * @param moduleType the package.class of the IMC module
	 */
	public IMCModule(final TncClient engine, final String instanceName,
			final String moduleURL, final String moduleType) {
		this.engine = engine;
		moduleName = moduleType;
		priority = 1;
		this.instanceName = instanceName;

		// A failed load is logged and marks the module as failed instead of throwing, so the
		// registry can still hold it and getActiveModules filters it out.
		try {
			loadModule(moduleURL);
		} catch (final Exception ex) {
			TNCUtil.logException(ex);
			errorMessage = ex.getMessage();
			markFailed();
		}
	}

	/**
	 * gets the bits of a long above its least significant byte
	 * 
	 * @param l
	 *            the long from which the bits will be taken
	 * @return the argument shifted right by one byte
	 */
	private static long getHighBits(final long l) {
		// Arithmetic shift keeps the sign, so an all-ones long gives -1, the wildcard that
		// matchesSubscription checks for.
		return l >> 8;
	}

	/**
	 * gets a long representing the least significant byte of a long
	 * 
	 * @param l
	 *            the long from which the least significant byte will be taken
	 * @return a long containing the least significant byte of the argument
	 */
	private static long getLowBits(final long l) {
		// mask is 0x000000FF
		return 0xff & l;
	}

	/**
	 * loads an IMC module from a location specified in the method parameter
	 * 
	 * @param moduleURL URL for either a directory of classes or a single file
	 *                  containing the IMC module
	 * @throws ClassNotFoundException thrown if an error occurs attempting to
	 *                                load IMC class
	 * @throws IllegalAccessException thrown if the IMC class or its
	 *                                constructor is not accessible
	 * @throws InstantiationException thrown if for some reason the IMC can not
	 *                                be instantiated
	 * @throws MalformedURLException thrown if the moduleUrl URL is malformed
	 * @throws URISyntaxException thrown if the moduleUrl is not a proper URI
	 * @throws org.c.a.b during the initialization call of the IMC
	 */
	private void loadModule(final String moduleURL) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			MalformedURLException, URISyntaxException, org.c.a.b {

		ClassLoader moduleLoader;
		// An empty or null location loads the class through the platform class loader instead of a
		// URL loader.
		if (moduleURL != null && moduleURL.length() > 0) {
			URI uri = new URI(moduleURL);
			if (!uri.isAbsolute()) {
				final URI baseURI = new URI("file:///");
				uri = baseURI.resolve(uri);
			}
			final URL url = uri.toURL();
			TNCUtil.logInfo(logTag + "instantinating `" + instanceName
					+ "' @ " + url);
			final URL[] urlList = { url };
			// Each module gets its own URLClassLoader.
			moduleLoader = new URLClassLoader(urlList);
		} else {
			moduleLoader = TNCUtil.getClassLoader();
			TNCUtil.logInfo(logTag + "loading `" + instanceName
					+ "' from classpath.");
		}

		TNCUtil.logInfo(logTag + "loading `" + moduleName + "'");

		// Needs a public no-argument constructor, and the class must implement the IMC interface
		// or the cast fails.
		module = (org.c.a.a.a_2) moduleLoader.loadClass(moduleName)
				.newInstance();
		// The status becomes OK only after the module's own initialization returns. A throw there
		// leaves the module failed.
		module.a(this);
		status = STATUS_OK;
	}

	/**
	 * marks the IMC module as non-operational
	 */
	private void markFailed() {
		status = STATUS_ERROR;
	}

	/**
	 * gets the status of this IMC (as updated by markFailed)
	 * 
	 * @return the status of the most recent operation on this IMC
	 */
	private long getStatus() {
		return status;
	}

	/**
	 * terminates the loaded IMC
	 * 
	 * @throws org.c.a.b
	 */
	public final void terminate() throws org.c.a.b {
		// Throws NullPointerException if loading failed, because module is then null.
		module.a();
	}
	
	/**
	 * sends a message type to the hosting TncClient
	 * 
	 * 
	 * @param messageType the message type (which is actually a UInt32)
	 * @throws org.c.a.b
	 *             
	 */
	@Override
	public final void a(long messageType) throws org.c.a.b {
		engine.sendMessage(messageType);
	}

	/**
	 * logs an error message
	 */
	@Override
	public final void logError(final String msg)
	{
		TNCUtil.logError(msg);
	}

	/**
	 * stores the message types the IMC module subscribes to
	 * 
	 */
	@Override
	public final synchronized void a(
			final long[] newSubscriptions) {
		// The array is stored as given, not copied. Access is synchronized together with
		// matchesSubscription.
		this.subscriptions = newSubscriptions;
	}

	/**
	 * @return the moduleName
	 */
	public final String getModuleName() {
		return moduleName;
	}

	/**
	 * writes one or more messages to the log that are considered less serious
	 * than an error
	 */
	@Override
	public final void logWarning(final String msg)
	{
		TNCUtil.logInfo(msg);
	}

	/**
	 * Example: the type 0x0102 has low byte 0x02 and high bits 0x01. It matches the subscriptions
	 * 0x0102 and 0x01FF. The subscription -1 has low byte 0xFF and high bits -1, so it matches
	 * every type.
	 */
	public final synchronized boolean matchesSubscription(final long mType) {
		boolean retVal = false;

		final long messageLow = getLowBits(mType);
		final long messageHigh = getHighBits(mType);

		// -1 in the high bits matches any vendor, 0xFF in the low byte any type
		for (int mIdx = 0; mIdx < subscriptions.length; ++mIdx) {
			final long currentSubscription = subscriptions[mIdx];
			final long subLow = getLowBits(currentSubscription);
			final long subHigh = getHighBits(currentSubscription);

			// The four matches are: the exact type, any vendor with this low byte, this vendor
			// with any low byte, and everything.
			if (currentSubscription == mType
					|| (-1 == subHigh && subLow == messageLow)
					|| (0xFF == subLow && subHigh == messageHigh)
					|| (0xFF == subLow && -1 == subHigh)) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	/**
	 * writes one or more messages to the log that are for non-production
	 * supportability
	 */
	@Override
	public final void logInfo(final String msg)
	{
		TNCUtil.logInfo(msg);
	}

	/**
	 * returns true if this module is a candidate for usage
	 * 
	 * @return true if the module is not in an error state
	 */
	public final boolean isOk() {
		return STATUS_OK == status;
	}

	/**
	 * returns the priority for this IMC
	 * 
	 * @return the priority for this IMC
	 */
	public final long getPriority() {
		return priority;
	}

	/**
	 * provides support for logging debugging information to the caller
	 * 
	 */
	@Override
	public final void logDebug(final String msg) {
		TNCUtil.logInfo(msg);
	}

	/**
	 * the IMC instance loaded by this module
	 */
	private org.c.a.a.a_2 module;

	/**
	 * @return the IMC instance loaded by this module
	 */
	public final org.c.a.a.a_2 getModule() {
		return module;
	}

	/**
	 * provides support for logging debugging information to the caller
	 * 
	 */
	@Override
	public final void logVerbose(final String msg) {
		TNCUtil.logInfo(msg);
	}

	@Override
	public final ClassLoader getClassLoader() {
		return TNCUtil.getClassLoader();
	}

	/**
	 * the message types this module subscribes to
	 */
	private long[] subscriptions = new long[0];

	/**
	 * the priority for this module (1 by default)
	 */
	private long priority;

	/**
	 * the symbolic name of this module instance
	 */
	private String instanceName;

	/**
	 * the TncClient hosting this IMC
	 */
	private TncClient engine;

	/**
	 * value assigned to status if there are no errors
	 */
	public static final long STATUS_OK = 0;

	/**
	 * value assigned to status if there are errors
	 */
	public static final long STATUS_ERROR = 1;

	/**
	 * the status for this module
	 */
	private long status;

	/**
	 * the error message of a failed load
	 */
	private String errorMessage;

	/***************** Constants *****************************************/
	private static final String logTag = "IMCModule: ";
}
