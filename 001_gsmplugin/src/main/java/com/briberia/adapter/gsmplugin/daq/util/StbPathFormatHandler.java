package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin;
import com.briberia.adapter.gsmplugin.daq.listener.PathFormatHandlerListener;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.stb.StbBean;
import com.briberia.monako.sam.util.PathFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Updates the friendly name of the STBs
 * in the SAM Model path format. The STB friendly names depend on the 
 * information stored in the Bean layer.
 * It implements an observer interface to be always aware of the Bean layer changes.  
 */
public class StbPathFormatHandler implements PathFormatHandler, Observer
{
	private static final Logger log = Logger.getLogger(StbPathFormatHandler.class);
	/**
	 * Index 0 holds the frame name and IP. Port n goes to index n+1, so ports 0 to 3 fit (port 2
	 * goes to index 3). Higher ports are logged and skipped.
	 */
	private Object[] pathFormatArguments = new Object[5];
	/**
	 * Matches the port offset above: port 0 is at argument 1.
	 */
	private final int INPUT_INDEX = 1;
	private final String PREFIX = " - ";
    private final BeanDAO<StbBean> dao; 
	private DAQBridge daq;
	private List<PathFormatHandlerListener> listeners = new ArrayList<PathFormatHandlerListener>();
	
	public StbPathFormatHandler()
	{
		// Get daq bridge
		try {
			daq = DAQManager.getDAQFactory().getDAQBridge();
		} catch (DAQFactoryException e) {
			// Don't forward the exception since we can still work in this application without it
			log.warn("Could not obtain a reference to the DAQ: Stb friendly names wont be updated in GSM"); 
		}
		
    	// Set the default arguments for the PathFormat
		pathFormatArguments[0] = " "+NativeInfo.getFrameName() + " - " + NativeInfo.getFrameIPAddress();
		
		// Initialise the dao and update the array with the friendly names from the Beans
		dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.STB_BEAN);
		List<StbBean> beans = dao.getAllBeans();
		for (StbBean bean : beans)
		{
			// Ensure an index out of bounds exception does not occur
			if ((bean.getPort()+1) < pathFormatArguments.length)
			{
				pathFormatArguments[bean.getPort()+1] = PREFIX+bean.getFriendlyName();
			}
			else {
				log.warn("Could not add StbBean to path format, input is out of range." +
						" Input number: "+bean.getPort()+" Friendly name: "+bean.getFriendlyName());
			}
		}
		
		// Arguments are set even without a DAQ. The friendly names then stay as loaded here.
		PathFormat.getInstance().setArguments(pathFormatArguments);
		if (daq!=null) // just double check that we actually have a daq
		{
			// Only with a DAQ do bean changes reach update and the listeners.
			dao.bindDAOListener(this); // What to do when a bean changes
		}
	}

	public void addListener(GSMServer gsm, EmbeddedDAQPlugin plugin)
	{
		PathFormatHandlerListener listener = new PathFormatHandlerListener(gsm, plugin, INPUT_INDEX, PREFIX);
		synchronized (listeners)
		{
			listeners.add(listener);	
		}
	}
	
	public void removeListener(PathFormatHandlerListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);	
		}
	}
	
	public void update(Observable o, Object arg) 
	{
		// Every listener receives the same argument array, so a change made by one is visible to
		// those that follow.
		for (PathFormatHandlerListener listener : listeners)
		{
			listener.update(o, arg, pathFormatArguments);
		}
	}

	
}
