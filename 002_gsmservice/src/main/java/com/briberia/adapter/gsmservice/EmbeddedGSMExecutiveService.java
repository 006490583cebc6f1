package com.briberia.adapter.gsmservice;

import com.briberia.commons.lang.Serviceable;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.store.StoreFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Initializes the store and GSM server when constructed. On start, it instantiates the provider or
 * consumer plugins named in the arguments.
 */
public class EmbeddedGSMExecutiveService implements Serviceable
{
  // Fields
  
  //log repository
  private static final Logger log = Logger.getLogger(EmbeddedGSMExecutiveService.class);
  /**
   * Static, but set by every constructor call. The constructor must run before start, which reads
   * it.
   */
  private static GSMServer gsmServer = null;

  /////////////////////////////////////////////////////
  //constructor
  
  public EmbeddedGSMExecutiveService()
  {
    //initialize the StoreFactory
  	StoreFactory.getStoreInstance();

  	//start/initialize the gsmServer
  	gsmServer = GSMServerFactory.getInstance().getGSMServer();  	
  }
  
  //////////////////////////////////////////////////////////
  //Serviceable implementation
  
	public void start(String[] args)
	{
		if (log.isInfoEnabled())
			log.info("Starting "+this.getClass().getName());
		
		if((args==null) || (args.length < 1)){
			log.warn("No arguments in start!");
		} else {
			if (log.isInfoEnabled())
			for (int i = 0; i < args.length; i++)
				log.info("Arg " + i +"=" + args[i]);				
		}
		
		//instantiate the plugins
		instanciateEmbeddedPlugins(args);
		
	}
	
	
	public void reload(String[] args)
	{
		//nothing to do for now
	}
	
	/**
	 * This should do nothing for now
	 */
	public void stop()
	{
	}

	
	/////////////////////////////////////////////////////////////
	// private methods
	
	/**
	 * this methode will instanciate the plugins that are sepecified in the arg to this main
	 * @param plugins
	 * 
	 * return void
	 */
	private void instanciateEmbeddedPlugins(String[] plugins) {

	  //initialize some usefull variable
	  PluginDescriptor[] pluginDescriptors = gsmServer.getAlarmProviderPluginDescriptors();
	  // Names that match no provider are tried again as consumers, only after all providers and
	  // the DAQ plugin have been instantiated.
	  List<String> consumerPluginList = new ArrayList<String>();
		  
	  //search plug-in to instantiate
		// Instantiate all alarms present in the list	
		for(String plugin: plugins)
		{
			PluginDescriptor pluginDescriptor = null;
			
			//search this plugin descriptor in the list
			for(PluginDescriptor pd : pluginDescriptors){								
				String clazz = pd.getClassName();
				// Suffix match: "DAQPlugin" matches any class name ending in it, and the first
				// matching descriptor in array order wins.
				if (clazz.endsWith(plugin)){
					pluginDescriptor = pd;
					break;			
				}
			}
			
			//if we find a the descriptor, instanciate
			if(pluginDescriptor!=null){
				if (log.isInfoEnabled()) 
					log.info("Instantiating "+pluginDescriptor); 
				gsmServer.instantiatePlugin(pluginDescriptor);
			}
			else{
				log.info("Cannot instantiate the plugin ["+plugin+"] as a provider plugin, will try as a consumer plugin");
				consumerPluginList.add(plugin);
			}
		}
    
    //instantiate the embedded DAQ plugin if present
    for(PluginDescriptor pluginDescriptor : pluginDescriptors){
      // The embedded DAQ plugin is instantiated whenever its descriptor exists, whether or not it
      // was named in the arguments.
      String clazz = pluginDescriptor.getClassName();
      if (clazz.equals("com.briberia.adapter.gsmplugin.daq.EmbeddedDAQPlugin")) {
        if (log.isInfoEnabled()) 
          log.info("Instantiating "+pluginDescriptor);
        gsmServer.instantiatePlugin(pluginDescriptor);
      }
    }
    
    //search consumer plugins       
		for(String plugin: consumerPluginList){			
			PluginDescriptor pd = null;
			// Consumer descriptors are fetched again on every pass and replace the provider array
			// in pluginDescriptors.
			pluginDescriptors = gsmServer.getAlarmConsumerPluginDescriptors();		
			
			for(PluginDescriptor pd2 : pluginDescriptors){
				String clazz = pd2.getClassName();
				if (clazz.endsWith(plugin)){
					pd = pd2;
					break;
				}			
			}
			
			if (pd!=null){	
				if (log.isInfoEnabled()) 
					log.info("Instantiating "+plugin); 
				gsmServer.instantiatePlugin(pd);	
			}
			else{
		    // A name that matches neither a provider nor a consumer is only logged.
		    log.info("Cannot instantiate the plugin as a consumer plugin"+plugin);
			}
		}
	}
}
