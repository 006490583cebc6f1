/*
 * Singleton that builds, for this card's slot, a list of two X11HeadInfo entries (resolution,
 * rotation, room, SDI settings) from the room and resolution records read through the DAO, and
 * tells its own observers when that list changes. The constructor registers with both DAOs, reads
 * the slot number from a system property, connects to the EDIDDetection MBean on localhost, and
 * loads the first list. Database events, MBean notifications and MBean discovery all lead to
 * updateActiveConfig, which rebuilds the list and compares it with the previous one. The setters
 * change the HeadBean inside its RoomBean and save the room through the DAO.
 */
package com.briberia.adapter.vroom.resolution;

import com.briberia.adapter.vroom.proxy.mbeans.EDIDDetection;
import com.briberia.adapter.vroom.proxy.mbeans.EDIDDetectionMBean;
import com.briberia.adapter.vroom.proxy.mbeans.X11HeadInfo;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanConnectorListener;
import com.briberia.commons.management.NotificationEmitterMBeanConnector;
import com.briberia.commons.observer.AbstractSubject;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOEntityInfo;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.DAONode;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.store.hibernatedb.event.DatabaseEvent;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages head resolution configurations. Its main job is to lookup the appropriate
 * resolution for each head based on application settings.
 *
 * The class can get notified of resolution or layer changes and notifies its own observers as necessary
 * so the calling application gets notified of resolution/layer changes.
 */
public class ResolutionManager extends AbstractSubject implements Observer, NotificationListener, MBeanConnectorListener<EDIDDetectionMBean> {

    private static final Log log = LogFactory.getLog(ResolutionManager.class);

    private BeanDAO<ResolutionSettingsBean> resDao;
    private BeanDAO<RoomBean> roomDao;
    private int ourLogicalSlotNumber;
    /**
     * Lazily filled cache shared by all callers through getDefaultResolutionSettings. Once it is
     * set, it is never reloaded.
     */
    private static ResolutionSettingsBean defaultResolutioSetting;
    private static final String DEFAULT_RESOLUTION_UUID_KEY = "com.briberia.kaleido.app.defaultResolutionUuid";
    /**
     * The entry at index i describes head i, so head numbers read from the database must be 0 or 1
     * to fit this list.
     */
    private List<X11HeadInfo> activeConfig = new ArrayList<X11HeadInfo>(MAX_HEADS_PER_KXO);
    /**
     * Created during class initialization. log is declared above it and so is already set when the
     * constructor logs. The other statics used here are compile-time constants or have no
     * initializer, so nothing resets them after construction.
     */
    private static final ResolutionManager fINSTANCE = new ResolutionManager();
    private NotificationEmitterMBeanConnector<EDIDDetectionMBean> edidDetectionMBeanConnector;
    private static final int MAX_HEADS_PER_KXO = 2;

    private ResolutionManager()
    {
        // Any failure is only logged, which leaves later fields unset. For example, if the slot
        // property is missing, parseInt(null) throws, the slot stays 0, no MBean connector is
        // created, and activeConfig stays the empty initial list.
        try {
            resDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);
            roomDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
            resDao.bindDAOListener(this);
            roomDao.bindDAOListener(this);

            // get our slot number. used to get list of our heads
            String slotNumberString = System.getProperty("com.briberia.executive.slotnumber");
            ourLogicalSlotNumber = Integer.parseInt(slotNumberString);

            // register with the EDIDDetectionMBean to get notifications when head resolution changes
            edidDetectionMBeanConnector = new NotificationEmitterMBeanConnector<EDIDDetectionMBean>("127.0.0.1", "8084", EDIDDetectionMBean.MBEAN_NAME, EDIDDetectionMBean.class);
            edidDetectionMBeanConnector.start();
            // Listeners are added after start, and the initial config is read last, so the first
            // build already has the MBean connector available.
            edidDetectionMBeanConnector.addNotificationListener(this);
            edidDetectionMBeanConnector.addMBeanConnectorListener(this);

            activeConfig = getX11Config();

        } catch (Exception e) {
            log.error("", e);
        }
    }

    public static ResolutionManager getInstance()
    {
        return fINSTANCE;
    }

    private String getDetectedResolutionSettingsUUID(int headNumber)
    {
        // Stays null when there is no connector. When the connector exists but has no reachable
        // MBean, the last value cached by EDIDDetection is used instead.
        String detectedResolutionUUID = null;

        // get the detected resolution from the EDIDDetection process
        if (edidDetectionMBeanConnector != null) {

            EDIDDetectionMBean bean = edidDetectionMBeanConnector.getMBean();

            if (bean != null) {
                detectedResolutionUUID = bean.getDetectedResolutionSettingsUUID(headNumber);
                log.debug("detectedResolutionUUID for head " + headNumber + " is " + detectedResolutionUUID);
            } else {
                // MBean not reachable, fall back to the last detected resolution
                detectedResolutionUUID = EDIDDetection.getLastDetectedResolutionUUID(headNumber);
                log.debug("lastDetectedResolutionUUID for head " + headNumber + " is " + detectedResolutionUUID);
            }
        }
        
        return detectedResolutionUUID;
    }

    /**
     * Returns the X11 config (slot, head, room uuid, resolution uuid, rotation)
     * associated with this executable.
     * @return the executables current x11 config
     */
    private synchronized List<X11HeadInfo> getX11Config()
    {
        // Both heads start with default entries (no room, the shared cached default bean, "normal"
        // rotation, 1080i SDI), so a head that no room assigns to this slot still has an entry.
        List<X11HeadInfo> x11Heads = new ArrayList<X11HeadInfo>(MAX_HEADS_PER_KXO);
        for (int i = 0; i < MAX_HEADS_PER_KXO; i++) {
            x11Heads.add(i, new X11HeadInfo(i, false, getDefaultResolutionSettings(),
                                             "normal", null, HeadBean.SdiResolution.SDI_1080i.getName(), 
                                             HeadBean.SdiDisplayMode.KeepAspectRatio.getName(), null));
		}

        log.debug("getX11Config()");

        try {
            DAONode root = roomDao.getRootNode();

            // Each child of the root node is treated as a room. A room whose record is missing is
            // skipped instead of ending the whole build.
            for (DAONode node : root.getChildren()) {
                String uuid = node.getUUID();
                RoomBean room;
                try {
                    room = roomDao.retrieve(uuid);
                } catch (NotFoundException e) {
                    log.warn("corrupt database - room not found. Will use default resolutions. Room: " + uuid);
                    continue;
                }

                for (HeadBean headBean : room.getHeads()) {

                    for (HeadBean.LayerHead layerHead : headBean.listLayerHeads()) {
                        
                        if (!layerHead.isAssigned())
                            continue;

                        int slotNumber = layerHead.getSlotNumber();
                        int headNumber = layerHead.getHeadNumber();

                        // Only heads on this slot and the local frame count. If several rooms or
                        // layers name the same head number, the last one visited wins.
                        if (slotNumber == ourLogicalSlotNumber && layerHead.isLocalFrame()) {
                            // Get resolution settings. If auto res head and we got a detected resolution, use
                            // that resolution settings. Else, use resolution settings associated with the head.
                            ResolutionSettingsBean settings = null;
                            // For a head in automatic mode, the detected UUID is preferred. If
                            // there is none, or it cannot be retrieved, settings stays null and
                            // the head's own UUID is used below.
                            if (headBean.isAutomaticResolutionDetection()) {
                                String detectedResolutionUuid = getDetectedResolutionSettingsUUID(headNumber);

                                if (detectedResolutionUuid != null) {
                                    try {
                                        settings = resDao.retrieve(detectedResolutionUuid);
                                    } catch (NotFoundException e) {
                                        log.warn("getX11Config - Cannot retrieve the detected resolution settings.", e);
                                        settings = null;
                                    }
                                }
                            }

                            if (settings == null) {
                                try {
                                    settings = resDao.retrieve(headBean.getResolutionSettingsUuid());
                                } catch (NotFoundException e) {
                                    log.warn("corrupt database - resolution not found. Will use default resolutions");
                                    settings = getDefaultResolutionSettings();
                                }
                            }

                            String rotation = headBean.getRotation();
                            // AXO always uses normal rotation
                            if (NativeInfo.isAXO()) {
                                rotation = "normal";
                            }

                            // A clone of the settings is stored, including when the fallback was
                            // the default bean, so entries built from the database do not hold the
                            // DAO's or the cache's object itself.
                            X11HeadInfo headInfo = new X11HeadInfo(headNumber, headBean.isRotated(),
                                    (ResolutionSettingsBean) settings.clone(),
                                    rotation, uuid, headBean.getSdiRes(),
                                    headBean.getSdiDisplayMode(), headBean);
                            x11Heads.set(headNumber, headInfo);

                            log.debug("X11 ActiveConfig = " + headInfo);
                        }
                    }
                }
            }
        } catch (DAOException e) {
            // A DAOException stops the walk, but heads already set keep their values and the rest
            // keep their defaults.
            log.error("corrupt database - room not found. Will use default resolutions", e);
        }

        return x11Heads;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is cast to a list of DatabaseEvent only for debug logging. The rebuild
        // below runs for every event.
        if (log.isDebugEnabled()) {
            log.debug("resolution or room update");
            List<DatabaseEvent> events = (List<DatabaseEvent>) arg;
            for (DatabaseEvent event : events) {
                log.debug("got event type: " + event.getOptype() + " bean type: " + event.getBeanType() + " uuid: " + event.getUuid());
            }
        }

        updateActiveConfig();
    }

    private void updateActiveConfig() {
        // Relies on List.equals, and so on X11HeadInfo equality, to detect a change. Observers are
        // told only when the rebuilt list differs.
        List<X11HeadInfo> previousConfig = activeConfig;
        activeConfig = getX11Config();
        // only notify observers when the head config actually changed
        if (activeConfig.equals(previousConfig))
        {
            log.debug("no head config change");
            return;
        }

        log.debug("head config change");

        // notify observers that the resolution has changed
        setChanged();
        notifyObservers();

    }

    /**
     * Gets a default ResolutionSettingsBean.
     * If default resolution from system property can't be returned, this methods fallback to the following solutions and do some guessing:
     * <ol>
     * <li>Lookup friendly name "VESA 1280x1024 @60Hz".</li>
     * <li>Lookup some well known uuid.</li>
     * </ol>
     * @return The default ResolutionSettingsBean.
     */
    public static ResolutionSettingsBean getDefaultResolutionSettings()
    {
        // Lookup order: the system property UUID, then the UUID of the record named "VESA
        // 1280x1024 @60Hz" under "/", then a fixed UUID. A failure to retrieve, or any DAO error,
        // falls through to the hard-coded bean below.
        if (defaultResolutioSetting == null) {
            try {
                BeanDAO<ResolutionSettingsBean> resolutionDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);
				String uuid = System.getProperty(DEFAULT_RESOLUTION_UUID_KEY);
                if (uuid == null) {
                    try {
                        uuid = resolutionDAO.getUUID("/", "VESA 1280x1024 @60Hz");
                    } catch (NotFoundException e) {
                        uuid = "3aaa6f2e-940b-11da-a18c-0011d8375601";
                    }
                }

                try {
                    defaultResolutioSetting = resolutionDAO.retrieve(uuid);
                } catch (NotFoundException e) {
                    // give up
                }
            } catch (DAOException e) {
                // give up
            } catch (DAOManagerException e) {
                // give up
            }
        }

        if (defaultResolutioSetting == null) {
            // Built only when nothing could be loaded, so callers never get null. It sets a
            // frequency value of 5994 and a 1280x1024 active area.
            defaultResolutioSetting = new ResolutionSettingsBean();
            defaultResolutioSetting.setFrequency((short) 5994);
            defaultResolutioSetting.setHorizontalActive((short) 1280);
            defaultResolutioSetting.setVerticalActive((short) 1024);
        }

        return defaultResolutioSetting;
    }

    public List<X11HeadInfo> getActiveConfig() {
        // Rebuilds a fresh list on every call. It neither returns nor updates the cached
        // activeConfig field, so observers are not notified from here.
        return getX11Config();
    }

  	public void handleNotification(Notification notification, Object handback) {
  		// The content of the notification is ignored. Any change the MBean reports is handled by a
  		// full rebuild and compare.
  		log.debug("handleNotification - EDID detected resolution has changed.");
        updateActiveConfig();    }

    public void mbeanFound(EDIDDetectionMBean mbean) {
        log.debug("mbeanFound - EDIDDetection found, update active config.");
        updateActiveConfig();
    }

    /**
     * When the MBean is lost, lookups still work because getDetectedResolutionSettingsUUID falls
     * back to the last cached detection.
     */
    public void mbeanLost() {
        // no-op
    }

    public void setResolutionFromFriendlyName(int headNumber, String newFriendlyName) throws DAOException, NotFoundException {
        // Converts the friendly name to a UUID and hands it to setResolution.
        String newResolutionSettingsUuid = resDao.getUUIDForFriendlyName(newFriendlyName);
        setResolution(headNumber, newResolutionSettingsUuid);
    }

    public void setResolution(int headNumber, String newResolutionSettingsUuid) {
        // Only the upper bound is checked. A negative head number makes activeConfig.get throw
        // IndexOutOfBoundsException.
        if (headNumber >= activeConfig.size())
            throw new IllegalArgumentException("head number out of range");

        X11HeadInfo config = activeConfig.get(headNumber);
        BeanDAO<RoomBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
        RoomBean roomBean;

        try {
            // Reads the room from the cached activeConfig. A head that kept its default entry has
            // no room UUID, so this retrieve fails and the method returns after logging.
            roomBean = dao.retrieve(config.getRoomUuid());
        } catch (Exception e) {
            log.error("cannot set resolution. invalid room uuid: " + config.getRoomUuid(), e);
            return;
        }

        // The head is looked up by an ID built from this slot and the head number, searching every
        // layer of the room for this frame.
        int headID = HeadBean.getHeadID(ourLogicalSlotNumber, headNumber);
        HeadBean headBean = roomBean.getHeadFromAnyLayer(headID, NativeInfo.getFrameName());

        // if resolution settings uuid is empty, set the head for auto res detection,
        // else just set the resolution settings uuid into the head
        if (StringUtils.isEmpty(newResolutionSettingsUuid))
            headBean.setAutomaticResolutionDetection(true);
        else {
            // A non-empty UUID turns automatic detection off, so that getX11Config uses this UUID
            // instead of the detected one.
            headBean.setAutomaticResolutionDetection(false);
            headBean.setResolutionSettingsUuid(newResolutionSettingsUuid);
        }

        try {
            // A failed save is only logged, so the caller cannot tell whether the change was
            // stored.
            dao.update(roomBean);
        } catch (Exception e) {
            log.error("cannot set resolution.", e);
        }
    }

    public String getResolutionFriendlyName(int headNumber) {
        if (headNumber >= activeConfig.size())
            throw new IllegalArgumentException("head number out of range");

        // Answers from the cached activeConfig, which may lag behind the database until the next
        // rebuild.
        X11HeadInfo config = activeConfig.get(headNumber);
        return config.getResolutionSettings().getFriendlyName();
    }

    public List<String> getResolutionsFriendlyNames() {
        List<String> result = new ArrayList<String>();
        // Lists the friendly name of every resolution record the DAO holds, not only those in use.
        List<DAOEntityInfo> info = resDao.getAllXmlBeanMetaInfo();
        for (DAOEntityInfo entityInfo : info) {
            result.add(entityInfo.getFriendlyName());
        }
        return result;
    }

    public String getDetectedResolutionFriendly(int headNumber){
        String result = null;
        try {
            // Any failure, including a null detected UUID or a missing record, is swallowed and
            // leads to null.
            String detectedResolutionUuid = getDetectedResolutionSettingsUUID(headNumber);
            ResolutionSettingsBean settings = resDao.retrieve(detectedResolutionUuid);
            result = settings.getFriendlyName();
        } catch (Throwable t) {
            // nothing
        }
        return result;

    }

    public boolean isAutomaticResolutionDetection(int headNumber)
    {
        try {
            // Works on a freshly built list. Default entries have no HeadBean and report false,
            // and any exception, such as a bad index, is rethrown wrapped in
            // UndeclaredThrowableException.
            X11HeadInfo config = this.getActiveConfig().get(headNumber);

            if (config.getHeadBean() == null)
                return false;
            else
                return config.getHeadBean().isAutomaticResolutionDetection();
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public void setAutomaticResolutionDetection(int headNumber, boolean automaticResolutionDetection)
    {
        try {
            X11HeadInfo config = this.getActiveConfig().get(headNumber);
            // Changes only the automatic flag and saves the room. For a head with no room UUID,
            // the retrieve fails and the error is rethrown wrapped.
            RoomBean room = roomDao.retrieve(config.getRoomUuid());
            room.getHeadFromAnyLayer(HeadBean.getHeadID(ourLogicalSlotNumber, headNumber), NativeInfo.getFrameName())
                    .setAutomaticResolutionDetection(automaticResolutionDetection);
            roomDao.update(room);
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }

}
