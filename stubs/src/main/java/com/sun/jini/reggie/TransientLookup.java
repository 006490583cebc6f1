// Stand-in for the Jini 1.x transient lookup starter (com.sun.jini.reggie.TransientLookup), not served on
// Maven Central: it starts the lookup service of Apache River 2.2.3 (org.apache.river:reggie).
package com.sun.jini.reggie;

import java.lang.reflect.Constructor;

/**
 * Starts a transient (non-persistent) lookup service in this JVM.
 */
public class TransientLookup {

	private static final String REGISTRAR_CLASS = "com.sun.jini.reggie.TransientRegistrarImpl";

	private TransientLookup() {
	}

	/**
	 * Starts River's transient registrar with its default configuration and returns its proxy
	 * (a ServiceRegistrar). A transient lookup keeps no state, so logDir is not written.
	 */
	public static Object create(String logDir) throws Exception {
		Class<?> registrarClass = Class.forName(REGISTRAR_CLASS);
		Class<?> lifeCycleClass = Class.forName("com.sun.jini.start.LifeCycle");
		Constructor<?> constructor = registrarClass.getDeclaredConstructor(String[].class, lifeCycleClass);
		constructor.setAccessible(true);
		Object registrar = constructor.newInstance(new Object[] {new String[] {"-"}, null});
		return registrarClass.getMethod("getServiceProxy").invoke(registrar);
	}
}
