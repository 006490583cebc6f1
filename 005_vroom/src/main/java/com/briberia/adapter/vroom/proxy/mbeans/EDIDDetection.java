/*
 * Detects the display timing of each video head from EDID data and publishes the resulting
 * resolution UUIDs through a JMX MBean. start binds a slot listener for each frame that has a slot
 * at this process's hard slot id. When a card shows up, one head listener is built per EDID on the
 * card, and each is bound to that EDID's data. Every EDID event becomes a handler thread that
 * matches or creates a resolution bean, saves its UUID to a per-head properties file and sends a
 * notification. A start-up thread waits for the card and for every head's first pass before
 * registering the MBean; stop unbinds the heads and unregisters it.
 */
package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.management.NotificationEmitterSupport;
import com.briberia.commons.util.URINode;
import com.briberia.monako.command.dictionary.util.SlotIdUtilFactory;
import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.BeanMatcher;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.constraints.DataConstraintErrorEnum;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.EDID;
import com.briberia.monako.data.EDIDInfo;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.ResolutionSettingsBean;
import com.briberia.monako.data.entity.EDIDData;
import com.briberia.monako.data.entity.impl.EDIDInfoImpl;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Notification;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lifecycle comes from Serviceable (start, stop, reload), notifications from
 * NotificationEmitterSupport, and the per-head getters and setters from the MBean interface. The
 * headListeners map is written by the data service callback when a card appears, read by the
 * start-up thread and the MBean accessors, and emptied by stop.
 */
public class EDIDDetection extends NotificationEmitterSupport implements Serviceable, EDIDDetectionMBean {
    // The head number is appended to this prefix, giving one file per head.
    public final static String LAST_DETECTED_RESOLUTION_UUID_FILE_PREFIX = (NativeInfo.isDevelopmentSystem() ? "" :
                                                                                "/data/") + "detectedResolutionHead";

    // Listens to the EDID of one head; each EDID change is processed on a separate thread
    // handed over to a consumer thread.
    private class HeadDataListener implements DataListener {
        /**
         * Matches stored beans whose frequency, sync polarity, interlace flag and all eight blank
         * and sync bounds equal those of a bean built from an EDID. An identical timing therefore
         * reuses the existing bean whatever it is called.
         */
        private class ResolutionBeanMatcher implements BeanMatcher {
            private final ResolutionSettingsBean beanToMatch;
            public ResolutionBeanMatcher(ResolutionSettingsBean beanToMatch) {
                // The bean to match must not be null; this is only checked when assertions are
                // enabled.
                assert beanToMatch != null;
                this.beanToMatch = beanToMatch;
            }
            public boolean accept(Bean bean) {
                // Assumes the resolution DAO hands only resolution beans to the matcher; any other
                // bean type would throw ClassCastException here.
                ResolutionSettingsBean beanInDb = (ResolutionSettingsBean)bean;
                // Intentionnaly leave out friendly name.
                return beanInDb.getFrequency() == beanToMatch.getFrequency()
                        && beanInDb.getSyncPolarity() == beanToMatch.getSyncPolarity()
                        && beanInDb.isInterlace() == beanToMatch.isInterlace()
                        && beanInDb.getHorizontalBlankStart() == beanToMatch.getHorizontalBlankStart()
                        && beanInDb.getHorizontalBlankEnd() == beanToMatch.getHorizontalBlankEnd()
                        && beanInDb.getHorizontalSyncStart() == beanToMatch.getHorizontalSyncStart()
                        && beanInDb.getHorizontalSyncEnd() == beanToMatch.getHorizontalSyncEnd()
                        && beanInDb.getVerticalBlankStart() == beanToMatch.getVerticalBlankStart()
                        && beanInDb.getVerticalBlankEnd() == beanToMatch.getVerticalBlankEnd()
                        && beanInDb.getVerticalSyncStart() == beanToMatch.getVerticalSyncStart()
                        && beanInDb.getVerticalSyncEnd() == beanToMatch.getVerticalSyncEnd();
            }
        }
        /**
         * The EDID data node this listener is bound to in the constructor and unbound from in
         * cleanup.
         */
        private final URINode edidUri;
        /** This head's number. */
        private final int headNumber;

        // DATA mutating by MBean
        /** This head's resolution UUID. */
        private String detectedResolutionUUID;

        // DATA used only to communicate with the processing thread (producer). Should be protected with 'this'
        /** Flag raised first time edid notification has been processed for this head. */
        // NOT a condition to be 'not null' as we want to accept 'null' EDID.
        private volatile boolean edidHandleFirstPass = false;
        /**
         * Resolution bean store, used to look up the configured default, to match detected timings
         * and to create new beans.
         */
        private final BeanDAO<ResolutionSettingsBean> resolutionDao;

        // <editor-fold defaultstate="collapsed" desc="constructor cleanup getEdidUri">
        public HeadDataListener(int headNumber, URINode edidUri, String defaultDetectedResolutionName) {
            log.debug("HeadDataListener.<init> - For head " + headNumber + ", on EDID " + edidUri);
            this.edidUri = edidUri;
            this.headNumber = headNumber;

            // Fetched before the default lookup below, which needs it.
            resolutionDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);

            // A null or blank default skips the lookup, so the UUID stays null until the first
            // EDID is processed or the MBean setter is called.
            if (StringUtils.isNotBlank(defaultDetectedResolutionName)) {
                log.debug("A default detected EDID resolution has been specified for head " +
                        headNumber + ": " + defaultDetectedResolutionName);

                try {
                    // Looks the default up by friendly name under the root path. An unknown name
                    // only logs a warning and leaves the UUID unset.
                    String uuid = resolutionDao.getUUID("/", defaultDetectedResolutionName);
                    // Goes through the setter, so a found default also sends a change notification
                    // before any EDID has been processed.
                    setDetectedResolutionUUID(uuid);
                }
                catch (DAOException e) {
                    log.error("HeadDataListener - Cannot retrieve the default resolution UUID for resolution '"
                            + defaultDetectedResolutionName + "'", e);
                }
                catch (NotFoundException e) {
                    log.warn("HeadDataListener - The specified default resolution '" +
                            defaultDetectedResolutionName + "' cannot be found in the database. We will ignore it.",
                             e);
                }
            }

            try {
                // Binding happens before the consumer thread exists. An event arriving in between
                // only fills the waitingThread slot, which is initialised with the fields, and the
                // consumer picks it up once started. A bind failure is only logged, and this head
                // then receives no EDID events.
                DSIManager.getDSIFactory().getDataService().bindListener(this.edidUri, this, DataClassEnum.EDID);
            }
            catch (DataServiceException e) {
                log.error("<init> - Cannot bind our HeadDataListener on EDID of head " + this.headNumber, e);
            }

            // Consumer loop: takes the single pending handler thread, starts it and joins it.
            // Handlers for one head therefore run one after another. A handler queued while
            // another runs replaces any unstarted one still in the slot. The loop ends once
            // waitingThreadConsumer no longer refers to this thread.
            Runnable r = new Runnable() {
                public void run() {
                    final Thread thisThread = Thread.currentThread();
                    Thread t;
                    // Identity check; cleanup sets the field to null, and a rebuilt listener has
                    // its own field.
                    while (thisThread == waitingThreadConsumer) {
                        synchronized (waitingThread) {
                            // Taking and clearing the slot under its lock means each handler
                            // thread is started at most once.
                            t = waitingThread[0];
                            waitingThread[0] = null;
                            if (t == null) {
                                try {
                                    // The timed wait lets the loop notice cleanup within about 10
                                    // seconds, since cleanup does not notify. Interrupts are
                                    // ignored, and continue re-checks the loop condition.
                                    waitingThread.wait(10000);
                                }
                                catch (InterruptedException e) {
                                }
                                continue;
                            }
                        }
                        // The thread has been 'gotten'
                        if (t != null) {
                            // Started outside the lock, so processEDID can queue the next handler
                            // while this one runs.
                            t.start();
                            // Join is repeated because interrupts are swallowed; the loop only
                            // continues once the handler has really finished.
                            while (t.isAlive()) {
                                try {
                                    t.join();
                                }
                                catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                }
            };
            // One consumer thread per head listener, named after the head.
            waitingThreadConsumer = new Thread(r);
            waitingThreadConsumer.setName("Head " + this.headNumber + " EDID thread consumer.");
            waitingThreadConsumer.start();
        }

        public URINode getEdidUri() {
            return edidUri;
        }

        /**
         * Unbinds from the EDID data and drops the consumer reference. A handler already running
         * still completes, and the consumer exits at its next check.
         */
        public void cleanup() {
            try {
                DSIManager.getDSIFactory().getDataService().unBindListener(edidUri, this);
            }
            catch (DataServiceException e) {
                log.error("<init> - Cannot bind our HeadDataListener on EDID of head " + headNumber, e);
            }
            waitingThreadConsumer = null; // This should make the consumer thread end itself.
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="getDetectedResolutionUUID setDetectedResolutionUUID">
        public String getDetectedResolutionUUID() {
            return detectedResolutionUUID;
        }

        /**
         * The value changes and a notification is sent only when the new UUID differs, with
         * null-safe comparison. Detecting the same resolution again is therefore silent. Called
         * from the constructor, the handler threads and the MBean setter.
         */
        public void setDetectedResolutionUUID(final String resolutionUUID) {
            if (!StringUtils.equals(detectedResolutionUUID, resolutionUUID)) {
                detectedResolutionUUID = resolutionUUID;
                log.debug("Detected resolution UUID on head " + this.headNumber + " = " + detectedResolutionUUID);
                notifyDetectedResolutionChanged();
            }
        }

        /**
         * Writes a properties file holding the single key read back by
         * getLastDetectedResolutionUUID. With a null UUID, an empty file would replace the
         * previous one, but the handler only calls this with a non-null value.
         */
        private void storeDetectedResolutionUUID(final String resolutionUUID) {
            // For head 1 this gives "/data/detectedResolutionHead1", or "detectedResolutionHead1"
            // relative to the working directory on a development system.
            File save = new File(LAST_DETECTED_RESOLUTION_UUID_FILE_PREFIX + headNumber);
            Properties props = new Properties();
            if (resolutionUUID != null) {
                props.setProperty("detectedResolutionUUID", resolutionUUID);
            }
            // The stream is closed by try-with-resources. IOException is logged and not rethrown,
            // so the in-memory value is still updated by the caller.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(save))) {
                props.store(out, "Last detected resolution from EDID for head " + headNumber);
            }
            catch (IOException e) {
                log.error("storeDetectedResolutionUUID - Cannot store the head " + headNumber +
                        " last detected resolution UUID.", e);
            }
        }
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc="getCurrentSystemFrameRate handle handleDataLoss">

        /**
         * Gets the current system frame rate.
         * @return The current reference used in the system. Return 60Hz if anything fails.
         */
        public Frequency getCurrentSystemFrameRate() {
            // Development systems skip the external command and always report 60 Hz.
            if (NativeInfo.isDevelopmentSystem()) {
                return Frequency._60Hz;
            } else {
            Frequency systemFrameRate;
            String systemFrequencyRead = null;
            String kxoutilCmd = "kxoutil -r";
            boolean stable = false;
            int count = 0;
            int retry = 0;
            // Read until the same value has been returned three times in a row, at most 10 attempts.
            while ((!stable || count < 3) && retry++ < 10) {
                try {
                    Process kxoutil = Runtime.getRuntime().exec(kxoutilCmd);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(kxoutil.getInputStream()));

                    // Waits for the command to exit before reading the first line of its standard
                    // output.
                    int returnCode = kxoutil.waitFor();
                    if (returnCode == 0) {
                        String tmpSystemFrequencyRead = reader.readLine();
                        log.debug(kxoutilCmd + " returned " + tmpSystemFrequencyRead);

                        if (!StringUtils.equals(systemFrequencyRead, tmpSystemFrequencyRead)) {
                            systemFrequencyRead = tmpSystemFrequencyRead;
                            count = 1;
                            stable = false;
                        } else {
                            stable = true;
                            count++;
                        }
                    }
                    else {
                        // A failed command discards any earlier reading, so the result is the 60
                        // Hz fallback.
                        log.error("Command `" + kxoutilCmd + "` returned code " + returnCode + ".");
                        systemFrequencyRead = null;
                        // Falls back to the 60Hz default below.
                        break;
                    }
                }
                catch (Exception ex) {
                    log.error("Cannot get the System frame rate from Linux platform via `"
                            + kxoutilCmd + "`.", ex);
                    // Keep the last value read, if any.
                    break;
                }
            }
            // Only the exact texts "50" and "60" map to a Frequency; anything else, including
            // null, gives null here.
            systemFrameRate = Frequency.getEnum(systemFrequencyRead);
            if (systemFrameRate == null) {
                log.warn("The system frame rate read '" + systemFrequencyRead + "' is not valid. Fall back to 60Hz.");
                systemFrameRate = Frequency._60Hz;
            }
            return systemFrameRate;
            }
        }

        /**
         * Called by the data service on each EDID change. A normal presence level builds an
         * EDIDInfo; any other level processes a null EDID, meaning no display. A missing presence
         * status queues nothing, so it does not complete the head's first pass.
         */
        public void handle(Data data, Object arg1) {
            EDIDData receivedEdid = (EDIDData)data;
            Status valid = receivedEdid.getStatus("edidPresence");
            if (valid != null) {
                EDIDInfo edid;
                if (valid.getStatusState().equals(StatusState.LEVEL_NORMAL)) {
                    edid = new EDIDInfoImpl(receivedEdid);
                } else {
                    edid = null;
                }
                processEDID(edid);
            }
            else {
                log.debug("handle had been called, but the EDID Presence status is null.");
            }
        }

        /**
         * Data loss queues no handler and changes no state.
         */
        public void handleDataLoss(Data arg0) { }

        /**
         * One-element array used both as the lock and as the hand-off slot between processEDID and
         * the consumer. It holds at most one pending handler, and a newer one overwrites an
         * unstarted older one.
         */
        private final Thread[] waitingThread = new Thread[1];
        /**
         * The running consumer thread; setting it to null asks that thread to stop.
         */
        private Thread waitingThreadConsumer = null;
        /**
         * Builds the handler thread but leaves starting it to the consumer. The handler finds no
         * UUID for a null EDID, a zero active size or an interlaced size other than 1920x1080.
         * Interlaced 1920x1080 gets the 720p bean, and progressive timings are matched or created.
         * It then stores and publishes any UUID found and always marks the first pass done.
         */
        private void processEDID(final EDIDInfo edid) {
            Runnable r = new Runnable() {
                public void run() {
                String detectedResolutionUUID = null;
                if (edid != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Edid has been detected on head " + headNumber + ":");
                        log.debug(edid);
                    }
                    // A zero active width or height is rejected before any frame rate read or
                    // store access.
                    if(edid.getHActive() == 0 || edid.getVActive() == 0){
                        log.warn("Detected EDID on head " + headNumber + " has an invalid active size (" + edid.getHActive() + "x" + edid.getVActive() + "). Will ignore it.");
                    } else {
                        // Read for every EDID event, so each handler may run the external command
                        // up to ten times.
                        Frequency frequency = getCurrentSystemFrameRate();

                        if (edid.isInterlaced()) {
                            // Only 1080i is handled for interlaced EDIDs; it falls back to 720p.
                            if (edid.getHActive() == 1920 && edid.getVActive() == 1080) {
                                log.debug("Detected resolution on head " + headNumber + " is 1080i, so fallback to 720p resolution");
                                // Other interlaced sizes leave the UUID null, so the stored and
                                // published values keep their previous state.
                                detectedResolutionUUID = get720pResolutionSettingsUUID(frequency);
                            }

                        }
                        else {
                            // Prepare a new resolution, this will be a maching attempt.
                            ResolutionSettingsBean detectedResolution = new ResolutionSettingsBean();
                            detectedResolution.setFrequency(frequency.getFrequency()); // We assume that there is a frequency in the current system.
                            detectedResolution.setSyncPolarity((short)edid.getSyncPolarity());
                            detectedResolution.setInterlace(edid.isInterlaced());
                            // Each timing value is narrowed to short because the bean stores
                            // shorts.
                            detectedResolution.setHorizontalBlankStart((short)edid.getHBlankStart());
                            detectedResolution.setHorizontalBlankEnd((short)edid.getHBlankEnd());
                            detectedResolution.setHorizontalSyncStart((short)edid.getHSyncStart());
                            detectedResolution.setHorizontalSyncEnd((short)edid.getHSyncEnd());
                            detectedResolution.setVerticalBlankStart((short)edid.getVBlankStart());
                            detectedResolution.setVerticalBlankEnd((short)edid.getVBlankEnd());
                            detectedResolution.setVerticalSyncStart((short)edid.getVSyncStart());
                            detectedResolution.setVerticalSyncEnd((short)edid.getVSyncEnd());
                            // Blank start values serve as width and height. For example, 1920,
                            // 1080 at 60 gives "1920x1080@60Hz - Based on EDID". The name only
                            // labels a new bean and plays no part in matching.
                            detectedResolution.setFriendlyName(detectedResolution.getHorizontalBlankStart()
                                    + "x"
                                    + detectedResolution.getVerticalBlankStart()
                                    + "@"
                                    + frequency.getFriendlyText()
                                    + "Hz - Based on EDID");

                            // Locks the outer instance, so two heads reporting the same new timing
                            // cannot both pass the empty-match check and create duplicates.
                            synchronized (EDIDDetection.this) {
                                ResolutionBeanMatcher matcher = new ResolutionBeanMatcher(detectedResolution);
                                // All beans with identical timing and frequency; when several
                                // match, the first one returned is used.
                                List<ResolutionSettingsBean> beans = resolutionDao.getBeans(matcher);
                                if (beans.size() == 0) { // Bean does not exists, create it.

                                    boolean retry = false;
                                    // Repeats only after a name-uniqueness error, with a new name
                                    // each time. Other failures end the loop with the UUID still
                                    // null.
                                    do {
                                        try {
                                            retry = false;
                                            ResolutionSettingsBean newBean = resolutionDao.create(detectedResolution);
                                            detectedResolutionUUID = newBean.getUUID();
                                            log.debug("Created resolution \"" + newBean.getFriendlyName() + "\" for head " + headNumber);
                                        }
                                        catch (DataConstraintException e) {
                                            if (e.getError() == DataConstraintErrorEnum.PATH_AND_FRIENDLY_NAME_NOT_UNIQUE
                                                    || e.getError() == DataConstraintErrorEnum.FRIENDLY_NAME_NOT_UNIQUE) {
                                                String friendlyName = detectedResolution.getFriendlyName();

                                                String newFriendlyName;
                                                // Name already taken: add or increment a "#<n>" suffix and retry.
                                                int indexOfPound = friendlyName.lastIndexOf("#");
                                                if (indexOfPound != -1) {
                                                    String baseName = friendlyName.substring(0, indexOfPound);
                                                    String currentIndexStr = friendlyName.substring(indexOfPound + 1);

                                                    try {
                                                        int newIndex = Integer.parseInt(currentIndexStr) + 1;
                                                        newFriendlyName = baseName + "#" + newIndex;
                                                    }
                                                    catch (NumberFormatException ex) {
                                                        // A suffix after "#" that is not a number, such as
                                                        // "#abc", gets " #1" appended to the whole name
                                                        // instead.
                                                        newFriendlyName = friendlyName + " #1";
                                                    }
                                                }
                                                else {
                                                    newFriendlyName = friendlyName + " #1";
                                                }
                                                detectedResolution.setFriendlyName(newFriendlyName);
                                                retry = true;
                                            }
                                            else {
                                                // Any other constraint error ends the loop without a
                                                // UUID, so nothing is stored for this event.
                                                log.error("handle - Cannot create the detected resolution ("
                                                        + detectedResolution.getFriendlyName() + ").", e);
                                            }
                                        }
                                        catch (DAOException e) {
                                            // TODO: Change this eventually to report as an alarm or something
                                            log.error("handle - Should not happen", e);
                                        }
                                        catch (AlreadyExistException e) {
                                            // TODO: Change this eventually to report as an alarm or something
                                            log.error("handle - Should not happen", e);
                                        }
                                    } while (retry);
                                } else {
                                    // A detected resolution was already there. Use its UUID.
                                    detectedResolutionUUID = beans.get(0).getUUID();
                                }
                            }
                        }
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Edid has not been detected on head " + headNumber + ":");
                    }
                }

                // A null result leaves both the saved file and the published UUID as they were.
                if (detectedResolutionUUID != null) {
                    storeDetectedResolutionUUID(detectedResolutionUUID);
                    setDetectedResolutionUUID(detectedResolutionUUID);
                }

                // Notify anyone waiting that we have completed our first pass.
                synchronized (HeadDataListener.this) {
                    // Set after every handler run, even when no resolution was found. A head with
                    // an absent or rejected EDID therefore still releases the start-up wait, which
                    // waits on this same monitor.
                    edidHandleFirstPass = true;
                    HeadDataListener.this.notifyAll();
                }
                }
            };
            // Named per head for diagnostics; it is only queued here, not started.
            Thread t = new Thread(r);
            t.setName("Head " + headNumber + " EDID change handler.");
            synchronized (waitingThread) {
                // Overwrites any handler still waiting in the slot, then wakes the consumer.
                waitingThread[0] = t;
                waitingThread.notifyAll();
            }
        }
        // </editor-fold>
    }
    /**
     * Bound to one slot. On the first event where the slot holds a card, it builds a head listener
     * for each non-null EDID, raises cardDetected, notifies its waiters and unbinds itself.
     */
    private class CardPresentListener implements DataListener {
        private final URINode slotUri;
        private boolean cardDetected = false;

        private CardPresentListener(URINode uri) {
            slotUri = uri;
            try {
                DSIManager.getDSIFactory().getDataService().bindListener(slotUri, this, DataClassEnum.SLOT);
            }
            catch (DataServiceException e) {
                log.error("<init> - Cannot bind our CardPresentListener on Slot " + slotUri, e);
            }
        }

        public void handle(Data data, Object arg1) {
            Slot slot = (Slot)data;
            // Events without a card are ignored and the listener stays bound for the next one.
            if (slot.isCardPresent()) {
                // On detection of the card, build all the required HeadDataListener to start processing.
                // They will notify the main thread.
                Card card = slot.getCard();
                // A present slot with a null card is also ignored without unbinding.
                if (card != null) {
                    EDID[] edids = card.getEDIDs();
                    if (edids != null) {
                        for(EDID edid : edids) {
                            if (edid != null) {
                                // The EDID signal number serves as head number and map key. A
                                // later EDID with the same number replaces the earlier entry in
                                // the map.
                                int headNumber = edid.getSignalNumber();
                                // The per-head default comes from a system property, e.g. head 2
                                // reads "com.briberia.adapters.vroom.edid.default.head.2".
                                String defaultResolution = System.getProperty(DEFAULT_EDID_RESOLUTION_KEY + headNumber);
                                HeadDataListener listener = new HeadDataListener(headNumber, edid.getURI(),
                                        defaultResolution);
                                // Filled on the data service callback thread. The notify below
                                // publishes these puts to the start-up thread.
                                headListeners.put(headNumber, listener);
                            }
                        }
                    }

                    // Raised only after every head listener is in the map, so the start-up thread
                    // released by this notify iterates the complete set. A card with no EDIDs
                    // still sets it, and the MBean then registers with no heads.
                    synchronized (this) {
                        cardDetected = true;
                        this.notifyAll();
                    }

                    // Unbinds after the first event with a card, so the head listeners are built
                    // only once per start().
                    cleanUp();
                }
            }
        }

        public void handleDataLoss(Data arg0) { }

        /**
         * Called after the first event with a card; unbind failures are only logged.
         */
        public void cleanUp() {
            try {
                DSIManager.getDSIFactory().getDataService().unBindListener(slotUri, this);
            }
            catch (DataServiceException e) {
                log.error("<cleanUp> - Cannot unbind our CardPresentListener on Slot " + slotUri, e);
            }
        }

        /**
         * Plain read; in the shown code it is only called while holding this listener's monitor.
         */
        public boolean isCardDetected() {
            return cardDetected;
        }
    }

    private static final Log log = LogFactory.getLog(EDIDDetection.class);
    /**
     * Keyed by head number. It is filled when a card appears, emptied by stop and read by the
     * MBean accessors.
     */
    private final Map<Integer, HeadDataListener> headListeners = new HashMap<Integer, HeadDataListener>();

    /**
     * The two supported system frame rates. Each pairs the short value stored in resolution beans
     * with the text that the external command prints and that friendly names use.
     */
    private enum Frequency {
        _50Hz ((short)5000, "50"),
        _60Hz ((short)5994, "60");

        private final short frequency;
        private final String text;
        Frequency(short freq, String friendlyText) {
            frequency = freq;
            text = friendlyText;
        }

        /**
         * Linear search over both constants. It returns null when nothing matches, including for a
         * null argument, since equals(null) is false.
         */
        public static Frequency getEnum(String friendlyText) {
            Frequency[] freqs = Frequency.values();
            for (Frequency frequency : freqs) {
                if (frequency.text.equals(friendlyText)) {
                    return frequency;
                }
            }

            return null;
        }
        public short getFrequency() {
            return frequency;
        }
        public String getFriendlyText() {
            return text;
        }
    }
    /**
     * Fallback UUIDs for the 720p bean, used when no bean with the expected 720p friendly name is
     * found.
     */
    private final static Map<Frequency, String> DEFAULT_720p_RESOLUTION_UUIDS = new HashMap<Frequency, String>();
    /**
     * The head number is appended to form the system property that names a default resolution.
     */
    private static final String DEFAULT_EDID_RESOLUTION_KEY = "com.briberia.adapters.vroom.edid.default.head.";

    static {
        DEFAULT_720p_RESOLUTION_UUIDS.put(Frequency._60Hz, "da223864-66e2-11dc-8c27-fda1c1d2ffe6");
        DEFAULT_720p_RESOLUTION_UUIDS.put(Frequency._50Hz, "9337cfe5-66e3-11dc-8c27-fda1c1d2ffe6");
    }

    // <editor-fold defaultstate="collapsed" desc="implements Serviceable">
    public void start(String[] args) throws ServiceException {
        CardPresentListener tmpListener = null;
        try {
            DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();
            Frame[] frames = daq.getEquipmentData().getCluster().getFrameArray();
            int ourLogicalSlot = Integer.getInteger("com.briberia.executive.slotnumber");
            int ourHardSlot = SlotIdUtilFactory.getSlotIdUtil().getHardSlotId(ourLogicalSlot);
            // Each frame with a slot at this hard id gets its own bound listener, but only the
            // last one is kept and waited on below.
            for (Frame frame : frames) {
                Slot localSlot = frame.getSlot(ourHardSlot);
                if (localSlot != null) {
                    tmpListener = new CardPresentListener(localSlot.getURI());
                }
            }
        }
        catch (DAQFactoryException e) {
            log.debug("start - Could not get reference over DAQ.", e);
            // DAQ failures abort start before the start-up thread exists, so the MBean is not
            // registered.
            throw new ServiceException("Could not get a refence over the DAQ", e);
        }
        catch (DAQException e) {
            log.debug("start - Could not get the equipment data.", e);
            throw new ServiceException("Could not get the equipment data.", e);
        }
        final CardPresentListener cardListener = tmpListener;
        // start returns at once; the waits and the MBean registration happen on this thread.
        // Without a matching slot it does nothing, and the MBean stays unregistered.
        Thread t = new Thread() {
            @Override
            public void run() {
                if (cardListener != null) {
                    // Wait until the card is installed.
                    synchronized (cardListener) {
                        while (!cardListener.isCardDetected()) {
                            try {
                                cardListener.wait();
                            }
                            catch (InterruptedException e) {
                                log.debug("Our wait has been interrupted", e);
                                // An interrupt abandons the card wait, and the thread goes on to
                                // the head waits and registration.
                                break;
                            }
                        }
                    }
                    // Wait until all HeadDataListeners have processed their first edid.
                    for (HeadDataListener headListener : headListeners.values()) {
                        synchronized (headListener) {
                            // Waits on the head listener's monitor, matching the notifyAll in its
                            // handler. An interrupt skips to the next head.
                            while (!headListener.edidHandleFirstPass) {
                                log.debug("Wait on HeadDataListener on Head " + headListener.headNumber);
                                try {
                                    headListener.wait();
                                }
                                catch (InterruptedException e) {
                                    log.debug("Our wait has been interrupted", e);
                                    break;
                                }
                            }
                        }
                    }
                    try {
                        // Registration failures are only logged; the detection keeps running
                        // without the MBean.
                        MBeanUtils.registerMBean(EDIDDetection.this, EDIDDetectionMBean.MBEAN_NAME,
                                                 EDIDDetectionMBean.class);
                    }
                    catch (Exception e) {
                        log.error("Cannot register the EDIDDetectionMBean", e);
                    }
                }
            }
        };
        t.setName("Wait on first edid thread");
        t.start();
    }

    /**
     * Cleans up each head listener and removes it through the iterator. It then unregisters the
     * MBean and drops notification listeners; an unregister failure also skips clearListenerList.
     */
    public void stop() {
        Iterator<HeadDataListener> itr = headListeners.values().iterator();
        while (itr.hasNext()) {
            HeadDataListener listener = itr.next();
            if (listener != null) {
                listener.cleanup();
                itr.remove();
            }
        }

        try {
            MBeanUtils.unregisterMBean(EDIDDetectionMBean.MBEAN_NAME);

            clearListenerList();
        }
        catch (Exception e) {
            log.error("Cannot unregister our EDIDDetection MBean", e);
        }
    }

    /**
     * A full restart, so head listeners are rebuilt only after the slot reports a card again.
     */
    public void reload(String[] args) throws ServiceException {
        stop();
        start(null);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="notifyDetectedResolutionChanged seq">
    private long seq = 0;
    /**
     * Notification type "ResolutionSettingsBean" with the MBean name as source. The sequence
     * number increases by one per notification.
     */
    private void notifyDetectedResolutionChanged() {
        log.debug("A detected resolution has changed, will send JMX notification.");
        Notification notif = new Notification("ResolutionSettingsBean", EDIDDetectionMBean.MBEAN_NAME, seq++);
        sendNotification(notif);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="getDetectedResolutionSettingsUUID setDetectedResolutionSettingsUUID poke get720pResolutionSettingsUUID getLastDetectedResolutionUUID">

    public String getDetectedResolutionSettingsUUID(int headNumber) {
        // Null for a head not yet built (no card seen) or after stop.
        HeadDataListener listener = headListeners.get(headNumber);
        if (listener != null) {
            return listener.getDetectedResolutionUUID();
        }
        return null;
    }

    /**
     * Changes the in-memory value and notifies, but does not write the per-head file. An unknown
     * head is ignored, and the next EDID event for the head overrides the value.
     */
    public void setDetectedResolutionSettingsUUID(int headNumber, String resolutionUuid) {
        HeadDataListener listener = headListeners.get(headNumber);
        if (listener != null) {
            listener.setDetectedResolutionUUID(resolutionUuid);
        }
    }

    /**
     * No effect.
     */
    public void poke() {
    }

    public static String get720pResolutionSettingsUUID(Frequency frequency) {
        BeanDAO<ResolutionSettingsBean> resolutionDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.RESOLUTION);
        String uuid;
        String friendlyName = "1280x720 @" + frequency.getFriendlyText() + "Hz (HDTV)";
        try {
            // Try to use the friendly name to get the UUID.
            uuid = resolutionDAO.getUUID("/", friendlyName);
        } catch (NotFoundException ex) {
            uuid = DEFAULT_720p_RESOLUTION_UUIDS.get(frequency);
        }
        // Checks whichever UUID was chosen, so a name lookup that succeeded normally skips
        // creation.
        boolean exists = resolutionDAO.exists(uuid);
        if (!exists) {
            // Create a default resolution (1280x720@frequency).
            ResolutionSettingsBean default720pResolution = new ResolutionSettingsBean();
            default720pResolution.setUUID(uuid);
            default720pResolution.setFriendlyName(friendlyName);
            default720pResolution.setFrequency(frequency.getFrequency());
            default720pResolution.setSyncPolarity((short)3);
            default720pResolution.setInterlace(false);
            default720pResolution.setHorizontalBlankStart((short)1280);
            // 1980 and 1650 are the total line lengths of the standard 50 Hz and 60 Hz 720p
            // timings; the sync positions follow the same tables.
            if (frequency == Frequency._50Hz) {
                default720pResolution.setHorizontalBlankEnd((short)1980);
                default720pResolution.setHorizontalSyncStart((short)1720);
                default720pResolution.setHorizontalSyncEnd((short)1760);
            } else {
                default720pResolution.setHorizontalBlankEnd((short)1650);
                default720pResolution.setHorizontalSyncStart((short)1390);
                default720pResolution.setHorizontalSyncEnd((short)1430);
            }
            default720pResolution.setVerticalBlankStart((short)720);
            default720pResolution.setVerticalBlankEnd((short)750);
            default720pResolution.setVerticalSyncStart((short)725);
            default720pResolution.setVerticalSyncEnd((short)730);
            try {
                resolutionDAO.create(default720pResolution);
            }
            catch (DAOException e) {
                log.error("get720pResolutionSettingsUUID - Cannot create the default 720p resolution.", e);
                // Null makes the handler store and publish nothing for this event.
                uuid = null;
            }
            catch (AlreadyExistException e) {
                // The UUID is kept, since the bean now exists under it.
                log.warn("get720pResolutionSettingsUUID - The default 720p resolution has been added between our check for its existance and the time we try to add it. Ignore the new add."
                         , e);
            }
            catch (DataConstraintException e) {
                log.error("get720pResolutionSettingsUUID - The default 720p resolution already exists in the db (which should not happen!). Ignore the new add."
                         , e);
            }
        }
        return uuid;
    }

    /**
     * Retreives the last detected resolution UUID for a specific head.
     * @param headNumber the head to fetch.
     * @return The UUID corresponding to a detected resolution or null if
     * it never took place on this system.
     */
    public static String getLastDetectedResolutionUUID(int headNumber) {
        // Reads the file written by storeDetectedResolutionUUID. A missing file, a read error or a
        // file without the key yields null.
        Properties props = new Properties();
        File saved = new File(LAST_DETECTED_RESOLUTION_UUID_FILE_PREFIX + headNumber);
        String resolutionUUID = null;
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(saved))) {
            props.load(in);
            resolutionUUID = props.getProperty("detectedResolutionUUID");
        }
        catch (IOException ex) {
            log.debug("Cannot read the head " + headNumber + " last detected resolution UUID. Will return null."
                    , ex);
        }
        return resolutionUUID;
    }

    // </editor-fold>
}
