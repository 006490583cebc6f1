package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin;
import com.briberia.adapter.gsmplugin.daq.listener.PathFormatHandlerListener;
import com.briberia.icontrol.gsm.server.core.GSMServer;

/**
 * Factory that determines the correct PathFormatHandler to load depending on configuration
 */
public class PathFormatHandlerManager 
{
	/**
	 * Chosen once on first use. Later changes to the system property are not seen.
	 */
	private static PathFormatHandler pathFormatHandler;
	
	public static PathFormatHandler getPathFormatHandler()
	{
		if (pathFormatHandler == null)
		{
			// The system property must parse as an integer. Missing or unparsable values give 0,
			// which selects the no-op handler.
			switch (Integer.getInteger("com.briberia.adapter.gsmplugin.daq.util.PathFormatHandler", 0)) 
			{	 	
				case 1:  
					//PathFormatHandler implementation for STB DAQ driver.
   					pathFormatHandler = new StbPathFormatHandler();
					break;
				default: 
   					pathFormatHandler = new DummyPathFormatHandler();
					break;

			}
		}
		return pathFormatHandler;
	}
	
	/**
	 * Convenience method for creating a PathFormatHandlerListener
	 * 
	 * @param gsm
	 * @param plugin
	 */
	public static void createListener(GSMServer gsm, EmbeddedDAQPlugin plugin)
	{
		getPathFormatHandler().addListener(gsm, plugin);
	}
	
	/**
	 * No operation PathFormatHandler used as the default if no other PathFormatHandlers apply.
	 */
	private static class DummyPathFormatHandler implements PathFormatHandler
	{
		public void addListener(GSMServer gsm, EmbeddedDAQPlugin plugin){}

		public void removeListener(PathFormatHandlerListener listener){}
	}
}
