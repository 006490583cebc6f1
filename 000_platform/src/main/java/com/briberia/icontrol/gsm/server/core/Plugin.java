package com.briberia.icontrol.gsm.server.core;

import com.briberia.icontrol.gsm.common.PluginHandle;

import org.xmldb.api.modules.XMLResource;

/**
 * A plug-in of the alarm server, made by class name (public no-argument constructor). The server
 * hands each instance its own persistent XML resource.
 */
public interface Plugin {

	/**
	 * Starts the instance.
	 * 
	 * @return true when the instance changed its persistent data and wants it saved
	 */
	boolean init(XMLResource persistentData, GSMServer server);

	/** Writes the instance's settings into its resource. */
	void save(XMLResource persistentData);

	/** Stops the instance for good. */
	void destroy(XMLResource persistentData);

	/**
	 * @param toolkit "javax.swing"
	 * @param role the ServiceUI role, e.g. "net.jini.lookup.ui.MainUI"
	 * @return a serializable UI factory, or null
	 */
	Object getUIFactory(String toolkit, String role, PluginHandle handle);

	/** @param key null for the instance's whole configuration, or a plug-in specific key */
	Object getConfiguration(Object key);

	void setConfiguration(Object key, Object configuration);
}
