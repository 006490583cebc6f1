package com.briberia.adapter.vroom.server;

import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.connection.HeadConnectionListener;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.head.HeadBean.LayerHead;

import java.util.Collection;

/**
 * Interface to manage Vroom requests.
 *
 */
public interface Vroom
{
	/**
	 * JMX RMI connector address on the local host: the RMI registry on port 8086, entry name
	 * jmxrmi.
	 */
	public static final String DEFAULT_JMX_URL = "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi";

	/**
	 * shutdown VroomServer.
	 */
	void shutdownVroom();

	/**
	 * Get a room from its uuid
	 * @param roomUuid
	 * @return Room instance or null if not found.
	 */
	Room getRoom(String roomUuid);

	/**
	 * Get a headconnection
	 * @param headId
	 * @param frameName
	 * @return a HeadConnection instance
	 */
	HeadConnection getHeadConnection(int headId, String frameName);

	/**
	 * Get a headconnection
	 * @param layerHead
	 * @return a HeadConnection instance
	 */
	HeadConnection getHeadConnection(LayerHead layerHead);

	/**
	 * Get active head connections
	 * @return a Collection of {@link HeadConnection} instances
	 */
	Collection<HeadConnection> getHeadConnections();

	/**
	 * Get the roomsManager info (shortnames)
	 *
	 * @return the rooms short names
	 */
	String[] getRoomsShortNames();

	/**
	 * sends a mouse event to a head
	 *
	 * @param x
	 * @param y
	 * @param buttons
	 * @param userHash
	 * @param head
	 */
	void sendMouseEvent(int x, int y, int buttons, int userHash, HeadBean head);

	/**
	 * sends a char event to a head
	 *
	 * @param theChar
	 * @param head
	 */
	void sendCharEvent(char theChar, HeadBean head);

	/**
	 * sends a key event to a head
	 *
	 * @param keyCode
	 * @param modifiers
	 * @param head
	 */
	void sendKeyEvent(int keyCode, byte modifiers, HeadBean head);

	/**
	 * Hides a context menu
	 * @param userHash
	 * @param head
	 */
	void hidePopup(int userHash, HeadBean head);

	/**
	 * Gets a room from its short name.
	 *
	 * @param shortName
	 * @return a Room instance or <code>null</code> if not found
	 */
	Room lookupRoomByShortName(String shortName);

	/**
	 * Registers a HeadConnectionListener
	 *
	 * @param listener
	 * @return the result of the registration
	 */
	boolean addHeadConnectionListener(HeadConnectionListener listener);

	/**
	 * Unregisters a HeadConnectionListener
	 *
	 * @param listener
	 * @return the result of the unregistration
	 */
	boolean removeHeadConnectionListener(HeadConnectionListener listener);
}
