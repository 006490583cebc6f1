/*
 * Receives alarms through the AlarmDispatcherMBean calls and forwards them to head connections on
 * the local frame, keeping a per-uri cache so newly initialized connections can be brought up to
 * date. Every public dispatch overload wraps its arguments in an inner Alarm that records which
 * overload created it, then funnels into the private dispatch(Alarm). That method caches the alarm
 * unless its status is one of two excluded values, then walks the HeadsManager connection
 * collection and sends to the first local connection of each slot number. initHeadConnection
 * replays the cache to one connection, while clearAlarms and unregister drop cached entries whose
 * uri starts with a given prefix. The cache is a synchronized map, and loops over all its entries
 * also hold its lock.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.monako.generic.alarms.AlarmDispatcher;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton in charge of dispatching alarms to the local head connections.
 * Cached alarms are sent to a head connection when it is initialized.
 * <p/>
 * Each time an alarm is received, this dispatcher sends it once per local slot.
 */
public class VroomAlarmDispatcher implements AlarmDispatcherMBean {
	
	private final static Log log = LogFactory.getLog(VroomAlarmDispatcher.class);

    
    /**
     * Created eagerly at class load; the private constructor does nothing, so creating the
     * instance cannot fail.
     */
    private static final VroomAlarmDispatcher fINSTANCE = new VroomAlarmDispatcher();

    public static final VroomAlarmDispatcher getInstance() {
        return fINSTANCE;
    }
    
    /**
     * list of alarms
     */
    private final Map<String, Alarm> alarms 
            = Collections.synchronizedMap(new HashMap<String, Alarm>());

    /**
     * VroomAlarmDispatcher singleton constructor
     */
    private VroomAlarmDispatcher() {
    }

    /**
     * Replays every cached alarm to this one connection, each through the same dispatch form it
     * first arrived with. Nothing is sent when the connection's layer head is not on the local
     * frame. There is no slot deduplication here, because only one connection is involved.
     */
    public void initHeadConnection(HeadConnection headConnection) {
        if (log.isInfoEnabled()) {
            log.info("Sending cached alarms to head " + headConnection.getLayerHead().getHeadNumber() 
            		+ " slot " + headConnection.getLayerHead().getSlotNumber());
        }
        
        // Iterating the values of a Collections.synchronizedMap requires holding the map's own
        // lock; without it, a concurrent put from dispatch could make the loop throw
        // ConcurrentModificationException.
        synchronized (alarms) {
            for (Alarm alarm : alarms.values()) {
                if (headConnection.getLayerHead().isLocalFrame()) { // only send to local head connections
                    alarm.send(headConnection);
                }
            }
        }
    }
    
    /**
     * Removes cached alarms whose uri begins with baseURI, so they are no longer replayed to
     * connections initialized later; alarms already delivered are not retracted by this method.
     */
    public void clearAlarms(String baseURI) {
        if (log.isInfoEnabled()) {
            log.info("Clearing alarms starting by '" + baseURI + "'");
        }
        
        synchronized(alarms) {
            Iterator<String> itr = alarms.keySet().iterator();
            // Removing through the key-set iterator deletes the entry from the underlying map and
            // is the only kind of removal allowed during the iteration.
            while (itr.hasNext()) {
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
       // Only this overload carries name, path and device fields; it builds an ALARM_TEXT_STATE
       // alarm, the same type the three-argument form produces.
       dispatch(new Alarm(uri, status, message, name, path, deviceClass, deviceURI, type));
   }

    /**
     * dispatches the alarm to the local {@link HeadConnection}s.
     * 
     * @see com.briberia.monako.generic.alarms.AlarmDispatcher#dispatch(java.lang.String, int, java.lang.String)
     */
    public void dispatch(String uri, int status, String message) {
        // Builds an ALARM_TEXT_STATE alarm with no name, path or device data, so send later passes
        // nulls and an alarm type of 0 through the eight-argument dispatch.
        dispatch(new Alarm(uri, status, message));
    }

    /**
     * @see com.briberia.monako.generic.alarms.AlarmDispatcher#dispatch(java.lang.String, int)
     */
    public void dispatch(String uri, int status) {
        // Status-only alarm; send replays it through the two-argument (uri, status) dispatch.
        dispatch(new Alarm(uri, status));
    }
    /**
     * @see com.briberia.monako.generic.alarms.AlarmDispatcher#dispatch(java.lang.String, java.lang.String)
     */
    public void dispatch(String uri, String message) {
        // Text-only alarm; its status stays 0, which is neither excluded value, so it is always
        // cached.
        dispatch(new Alarm(uri, message));
    }

    /*
     * Alarms with status 0x00ff0000 or 0x0000ff00 are not kept in the cache;
     * the alarm is sent once per local slot.
     */
    private void dispatch(Alarm alarm) {

            // The cache holds one alarm per uri, so a later alarm for the same uri replaces the
            // earlier one whatever its form. Alarms with either of these two status values are
            // sent but not stored, and any earlier entry for that uri stays cached.
            if ((alarm.status != 0x00ff0000) && (alarm.status != 0x0000ff00)) {
                alarms.put(alarm.uri, alarm);
            }

        if (log.isInfoEnabled()) {
            log.info("VroomServer got alarm " + alarm.toString());
        }
        // Locking on the collection returned by HeadsManager keeps any code that locks on the same
        // object from changing it during the loop.
        Collection<HeadConnection> headConnections = HeadsManager.getInstance().getHeadConnections();
        synchronized (headConnections) {
            // Several local connections can share a slot number, and only the first one met
            // receives the alarm. For example, connections on slots 1, 1 and 2 produce two sends:
            // to the first slot-1 connection and to the slot-2 connection.
            List<Integer> notifiedLocalSlots = new ArrayList<Integer>();
            for (HeadConnection headConnection : headConnections) {
                if (headConnection.getLayerHead().isLocalFrame()) { // only send to local head connections
                    Integer slotNumber = headConnection.getLayerHead().getSlotNumber();
                    if (notifiedLocalSlots.contains(slotNumber)) {
                        continue;
                    }
                    alarm.send(headConnection);
                    notifiedLocalSlots.add(slotNumber);
                }
            }
        }
    }

    /**
     * Snapshot of one incoming alarm plus a type tag, letting send replay it later through the
     * same overload on another dispatcher.
     */
    private class Alarm {

        /**
         * ALARM_TEXT_STATE is set by both the three-argument and the eight-argument constructors.
         */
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
         * Forwards the alarm to the connection's own AlarmDispatcher; if type matches no case, the
         * switch sends nothing.
         */
        public void send(HeadConnection head) {
            if (log.isDebugEnabled()) {
                log.debug("Sending " + this.toString() 
                        + " to head " + head.getLayerHead().getHeadNumber() + " slot " + head.getLayerHead().getSlotNumber());
            }
            
            AlarmDispatcher dispatcher = head.getAlarmDispatcher();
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

        /**
         * Used only in log messages; name, path and device fields are left out of the text.
         */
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
     * Drops cached alarms under baseURI, then asks the dispatcher of every local connection to
     * unregister the same prefix; unlike dispatch, this reaches every local connection, not one
     * per slot.
     */
    public void unregister(String baseURI) {
        clearAlarms(baseURI);
        
        Collection<HeadConnection> headConnections = HeadsManager.getInstance().getHeadConnections();
        synchronized (headConnections) {
            for (HeadConnection headConnection : headConnections) {
                if (headConnection.getLayerHead().isLocalFrame()) { // only send to local head connections
                    headConnection.getAlarmDispatcher().unregister(baseURI);
                }
            }
        }
    }

    /**
     * The array is handed unchanged to one local connection per slot, with the same slot
     * deduplication as dispatch(Alarm). Nothing is cached, so these alarms are not replayed by
     * initHeadConnection.
     */
    @Override
    public void dispatchAlarms(com.briberia.icontrol.gsm.common.Alarm[] signal) {    	
        
    	if (log.isInfoEnabled()) {
            log.info("VroomServer got alarm " + signal.toString());
        }
        Collection<HeadConnection> headConnections = HeadsManager.getInstance().getHeadConnections();
        synchronized (headConnections) {
            List<Integer> notifiedLocalSlots = new ArrayList<Integer>();
            for (HeadConnection headConnection : headConnections) {
                if (headConnection.getLayerHead().isLocalFrame()) { // only send to local head connections
                    Integer slotNumber = headConnection.getLayerHead().getSlotNumber();
                    if (notifiedLocalSlots.contains(slotNumber)) {
                        continue;
                    }
                    headConnection.getAlarmDispatcher().dispatchAlarms(signal);
                    notifiedLocalSlots.add(slotNumber);
                }
            }
     	}
    }

    public void poke() {
    }

}
