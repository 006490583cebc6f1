/*
 * Keeps the frame federation from the DAO in memory: name-to-IP and IP-to-name maps plus one
 * remote LayoutManager connector per frame IP. It also records this machine's address and name in
 * the machine config bean. The lazily created singleton loads both at construction and subscribes
 * to DAO changes. Machine config changes rerun that update directly. Federation changes only raise
 * a flag, which a background thread polls each second before reloading and notifying this
 * Observable's own observers.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.ReadOnlyException;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.executive.MachineConfigBean;
import com.briberia.monako.data.bean.federation.FederationBean;
import com.briberia.monako.data.bean.federation.FrameBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FederationServer extends Observable implements FederationServerMBean {
    private static final Log log = LogFactory.getLog(FederationServer.class);

    private BeanDAO<FederationBean> federationBeanDao;
    private BeanDAO<MachineConfigBean> machineConfigBeanDao;

    /**
     * Current federation frames; replaced as a whole on each reload and handed out directly by
     * getFrames.
     */
    private List<FrameBean> frames;
    private Map<String, String> ips = new HashMap<String, String>(); //frame name -> ip address
    private Map<String, String> names = new HashMap<String, String>(); //frame ip -> frame name

    /**
     * Keyed by frame IP and guarded by synchronizing on the map itself, which both the reload and
     * getRemoteLayoutManagerMBean do.
     */
    private Map<String, MBeanConnector<LayoutManagerMBean>> frameConnectors = new HashMap<String, MBeanConnector<LayoutManagerMBean>>();

    private static FederationServer instance = null;
    private DAOFederationListener federationBeanListener;


    private FederationServer(Vroom vroom) {
        // Both beans are loaded once before the listeners are bound, and a DAO failure at any step
        // is logged and leaves the later steps undone.
        try {
            federationBeanDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN);
            machineConfigBeanDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.MACHINE_CONFIG);
            updateFederation();
            updateMachineConfigBean();
            federationBeanListener = new DAOFederationListener();
            federationBeanDao.bindDAOListener(federationBeanListener);
            machineConfigBeanDao.bindDAOListener(new Observer() {
                public void update(Observable o, Object arg) {
                    updateMachineConfigBean();
                }
            });
        } catch (DAOException e) {
            log.warn("Federation Server error: ", e);
        } catch (DAOManagerException e) {
            log.warn("Federation Server error: ", e);
        }

    }

    /**
     * Creates the instance on the first call; synchronization keeps concurrent first calls from
     * building two servers, each with its own connectors and listeners.
     */
    public static synchronized FederationServer getInstance() {
        if (instance == null) {
            instance = new FederationServer(VroomFactory.getInstance().getVroomManager());
        }
        return instance;
    }

    private void updateFederation() {
        try {
            List<FederationBean> beans = federationBeanDao.getAllBeans();
            if (beans == null) {
                log.warn("no federation bean found.");
                return;
            }
            // With several federation beans, the default case logs a warning and falls through
            // into case 1, so the first bean's frames are used; no bean at all gives an empty
            // list.
            switch (beans.size()) {
                case 0:
                    frames = new ArrayList<FrameBean>();
                    break;
                default:
                    log.warn("more than one federation bean found.");
                case 1:
                    frames = beans.get(0).getFrames();
                    break;
            }
            // An empty federation gets a single frame describing this machine from NativeInfo, so
            // the local frame is still reachable by name and IP.
            if (frames.size() == 0) {
                FrameBean ownFrame = new FrameBean();
                ownFrame.setIpAddress(NativeInfo.getFrameIPAddress());
                ownFrame.setName(NativeInfo.getFrameName());
                ownFrame.setModel(NativeInfo.getFrameModelId());
                frames.add(ownFrame);
            }


            // The maps are cleared and refilled rather than replaced, so a caller holding the map
            // from getIps sees the new contents.
            ips.clear();
            names.clear();
            // Frames sharing a name or IP overwrite each other, and the last one wins; for
            // example, frames A and B at one IP map that IP to B.
            for (FrameBean frame : frames) {
                ips.put(frame.getName(), frame.getIpAddress());
                names.put(frame.getIpAddress(), frame.getName());
            }
            synchronized (frameConnectors) {
                //drop connectors of frames no longer in the federation
                Iterator<String> itr = frameConnectors.keySet().iterator();
                while (itr.hasNext()) {
                    String oldFrameIp = itr.next();
                    if (!names.containsKey(oldFrameIp)) {
                        MBeanConnector<LayoutManagerMBean> conn = frameConnectors.get(oldFrameIp);
                        conn.abort();
                        itr.remove();
                    }
                }
                //create new connectors
                for (String newFrameIp : names.keySet()) {
                    // Existing connectors are kept, so a frame that stays in the federation keeps
                    // its connection across reloads. Only new IPs get a connector, started on port
                    // "8086" for the LayoutManager MBean name.
                    if (!frameConnectors.containsKey(newFrameIp)) {
                        MBeanConnector<LayoutManagerMBean> conn = new MBeanConnector<LayoutManagerMBean>(newFrameIp, "8086", LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
                        conn.start();
                        frameConnectors.put(newFrameIp, conn);
                    }
                }

            }
        } catch (DAOException e) {
            log.warn("no federation bean available.", e);
        }

    }

    public LayoutManagerMBean getRemoteLayoutManagerMBean(String frameName) {
        // The name is mapped to an IP outside the lock and the connector is read inside it; an
        // unknown name, or an IP with no connector, yields null.
        String frameIp = ips.get(frameName);
        synchronized (frameConnectors) {
            MBeanConnector<LayoutManagerMBean> conn = frameConnectors.get(frameIp);
            if (conn != null) {
                return conn.getMBean();
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the config bean by its fixed key, or starts a fresh bean when none is found. It writes
     * back only when the local IP address or system name differ, and StringUtils.equals treats two
     * nulls as equal. A found bean is updated, a fresh one is created, and each DAO failure is
     * only logged.
     */
    private void updateMachineConfigBean() {
        MachineConfigBean bean;
        boolean shouldUpdate = true;
        try {
            bean = machineConfigBeanDao.retrieve("MachineConfigBeanSingleton");
        } catch (NotFoundException e) {
            bean = new MachineConfigBean();
            shouldUpdate = false;
        }

        boolean changed = false;
        String newIpAdress = NativeInfo.getFrameIPAddress();
        String newSystemName = NativeInfo.getFrameName();
        if (!StringUtils.equals(newIpAdress, bean.getMachineInetAddress())) {
            bean.setMachineInetAddress(newIpAdress);
            changed = true;
        }
        if (!StringUtils.equals(newSystemName, bean.getSystemName())) {
            bean.setSystemName(newSystemName);
            changed = true;
        }

        if (changed) {
            try {
                if (shouldUpdate) {
                    machineConfigBeanDao.update(bean);
                } else {
                    machineConfigBeanDao.create(bean);
                }
            } catch (NotFoundException e) {
                log.error("updateMachineConfigBean - MachineConfigBean we rty to update does not exists.", e);
            } catch (DataConstraintException e) {
                log.error("updateMachineConfigBean - Error occured while updating the MachineConfigBean.", e);
            } catch (AlreadyExistException e) {
                log.error("updateMachineConfigBean - MachineConfigBean we try to create already exists in the db.", e);
            } catch (ReadOnlyException e) {
                log.error("updateMachineConfigBean - Cannot store the MachineConfigBean since it is flagged read-only", e);
            }
        }
    }

    public List<FrameBean> getFrames() {
        return frames;
    }

    public Map<String, String> getIps() {
        return ips;
    }

    public String getFrameIP(String frameName) {
        return ips.get(frameName);
    }

    public String getName(String ipAddress) {
        return names.get(ipAddress);
    }

    /**
     * Coalesces federation change notifications: each one sets a flag, and the first one also
     * starts the reload thread.
     */
    private class DAOFederationListener implements Observer {
        private volatile boolean shouldReload = false;
        private Thread reloadClusterThread;

        public void update(Observable arg0, Object arg1) {
            // The flag is set before the thread check, so a change arriving during a reload causes
            // one more reload on the next poll.
            shouldReload = true;

            if (reloadClusterThread == null) {

                Runnable r = new Runnable() {
                    public void run() {
                        // Polls every second without end; several notifications within one second
                        // cause a single reload, because the flag is cleared before reloading.
                        while (true) {
                            try {
                                Thread.sleep(1000);
                                if (shouldReload) {
                                    shouldReload = false;
                                    if (log.isDebugEnabled()) {
                                        log.debug("Before calling updateFedeation.");
                                    }
                                    updateFederation();
                                    if (log.isDebugEnabled()) {
                                        log.debug("After calling updateFedeation.");
                                    }
                                    // Observers of this server are notified only after the maps
                                    // and connectors have been rebuilt.
                                    setChanged();
                                    notifyObservers();
                                }
                            } catch (Exception e) {
                                log.error("Error while calling updateFederation", e);
                            }
                        }
                    }
                };
                reloadClusterThread = new Thread(r, "FederationServer.reloadClusterThread");
                reloadClusterThread.start();
            }
        }

    }


}
