/*
 * Keeps one JMX connection per assigned layer head, stored under a "frame/headId" key, and sends
 * calls from the management side out to those heads. A local head is grouped by slot and reached
 * at the address the frame executive gives for that slot. A remote head is handed to a per-frame
 * connector, which holds it until the remote executive MBean can supply an address. The first
 * getInstance call registers the singleton as an observer of FederationServer, and update then
 * rebuilds the connections of any head whose frame IP address has changed. Removal paths close
 * connections and tell listeners on pool threads.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.connection.HeadConnectionImpl;
import com.briberia.adapter.vroom.server.connection.HeadConnectionListener;
import com.briberia.common.util.ThreadPool;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.executive.FrameExecutive;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.generic.calibration.CalibrationDispatcherMBean;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HeadsManager extends NotificationBroadcasterSupport implements CalibrationDispatcherMBean, HeadsManagerMBean,
        Observer
{

    private static final Log log = LogFactory.getLog(HeadsManager.class);
    /**
     * Maps a local slot number to its assigned layer heads. addHead fills it, and nodeAdded and
     * nodeRemoved read it. An emptied set stays in the map; the map is only emptied by
     * removeAllHeads.
     */
    private Map<Integer, Set<HeadBean.LayerHead>> slotsHeadMapping = new HashMap<>();

    /**
     * The instance is built when the class loads, but init is deferred to the first getInstance
     * call so the observer is registered once.
     */
    private static HeadsManager fInstance = new HeadsManager();
    private static volatile boolean initialized = false;

    /**
     * A synchronized map guards single calls only, so every loop over values() here holds the
     * map's own lock.
     */
    private Map<String, HeadConnection> /* key: frameName + "/" + headId */ headConnections =
            Collections.synchronizedMap(new HashMap<String, HeadConnection>());
    /**
     * Holds one connector per remote frame. addHead creates it on first use, and update discards
     * it when that frame's IP address changes.
     */
    private Map<String, ExecutiveManagementConnector> /* key: frame name */ executiveConnectors =
            Collections.synchronizedMap(new HashMap<String, ExecutiveManagementConnector>());

    /**
     * Supplies the sequence number of each "Head Lost" notification and grows by one per
     * notifyHeadLost call.
     */
    private long notificationSequence = 0;

    /** Collection of HeadConnectionListener. */
    private final Set<HeadConnectionListener> headConnectionListeners = Collections
            .synchronizedSet(new HashSet<HeadConnectionListener>());

    /**
     * The method is synchronized and the flag is set before init, so later or concurrent callers
     * never register a second observer.
     */
    public static synchronized HeadsManager getInstance()
    {
        if (!initialized)
        {
            initialized = true;
            fInstance.init();
        }

        return fInstance;
    }

    private HeadsManager()
    {
    }

    private void init()
    {
        FederationServer.getInstance().addObserver(this);
    }

    public void addHeads(List<HeadBean> heads)
    {
        for (HeadBean headBean : heads)
        {
            addHead(headBean);
        }
    }

    public void addHead(HeadBean head)
    {
        log.debug("Adding head " + head.toString());
        for (HeadBean.LayerHead layerHead : head.listLayerHeads())
        {
            addHead(layerHead);
        }
    }

    /**
     * Skips unassigned layer heads. For the local frame, the head is recorded under its slot
     * before connecting, so nodeAdded can still connect it later when the executive has no address
     * yet.
     */
    public void addHead(HeadBean.LayerHead layerHead)
    {
        if (!layerHead.isAssigned())
        {
            return;
        }
        String frameName = layerHead.getFrameName();
        int slotNumber = layerHead.getSlotNumber();

        if (layerHead.isLocalFrame())
        {
            Set<HeadBean.LayerHead> slotHeads;
            // Only the get-or-create of the slot set is locked; the head is added to the set after
            // the lock is released.
            synchronized (slotsHeadMapping)
            {
                slotHeads = slotsHeadMapping.get(slotNumber);
                if (slotHeads == null)
                {
                    slotHeads = new HashSet<>();
                    slotsHeadMapping.put(slotNumber, slotHeads);
                    log.debug("Adding head, new in mapping");
                }
            }
            slotHeads.add(layerHead);
            InetAddress address = getFrameExecutive().getInetAddress(slotNumber);
            initHeadConnection(layerHead, address);
        }
        else
        {
            // For a remote frame, the connector is created only when the federation knows the
            // frame's IP; otherwise the head is dropped with a warning until a later addHead call.
            ExecutiveManagementConnector remoteExecConnector = executiveConnectors.get(frameName);
            if (remoteExecConnector == null)
            {
                /** Retrieves remote JVM IP address */
                String remoteExecAddress = FederationServer.getInstance().getFrameIP(frameName);
                if (remoteExecAddress != null)
                {
                    // Connects to the remote frame's IP on port "8086" and starts at once, so the
                    // remote executive MBean can be looked up.
                    remoteExecConnector = new ExecutiveManagementConnector(remoteExecAddress, "8086");
                    executiveConnectors.put(frameName, remoteExecConnector);
                }
                else
                {
                    log.warn("frameName: [" + frameName + "] unknown in federation.");
                }
            }
            if (remoteExecConnector != null)
            {
                // The connector remembers the head even when the remote MBean is not ready, so the
                // connection is opened later.
                remoteExecConnector.addHead(layerHead);
            }
        }
    }

    /**
     * @param address
     *            can be null. Then no head connection is initialized
     */
    private void initHeadConnection(HeadBean.LayerHead layerHead, InetAddress address)
    {
        // A null address leaves any existing connection untouched. Otherwise the existing
        // connection under the same key is closed and its proxies reset, and a new connection
        // replaces it, so each key has at most one live connection.
        String frameName = layerHead.getFrameName();
        int slotNumber = layerHead.getSlotNumber();
        int headNumber = layerHead.getHeadNumber();

        if (address == null)
        {
            log.warn("initHeadConnection for slot " + slotNumber + " in frame: " + frameName
                    + " with unknown InetAddress. Card is absent");
            return;
        }
        /** Initializes connection to the head */
        HeadConnection headConnection = getHeadConnection(frameName, slotNumber, headNumber);
        if (headConnection != null)
        {
            // Stop alarms, notifications and close JMX connection
            headConnection.closeEventConnection();
            headConnection.resetProxies();
            headConnection = null;
        }
        // The URL is built from the head's host address and its head number, which picks the port
        // in getJMXURL.
        String jmxurl = getJMXURL(address, headNumber);
        headConnection = new HeadConnectionImpl(layerHead, jmxurl, this);
        headConnection.setInetAddress(address);
        // Stores the frame IP from the federation; update later compares it with the current value
        // to find frames that moved.
        headConnection.setFrameIPAddress(FederationServer.getInstance().getFrameIP(frameName));
        log.info("connected to head's JMX, headNumber: " + headNumber + " slot: " + slotNumber + " URL: " + jmxurl);
        putHeadConnection(frameName, slotNumber, headNumber, headConnection);

        // Each new connection is also handed to the alarm dispatcher, so alarms follow the
        // replacement connection.
        VroomAlarmDispatcher.getInstance().initHeadConnection(headConnection);
    }

    public void notifyHeadLost(HeadBean head)
    {
        log.debug("Sending Notification for Head " + head.getHeadID());
        // Uses type "Head Lost" and MBEAN_NAME as source, and carries the head id as a string in
        // the message.
        Notification notif = new Notification("Head Lost", HeadsManagerMBean.MBEAN_NAME, notificationSequence++, String.valueOf(head
                .getHeadID()));
        sendNotification(notif);
    }

    /**
     * Watches one remote frame's executive MBean and opens head connections for that frame once it
     * can resolve slot addresses.
     */
    private class ExecutiveManagementConnector extends NotificationEmitterMBeanConnector<ExecutiveManagementMBean>
            implements NotificationListener
    {

        /**
         * Maps each remembered layer head to whether its connection has been opened; false means
         * it is still waiting for an address.
         */
        private final Map<HeadBean.LayerHead, Boolean> layerHeads = new HashMap<>();

        public ExecutiveManagementConnector(String jmxServerIP, String jmxServerPort)
        {
            super(jmxServerIP, jmxServerPort, ExecutiveManagementMBean.MBEAN_NAME, ExecutiveManagementMBean.class);
            // The listener is added before start, so notifications sent soon after the connector
            // starts also trigger a retry.
            addNotificationListener(this);
            start();
        }

        /**
         * addHead should be called as soon as head is added (not when JMX server for remote frame is started) so layer
         * head is remembered and head connection initialized when JMX remote is ready.
         */
        public void addHead(HeadBean.LayerHead layerHead)
        {
            // Marks the head pending first, then tries at once if the MBean is known. If the slot
            // address is null, the head stays false for a later retry.
            synchronized (layerHeads)
            {
                layerHeads.put(layerHead, false);
                ExecutiveManagementMBean remoteExecutive = getMBean();
                if (remoteExecutive != null)
                {
                    // JMX remote server is ready
                    InetAddress address = remoteExecutive.getInetAddress(layerHead.getSlotNumber());
                    if (address != null)
                    {
                        initHeadConnection(layerHead, address);
                        layerHeads.put(layerHead, true);
                    }
                }
            }
        }

        @Override
        protected void notifyMBeanFound(ExecutiveManagementMBean remoteExecutive)
        {
            // Runs when the base connector finds the remote MBean, and retries all pending heads
            // of this frame.
            super.notifyMBeanFound(remoteExecutive);
            if (remoteExecutive != null)
            {
                initHeadConnections(remoteExecutive);
            }
        }

        public void handleNotification(Notification notification, Object handback)
        {
            // The notification's content is ignored; any notification from the remote executive
            // only triggers a retry of the pending heads.
            ExecutiveManagementMBean remoteExecutive = getMBean();
            if (remoteExecutive != null)
            {
                initHeadConnections(remoteExecutive);
            }
        }

        private void initHeadConnections(ExecutiveManagementMBean remoteExecutive)
        {
            if (layerHeads != null)
            {
                synchronized (layerHeads)
                {
                    for (HeadBean.LayerHead layerHead : layerHeads.keySet())
                    {
                        // Heads already connected are skipped, so each remembered head gets at
                        // most one connection per connector unless addHead marks it pending again.
                        if (!layerHeads.get(layerHead))
                        {
                            InetAddress address = remoteExecutive.getInetAddress(layerHead.getSlotNumber());
                            if (address != null)
                            {
                                initHeadConnection(layerHead, address);
                                layerHeads.put(layerHead, true);
                            }
                        }
                    }
                }
            }
        }
    }

    void removeHead(HeadBean head)
    {
        for (HeadBean.LayerHead layerHead : head.listLayerHeads())
        {
            removeHead(layerHead);
        }
    }

    /**
     * @param layerHead
     *            the layer head whose connection is closed
     */
    void removeHead(HeadBean.LayerHead layerHead)
    {
        // Unassigned heads are ignored, matching addHead. The connection stays in the map, so
        // getHeadConnection still returns it, closed, until initHeadConnection replaces it.
        if (!layerHead.isAssigned())
        {
            return;
        }

        String frameName = layerHead.getFrameName();
        int slotNumber = layerHead.getSlotNumber();
        int headNumber = layerHead.getHeadNumber();

        log.debug("removing head " + headNumber + " in slot: " + slotNumber + " in frame: " + frameName);

        if (layerHead.isLocalFrame())
        {
            /**
             * cleans up slotsHeadMapping
             */
            Set<HeadBean.LayerHead> slotHeads = slotsHeadMapping.get(slotNumber);
            if (slotHeads != null)
            {
                slotHeads.remove(layerHead);
            }
        }

        HeadConnection headConnection = getHeadConnection(frameName, slotNumber, headNumber);
        if (headConnection != null)
        {
            // Stop alarms, notifications and close JMX connection
            headConnection.closeEventConnection();
            headConnection.resetProxies();
        }
        // Don't delete connection when slot is deleted in System Config.
        // Connection will be reestablished when slot added again.
    }

    private String getJMXURL(InetAddress address, int headNumber)
    {
        // The template is read per head number, for example property
        // "com.briberia.adapters.vroom.jmxurlhead1" for head 1, and falls back to the default when
        // unset.
        String proto = System.getProperty("com.briberia.adapters.vroom.jmxurlhead" + headNumber);
        if (proto == null)
        {
            proto = new String("service:jmx:rmi:///jndi/rmi://%/jmxrmi");
        }
        String[] parts = proto.split("%", 2);
        if (parts.length != 2)
        {
            log
                    .error("invalid value for com.briberia.adapters.vroom.jmxurlhead system property. No % substitution character found");
            return null;
        }
        int port;
        port = headNumber == 0 ? 8084 : 8085;
        String urls = parts[0] + address.getHostAddress() + ":" + port + parts[1];
        log.info("using: " + urls);
        return urls;
    }

    public HeadConnection getHeadConnection(String frameName, int slotNumber, int headNumber)
    {
        // Looks up by the same key putHeadConnection uses, so a blank frame name finds the local
        // frame's connection.
        return headConnections.get(getKey(frameName, slotNumber, headNumber));
    }

    private void putHeadConnection(String frameName, int slotNumber, int headNumber, HeadConnection headConnection)
    {
        headConnections.put(getKey(frameName, slotNumber, headNumber), headConnection);
    }

    /**
     * Returns key of this connection
     *
     * @param frameName
     *            if blank the local frame is assumed
     * @param slotNumber
     * @param headNumber
     * @return
     */
    private String getKey(String frameName, int slotNumber, int headNumber)
    {
        // Slot and head numbers are folded into one head id by HeadBean, and that id is then used
        // as the key.
        int headId = HeadBean.getHeadID(slotNumber, headNumber);
        return getKey(frameName, headId);
    }

    private String getKey(String frameName, int headId)
    {
        // A blank frame name becomes the local frame name, so a local head stored with a blank
        // name and one stored with the explicit name share one entry, "F/id" for frame F.
        if (StringUtils.isBlank(frameName))
        {
            frameName = NativeInfo.getFrameName();
        }
        return frameName + '/' + headId;
    }

    public HeadConnection getHeadConnection(int headID, String frameName)
    {
        String key = getKey(frameName, headID);
        // A missing key is only logged at debug level; the lookup then returns null to the caller.
        if (!headConnections.containsKey(key))
        {
            log.debug("Returning null because the headConnections collection doesn't contains the key: " + key);
        }
        return headConnections.get(key);
    }

    public Collection<HeadConnection> getHeadConnections()
    {
        // Returns a copy made under the map's lock, so callers can loop over it without holding
        // that lock and while connections change.
        synchronized (headConnections)
        {
            return new ArrayList<HeadConnection>(headConnections.values());
        }
    }

    /**
     * @see com.briberia.monako.generic.calibration.CalibrationDispatcherMBean#dispatchCalibration(String, double,
     *      String)
     */
    public void dispatchCalibration(String uid, double value, String unit)
    {
        // Sends the calibration to connections of heads in the local frame only. An
        // UndeclaredThrowableException from one head is logged with its cause and the loop goes
        // on; other runtime exceptions end the loop.
        if (log.isInfoEnabled()) log.info("HeadManager got calibration '" + uid + "' with value '" + value + "'");

        synchronized (headConnections)
        {
            for (HeadConnection headConnection : headConnections.values())
            {
                // Setting calibration only to local heads (card in our frame)
                if (headConnection.getLayerHead().isLocalFrame())
                {
                    try
                    {
                        headConnection.getDAQManagement().setCalibration(uid, value, unit);
                    }
                    catch (UndeclaredThrowableException e)
                    {
                        log.error("Cannot dispatch calibration", e.getCause());
                    }
                }
            }
        }
    }

    public void dispatchSetRoom(String uuid, final List<HeadBean> heads)
    {
        // Locks the caller's list during the walk. Each assigned layer head that has a connection
        // gets its own thread, so the method returns before any head has applied the room.
        synchronized (heads)
        {
            for (HeadBean headBean : heads)
            {
                for (HeadBean.LayerHead layerHead : headBean.listLayerHeads())
                {
                    if (!layerHead.isAssigned())
                    {
                        continue;
                    }
                    /**
                     * Assuming LayerHead associated with each HeadBean is correct one according to the head layer map
                     */

                    final String frameName = layerHead.getFrameName();
                    int slotNumber = layerHead.getSlotNumber();
                    int headNumber = layerHead.getHeadNumber();
                    final int headId = layerHead.getHeadId();
                    final HeadConnection headConnection = getHeadConnection(frameName, slotNumber, headNumber);
                    if (headConnection != null)
                    {

                        Thread dispatchSetRoomThread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                // The thread name carries the head id and frame name, which helps
                                // identify a stuck dispatch.
                                Thread.currentThread().setName(
                                        "HeadManager:dispatchSetRoom:headID=" + headId + "&frameName=" + frameName);

                                log.debug("HeadsManager: dispatchSetRoom, headID " + headId + " frameName: " + frameName);
                                try
                                {
                                    DaoUrlEncoder daoEncoder = DaoUrlEncoder.getInstance();
                                    // The room URL is built from the uuid by the DAO encoder
                                    // inside each thread. Any failure there or in setRoom is only
                                    // logged as a warning.
                                    URL url = daoEncoder.encodeBeanUrl(BeanClassEnum.ROOM, uuid);
                                    headConnection.getHeadProxyMBean().setRoom(url);
                                }
                                catch (Exception e)
                                {
                                    log
                                            .warn("HeadsManager: Cannot dispatch set room. This can happen if resolution change was done.");
                                }

                            }
                        };
                        dispatchSetRoomThread.start();
                    }
                    else
                        log.info("HeadsManager: headConnection is null for head: frameName=" + frameName + " headId="
                                + headId);
                }
            }
        }
    }

    public void removeAllHeads()
    {

        // Both maps are emptied under the headConnections lock. slotsHeadMapping is cleared here
        // without taking its own lock.
        synchronized (headConnections)
        {
            for (HeadConnection headConnection : headConnections.values())
            {
                headConnection.closeEventConnection();
                headConnection.resetProxies();
            }
            headConnections.clear();

            slotsHeadMapping.clear();
        }
        if (log.isDebugEnabled())
        {
            log.debug("Removed all head connections");
        }
        // Listeners are notified after the lock is released.
        notifyHeadConnectionListeners();
    }

    public void nodeAdded(int hardSlotId)
    {
        // The address is checked before the slot's heads, so a slot with no address logs an error
        // even when it has heads. Each head found is reconnected through initHeadConnection, which
        // replaces any existing connection.
        Set<HeadBean.LayerHead> layerHeads = slotsHeadMapping.get(hardSlotId);
        InetAddress address = getFrameExecutive().getInetAddress(hardSlotId);
        if (address == null)
        {
            log.error("nodeAdded for slot " + hardSlotId + " with unknown InetAddress");
            return;
        }
        if (layerHeads == null)
        {
            log.warn("No heads found for hardSlotId '" + hardSlotId + "' while adding node.");
            return;
        }
        for (HeadBean.LayerHead layerHead : layerHeads)
        {
            initHeadConnection(layerHead, address);
        }
    }

    public void nodeRemoved(int hardSlotId)
    {
        // Unlike removeHead, this removes the connection entries from the map, after closing them.
        // The slot's set in slotsHeadMapping stays, so nodeAdded can reconnect the same heads.
        Set<HeadBean.LayerHead> layerHeads = slotsHeadMapping.get(hardSlotId);
        if (layerHeads == null)
        {
            log.warn("No heads found for hardSlotId '" + hardSlotId + "' while removing node.");
            return;
        }
        synchronized (headConnections)
        {
            for (HeadBean.LayerHead layerHead : layerHeads)
            {
                if (!layerHead.isAssigned())
                {
                    continue;
                }

                String frameName = layerHead.getFrameName();
                int slotNumber = layerHead.getSlotNumber();
                int headNumber = layerHead.getHeadNumber();

                HeadConnection headConnection = getHeadConnection(frameName, slotNumber, headNumber);
                if (headConnection != null)
                {
                    headConnection.closeEventConnection();
                    headConnection.resetProxies();

                    String key = getKey(frameName, slotNumber, headNumber);
                    headConnections.remove(key);

                    if (log.isDebugEnabled())
                    {
                        log.debug("Removed head connection to head " + key);
                    }
                }
            }
        }
        // Listeners are told once per call, after the lock is released, even when no connection
        // was removed.
        notifyHeadConnectionListeners();
    }

    public void dispatchResetJmxConnection()
    {
        // The lock is held during the remote calls. A head without a proxy is skipped, and an
        // UndeclaredThrowableException is logged while the loop continues.
        synchronized (headConnections)
        {
            for (HeadConnection headConnection : headConnections.values())
            {
                try
                {
                    HeadProxyMBean proxy = headConnection.getHeadProxyMBean();
                    if (proxy != null)
                    {
                        proxy.resetJmxConnection();
                    }
                }
                catch (UndeclaredThrowableException e)
                {
                    log.error("Cannot reset remote jmx Connections", e.getCause());
                }
            }
        }
    }

    public String[] getConnectionDescriptions()
    {
        // Size and iteration happen under one lock, so the array is filled exactly, in the map's
        // own order.
        synchronized (headConnections)
        {
            String[] sa = new String[headConnections.size()];

            int i = 0;

            for (HeadConnection connection : headConnections.values())
            {
                sa[i++] = connection.toString();
            }

            return sa;
        }
    }

    /**
     * Has no body, so a poke has no effect on this MBean.
     */
    public void poke()
    {

    }

    /* compares remembered IP address against address obtained from federation */
    public void update(Observable o, Object arg)
    {
        // Collects remote frames already reset in this pass, so each frame's connector is aborted
        // at most once even when it has several heads.
        Set<String> changedRemoteFrames = new HashSet<>();
        // Works on a snapshot, because removeHead and addHead below change the map. A connection
        // with no remembered frame IP is never rebuilt here.
        for (HeadConnection headConnection : getHeadConnections())
        {
            HeadBean.LayerHead layerHead = headConnection.getLayerHead();
            String frameIPaddress = headConnection.getFrameIPAddress();
            String frameName = layerHead.getFrameName();
            String newFrameIPaddress = FederationServer.getInstance().getFrameIP(frameName);
            // A frame the federation no longer knows gives null, which differs from the remembered
            // IP, so its heads are removed and re-added.
            if (frameIPaddress != null &&
                    !(frameIPaddress.equals(newFrameIPaddress)))
            {
                removeHead(layerHead);
                if (!layerHead.isLocalFrame() && changedRemoteFrames.add(frameName))
                {
                    // Dropping the old connector means the addHead below builds a new one at the
                    // new IP; for a frame with no IP, addHead only logs a warning.
                    ExecutiveManagementConnector staleConnector = executiveConnectors.remove(frameName);
                    if (staleConnector != null)
                    {
                        staleConnector.abort();
                    }
                }
                addHead(layerHead);
            }
        }
    }

    public boolean addHeadConnectionListener(HeadConnectionListener listener)
    {
        // Backed by a set, so adding the same listener twice returns false and keeps one entry.
        return headConnectionListeners.add(listener);
    }

    public boolean removeHeadConnectionListener(HeadConnectionListener listener)
    {
        return headConnectionListeners.remove(listener);
    }

    public void notifyHeadConnectionListeners()
    {
        synchronized (headConnectionListeners)
        {
            // Each listener's changed() runs as its own pool task, so this returns without waiting
            // and one slow listener does not hold up the others.
            for (final HeadConnectionListener listener : headConnectionListeners)
            {
                ThreadPool.start(new Runnable()
                {

                    public void run()
                    {
                        listener.changed();
                    }
                }, "notifyHeadConnectionListeners");
            }
        }
    }

    private Executive getFrameExecutive()
    {
        // Returns null when the executive cannot be obtained, after logging the ExecutiveException
        // as fatal.
        Executive executive = null;
        try
        {
            executive = FrameExecutive.getInstance();
        }
        catch (ExecutiveException e)
        {
            log.fatal("Error getting frame executive instance.", e);
        }
        return executive;
    }

}
