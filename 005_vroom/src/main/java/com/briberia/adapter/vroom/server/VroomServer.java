package com.briberia.adapter.vroom.server;

import com.briberia.adapter.vroom.ServicesManager;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapter.vroom.server.connection.HeadConnectionListener;
import com.briberia.adapter.vroom.server.mbeans.ChannelManager;
import com.briberia.adapter.vroom.server.mbeans.ChannelManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.DashBoardManager;
import com.briberia.adapter.vroom.server.mbeans.DashBoardManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.FederationServer;
import com.briberia.adapter.vroom.server.mbeans.FederationServerMBean;
import com.briberia.adapter.vroom.server.mbeans.HeadsManager;
import com.briberia.adapter.vroom.server.mbeans.HeadsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.RoomsManager;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.VroomAlarmDispatcher;
import com.briberia.adapter.vroom.server.mbeans.VroomHeadlessAlarmDispatcher;
import com.briberia.adapter.vroom.server.mbeans.XAdmin;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.head.HeadBean.LayerHead;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;
import com.briberia.monako.generic.calibration.CalibrationDispatcherMBean;

import java.util.Collection;
import java.util.Iterator;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server side implementation of {@link Vroom}.
 *
 */
public final class VroomServer implements Vroom, NotificationListener
{
    private static final Log log = LogFactory.getLog(VroomServer.class);
    /**
     * Static, so init does its work once until shutdownVroom; a second VroomServer's init returns
     * early and leaves its managers unset.
     */
    private static volatile boolean initialized = false;
    /**
     * Mask for bit 2 of the button flags, e.g. buttons=5 (bits 0 and 2) has it set, buttons=3 does
     * not.
     */
    private static final int RCP_PROTOCOL_BUTTON3_MASK = 4;
    
    private RoomsManager roomsManager;
    private HeadsManager headsManager;
    private XAdmin xadmin;
    
    public void init(){
    	
        if (initialized){
            return;
        }
        
        // Set before any work, so a failure further down is not retried by a later init call.
        initialized = true;
        
        this.headsManager = HeadsManager.getInstance();
        this.roomsManager = RoomsManager.getInstance();
        
        // Room loading failures are logged, not thrown, so MBean registration always follows and
        // the server can run with no rooms.
        try {
			this.roomsManager.init();
		} catch (DAOException e) {
			log.warn("No rooms !",e);
		} catch (DAOManagerException e) {
			log.fatal("DAO manager exception. No rooms to manage !",e);
		}
        
        xadmin = XAdmin.getInstance();
        
        registerMBeans();
    }
    

    /**
     * All registrations share one catch, so the first failure skips every registration after it.
     */
    private void registerMBeans()
    {
        try
        {
        	MBeanUtils.registerMBean(FederationServer.getInstance(),FederationServerMBean.MBEAN_NAME,FederationServerMBean.class);
            MBeanUtils.registerMBean(LayoutManager.getInstance(), LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
            MBeanUtils.registerMBean(ChannelManager.getInstance(), ChannelManagerMBean.MBEAN_NAME, ChannelManagerMBean.class);
            // Headless systems get a different alarm dispatcher and no calibration dispatcher;
            // both dispatcher variants use the same AlarmDispatcherMBean name.
            if(! NativeInfo.isHeadless() ) {
	            // HeadsManager is registered here under the calibration name as well as under its
	            // own name further down.
	            MBeanUtils.registerMBean ( HeadsManager.getInstance(),CalibrationDispatcherMBean.MBEAN_NAME, CalibrationDispatcherMBean.class);
	            MBeanUtils.registerMBean( VroomAlarmDispatcher.getInstance(), AlarmDispatcherMBean.MBEAN_NAME, AlarmDispatcherMBean.class );
            } else {
            	MBeanUtils.registerMBean( VroomHeadlessAlarmDispatcher.getInstance(), AlarmDispatcherMBean.MBEAN_NAME, AlarmDispatcherMBean.class );
            }
            MBeanUtils.registerMBean( roomsManager, RoomsManagerMBean.MBEAN_NAME, RoomsManagerMBean.class );
            MBeanUtils.registerMBean(xadmin, XAdminMBean.MBEAN_NAME, XAdminMBean.class);
            MBeanUtils.registerMBean( DashBoardManager.getInstance(),DashBoardManagerMBean.MBEAN_NAME, DashBoardManagerMBean.class );
            MBeanUtils.registerMBean( headsManager,HeadsManagerMBean.MBEAN_NAME, HeadsManagerMBean.class );
        }
        catch( Exception e )
        {
            log.fatal( "Failed to register MBean", e );
        }
    }
    

    private void unRegisterMBeans() {
        // The first failure skips the remaining names; it is logged at warn level with its message
        // only, without the stack trace.
        try {
            MBeanUtils.unregisterMBean(LayoutManagerMBean.MBEAN_NAME);
            MBeanUtils.unregisterMBean(ChannelManagerMBean.MBEAN_NAME);
            // registered on systems with heads only
            if (!NativeInfo.isHeadless()) {
                MBeanUtils.unregisterMBean(CalibrationDispatcherMBean.MBEAN_NAME);
            }
            MBeanUtils.unregisterMBean(AlarmDispatcherMBean.MBEAN_NAME);
            MBeanUtils.unregisterMBean( RoomsManagerMBean.MBEAN_NAME );
            MBeanUtils.unregisterMBean(XAdminMBean.MBEAN_NAME);
            MBeanUtils.unregisterMBean( DashBoardManagerMBean.MBEAN_NAME );
            MBeanUtils.unregisterMBean( HeadsManagerMBean.MBEAN_NAME );
            MBeanUtils.unregisterMBean( FederationServerMBean.MBEAN_NAME );
        }
        catch( Exception e )
        {
            if (log.isWarnEnabled()) {
                log.warn( "Failed to unregister MBean " + e.getMessage() );
            }
        }
    }
   
    

	/**
	 * Shutdown VroomServer.
	 */
	public void shutdownVroom() {
		//local unregistering
		unRegisterMBeans();
		// Runs even if unregistering failed, since that failure is caught inside unRegisterMBeans.
		ServicesManager.getInstance().stop();
		// A later start initialises the server again.
		initialized = false;
	}
	
	/**
	 * Mouse event sender.
	 *
	 * @param x int Mouse x position.
	 * @param y int Mouse y position.
	 * @param buttons int Button flags
	 * @param userHash
	 * @param head
	 *                  <dl>
	 *                  <dt>4</dt><dd>Sent to the layer 0 head only</dd>
	 *                  <dt>others</dt><dd>Sent to every assigned layer head</dd>
	 *                  </dl>
	 */
	public void sendMouseEvent(int x, int y, int buttons, int userHash, HeadBean head)
	{
		// With the button-3 bit set (buttons=4, 6, ...) only layer 0 gets the event; otherwise
		// every assigned layer head does.
		if (( buttons & RCP_PROTOCOL_BUTTON3_MASK ) == RCP_PROTOCOL_BUTTON3_MASK)
		{
			// Layer 0 is used without the assignment check the loop below applies.
			HeadConnection headConnection = getHeadConnection(head.getLayerHead(0));
			// Without a connection the event is dropped with no log.
			if (headConnection != null)
			{
				headConnection.sendMouseEvent(x, y, buttons, userHash);
			}
		}
		else
		{
			for (Iterator it = head.listLayerHeads().iterator(); it.hasNext();)
			{
				LayerHead layerHead = (LayerHead)it.next();
				// Check that head is assigned
				if (!layerHead.isAssigned())
				{
					continue;
				}
				HeadConnection headConnection = getHeadConnection(layerHead);

				if (headConnection != null)
				{
					headConnection.sendMouseEvent(x, y, buttons, userHash);
				}
			}
		}
	}

	/**
	 * sends a char event to a head
	 *
	 * @param theChar
	 * @param head
	 */
	public void sendCharEvent(char theChar, HeadBean head)
	{
		// Unassigned layer heads and those without a connection are skipped; an empty layer list
		// sends nothing.
		for (Iterator it = head.listLayerHeads().iterator(); it.hasNext();)
		{
			LayerHead layerHead = (LayerHead)it.next();
			// Check that head is assigned
			if (!layerHead.isAssigned())
			{
				continue;
			}
			HeadConnection headConnection = getHeadConnection(layerHead);

			if (headConnection != null)
			{
				headConnection.sendCharEvent(theChar);
			}
		}
	}

	/**
	 * sends a key event to a head
	 *
	 * @param keyCode
	 * @param modifiers
	 * @param head
	 */
	public void sendKeyEvent(int keyCode, byte modifiers, HeadBean head)
	{
		// Same delivery rule as sendCharEvent: only assigned layer heads that have a connection
		// receive the key.
		for (Iterator it = head.listLayerHeads().iterator(); it.hasNext();)
		{
			LayerHead layerHead = (LayerHead)it.next();
			// Check that head is assigned
			if (!layerHead.isAssigned())
			{
				continue;
			}
			HeadConnection headConnection = getHeadConnection(layerHead);
			if (headConnection != null)
			{
				headConnection.sendKeyEvent(keyCode, modifiers);
			}
		}
	}

	/**
	 * Hides a context menu
	 *
	 * @param userHash
	 * @param head
	 */
	public void hidePopup(int userHash, HeadBean head)
	{
		for (Iterator it = head.listLayerHeads().iterator(); it.hasNext();)
		{
			LayerHead layerHead = (LayerHead)it.next();
			// Check that head is assigned
			if (!layerHead.isAssigned())
			{
				continue;
			}
			HeadConnection conn = getHeadConnection(layerHead);
			if (conn != null)
			{
				// Each layer is tried on its own; a failure on one is logged and the remaining
				// layers still get the request.
				try
				{
					conn.getHeadProxyMBean().hidePopup(userHash);
				}
				catch (Exception e)
				{
					log.warn("Could not hide popup brought by user " + userHash + " on headId " + head.getHeadID(),e);
				}
			}
		}
	}

	/**
	 * @see javax.management.NotificationListener#handleNotification(javax.management.Notification,
	 * java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object handback)
	{
		// Do nothing at present
	}

	/**
	 * Get a head connection
	 * @param headId
	 * @param frameName
	 * @return a HeadConnection instance
	 */
	public HeadConnection getHeadConnection(int headId, String frameName)
	{
		log.debug("Called getHeadConnection: headId=" + headId + " frameName=" + frameName);
		return this.headsManager.getHeadConnection( headId, frameName );
	}

	public HeadConnection getHeadConnection(LayerHead layerHead)
	{
		log.debug("Called getHeadConnection: " + layerHead);
		// intValue() unboxes the head id, so a layer head whose id is null throws
		// NullPointerException here.
		return this.headsManager.getHeadConnection( layerHead.getHeadId().intValue(), layerHead.getFrameName() );
	}

	public Collection<HeadConnection> getHeadConnections()
	{
		log.debug("Called getHeadConnections.");
		return this.headsManager.getHeadConnections();
	}

	public String[] getRoomsShortNames()
	{
		Collection col = this.roomsManager.getShortNames();
		// toArray with a zero-length array returns a new String[] sized to the collection; an
		// empty collection gives an empty array.
		return (String[]) col.toArray(new String[0]);
	}

	/**
	 * Get a room from its uuid
	 * @param roomUuid
	 * @return Room instance or null if not found.
	 */
	public Room getRoom(String roomUuid)
	{
		return this.roomsManager.getRoom( roomUuid );
	}
	
	/**
	 * Gets a room from its short name.
	 *
	 * @param shortName
	 * @return a Room instance or <code>null</code> if not found
	 */
	public Room lookupRoomByShortName(String shortName)
	{
		return roomsManager.lookupRoomByShortName(shortName);
	}

	/**
	 * Registers a HeadConnectionListener
	 *
	 * @param listener
	 * @return the result of the registration
	 */
	public boolean addHeadConnectionListener(HeadConnectionListener listener)
	{
		return headsManager.addHeadConnectionListener(listener);
	}

	/**
	 * Unregisters a HeadConnectionListener
	 *
	 * @param listener
	 * @return the result of the unregistration
	 */
	public boolean removeHeadConnectionListener(HeadConnectionListener listener)
	{
		return headsManager.removeHeadConnectionListener(listener);
	}
}
