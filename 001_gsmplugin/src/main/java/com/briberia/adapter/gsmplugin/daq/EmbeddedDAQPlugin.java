/*
 * Turns DAQ status data into GSM alarms. The constructor registers the management bean and starts
 * a consumer thread on a queue bounded at 3000 arrays. The first init stores the GSM server, and
 * initAndStart then gets the DAQ bridge and data service, builds the alarm factory, binds slot
 * listeners and finally binds this plugin as bulk status listener. DAQ calls to handle enqueue
 * arrays, and the consumer thread passes each one to registerAlarms, which reports new
 * descriptors, alarms and removed descriptors to GSM. When a card appears in a slot, its statuses
 * are gathered and registered in batches of 50 on a low-priority thread.
 */
package com.briberia.adapter.gsmplugin.daq;

import com.briberia.adapter.gsmplugin.daq.util.AlarmConfigurationHandler;
import com.briberia.adapter.gsmplugin.daq.util.PathFormatHandlerManager;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmProviderPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.SingleInstancePlugin;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.BulkDataListener;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Entity;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.entity.ProbingData;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * This plugin consume the data for the alarms. If the alarm path exists, an alarm is 
 * created and sent to the GSM core; otherwise alarm is ignored.
 * The consumer mainly process the data in a loop with an internal blocking queue with 
 * a maximum capacity of 3000.
 *
 */
public class EmbeddedDAQPlugin implements AlarmProviderPlugin, SingleInstancePlugin,	BulkDataListener, EmbeddedDAQPluginMBean
{
	
	private static final Logger log = Logger.getLogger(EmbeddedDAQPlugin.class);
	
	/**
	 * Shared by all instances: init increments it and destroy decrements it, so only the first
	 * init call does any setup.
	 */
	private static int initCount = 0;
    /**
     * Slot URI strings whose card has already been batch-registered; nothing in this class removes
     * entries, so a slot is registered at most once.
     */
    private final List<String> registeredCard = new ArrayList<String>();
	private GSMServer gsm;
	private DAQBridge daq = null;
	private DataServiceInterface dsi;
	
	private GSMAlarmFactory alFact = null;
	/**
	 * Largest queue size seen right after an array is processed; written only by the consumer
	 * thread and read through the management bean.
	 */
	private int highWaterMark = 0;
	/**
	 * Milliseconds of the last processed array; while it is 0, getTimestampDate returns the epoch.
	 */
	private long timestamp = 0;
	private AlarmConfigurationHandler alarmConfigHandler = null;
	private final QueueConsumer qConsume;    
    private final int maxQueueSize = 3000;
    private final LinkedBlockingQueue<Data[]> inQ;
    private DataListener cardPresentListener = new CardPresentListener();
    private Equipment equipment = null;
	private Cluster cluster = null;
    /**
     * On this hardware, slot listeners and LEVEL_UNKNOWN statuses are skipped unless the
     * highMemory system property is "true".
     */
    private static final boolean IS_FR7_EXP = NativeInfo.isFR7EXP();

	public EmbeddedDAQPlugin() 
	{
        try 
        {
        	// A registration failure is only logged; the plugin is still built and the queue
        	// thread still starts.
        	MBeanUtils.registerMBean(this, EmbeddedDAQPluginMBean.MBEAN_NAME, EmbeddedDAQPluginMBean.class);
        }
        catch (Exception e)
        {
            log.error("Cannot register "+EmbeddedDAQPluginMBean.MBEAN_NAME, e);
        }
		
		inQ = new LinkedBlockingQueue<Data[]>(maxQueueSize);
		qConsume = new QueueConsumer(inQ);
		// The consumer loop runs only while its thread equals qConsume, so qConsume must be
		// assigned before start.
		qConsume.start();
	}
	
	public String toString() {
		return this.getPluginName();
	}
	
	public int getQueueSize() {
		return inQ.size();
	}
	
	public int getQueueCapacity() {
		return maxQueueSize;
	}
	
	public int getHighWaterMark() {
		return highWaterMark;
	}

	public Date getTimestampDate() {
		return new Date(timestamp);
	}

	/**
	 * Counts active DAQ status URIs the factory does not hold; for example 10 active and 7 known
	 * gives 3. It needs daq and alFact, which initAndStart sets.
	 */
	public int countAlarmCrossDifferencesWithDAQ() 
	{
		int result = 0;
		try
		{
			URINode[] actives = daq.getActiveStatusURIs();
			result = actives.length;
			for(URINode active : actives)
			{
				if(alFact.contains(active))
				{
					result--;
				}
			}
		}
		catch(DAQException ex)
		{
			// The DAQ failure is wrapped in an unchecked exception because the management
			// interface declares no checked exceptions.
			IllegalStateException ise = new IllegalStateException("Unable to count the difference between the DAQ and the plugin");
			ise.initCause(ex);
			throw ise;
		}
		return result;
		
	}

    /**
     * Debug helper to dump the current alarm URIs
     */
	public void dumpAlarmURIs(final String aFile)
	{
		// A null or blank path writes nothing.
		if(StringUtils.isBlank(aFile))
		{
			return;
		}
		
		PrintStream out = null;
		FileOutputStream outputStream = null;
			
		File outFile = new File(aFile);
		
		try
		{
			outputStream = new FileOutputStream(outFile);
		}
		catch(FileNotFoundException fox)
		{
			String msg = "Unable to dump alarm URIs in file '" + aFile + "': " + fox.getMessage();
			if(log.isEnabledFor(Priority.WARN))
			{
				log.warn(msg);
			}
			// An unopenable file is rethrown unchecked so the management caller sees the failure.
			throw new UndeclaredThrowableException(fox, msg);
		}
		
		out = new PrintStream(outputStream);
		
		try
		{
			// The canonical path is only used for logging, so a failure to resolve it is warned
			// about and the dump continues.
			if(log.isInfoEnabled())
			{
				log.info("Dumping alarm URIs in file " + outFile.getCanonicalFile());
			}
		}
		catch(IOException iox)
		{
			String msg = "Unable to get canonical form of file '" + aFile + "': " + iox.getMessage();
			if(log.isEnabledFor(Priority.WARN))
			{
				log.warn(msg);
			}
		}
		
		try
		{		
			// Writes one URI per line, in the order the factory's key set gives them.
			URINode[] uris = alFact.getAlarmURIs();
			for (URINode uri : uris) {
				out.println(uri);
			}
		}
		catch(Exception ox)
		{
			// On a failure while writing, the stream is closed before the exception is rethrown.
			try
			{
				if(outputStream != null)
				{
					outputStream.flush();
					outputStream.close();
				}
			}
			catch(IOException iox)
			{
				String msg = "Unable to flush and close outputstream for file '" + aFile + "': " + iox.getMessage();
				if(log.isEnabledFor(Priority.WARN))
				{
					log.warn(msg);
				}
			}			
			String msg = "Unable to dump video formats in file '" + aFile + "': " + ox.getMessage();
			if(log.isEnabledFor(Priority.WARN))
			{
				log.warn(msg);
			}
			throw new UndeclaredThrowableException(ox, msg);
		}
		
		// On success, the stream is flushed and closed, and a close failure is rethrown.
		try
		{
			if(outputStream != null)
			{
				outputStream.flush();
				outputStream.close();
			}
		}
		catch(IOException iox)
		{
			String msg = "Unable to flush and close outputstream for file '" + aFile + "': " + iox.getMessage();
			if(log.isEnabledFor(Priority.WARN))
			{
				log.warn(msg);
			}
			throw new UndeclaredThrowableException(iox, msg);
		}	
	}

	public void updateAlarmDescriptor(URINode uri, AlarmDescriptorImpl descriptor) 
	{
        // Updates that arrive before initAndStart has created the factory are dropped.
        if(alFact != null)
        {
        	alFact.updateDescriptor(uri, descriptor);
        }		
	}

	/* 
	 * Support of plugin capability
	 */

	public boolean init(XMLResource persistentData, GSMServer gsm) 
	{
		// The counter grows even on rejected calls, so destroy must be called once per init for
		// the counter to return to its earlier value.
		if(++initCount > 1) 
		{
			return false;
		}
		
		this.gsm = gsm;
		
		// Both handlers are created before the persistent data is read, so they exist even if
		// reading fails.
		alarmConfigHandler = new AlarmConfigurationHandler(this.gsm, this);
		
		PathFormatHandlerManager.createListener(this.gsm,this);
		
		if(log.isInfoEnabled()) 
		{
			log.info("init called with res=" + persistentData + " gsm="	+ gsm);
		}
		
		try {
			Object theData = persistentData.getContent();
			if(log.isDebugEnabled()) 
			{
				log.debug("init - " + theData);
			}
			// Empty persistent data is filled with the default content from save.
			if (theData == null) 
			{
				if(log.isInfoEnabled()) 
				{
					log.info("init - Initializing persistent data to factory defaults");
				}
                save(persistentData);
            }
			// Runs after gsm is stored, because registerAlarms reports to gsm once the DAQ starts
			// delivering.
			this.initAndStart();
		} catch (XMLDBException xcpt) 
		{
			log.error("init", xcpt);
		}
		return false;
	}

	public void save(XMLResource persistentData) 
	{
		//There is no configuration (yet?)
		try 
		{
			// The content is an empty element named after the plugin, "<EmbeddedDAQPlugin/>".
			persistentData.setContent("<"+getPluginName()+"/>");
		}
		catch (XMLDBException xcpt) 
		{
			log.error("save", xcpt);
		}	
	}

	public String getPluginName() 
	{
		return "EmbeddedDAQPlugin";
	}

	public void destroy(XMLResource persistentData) 
	{
        // Teardown runs only once the count falls to 1 or less; after three inits, the first
        // destroy leaves 2 and returns, and the second leaves 1 and tears down.
        if(--initCount > 1) 
        {
            return;
        }		
		log.warn("Destroying embedded DAQ plugin...  No more alarms will be processed");
		try
		{
			// After unbinding, the DAQ no longer calls handle on this plugin.
			daq.unbindBulkStatusListener(this);
		}
		catch (DAQException e) 
		{
			log.error("destroy", e);
		}
        // now clear all things
		if(alFact != null)
		{
			// After clearing, contains returns false and getAlarmURIs returns an empty array until
			// descriptors are added again.
			alFact.clearAll();
		}
	}


	public Object getConfiguration(Object key) 
	{
		return null;
	}

	public void setConfiguration(Object key, Object config) 
	{
		
	}

	public Object getUIFactory(String toolkit, String role, PluginHandle plHandle) {
		return null;
	}

	/**
	 * Uses the same monitor as registerAlarms, so a DAQ call can wait while a batch is being
	 * registered.
	 */
	public synchronized void handle(Data[] array) 
	{
        // Data that arrives before the factory exists is discarded with a warning.
        if(alFact != null)
        {
        	if (array == null) 
        	{
        		log.warn("HANDLE: data array is NULL");
				return;
			}
        	
            // dispatch data to the queue
			if(inQ != null)
			{
	            // offer does not block; when 3000 arrays are already queued, the array is lost and
	            // the caller gets a RuntimeException.
	            if (inQ.offer(array) != true) 
	            {
	            	throw new RuntimeException("EmbeddedDAQPlugin: Queue exceeds its maximum capacity ("+maxQueueSize+")");
	            }	
			}
			else
			{
				log.error("EmbaddedDaqPlugin Queue is NULL!");
			}       	
        }
        else
        {
        	// the alarm factory has not been created yet, so nothing can be dispatched
        	log.warn("HANDLE: Cannot dispatch to GSM, GSMAlarmFactory is NULL!");
        }
	}
	
	private void initAndStart( ) 
	{
		// Guarded on the factory, so setup runs only while no factory has been assigned.
		if(alFact == null) 
		{
			try 
			{
				daq = DAQManager.getDAQFactory().getDAQBridge();
				dsi = DSIManager.getDSIFactory().getDataService();
				
			    // The factory is assigned before listeners are bound, because handle discards data
			    // while alFact is null.
			    alFact = createAlarmFactory(daq);  
			    
				equipment = daq.getEquipmentData();
				cluster = equipment.getCluster();
				
				Frame[] frames = cluster.getFrameArray();
				
				// On a Super FR7 EXP, slot listeners are only bound when high memory mode is enabled
				if(!IS_FR7_EXP || Boolean.getBoolean("com.briberia.executive.highMemory"))
				{
					for (Frame frame : frames)
					{
						Slot[] slots = frame.getSlotArray();
						for (Slot slot : slots)
						{
							URINode uri = slot.getURI();
							if(log.isDebugEnabled())
							{
								log.debug("Binding on slot "+slot.getURI()+ " hardID: "+ slot.getHardSlotId());
							}
							// Each slot gets the shared card listener for SLOT data, which
							// triggers card registration.
							dsi.bindListener(uri, cardPresentListener, DataClassEnum.SLOT);
						}
					}
				}
				// Bound last, so bulk status data starts flowing only after the factory and slot
				// listeners are in place.
				daq.bindBulkStatusListener(this);
			}
			catch (Exception dex) 
			{
				log.error("initAndStart", dex);
			}		
		}

	}

	/**
	 * You can change this method to change the way the resources are recovered from the DAQ.
	 * This can be used if the configuration for the parameters changes (alarm definition)
	 * @param daq the DAQ bridge the factory reads from.
	 * @return the alarm factory to use.
	 */
	protected GSMAlarmFactory createAlarmFactory(DAQBridge daq) 
	{
		// Subclasses can return another factory; the default one is given this plugin and the
		// bridge.
		return new GSMAlarmFactoryKX(this, daq);
	}
	
	/**
	 * Only probing data is handled. Disabled statuses have their descriptor removed, and other
	 * statuses get an alarm from the factory. An exception on one element is logged and the rest
	 * of the array is still processed.
	 */
	private synchronized void registerAlarms(Data[] states) 
	{
        ArrayList<Alarm> alList = new ArrayList<Alarm>();
        ArrayList<AlarmDescriptor> newDescList = new ArrayList<AlarmDescriptor>();
        ArrayList<AlarmDescriptor> oldDescList = new ArrayList<AlarmDescriptor>();

		for (Data element : states) 
		{
			try 
			{
				if (element.isProbingData()) 
				{
					Status status = (Status)element;
					if (status.isDisabled()) 
					{
						AlarmDescriptor almDesc = alFact.removeAlarm(status);
						if (almDesc != null) 
						{
							oldDescList.add(almDesc);
						}
					} 
					else 
					{
						boolean isUnknown = status.getStatusState().equals(StatusState.LEVEL_UNKNOWN);
						// On this hardware without high-memory mode, statuses at LEVEL_UNKNOWN
						// create no alarm.
						if(!IS_FR7_EXP || Boolean.getBoolean("com.briberia.executive.highMemory") || !isUnknown)
						{
							// Read before createAlarm, so it gives the state before this call and
							// decides whether the descriptor counts as new.
							boolean isRegistered = alFact.isRegistred(status);
							Alarm alm = alFact.createAlarm(status);
							if (alm != null) 
							{
								if(!isRegistered)
								{
									newDescList.add(alm.getDescriptor());
								}
								alList.add(alm);
								if(log.isDebugEnabled())
								{
									log.debug("registerAlarms - AlarmFactory added alarm for " + status);
								}
		
							} 
							else 
							{
								if(log.isDebugEnabled())
								{
									log.debug("registerAlarms - AlarmFactory unable to create alarm for " + status);
								}
							}
						}
					}
				}
			} 
			catch (Exception ex) 
			{
				log.error("registerAlarms - Error processing alarms", ex);
			}
		}
		// New descriptors are stamped now-1 and removals now, so additions come before removals in
		// time.
		long now = System.currentTimeMillis();
		if (!newDescList.isEmpty()) 
		{
			gsm.addAlarmDescriptors(newDescList.toArray(new AlarmDescriptor[newDescList.size()]), this, now-1);
		}
		if (!alList.isEmpty()) 
		{
			Alarm[] alarms = alList.toArray(new Alarm[alList.size()]);
			try	
			{
				// A dispatch failure only logs a warning, and the removal step below still runs.
				gsm.dispatchAlarms(alarms, this);
			} 
			catch (Exception aex) 
			{
				log.warn("registerAlarms - Exception from GSM " + aex.getMessage());
			}
			if(log.isDebugEnabled())
			{
				StringBuffer str = new StringBuffer("DISPATCHING "+alarms.length+" ALARMS:\n");
				for(Alarm al : alarms)
				{
					str.append("uri="+al.getDescriptor().getURI().toString() + "; ");
					str.append("state="+al.getState() + "; ");
					str.append("timestamp="+al.getTimestamp() + "\n");	
				}		
				log.debug(str.toString());
			}
		}
		if (!oldDescList.isEmpty()) 
		{
			//One timestamp is lost however there is no other way to remove multiple descriptors at correct timestamp.
			gsm.removeAlarmDescriptors(oldDescList.toArray(new AlarmDescriptor[oldDescList.size()]), this, now);
		}
	} 
	
    /**
     * Auxiliary class used to register on slot creation and removal events.
     */
    private class CardPresentListener implements DataListener 
    {
        public synchronized void handle(final Data theData, Object arg) 
        {
            //Slot creation event
        	final Slot slot = (Slot) theData;
            // The listener's monitor makes the check and the add a single step, so two events for
            // one slot cannot both start a registration.
            if (slot.isCardPresent() && !registeredCard.contains(slot.getURI().toString())) 
            {
                registeredCard.add(slot.getURI().toString());
				// Statuses are collected on the event thread, and the GSM work runs on a separate
				// thread.
				final List<Data> allStatusData = getAllStatus(slot);
                Runnable r = new Runnable()
                {
					public void run() {
						try {
		                    List<Data> dataList = new ArrayList<Data>();
		                    int i = 0;
		                    log.info("Registering " + allStatusData.size() + " alarm descriptors for card : " + slot.getFriendlyName());
			                for (Data data : allStatusData) 
			                {
			                	dataList.add(data);
			                	i++;
			                	// Batches hold 50 entries with a 10 ms pause after each; 120
			                	// statuses give two batches of 50 and a last call with 20, while
			                	// exactly 100 leaves an empty final call that sends nothing.
			                	if (i%50 == 0)
			                	{
			    					registerAlarms(dataList.toArray(new Data[0]));
			    					dataList.clear();
			    					i=0;
			                		Thread.sleep(10);
			                	}
			                }
							registerAlarms(dataList.toArray(new Data[0]));
	                	} catch (Exception ex) {
	                		log.error(ex);
	                	}
					}   	
                };
        		Thread t = new Thread(r, "EmbeddedDAQPluginLowPriorityBinding for slot "+slot.getHardSlotId());
        		// Minimum priority keeps card registration behind the queue thread and other work.
        		t.setPriority(Thread.MIN_PRIORITY);
        		t.start();
            }
        }

		/**
		 * Lost slot data is ignored.
		 */
		public void handleDataLoss(Data theLostData) {}
    }
	
	/**
	 * Thread that takes queued data arrays and registers their alarms.
	 *
	 */
	private class QueueConsumer extends Thread {
		private final LinkedBlockingQueue<Data[]> dataQ;
	
		public QueueConsumer(LinkedBlockingQueue<Data[]> q) {
			dataQ = q;
			setName("EmbeddedDAQPlugin Queue Thread");
		}
		
		public void run() {
			Data[] data = null;
			Thread thisThread = Thread.currentThread();
	
			try {
				// take blocks while the queue is empty; an interrupt ends the loop and the thread.
				while (thisThread == qConsume) {
					data = dataQ.take();
					try {
						registerAlarms(data);
					} catch (RuntimeException rex) {
						log.error("QueueConsumer - Error registering alarms", rex);
					}
					timestamp = System.currentTimeMillis();
					
					// Measured after processing, so it records the backlog left waiting, not the
					// peak during the call.
					int siz = dataQ.size();
					if (siz > highWaterMark) highWaterMark = siz;					
				}
			} catch (InterruptedException ex) {
				log.error(ex);
			}
		
		}
	}
	
	public List<Data> getAllStatus(Slot slot) 
	{
		// Card-level statuses come first, then each entity's statuses in depth-first order.
		List<Data> allStatusData = new Vector<Data>();
		Collection<Data> status = slot.getCard().getStatusCollection() ;
		allStatusData.addAll(status);
		Entity[] entities = slot.getCard().getEntityDataArray();
		for (Entity entity : entities)
		{
			allStatusData = getStatusData(entity, allStatusData);
		}
		return allStatusData;
	}

	
	public List<Data> getStatusData(Entity entity, List<Data> allStatusData) 
	{
		// Only probing entities contribute. A non-probing entity and all its sub-entities are
		// skipped, and the same list passed in is returned with the additions.
		if (entity instanceof ProbingData) 
		{
			ProbingData probing = (ProbingData)entity;
			//add status for current sub-entity
			Collection<Data> status = probing.getStatusCollection();
			allStatusData.addAll(status);
			Entity[] subEntities = probing.getSubEntityArray();
			for (Entity subEntity : subEntities)
			{
				allStatusData = getStatusData(subEntity, allStatusData);
			}
		}
		return allStatusData;
	}

	public AlarmConfigurationHandler getAlarmConfigHandler() {
		return this.alarmConfigHandler;
	}

	public Equipment getEquipment() {
		return this.equipment;
	}

	public Cluster getCluster() {
		return this.cluster;
	}

	public GSMAlarmFactory getAlarmFactory() {
		return alFact;
	}

	protected DAQBridge getDaq() {
		return daq;
	}

	public GSMServer getGsm() {
	    return gsm;
    }
}
