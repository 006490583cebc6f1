/*
 * Splits alarm activation and deactivation between two paths. Descriptors whose URI matches the
 * agent.9000 router input pattern are served by a RouterInputAlarmConsumer registered with the
 * InputManagerClient. All other descriptors are handed to AlarmActivationManager and then
 * forwarded to the GSMServer superclass. One RouterInputAlarmConsumer is kept per router URI in a
 * shared map and counted through its consumers, so the input manager destination is added with the
 * first consumer and removed with the last. After the superclass answers an activation, router
 * statuses are inserted back at their original descriptor positions.
 */
package com.briberia.adapter.gsmservice.core;

import com.briberia.adapter.gsmservice.RouterInputAlarmConsumer;
import com.briberia.adapter.gsmservice.core.activation.AlarmActivationManager;
import com.briberia.adapters.inputmanager.RouterSource;
import com.briberia.adapters.inputmanager.remote.InputManagerClient;
import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.common.Schedule;
import com.briberia.icontrol.gsm.server.core.GSMServer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LocalGsmServer extends GSMServer {
	static Logger logger = Logger.getLogger(LocalGsmServer.class);
	
	/**
	 * Holds one shared RouterInputAlarmConsumer per router URI, created and removed under a lock
	 * on this map by both activateAlarms and deactivateAlarms.
	 */
	private Map<URINode, RouterInputAlarmConsumer> routerInputAlarmConsumers;
	
	/**
	 * Also creates the router consumer map; activateAlarms and deactivateAlarms synchronize on it,
	 * so this must have run before either is called.
	 */
	protected void initGSMSchedulerDelegate() {
		this.schedulerDelegate = new KxGSMSchedulerDelegate(this,GSMServer.XMLDB_GSM);
		this.routerInputAlarmConsumers = new Hashtable<URINode, RouterInputAlarmConsumer>();
	}

    /**
     * Activates alarms, checking all the alarm descriptors for agent.9000 router alarm uris.
     * Router alarms are supervised separately through the input manager client,
     * while other alarms are activated through the super method.
     */
    @Override
    public AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] descriptors, Schedule schedule) {
    	// These are created lazily and stay null when descriptors is null or no router URI
    	// appears; that decides whether the result is rewritten and whether the superclass
    	// receives null.
    	List<AlarmDescriptor> alarmDescriptorList = null;
    	List<Integer> routerAlarmDescriptorIndexes = null;
    	Map<Integer,RouterInputAlarmConsumer> routerInputAlarmConsumersByIndex = null;
        if(descriptors != null) {
        	alarmDescriptorList = new ArrayList<AlarmDescriptor>();
            try {
                for(int i = 0; i < descriptors.length; i++) {
                    AlarmDescriptor desc = descriptors[i];
                    URINode uri = URITreeNode.create(desc.getURI());
                    if(uri != null) {
                        String uriString = uri.getURIString();
                        boolean isRouterUri = uriString.toString().matches("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");
                        if(isRouterUri) {
                            try {
                            	if (routerAlarmDescriptorIndexes == null) {
                            		routerAlarmDescriptorIndexes = new ArrayList<Integer>();
                            	}
                            	// The index is recorded even when consumer is null, so the router
                            	// descriptor still gets a status slot in the result.
                            	routerAlarmDescriptorIndexes.add(i);
                            	
	                        	if(consumer != null) {
	                        		// Only a newly created router consumer is registered with the
	                        		// input manager, and that call is made after leaving the lock;
	                        		// an existing one just gains this consumer.
	                        		boolean init = false;
	                        		RouterInputAlarmConsumer routerInputAlarmConsumer;
	                        		synchronized(routerInputAlarmConsumers) {
	                        			routerInputAlarmConsumer = routerInputAlarmConsumers.get(uri);
		                        		if(routerInputAlarmConsumer == null) {
		                        			routerInputAlarmConsumer = new RouterInputAlarmConsumer(this, consumer, desc);
		                        			routerInputAlarmConsumer.setRequestedRouterUri(uri.toString());
		                        			routerInputAlarmConsumers.put(uri,routerInputAlarmConsumer);
		                        			init = true;
		                        		} else {
		                        			routerInputAlarmConsumer.addConsumer(consumer);
		                        		}
	                        		}
	                        		if (init) {
	                        			InputManagerClient.getInstance().addDestination(routerInputAlarmConsumer);
	                        		}
	                            } 
	                        		
                            	// Looked up again so that, with a null consumer, an entry already
                            	// created by another subscriber still supplies the status for this
                            	// index.
                            	RouterInputAlarmConsumer routerInputAlarmConsumer;
                            	if ((routerInputAlarmConsumer = routerInputAlarmConsumers.get(uri)) != null) {
                            		if (routerInputAlarmConsumersByIndex == null) {
                            			routerInputAlarmConsumersByIndex = new HashMap<Integer,RouterInputAlarmConsumer>();
                            		}
                            		routerInputAlarmConsumersByIndex.put(i, routerInputAlarmConsumer);
                            	}
                            } catch (RouterSource.InvalidRouterURIException e) {
                            	logger.error("Invalid router uri.", e);
							}
                        } else {
                        	// Non-router descriptors go both to the activation plugs and to the
                        	// superclass call below.
                        	alarmDescriptorList.add(desc);
                        	if(consumer != null) {
                        		AlarmActivationManager.getInstance().activate(uri, consumer);
                        	}
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Unable to activate alarm.", e); 
            }
        }
        AlarmDescriptor[] updatedDescriptors = 
        	(alarmDescriptorList != null) ?
                alarmDescriptorList.toArray(new AlarmDescriptor[alarmDescriptorList.size()]) : null;
        
        if (logger.isDebugEnabled()) {
        	logger.debug("activateAlarms - activate consumer [" + consumer + "] on alarms " + alarmDescriptorList); 
        }
        
        AlarmProducer.SubscriptionResult result = super.activateAlarms(consumer, updatedDescriptors, schedule);
        // Router statuses are merged back at their indexes; a router descriptor without a router
        // consumer (a status query) gets the default status.
        if (routerAlarmDescriptorIndexes != null && result.currentStatus != null) {
        	List<Alarm> alarmResult = new ArrayList<Alarm>(Arrays.asList(result.currentStatus));
        	// Indexes are ascending, so inserting each at its own index rebuilds the original
        	// order: for descriptors [A, R, B] with R a router URI, the superclass sees [A, B]; if
        	// it returns [sA, sB], inserting at 1 gives [sA, sR, sB].
        	for (int index : routerAlarmDescriptorIndexes) {
        		Alarm alarm;
        		if (routerInputAlarmConsumersByIndex != null && routerInputAlarmConsumersByIndex.containsKey(index)) {
	        		// The first status of the shared router consumer stands for this descriptor.
	        		alarm = routerInputAlarmConsumersByIndex.get(index).getStatuses()[0];
        		} else {
        			long timestamp = System.currentTimeMillis();
        			alarm = new AlarmImpl(descriptors[index], (byte) 40, (byte) -4, timestamp);
        			alarm.setGSMTimestamp(timestamp);
        		}
        		alarmResult.add(index, alarm);
        	}
            result.currentStatus = alarmResult.toArray(new Alarm[alarmResult.size()]);
        }
        logger.info("Result.currentStatus: " + Arrays.toString(result.currentStatus));
        
        return result;
    }

	/**
	 * Mirrors activateAlarms without a status result. Router URIs drop the consumer from the
	 * shared RouterInputAlarmConsumer, and when no consumer remains the destination is removed
	 * from the input manager and the map entry is dropped. Other URIs are deactivated in the
	 * activation plugs and forwarded to the superclass.
	 */
	@Override
	public void deactivateAlarms(AlarmConsumer consumer,
			AlarmDescriptor[] descriptors) {
		List<AlarmDescriptor> alarmDescriptorList = null;
        if(descriptors != null) { 
        	alarmDescriptorList = new ArrayList<AlarmDescriptor>();
            try {
                // With a null consumer nothing is deactivated here, and the superclass receives an
                // empty array rather than null.
                if(consumer != null) {
                	for (AlarmDescriptor desc : descriptors) {
                        URINode uri = URITreeNode.create(desc.getURI());
                        if (uri != null) {
	                        String uriString = uri.getURIString();
	                        boolean isRouterUri = uriString.toString().matches("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");
	                        if(isRouterUri) {
	                            synchronized(routerInputAlarmConsumers) {
	                            RouterInputAlarmConsumer routerInputAlarmConsumer = routerInputAlarmConsumers.get(uri);
	                            if(routerInputAlarmConsumer != null) {
	                                routerInputAlarmConsumer.removeConsumer(consumer);
	                                if(!routerInputAlarmConsumer.hasConsumer()) {
	                                    InputManagerClient.getInstance().removeDestination(routerInputAlarmConsumer);
	                                    routerInputAlarmConsumers.remove(uri);
	                                }
	                            }
	                            }
	                        } else {
	                        	alarmDescriptorList.add(desc);
	                        	AlarmActivationManager.getInstance().deactivate(uri, consumer);
	                        }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to deactivate alarm.", e); 
            }
        }
        AlarmDescriptor[] updatedDescriptors = 
        	(alarmDescriptorList != null) ?
                alarmDescriptorList.toArray(new AlarmDescriptor[alarmDescriptorList.size()]) : null;
        
        if (logger.isDebugEnabled()) {
        	logger.debug("deactivateAlarms - de-activate consumer [" + consumer + "] on alarms " + alarmDescriptorList); 
        }
        
		super.deactivateAlarms(consumer, updatedDescriptors);
	}
	
	/**
	 * Creates a KxPluginHandle through reflection when that class is available,
	 * falling back to a plain PluginHandle otherwise.
	 */
	protected PluginHandle createPluginHandle(String className, String ID, String description) {
    		PluginHandle handle;
    		Class<?> clazz;
    		Constructor<?> constructor;
    		
    		try {
                // Any failure here, whether a missing class, a missing (String, String, String)
                // constructor or a constructor exception, is caught below and yields a plain
                // PluginHandle with the same arguments.
                clazz = Class.forName("com.briberia.adapter.gsmplugin.common.KxPluginHandle");
                constructor = clazz.getConstructor(new Class[] {String.class, String.class, String.class});
                handle = (PluginHandle) constructor.newInstance(new Object[] {className, ID, description});
            } catch (Exception e) {
            	logger.error("createPluginHandle - unable to create KxPluginHandle", e);
                handle = new PluginHandle(className, ID, description);
            }
    		return handle;
	}
}
