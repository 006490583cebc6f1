/*
 * Tracks card presence in every slot of every frame in the cluster and tells a ServicesManager
 * MBean over JMX when an output card, one whose card ID is "1", is added or removed. The
 * constructor builds the JMX URL and tries to get the proxy. start binds one CardListener per slot
 * URI through DSI, and stop unbinds them. Each listener shares the cardInfos map, keyed by hard
 * slot ID. The first event for a slot only records its state. Later events notify only when
 * presence changes. A disconnect drops the proxy, so the next call reconnects.
 */
package com.briberia.adapter.vroom;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.DisconnectNotification;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.util.URINode;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Data;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.DataListener;
import com.briberia.monako.data.Frame;
import com.briberia.monako.data.Slot;
import com.briberia.monako.dsi.spi.DSIManager;
import com.briberia.monako.dsi.spi.DataServiceException;
import com.briberia.monako.dsi.spi.DataServiceInterface;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardDetector implements DisconnectNotification, Serviceable {
	private Log log = LogFactory.getLog(CardDetector.class);
	private DataServiceInterface dsi;
	/**
	 * Keyed by slot URI so that stop can unbind each URI with the same listener instance it was
	 * bound with.
	 */
	private Map<URINode, DataListener> listeners = new Hashtable<URINode, DataListener>();
	private ServicesManagerMBean servicesManager = null;

	private static final String urlS = "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi";
	private JMXServiceURL url;

	/**
	 * Holds the last known presence and card ID for one hard slot; handle replaces it with a new
	 * instance rather than changing it.
	 */
	private class CardInfo {
		public CardInfo(boolean newState, String cardId) {
			this.present = newState;
			this.cardId = cardId;
		}

		public boolean present = false;
		public String cardId = null;
	}

	public Map<Integer, CardInfo> cardInfos = new Hashtable<Integer, CardInfo>();

	public CardDetector() throws MalformedURLException {
		url = new JMXServiceURL(urlS);
		// If the proxy cannot be had now, servicesManager stays null and getServicesManager tries
		// again on the first change that needs it.
		try {
			servicesManager = getServicesManager();
		} catch (ServiceException e) {// swallow exception
		}
	}

	/**
	 * Any failure from DAQ, DSI or a bind becomes a ServiceException; listeners bound before the
	 * failure stay in the map, so stop still unbinds them.
	 */
	public void start(String[] args) throws ServiceException {
		try {
			this.dsi = DSIManager.getDSIFactory().getDataService();
			Frame[] frames = DAQManager.getDAQFactory().getDAQBridge()
					.getEquipmentData().getCluster().getFrameArray();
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

	/**
	 * A failed unbind is logged and the loop goes on with the remaining slots.
	 */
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
	}

	private class CardListener implements DataListener {
		/**
		 * Example for hard slot 5 receiving present, present, absent: the first event stores a
		 * record, the second logs "not changed" and returns, the third stores absent and calls
		 * cardRemoved(5) if the card is an output model.
		 */
		public void handle(Data data, Object obj) {
			Slot slot = (Slot) data;

			// Locking on cardInfos makes the read, compare and replace one step across all slot
			// listeners.
			synchronized (cardInfos) {

				Integer hardSlotId = slot.getHardSlotId();
				CardInfo cardInfo = cardInfos.get(slot.getHardSlotId());
				boolean newState = slot.isCardPresent();
				if (log.isDebugEnabled()) {
					log.debug("CardDetector.CardListener - hardSlotId "
							+ slot.getHardSlotId() + " present: " + newState);
				}
				if (cardInfo != null) {
					boolean previousState = cardInfo.present;
					if (previousState == newState) {
						log.info("state has not changed for slot: "
								+ hardSlotId);
						return;
					}
					// A slot that no longer reports a card ID keeps the stored one, so a removal
					// can still be recognised as an output card.
					String id = (slot.getCardId() == null ? cardInfo.cardId
							: slot.getCardId());
					if (log.isDebugEnabled()) {
						log.debug("updating cardInfos: state : " + newState
								+ "  id: " + id);
					}
					// Stored before isOutputCardModel runs, because that method falls back to this
					// record when the slot reports no card ID.
					cardInfos.put(slot.getHardSlotId(), new CardInfo(newState,
							id));
					boolean cardPresent = newState;
					if (cardPresent) {
						if (isOutputCardModel(slot)) {
							try {
								log.debug("cardAdded to servicesManager");
								// May open the JMX connection here; a failure is only logged, and
								// since the new state is already stored this change is not sent
								// again.
								getServicesManager().cardAdded(hardSlotId);
							} catch (ServiceException e1) {
								log.warn(
										"cannot notify servicesManager about card removed from slot: "
												+ slot.getHardSlotId(), e1);
							}
						} else {
							log.debug("card is not Output card model");
						}

					} else {
						if (isOutputCardModel(slot)) {
							try {
								log.debug("cardRemoved to servicesManager");
								getServicesManager().cardRemoved(hardSlotId);
							} catch (ServiceException e1) {
								log
										.warn(
												"cannot notify servicesManager about card removed from slot: "
														+ slot
																.getHardSlotId(),
												e1);
							}
						} else {
							log.debug("card is not Output card model");
						}
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("adding to cardInfos: state : " + newState
								+ "  id: " + slot.getCardId());
					}
					cardInfos.put(slot.getHardSlotId(), new CardInfo(newState,
							slot.getCardId()));
				}
			}
		}

		public void handleDataLoss(Data lostData) {
		}
	}

	/**
	 * Uses the slot's own card ID, or else the one stored from an earlier event; with neither it
	 * returns false.
	 */
	private boolean isOutputCardModel(Slot slot) {
		String cardId = slot.getCardId();
		CardInfo cardInfo = null;
		if (cardId == null) {
			Integer hardSlotId = slot.getHardSlotId();
			cardInfo = cardInfos.get(hardSlotId);
			if (cardInfo == null) {
				return false;
			} else {
				// try to get it from cardInfo (from previous detect)
				cardId = cardInfo.cardId;
				if (cardId == null) {
					return false;
				}
			}
		}
		return cardId.equals("1");
	}

	/**
	 * @see com.briberia.commons.management.DisconnectNotification#disconnectNotification()
	 */
	public void disconnectNotification() {
		// Clearing the proxy makes the next getServicesManager call connect again.
		servicesManager = null;
	}

	/**
	 * Creates the proxy only when none is held, passing this object as the disconnect callback.
	 */
	public ServicesManagerMBean getServicesManager() throws ServiceException {
		if (servicesManager == null) {
			servicesManager = JmxConnectionManager
					.getInstance().getMBeanProxy(url,
							ServicesManagerMBean.MBEAN_NAME,
							ServicesManagerMBean.class, 120000, this);
		}
		return servicesManager;
	}
}
