/*
 * Takes the same alarm calls as the head-connection dispatcher, but forwards every alarm to one
 * QueuedAlarmDispatcher that targets the JMX server of the local frame. The constructor gets the
 * frame's local address from FrameExecutive and builds the JMX service URL from it.
 * getAlarmDispatcher creates and starts that queue on first use and returns the same instance
 * afterwards. Each dispatch overload wraps its arguments in an inner Alarm, caches it by uri
 * unless its status is one of two excluded values, and sends it to the queue. unregister and
 * clearAlarms remove cached alarms by uri prefix.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.gsmplugin.jmx.JMXAlarmProviderPlugin;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;
import com.briberia.monako.generic.alarms.AlarmDispatcher;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.alarms.QueuedAlarmDispatcher;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VroomHeadlessAlarmDispatcher implements AlarmDispatcherMBean {
	
	private final static Log log = LogFactory.getLog(VroomHeadlessAlarmDispatcher.class);

    
    /**
     * Built during class initialization; the constructor catches and logs its own failures, so
     * loading the class still succeeds when the address or URL cannot be obtained.
     */
    private static final VroomHeadlessAlarmDispatcher fINSTANCE = new VroomHeadlessAlarmDispatcher();

    public static final VroomHeadlessAlarmDispatcher getInstance() {
        return fINSTANCE;
    }
    
    /**
     * list of alarms
     */
    private final Map<String, Alarm> alarms 
            = Collections.synchronizedMap(new HashMap<String, Alarm>());
    
    // eventual started delivery queue. null prior first handler request
    private QueuedAlarmDispatcher alarmDispatcher;
    
    
    /**
     * Set once by the constructor and read when the queue is first created; either stays null if
     * its lookup fails.
     */
    private JMXServiceURL url = null;
    private InetAddress address = null;

    /**
     * Port written after the local host address in the JMX URL.
     */
    private static final String VM_PORT_NUMBER = "8084";
    
    /**
     * VroomHeadlessAlarmDispatcher singleton constructor
     */
    private VroomHeadlessAlarmDispatcher() {
    	// The address must be assigned first, because getJMXURL builds the URL from it.
    	try{
    		address = FrameExecutive.getInstance().getLocalInetAddress();
    		url = new JMXServiceURL(getJMXURL());
    	} catch (MalformedURLException mue) {
        	log.fatal("Invalid JMX server url", mue);
        	
        } catch (ExecutiveException e) {
			log.fatal("Error getting frame executive instance.", e);
		}
    }
    
    private String getJMXURL() {
    	String proto = new String("service:jmx:rmi:///jndi/rmi://%/jmxrmi");

        // Check for the % substitution character.
        String[] parts = proto.split("%", 2);
        // split with limit 2 gives exactly two parts whenever at least one % is present, so this
        // branch is taken only when the template has no %.
        if (parts.length != 2) {
            log.error("invalid value for com.briberia.adapters.vroom.jmxurlhead system property."
                + " No % substitution character found");
            return null;
        }

        // Substitute the local frame address and port.
        String urls = parts[0] + address.getHostAddress() + ":" + VM_PORT_NUMBER + parts[1];
        log.info("using: " + urls);
        return( urls );
    }
   
    /**
     * Synchronized lazy creation: the first call builds the queue from the URL, the JMX alarm
     * provider plugin's MBean name and a label made from the local address, then starts it.
     * Concurrent first calls therefore cannot start two queues, and later calls return the same
     * started instance.
     */
    public synchronized AlarmDispatcher getAlarmDispatcher() {
        if (alarmDispatcher == null) {
        	alarmDispatcher = new QueuedAlarmDispatcher(
                    url, JMXAlarmProviderPlugin.MBEAN_NAME, "GSM " + address);
        	alarmDispatcher.start();
        }
        return alarmDispatcher;
    }
    
    /**
     * Removes cached alarms whose uri starts with baseURI; the queue itself is not informed, and
     * unregister handles that.
     */
    public void clearAlarms(String baseURI) {
        if (log.isInfoEnabled()) {
            log.info("Clearing alarms starting by '" + baseURI + "'");
        }
        
        synchronized(alarms) {
            Iterator<String> itr = alarms.keySet().iterator();
            while (itr.hasNext()) {
                // Removing through the iterator, while holding the map's lock, is the allowed way
                // to delete entries during the iteration.
                if (itr.next().startsWith(baseURI)) {
                    itr.remove();
                }
            }
        }

    }
    
    /*
    * using custom type for alarm type
    * This method allow dispatching of alarms which have a name, a text, a uri and a status.
    */
   public void dispatch(String uri, String name, int status, String message, String[] path, String deviceClass,
			    	String deviceURI, int type) {
       // Only this overload carries name, path and device fields; it still builds an
       // ALARM_TEXT_STATE alarm.
       dispatch(new Alarm(uri, status, message, name, path, deviceClass, deviceURI, type));
   }

    /**
     * dispatches the alarm to the queued alarm dispatcher.
     * 
     * @see com.briberia.monako.generic.alarms.AlarmDispatcher#dispatch(java.lang.String, int, java.lang.String)
     */
    public void dispatch(String uri, int status, String message) {
        dispatch(new Alarm(uri, status, message));
    }

    /**
     * @see com.briberia.monako.generic.alarms.AlarmDispatcher#dispatch(java.lang.String, int)
     */
    public void dispatch(String uri, int status) {
        dispatch(new Alarm(uri, status));
    }
    /**
     * @see com.briberia.monako.generic.alarms.AlarmDispatcher#dispatch(java.lang.String, java.lang.String)
     */
    public void dispatch(String uri, String message) {
        dispatch(new Alarm(uri, message));
    }

    /*
     * Alarms with status 0x00ff0000 or 0x0000ff00 are not kept in the cache.
     */
    private void dispatch(Alarm alarm) {

            // One cached alarm per uri, and the latest one wins. Alarms with either of these two
            // status values are sent but not stored, and an earlier entry for the same uri stays
            // cached.
            if ((alarm.status != 0x00ff0000) && (alarm.status != 0x0000ff00)) {
                alarms.put(alarm.uri, alarm);
            }

        if (log.isInfoEnabled()) {
            log.info("VroomServer got alarm " + alarm.toString());
        }
          
        // Every alarm, cached or not, goes to the queue, which is created here if this is the
        // first use.
        alarm.send(getAlarmDispatcher());
    }

    /**
     * Records which dispatch overload created the alarm, so send can call the matching overload on
     * the queue.
     */
    private class Alarm {

        private static final int ALARM_TEXT_STATE = 1;
        private static final int ALARM_STATE = 2;
        private static final int ALARM_TEXT = 3;

        private int type;
        private String uri;
        private int status;
        private String text;
        private String name;
        private String[] path;
        private String deviceClass;
        private String deviceURI;
        private int alarmType;

        public Alarm(String uri, int status, String text, String source, String[] path, String deviceClass, String deviceURI, int alarmType) {
            type = ALARM_TEXT_STATE;
            this.uri = uri;
            this.status = status;
            this.text = text;
            this.name = source;
            this.deviceClass = deviceClass;
            this.deviceURI = deviceURI;
            this.path = path;
            this.alarmType = alarmType;
        }

        public Alarm(String uri, int status, String text) {
            type = ALARM_TEXT_STATE;
            this.uri = uri;
            this.status = status;
            this.text = text;
        }

        public Alarm(String uri, String text) {
            type = ALARM_TEXT;
            this.uri = uri;
            this.text = text;
        }

        public Alarm(String uri, int status) {
            type = ALARM_STATE;
            this.uri = uri;
            this.status = status;
        }

        /**
         * Replays through the dispatcher overload that matches type; if type matches no case,
         * nothing is sent.
         */
        public void send(AlarmDispatcher dispatcher) {
            if (log.isDebugEnabled()) {
                log.debug("Sending " + this.toString() 
                        + " to Alarm Dispatcher " + dispatcher);
            }
            
            switch (type) {
                case ALARM_TEXT_STATE:
                    dispatcher.dispatch(uri, name, status, text, path, deviceClass, deviceURI, alarmType);
                    break;
                case ALARM_STATE:
                    dispatcher.dispatch(uri, status);
                    break;
                case ALARM_TEXT:
                    dispatcher.dispatch(uri, text);
                    break;
            }
        }

        public String toString() {
            String str = null;

            switch (type) {
                case ALARM_TEXT_STATE:
                    str = uri + ": '" + text + "' (" + status + ")";
                    break;

                case ALARM_STATE:
                    str = uri + ": " + status;
                    break;

                case ALARM_TEXT:
                    str = uri + ": " + text;
                    break;

                default:
                    str = "UNKNOWN TYPE";
                    break;
            }

            return (str);
        }
    } // internal class Alarm


    /**
     * Removes cached alarms under the prefix, then forwards the unregister to the queue, creating
     * the queue if nothing has been dispatched yet.
     */
    public void unregister(String baseURI) {
        clearAlarms(baseURI);
        getAlarmDispatcher().unregister(baseURI);        
    }

    /**
     * The batch goes straight to the queue without touching the cache.
     */
    @Override
    public void dispatchAlarms(com.briberia.icontrol.gsm.common.Alarm[] signal) {    	
    	 if (log.isInfoEnabled()) {
             log.info("VroomServer got alarm " + signal.toString());
         }
         getAlarmDispatcher().dispatchAlarms(signal);
     }

    public void poke() {
    }

}
