/*
 * Tracks presence, firmware and safe-mode versions and card ID for each hard slot, publishes them
 * through the FrameCardDetectorMBean getters, and drives the software and firmware auto-update
 * managers and config saving through the XAdmin MBean. DSI slot events reach CardListener.handle.
 * That method checks for the expansion board at once and then queues a task for a single daemon
 * worker thread. The task reads card properties from DAQ, which may block, and updates cardInfos.
 * An expansion card in slot 29 of the "slave" frame adds property listeners that report presence
 * for hard slots 17 to 29 straight to the firmware manager. The constructor registers the MBean
 * and starts the worker; start binds the slot listeners and stop unbinds both kinds.
 */
package com.briberia.adapter.vroom;

import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.DisconnectNotification;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.URINode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Card;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.data.Status;
import com.briberia.monako.data.StatusState;
import com.briberia.monako.data.TextStatus;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;
import com.briberia.monako.update.manager.FirmwareAutoUpdateManager;
import com.briberia.monako.update.manager.KXOAutoUpdateManager;
import com.briberia.monako.update.manager.UpdateDashboardProxy;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.JMException;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FrameCardDetector implements DisconnectNotification, Serviceable,
        FrameCardDetectorMBean {
    
    private static final Log log = LogFactory.getLog(FrameCardDetector.class);
    
    private DAQBridge daq;
    private DataServiceInterface dsi;
    /**
     * Slot URI to its listener, so stop can unbind with the same instance.
     */
    private final Map<URINode, DataListener> listeners = new Hashtable<URINode, DataListener>();
    
    /**
     * For expansion board fix that will tell us if card present in slot 29 or
     * not. Presence of the expansion is tracked in slot 29 so we can't use
     * standard way to track it.
     */
    private boolean cardPresencePropertiesFromExpansionListenersBound = false;
    /**
     * Property URI to listener; filled when the expansion card appears and cleared when it goes or
     * on stop. The capacity 14 equals the 13 slot properties plus the one extra property bound.
     */
    private final Map<URINode, CardPresenceFromExpansionListener> cardPresencePropertiesFromExpansionListeners = new HashMap<URINode, CardPresenceFromExpansionListener>(
            14);
    
    /**
     * XAdmin proxy created on first use by getXAdmin and cleared by disconnectNotification.
     */
    private XAdminMBean xadmin = null;

    /**
     * URI to be used to connect to MBeanServer that publishes the MBeans used
     * to manage the gateway.
     */
    private static final String urlS = "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi";
    private final JMXServiceURL url;
    
    /**
     * Records are created and changed only by worker tasks while they hold this map's lock; the
     * MBean getters read them.
     */
    public final Map<Integer, CardInfo> cardInfos = new Hashtable<Integer, CardInfo>();
    
    /**
     * Unbounded, so add in the DSI callback never blocks; tasks run one at a time in arrival order
     * on the worker thread.
     */
    private final LinkedBlockingQueue<Runnable> cardStatusWorkerQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Controller for the management of firmware updates.
     */
    private final UpdateDashboardProxy updateDashboardProxy = new UpdateDashboardProxy(
            8084, 3 * 60000);
    /**
     * Built in the constructor because it needs firmwareUpdateManager, whose field initializer has
     * already run by then.
     */
    private final KXOAutoUpdateManager softwareUpdateManager;
    private final FirmwareAutoUpdateManager firmwareUpdateManager = new FirmwareAutoUpdateManager(
            this.updateDashboardProxy);

    /**
     * List of cards that store configuration.
     */
    private static Set<String> cardsWithConfigStoring = new HashSet<String>();
    static {
        // Matched against the card ID that updateCardInfo stores, which is the text before its
        // first ".".
        cardsWithConfigStoring.add("16");
        cardsWithConfigStoring.add("18");
        cardsWithConfigStoring.add("19");
        cardsWithConfigStoring.add("48");
        cardsWithConfigStoring.add("49");
        cardsWithConfigStoring.add("20");
    }
    
    /**
     * List of output card models.
     */
    private static List<String> outputCardsModels = new ArrayList<String>();
    static {
        // Also matched against the stored card ID; a card in this list is routed to the software
        // update manager instead of the firmware one.
        outputCardsModels.add("1");
        outputCardsModels.add("8");
        outputCardsModels.add("10");
    }
    
    /**
     * MBean registration failure aborts construction; the worker thread starts here, before start
     * is called, and runs for the life of the process.
     */
    public FrameCardDetector() throws MalformedURLException, ServiceException {
        this.softwareUpdateManager = new KXOAutoUpdateManager(this.updateDashboardProxy, this.firmwareUpdateManager);
        this.url = new JMXServiceURL(urlS);

        try {
            MBeanUtils.registerMBean(this, FrameCardDetectorMBean.MBEAN_NAME,
                    FrameCardDetectorMBean.class);
        } catch (JMException e) {
            throw new ServiceException("Could not register "
                    + "CardDetectorMBean", e);
        }
        
        Thread updateCardStatusThread = new Thread("CardStatusWorkerThread") {
            public void run() {
                // The loop never ends; a task that throws is logged and the next one is taken. As
                // a daemon thread it does not keep the JVM running.
                while (true) {
                    try {
                        final Runnable r = cardStatusWorkerQueue.take();
                        r.run();
                    } catch (Throwable e) {
                        log.error("Could not execute task", e);
                    }
                }
            }
        };
        updateCardStatusThread.setDaemon(true);
        updateCardStatusThread.start();
    }

    public void start(String[] args) throws ServiceException {
        try {
            this.daq = DAQManager.getDAQFactory().getDAQBridge();
            this.dsi = DSIManager.getDSIFactory().getDataService();
            Frame[] frames = this.daq.getEquipmentData().getCluster()
                .getFrameArray();
            for (Frame frame : frames) {
                Slot[] slots = frame.getSlotArray();
                for (Slot slot : slots) {
                    URINode slotUri = slot.getURI();
                    DataListener listener = new CardListener();
                    this.dsi.bindListener(slotUri, listener,
                            DataClassEnum.SLOT);
                    listeners.put(slotUri, listener);
                }
            }
        } catch (Exception e) {
            throw new ServiceException("Cannot use DAQ or DSI", e);
        }
    }

    public void reload(String[] args) {
    }

    public void stop() {
        for (Map.Entry<URINode, DataListener> slotListenerEntry : listeners
                .entrySet()) {
            try {
                this.dsi.unBindListener(slotListenerEntry.getKey(),
                        slotListenerEntry.getValue());
            } catch (DataServiceException e) {
                log.warn("Cannot unbind slot listener", e);
            }
        }
        unbindCardPresenceFromExpansionListener();
    }

    /**
     * Acts only on hard slot 29 of the frame whose ID is "slave". The flag makes it bind once when
     * a card appears there and unbind once when it goes, so repeated events with the same state do
     * nothing.
     */
    private void checkForExpansionCardFromFrameB(Slot slot) {
        Frame frame = (Frame) slot.getParent();
        if (!frame.getId().equals("slave") || slot.getHardSlotId().intValue() != 29) {
            // card isn't from frame B or slot different than 29, no expanison
            // board present.
            return;
        }

        Card expansionCard = slot.getCard();
        if (expansionCard == null) {
            if (cardPresencePropertiesFromExpansionListenersBound) {
                cardPresencePropertiesFromExpansionListenersBound = false;
                unbindCardPresenceFromExpansionListener();
            }
        } else {
            if (!cardPresencePropertiesFromExpansionListenersBound) {
                cardPresencePropertiesFromExpansionListenersBound = true;
                URINode expansionCardURI = expansionCard.getURI();
                // Expansion property N maps to hard slot 16 + N. For example, card_present_slot1
                // goes to 17 and card_present_slot13 goes to 29.
                for (int hardSlotID = 1; hardSlotID <= 13; hardSlotID++) { // cards
                    // 1-13
                    final URINode cardPresenceURI = expansionCardURI
                        .createChild("#card_present_slot" + hardSlotID);
                    bindCardPresenceFromExpansionListener(cardPresenceURI,
                            (16 + hardSlotID));
                }
                final URINode cardPresenceURI = expansionCardURI
                    .createChild("#EXP_card_present_slot13"); // card 13B
                // The extra property is also mapped to hard slot 29, the same slot as
                // card_present_slot13.
                bindCardPresenceFromExpansionListener(cardPresenceURI, 29);
            }
        }
    }

    /**
     * A failed bind is only logged and its URI is not stored, so it is not unbound later.
     */
    private void bindCardPresenceFromExpansionListener(URINode uri,
            int hardSlotID) {
        try {
            CardPresenceFromExpansionListener listener = new CardPresenceFromExpansionListener(
                    hardSlotID);
            this.dsi.bindListener(uri, listener, DataClassEnum.PROPERTY);
            cardPresencePropertiesFromExpansionListeners.put(uri, listener);
        } catch (DataServiceException e) {
            log.warn("Could not bind on URI '" + uri + "'", e);
        }
    }

    /**
     * One listener per presence property, fixed to one hard slot. It calls the firmware manager
     * directly, without cardInfos or the worker queue.
     */
    private class CardPresenceFromExpansionListener implements DataListener {

        private final int hardSlotID;

        private Timer timer = null;
        
        public CardPresenceFromExpansionListener(int hardSlotID) {
            this.hardSlotID = hardSlotID;
        }

        public void handle(Data data, Object obj) {
            Status presenceStatus = (Status) data;
            // The state values are compared as ints; any value other than LEVEL_NORMAL's and 30 is
            // ignored.
            if (presenceStatus.getStatusState().getValue() == StatusState.LEVEL_NORMAL.getValue()) {
                log.info("Expansion board reported card present for "
                        + "hard slot ID " + this.hardSlotID);

                // Each present event starts its own Timer and calls cardAdded 10 seconds later. A
                // removal cancels any pending add and is passed on at once, with no delay.
                if (timer != null) {
                    // Cancelling the earlier timer means present reports that arrive less than 10
                    // seconds apart give a single cardAdded, counted from the last one.
                    timer.cancel();
                }
                timer = new Timer("FrameCardDetector Timer");
                timer.schedule(new TimerTask() {
                    public void run() {
                        firmwareUpdateManager
                            .cardAdded(CardPresenceFromExpansionListener.this.hardSlotID);
                    }
                }, 10000L);
            } else if (presenceStatus.getStatusState().getValue() == 30) {
                log.info("Expansion board reported card absent for "
                        + "hard slot ID " + this.hardSlotID);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                firmwareUpdateManager.cardRemoved(this.hardSlotID);
            }
        }

        public void handleDataLoss(Data lostData) {
            // Ignore.
        }
    }

    /**
     * Connects to DAQ to get the status for a given property and makes it easy
     * to wait. Note that this class should in general not be used to request
     * data in the handling of DSI events as it can cause a deadlock.
     */
    private class CardDataListener<D extends Data> implements DataListener {

        private final URINode uri;
        
        /**
         * Set by the constructor or by handle; getData reads it under this object's monitor.
         */
        private D data = null;

        /**
         * Set only in the constructor, when the DAQ read throws.
         */
        private boolean failed = false;

        /**
         * Reads the current value from DAQ, with this as the listener. If that returns null, data
         * stays null and getData() waits for handle(); if it fails, getData() throws.
         */
        public CardDataListener(URINode propertyURI) {
            this.uri = propertyURI;
            try {
                // use DAQ to read the current value of the property
                this.data = (D) DAQManager.getDAQFactory().getDAQBridge()
                    .getData(this, this.uri);
            } catch (DAQException e) {
                // swallow exception
                this.failed = true;
            } catch (DAQFactoryException e) {
                // swallow exception
                this.failed = true;
            }
        }

        public void handle(Data data, Object obj) {
            synchronized (this) {
                this.data = (D) data;
                if (log.isDebugEnabled()) {
                    log.debug("CardDataListener - Received data for " + uri);
                }
                // Wakes any thread blocked in getData.
                this.notifyAll();
            }
        }

        public void handleDataLoss(Data lostData) {
        }

        /**
         * Waits for the data property to arrive if it's not already here.
         */
        public D getData() {
            synchronized (this) {
                // The condition is checked again after every wake-up. Because failed can only be
                // set in the constructor, after a successful construction the loop ends only when
                // handle delivers a value. There is no time limit.
                while (this.data == null && !this.failed) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // Interrupted, just try again.
                    }
                }
                if (this.data == null) {
                    throw new IllegalStateException("Could not read " + uri);
                }
            }
            return data;
        }
    }

    private void unbindCardPresenceFromExpansionListener() {
        // Unbind failures are logged, and the map is cleared whether or not they succeed.
        for (URINode uri : cardPresencePropertiesFromExpansionListeners.keySet()) {
            try {
                dsi.unBindListener(uri,
                        cardPresencePropertiesFromExpansionListeners.get(uri));
            } catch (DataServiceException e) {
                log.warn("Could not unbind from URI '" + uri + "'", e);
            }
        }
        cardPresencePropertiesFromExpansionListeners.clear();
    }

    private class CardListener implements DataListener {

        /**
         * Runs on the DSI callback thread. The blocking DAQ reads are left to the queued task so
         * this callback returns quickly.
         */
        public void handle(Data data, Object obj) {
            final Slot slot = (Slot) data;
            /**
             * Check for expansion board status change. This is not done in the
             * task below in order to not be affected by any potential delays.
             */
            checkForExpansionCardFromFrameB(slot);

            Runnable task = new Runnable() {
                public void run() {
                    synchronized (cardInfos) {
                        CardInfo cardInfo = null;
                        final Integer hardSlotId = slot.getHardSlotId();
                        cardInfo = cardInfos.get(hardSlotId);
                        final boolean cardPresent = slot.isCardPresent();
                        if (cardInfo != null) {
                            // Only a change in presence acts; an unchanged state is logged and
                            // dropped.
                            if (cardInfo.present == cardPresent) {
                                log.info("Presence state has not changed "
                                        + "for slot " + hardSlotId + " "
                                        + cardInfo.present + "==" + cardPresent);
                                return;
                            } else {
                                /**
                                 * State has really changed, first update
                                 * cardInfo.
                                 */
                                updateCardInfo(cardInfo, slot);

                                /**
                                 * Check for new version of firmware.
                                 */
                                checkForUpdate(slot);

                                // The record was just updated. On removal updateCardInfo keeps the
                                // old cardId, so the removed card's ID is what gets checked, but
                                // saveConfigToHW runs only when a card was added.
                                if (isConfigStoringCapable(slot)) {
                                    try {
                                        if (cardPresent) {
                                            log
                                                    .info("card added. Updating config."
                                                            + " New card in slot "
                                                            + slot
                                                                    .getFriendlyName());
                                            // May create the XAdmin proxy here; any exception from
                                            // it or from saving is logged and the task ends
                                            // normally.
                                            getXAdmin().saveConfigToHW();
                                        }
                                    } catch (Exception e1) {
                                        log.warn("cannot saveConfigToHW", e1);
                                    }
                                } else {
                                    log
                                            .info("card added/removed is not storingCapable");
                                }
                            }
                        } else {
                            // On the first event for a slot, the record is stored before
                            // checkForUpdate, which looks it up. A first event with no card has a
                            // null cardId, so it goes to firmwareUpdateManager.cardRemoved.
                            cardInfo = new CardInfo();
                            updateCardInfo(cardInfo, slot);
                            cardInfos.put(slot.getHardSlotId(), cardInfo);
                            checkForUpdate(slot);
                        }
                    }
                }
            };
            /**
             * Delegate data receiving to workerTread, 
             * so we don't deadlock DSI.
             */
            cardStatusWorkerQueue.add(task);
        }

        public void handleDataLoss(Data lostData) {
        }

        /**
         * Output models go to the software manager together with a name built from the slot, for
         * example slot 4 gives "kxslot4". All other cards go to the firmware manager.
         */
        private void checkForUpdate(Slot slot) {
            int slotNo = (slot.getHardSlotId()).intValue();
            boolean cardAdded = slot.isCardPresent();
            // Presence of an output card?

            if (isOutputCardModel(slot)) {
                if (cardAdded) {
                    softwareUpdateManager.cardAdded(slotNo, "kxslot" + slotNo);
                } else {
                    softwareUpdateManager.cardRemoved(slotNo, "kxslot"
                            + slotNo);
                }
            } else {
                if (cardAdded) {
                    firmwareUpdateManager.cardAdded(slotNo);
                } else {
                    firmwareUpdateManager.cardRemoved(slotNo);
                }
            }
        }

        /**
         * With no card present, the versions reset to -1 and safemodeRunning to false, but cardId
         * is kept. With a card present, it reads four properties through CardDataListener, and
         * each read may block the worker until the value arrives.
         */
        private void updateCardInfo(CardInfo cardInfo, Slot slot) {
            cardInfo.present = slot.isCardPresent();
            if (!cardInfo.present) {
                // If card is not present then default state is assumed.
                cardInfo.firmwareVersion = -1;
                cardInfo.safemodeVersion = -1;
                cardInfo.safemodeRunning = false;
            } else {
                // update data for present card from DAQ
                TextStatus packageNumberData = (TextStatus) slot.getCard()
                    .getProperty("packageNumber");
                CardDataListener<TextStatus> listener = new CardDataListener<TextStatus>(
                        packageNumberData.getURI());
                packageNumberData = listener.getData();
                // Integer.decode accepts decimal or hex text, for example "12" gives 12 and "0x1F"
                // gives 31. Other text throws NumberFormatException, which the worker loop logs.
                cardInfo.firmwareVersion = Integer.decode(packageNumberData
                        .getText()).intValue();
                
                TextStatus safemodePackageNumberData = (TextStatus) slot
                    .getCard().getProperty("safeModepackageNumber");
                CardDataListener<TextStatus> listener1 = new CardDataListener<TextStatus>(
                        safemodePackageNumberData.getURI());
                safemodePackageNumberData = listener1.getData();
                cardInfo.safemodeVersion = Integer.decode(
                        safemodePackageNumberData.getText()).intValue();
                Status safemodeRunningData = (Status) slot.getCard()
                    .getProperty("normalSafeMode");
                CardDataListener<Status> listener2 = new CardDataListener<Status>(
                        safemodeRunningData.getURI());
                safemodeRunningData = listener2.getData();
                // True when the normalSafeMode status is in any state other than LEVEL_NORMAL.
                cardInfo.safemodeRunning = (safemodeRunningData
                    .getStatusState() != StatusState.LEVEL_NORMAL);
                TextStatus cardID = (TextStatus) slot.getCard().getProperty(
                        "cardID");
                CardDataListener<TextStatus> listener3 = new CardDataListener<TextStatus>(
                        cardID.getURI());
                cardID = listener3.getData();
                // Keeps the text before the first ".", for example "8.2" gives "8". Text without a
                // "." is kept whole.
                cardInfo.cardId = StringUtils.substringBefore(cardID.getText(),
                    ".");
            }
            if (log.isDebugEnabled()) {
                log.debug("Slot " + slot.getHardSlotId() + " CardInfo.present"
                        + "=" + cardInfo.present);
                log.debug("Slot " + slot.getHardSlotId() + " CardInfo.cardId"
                        + "=" + cardInfo.cardId);
                log.debug("Slot " + slot.getHardSlotId()
                        + " CardInfo.firmwareVersion" + "=" + cardInfo.firmwareVersion);
                log.debug("Slot " + slot.getHardSlotId()
                        + " CardInfo.safemodeVersion" + "=" + cardInfo.safemodeVersion);
                log.debug("Slot " + slot.getHardSlotId()
                        + " CardInfo.safemodeRunning" + "="
                        + cardInfo.safemodeRunning);
            }
        }

        /**
         * Looks only at the stored record, so it depends on updateCardInfo having run first.
         */
        private boolean isOutputCardModel(Slot slot) {
            Integer hardSlotId = slot.getHardSlotId();
            CardInfo cardInfo = cardInfos.get(hardSlotId);
            if (cardInfo != null) {
                String cardId = cardInfo.cardId;
                if (cardId == null) {
                    return false;
                }
                return outputCardsModels.contains(cardId);
            }
            return false;
        }

        /**
         * Returns true if the card known for the slot stores its
         * configuration, judged by its card ID.
         */
        private boolean isConfigStoringCapable(Slot slot) {
            Integer hardSlotId = slot.getHardSlotId();
            CardInfo cardInfo = cardInfos.get(hardSlotId);
            if (cardInfo.cardId == null) {
                log.info("no cardInfos match");
                return false;
            }
            return cardsWithConfigStoring.contains(cardInfo.cardId);
        }
    }

    /**
     * @see com.briberia.commons.management.DisconnectNotification#disconnectNotification()
     */
    public void disconnectNotification() {
        // Clearing the proxy makes the next getXAdmin call connect again.
        xadmin = null;
    }

    /**
     * Creates the proxy only when none is held, with this object registered for disconnect
     * notification.
     */
    public XAdminMBean getXAdmin() throws ServiceException {
        if (xadmin == null) {
            this.xadmin = JmxConnectionManager
                .getInstance().getMBeanProxy(this.url,
                        XAdminMBean.MBEAN_NAME, XAdminMBean.class,
                        120000, this);
        }
        return xadmin;
    }

    /**
     * @see com.briberia.adapter.vroom.FrameCardDetectorMBean#isCardPresent(int)
     */
    public boolean isCardPresent(int slot) {
        // An unknown slot reads as absent. The version and ID getters below also return their
        // defaults when a record exists but its card is absent.
        CardInfo cardInfo = cardInfos.get(new Integer(slot));
        if (cardInfo == null) {
            return false;
        } else {
            return cardInfo.present;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briberia.adapter.vroom.FrameCardDetectorMBean#getFirmwareVersion(int)
     */
    public int getFirmwareVersion(int slot) {
        CardInfo cardInfo = cardInfos.get(new Integer(slot));
        if (cardInfo != null && cardInfo.present) {
            return cardInfo.firmwareVersion;
        } else {
            return -1;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briberia.adapter.vroom.FrameCardDetectorMBean#getSafemodeVersion(int)
     */
    public int getSafemodeVersion(int slot) {
        CardInfo cardInfo = cardInfos.get(new Integer(slot));
        if (cardInfo != null && cardInfo.present) {
            return cardInfo.safemodeVersion;
        } else {
            return -1;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briberia.adapter.vroom.FrameCardDetectorMBean#isSafemodeRunning(int)
     */
    public boolean isSafemodeRunning(int slot) {
        CardInfo cardInfo = cardInfos.get(new Integer(slot));
        if (cardInfo != null && cardInfo.present) {
            return cardInfo.safemodeRunning;
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briberia.adapter.vroom.FrameCardDetectorMBean#getCardId(int)
     */
    public String getCardId(int slot) {
        CardInfo cardInfo = cardInfos.get(new Integer(slot));
        if (cardInfo != null && cardInfo.present) {
            return cardInfo.cardId;
        } else {
            return null;
        }
    }
    
    /**
     * Its defaults are the same values updateCardInfo sets when no card is present.
     */
    private class CardInfo {
        public boolean present = false;
        public int firmwareVersion = -1;
        public int safemodeVersion = -1;
        public boolean safemodeRunning = false;
        public String cardId = null;
    }
}
