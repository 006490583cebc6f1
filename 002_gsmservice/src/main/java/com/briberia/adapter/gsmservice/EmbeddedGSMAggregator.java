package com.briberia.adapter.gsmservice;

import com.briberia.adapters.generic.AlarmFactory;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.GSMAggregator;
import com.briberia.icontrol.gsm.common.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Alarm activations for a consumer are kept as GSMSelector objects, keyed first by consumer and
 * then by descriptor. Dispatch goes both to the superclass sessions and to the local GSM server.
 * The constructor also registers this object as a JMX MBean.
 */
public class EmbeddedGSMAggregator extends GSMAggregator implements EmbeddedGSMAggregatorMBean {

	/**
	 * <code>default logger</code>.
	 */
	private static final Log log = LogFactory.getLog(EmbeddedGSMAggregator.class);
  
  /**
   * The alarm consumer map for managing the consumers 
   * this consumer map maps an AlarmConsumer to a map of 
   * selector map (key : alarmDescriptor, value : selector)
   */
  private Map consumerMap = new HashMap();

	/**
   * set me up
   */
  public EmbeddedGSMAggregator() {
    // A registration failure is only logged, so the aggregator still works, just without its MBean
    // view.
    try {
      MBeanUtils.registerMBean(this,MBEAN_NAME,EmbeddedGSMAggregatorMBean.class);
    } catch (Exception e) {
      log.error("Cannot register EmbeddedGSMAggregatorMBean",e);
    }
    log.info("EmbeddedGSMAggregator constructed");
    // Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
    // unset or any other value gives the warning.
    if(!Boolean.getBoolean("com.briberia.icontrol.gsm.common.GSMAggregator.externalDiscovery")) {
      log.warn("Current embedded aggregator does not use an external GSM discovery service - it is OK if not required");
    }
  }
  
  /**
   * @see com.briberia.icontrol.gsm.common.GSMAggregator#activateAlarms(com.briberia.icontrol.gsm.common.AlarmConsumer, com.briberia.icontrol.gsm.common.AlarmDescriptor[], com.briberia.icontrol.gsm.common.Schedule)
   */
  public synchronized AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] sd, Schedule schedule) {
    // A null consumer means a one-off status lookup: nothing is added to consumerMap and no
    // selector is bound.
    if(consumer==null) {
      return getAlarmStatuses(sd);
    }  
    // create the selector map if not yet created.
    Map selectorMap   = null;
    selectorMap       = (Map)consumerMap.get(consumer);
    if(selectorMap==null) {
      selectorMap     = new HashMap();
      consumerMap.put(consumer,selectorMap);
    }
    AlarmProducer.SubscriptionResult sr = new AlarmProducer.SubscriptionResult();
    // currentStatus[x] always holds the result of binding sd[x], so callers can match results by
    // index.
    sr.currentStatus = new Alarm[sd.length];
    boolean DEBUG = log.isDebugEnabled();
    for(int x=0;x<sd.length;x++) {
      if(DEBUG) log.debug("Activating "+sd[x]);
      GSMSelector previous  = (GSMSelector)selectorMap.get(sd[x]);
      if(previous!=null) previous.unbind();
      GSMSelector selector  = new GSMSelector(sd[x],consumer);
      selectorMap.put(sd[x],selector); // worth noting that two alarm descriptors can't be binded two times per consumer
      sr.currentStatus[x] = selector.bind();      
    } 
    return sr;    
  }

  /**
   * @see com.briberia.icontrol.gsm.common.GSMAggregator#deactivateAlarms(com.briberia.icontrol.gsm.common.AlarmConsumer, com.briberia.icontrol.gsm.common.AlarmDescriptor[])
   */
  public synchronized void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] sd) {
    // nothing to do if this consumer has no selector map
    Map selectorMap   = null;
    selectorMap       = (Map)consumerMap.get(consumer);
    if(selectorMap==null) {
      return;
    }  
    boolean DEBUG = log.isDebugEnabled();
    for(int x=0;x<sd.length;x++) {
      if(DEBUG) log.debug("Deactivating "+sd[x]);
      GSMSelector selector = (GSMSelector)selectorMap.get(sd[x]);
      if(selector!=null) selector.unbind();
      selectorMap.remove(sd[x]);      
    }
    // The consumer entry is dropped once its last selector goes, so consumerMap only holds
    // consumers with at least one active descriptor.
    if(selectorMap.isEmpty()) {
      consumerMap.remove(consumer);
    } 
  }
  
  /**
   * Same as super.activate without the locking machinery
   * @param consumer the alarm consumer that is concerned by these changes
   * @param sd the alarms that are to be watched
   * @param schedule when to watch them
   * @return the current status of the alarms
   */
  AlarmProducer.SubscriptionResult superActivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] sd, Schedule schedule) {
    // Calls the superclass directly, never this class's synchronized override, so no selector is
    // created and this object's lock is not taken.
    return super.activateAlarms(consumer,sd,schedule);
  }
  
  /**
   * Same as super.deactivate without the locking machinery
   * @param consumer the alarm consumer that is concerned by these changes
   * @param sd the alarms that are to be no more watched
   */
  void superDeactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] sd) {
    // Calls the superclass directly and leaves consumerMap untouched.
    super.deactivateAlarms(consumer,sd);
  }
  
  //
  // dispatchAlarms (code pushing notifications)
  //

  /**
   * @see com.briberia.icontrol.gsm.common.GSMAggregator#dispatchAlarms(com.briberia.icontrol.gsm.common.Alarm[])
   */
  public void dispatchAlarms(Alarm[] signal) {
    // Local sessions are notified before the local engine; an exception in the first call stops
    // the second.
    super.dispatchAlarms(signal); // To local sessions
    GSMServerFactory.getInstance().getGSMServer().dispatchAlarms(signal); // To local engine
  }

  //
  // helpers to access alarm status
  //

  /**
   * get the current status of the alarm using a more efficient call for local alarms
   * @param sd the alarm descriptors of the alarms to be peeked
   * @return an array of Alarm object containing the current status of objects passed as sd, null for non existent objects
   */
  private AlarmProducer.SubscriptionResult getAlarmStatuses(final AlarmDescriptor[] sd) {

    AlarmProducer.SubscriptionResult returnResult = new AlarmProducer.SubscriptionResult();

    // if we have nothing, return an empty result
    if(sd==null) {
      log.warn("getAlarmsStatus - alarm descriptor array can't be null");
      return returnResult;
    }

    // Hashtable rejects null keys and values, so every status returned below must carry a non-null
    // descriptor.
    Map statusMap                                           = new Hashtable();
    Collection nonExistentAlarms                            = new ArrayList();

    // find out the local status
    AlarmProducer.SubscriptionResult localResult  = GSMServerFactory.getInstance().getGSMServer().activateAlarms(null,sd,null);
    for(int x=0;x<localResult.currentStatus.length;x++) {
      // Descriptors whose local state is -3 are collected and looked up again through the
      // superclass; all others keep their local status.
      if(localResult.currentStatus[x].getState()==-3) {
        nonExistentAlarms.add(localResult.currentStatus[x].getDescriptor());
      } else {
        statusMap.put(localResult.currentStatus[x].getDescriptor(),localResult.currentStatus[x]);
      }      
    }
    
    // push non existent alarms into a remote call
    if(!nonExistentAlarms.isEmpty()) {
      AlarmDescriptor[] nonExistentArray = new AlarmDescriptor[nonExistentAlarms.size()];
      nonExistentAlarms.toArray(nonExistentArray);
      // Only the leftover descriptors go to the superclass, so a descriptor the local server
      // answers is never asked twice.
      AlarmProducer.SubscriptionResult remoteResult               = super.activateAlarms(null,nonExistentArray,null);    
      for(int x=0;x<remoteResult.currentStatus.length;x++) {
        statusMap.put(remoteResult.currentStatus[x].getDescriptor(),remoteResult.currentStatus[x]);
      }
    }    

    // Results are matched back by descriptor, not by position, so the order of the local and
    // superclass answers doesn't matter. A descriptor that neither answers gives a null entry, and
    // repeated descriptors share one status.
    returnResult.currentStatus = new Alarm[sd.length];
    for(int x=0;x<sd.length;x++) {
      returnResult.currentStatus[x] = (Alarm)statusMap.get(sd[x]);
    }
    return returnResult;
  }
  
  /**
   * @see com.briberia.adapter.gsmservice.EmbeddedGSMAggregatorMBean#getStatus(java.lang.String)
   */
  public String getStatus(String uri) {
    AlarmFactory alarmFactory = new AlarmFactory();
    AlarmProducer.SubscriptionResult res = activateAlarms(null,new AlarmDescriptor[] {alarmFactory.newAlarmDescriptor(uri)},null);
    // String concatenation turns a null status into the text "null".
    return ""+res.currentStatus[0];
  }
  
  /**
   * @see com.briberia.adapter.gsmservice.EmbeddedGSMAggregatorMBean#getLocalStatus(java.lang.String)
   */
  public String getLocalStatus(String uri) {
    AlarmFactory alarmFactory = new AlarmFactory();
    // Asks only the local GSM server and skips the superclass lookup.
    AlarmProducer.SubscriptionResult res = GSMServerFactory.getInstance().getGSMServer().activateAlarms(null,new AlarmDescriptor[] {alarmFactory.newAlarmDescriptor(uri)},null);
    return ""+res.currentStatus[0];
  }
  
  /**
   * @see com.briberia.adapter.gsmservice.EmbeddedGSMAggregatorMBean#getRemoteStatus(java.lang.String)
   */
  public String getRemoteStatus(String uri) {
    AlarmFactory alarmFactory = new AlarmFactory();
    // Asks only the superclass and skips the local server.
    AlarmProducer.SubscriptionResult res = super.activateAlarms(null,new AlarmDescriptor[] {alarmFactory.newAlarmDescriptor(uri)},null);
    return ""+res.currentStatus[0];
  }

}
