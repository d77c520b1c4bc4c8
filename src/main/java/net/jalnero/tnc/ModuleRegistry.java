package net.jalnero.tnc;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

public final class ModuleRegistry {

	public ModuleRegistry(final TncClient engine) {
		this.engine = engine;
	}

	/**
	 * add module to list of modules loaded by this loader.
	 * 
	 * 
	 * @param instanceName name of the module as configured.
	 * 
	 * @param moduleURL location of the IMC module implemetation
	 * 
	 * @param moduleClass name of the IMC class
	 * 
	 */
	public final void addModule(final String instanceName,
			final String moduleURL, final String moduleClass) {
		// only the first module of a class is loaded, later ones are ignored
		boolean moduleSeen = false;
		for (final IMCModule currentModule : modules) {
			final String currentName = currentModule.getModuleName();
			// Two null class names count as the same class.
			final boolean sameClass = null == moduleClass ? null == currentName
					: moduleClass.equals(currentName);
			// Modules are created with priority 1, so any earlier entry with the same class blocks
			// the new one.
			if (sameClass
					&& currentModule.getPriority() >= 1) {
				moduleSeen = true;
				break;
			}
		}

		if (false == moduleSeen) {
			modules.add(new IMCModule(engine, instanceName, moduleURL,
					moduleClass));
		}
	}

	/**
	 * return an array containing the module classes that did not have any
	 * problems getting instantiated. if no modules could be located or
	 * instantiated without error, then a 0 length array will be returned.
	 * 
	 * @return Object array containing the module classes that did not have any
	 *         problems getting instantiated.
	 */
	public final Object[] getActiveModules() {
		// Works on a copy, so failed modules stay registered and the shared list is not changed
		// while it is scanned.
		final Vector<IMCModule> temp = new Vector<IMCModule>(modules);

		// work backwards deleting bad elements when we find them.
		for (int elementIndex = temp.size(); elementIndex != 0; --elementIndex) {
			final IMCModule currentModule = (IMCModule) temp
					.elementAt(elementIndex - 1);

			if (false == currentModule.isOk()) {
				temp.remove(elementIndex - 1);
			}
		}

		// we know we have no bad elements now, convert the temp vector
		// into an array

		return temp.toArray();
	}

	public final void stopAll() throws org.c.a.b
	{
		// A throw from one module stops the loop, so the modules after it are not terminated.
		for(IMCModule module : modules)
			if (module.isOk())
				module.terminate();
	}
	
	private TncClient engine;

	/**
	 * Iterating over a synchronized collection is not itself locked.
	 */
	private Collection<IMCModule> modules =
		Collections.synchronizedCollection(new Vector<IMCModule>());
}
