package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin;
import com.briberia.adapter.gsmplugin.daq.listener.PathFormatHandlerListener;
import com.briberia.icontrol.gsm.server.core.GSMServer;

/**
 * Keeps the arguments of the SAM Model path format up to date
 * and notifies the registered listeners of the changes.
 */

public interface PathFormatHandler
{
	/**
	 * Adds a path format update listener.
	 * @param gsm
	 * @param plugin
	 */
	public void addListener(GSMServer gsm, EmbeddedDAQPlugin plugin);
	
	/**
	 * Removes a path format update listener.
	 * @param listener 
	 */
	public void removeListener(PathFormatHandlerListener listener);
	
}
