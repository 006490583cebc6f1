package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.commons.generic.RealCoordinates;
import com.briberia.commons.net.NetInfo;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.DAONode;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.ReadOnlyException;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.head.HeadBean.LayerHead;
import com.briberia.monako.data.bean.room.RoomBean;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

import javolution.util.FastMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This singleton bean is the backbone between the atcual head representations
 * and the configuration of a set of heads within a room
 */
public class RoomsManager implements RoomsManagerMBean, Observer {

    private final static Log log = LogFactory.getLog(RoomsManager.class);

    // rooms map by uuid
    private Map<String, RoomBean> rooms = new Hashtable<String, RoomBean>();

    private BeanDAO<RoomBean> dao; // room dao

    private HeadsManager headManager;

    // shortName list
    private SortedSet<String> shortNames = new TreeSet<String>();

    /**
     * Built eagerly when the class loads, so the constructor's DAO lookup runs then. An exception
     * thrown there fails class initialization, and every later getInstance call fails with it.
     */
    private static RoomsManager fInstance = new RoomsManager();

    /**
     * constructor init the short names list
     */
    private RoomsManager() {

        try {
            dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
        }
        catch (Exception ex) {
            // if we cannot access room dao no point in startup the adapter
            throw new UndeclaredThrowableException(ex);
        }

        // Short names come straight from the DAO here. The rooms map stays empty until init or a
        // later reload fills it.
        List<RoomBean> rooms = dao.getAllBeans();
        shortNames.clear();
        for (RoomBean room : rooms) {
            shortNames.add(room.getFriendlyName());
        }
    }

    /**
     * late init. Cannot be done during constructor because it accesses resources (daos)
     * which may not yet be available at that time.
     */
    public void init()  throws DAOException, DAOManagerException {
        // Reload before binding the listener so the first change notification already finds a
        // populated room map to diff against.
        reloadRoomList();
        dao.bindDAOListener(this);
    }

    public static synchronized RoomsManager getInstance() {
        return fInstance;
    }

    /**
     * populates the internal room list with the room known in the current conf
     * uuid->roombean
     */
    public synchronized void reloadRoomList() {
        // Rebuilds the map from the DAO but keeps two things from before: each room's current
        // layout url, and the set of assigned layer heads. The old head set is diffed against the
        // new one to tell the head manager what was removed and added.
        try {
            Map<String, String> currentLayoutsMap = new HashMap<String, String>();
            Map<String, LayerHead> oldHeads = new FastMap<String, LayerHead>();
            Map<String, LayerHead> newHeads = new FastMap<String, LayerHead>();
            
            // Hashtable methods lock the table itself, so holding its monitor here also blocks
            // getRoom and getRooms until the rebuild ends. They never see the cleared, half-filled
            // map.
            synchronized (rooms) {
            	// first save current layout uuid for saved rooms
                for(Iterator<Entry<String, RoomBean>> iter = rooms.entrySet().iterator(); iter.hasNext(); ) {
                	Entry<String, RoomBean> entry = iter.next();
                    String uuid = entry.getKey();
                    RoomBean room = entry.getValue();
                    String currentLayout = room.getCurrentLayoutUrl();
                    currentLayoutsMap.put(uuid, currentLayout);
                    
                    // also update the registered heads
                    List<HeadBean> heads = room.getHeads();
                    for (HeadBean headBean : heads) {
                    	List<LayerHead> headList = headBean.listLayerHeads();
                    	for (LayerHead lh : headList) {
                    		// Unassigned layer heads are never registered with or removed from the
                    		// head manager.
                    		if (!lh.isAssigned()) {
                    			continue;
                    		}
                    		// The key is the frame name followed by the head id and holds no room
                    		// uuid. A head that moves between rooms keeps its key, so it is
                    		// neither removed nor re-added.
                    		oldHeads.put(lh.getFrameName() + lh.getHeadId(), lh);
                    		log.debug("old head: " + lh.getFrameName() + " " + lh.getHeadId());
                    	}
                    }
                }
                
                // then refresh the room map
                rooms.clear();

                DAONode root = dao.getRootNode();
                DAONode[] child = root.getChildren();

                // iterate over all rooms
                for (DAONode node : child) {
                    String uuid = node.getUUID();
                    RoomBean room = dao.retrieve(uuid);
                    
                    // prepare to update the registered heads
                    List<HeadBean> heads = room.getHeads();
                    for (HeadBean headBean : heads) {
                    	List<LayerHead> headList = headBean.listLayerHeads();
                    	for (LayerHead lh : headList) {
                    		if (!lh.isAssigned()) {
                    			continue;
                    		}
                    		newHeads.put(lh.getFrameName() + lh.getHeadId(), lh);
                    		log.debug("new head: " + lh.getFrameName() + " " + lh.getHeadId());
                    	}
                    }
                    rooms.put(uuid, (RoomBean)room.clone());
                }
            }
            
            // check for removed heads and remove those
            for(Iterator<String> iter = oldHeads.keySet().iterator(); iter.hasNext(); ) {
            	String oldKey = iter.next();
            	// Removing matches from newHeads leaves only the heads that were absent before the
            	// reload for the add loop below.
            	LayerHead newHead = newHeads.remove(oldKey);
            	if (newHead == null) {
            		// Passes the LayerHead instance from before the reload.
            		getHeadManager().removeHead(oldHeads.remove(oldKey));
            	}
            }
            
            // register the new heads below
            for(Iterator<String> iter = newHeads.keySet().iterator(); iter.hasNext(); ) {
            	String newKey = iter.next();
            	getHeadManager().addHead(newHeads.remove(newKey));
            }
            
            
            // initialize current layout in room
            for(RoomBean room : rooms.values()) {

                String uuid = room.getUUID();
                // A room whose current layout cannot be found gets its url set to null, and its
                // saved url is dropped.
                if (!isLayoutPresentInRoom(room.getUUID())) {
                    currentLayoutsMap.remove(uuid);
                    updateRoomCurrentLayout(room, null);
                    continue;
                }
                // A room that was not in the map before the reload is new, so its DAO value is
                // kept.
                if (!currentLayoutsMap.containsKey(uuid)) {
                    //the room currentlayout has been reset to a really current layout
                    //we just keep that value.
                }
                else {
                    //we update the currentlayout of the room using
                    //the value saved before the reload
                    String newCurrentLayout = currentLayoutsMap.get(uuid);
                    // Restores the in-memory value over whatever the DAO held. A reload therefore
                    // changes a known room's current layout only when that layout is gone.
                    updateRoomCurrentLayout(room, newCurrentLayout);
                }
            }
        }
        catch (DAOException ex) {
            log.error("cannot lookup rooms.", ex);
        }
        catch (NotFoundException ex) {
            // The uuid came from getChildren but retrieve did not find it. As with a DAO failure,
            // this leaves a partial map and skips the remaining steps.
            log.warn("possible corruption of rooms database." +
                    " cannot retreive uuid as provided by daoNode.getChildren");
        }
    }

    /**
     * Changes the room only when the new url differs, treating null as a value: null to null and
     * equal urls do nothing, while any url to null clears it. Only the master writes the change to
     * the DAO; other nodes keep it in their local bean. NotFoundException and DAOException from
     * update go to the caller.
     */
    private void updateRoomCurrentLayout(RoomBean room, String newtLayoutUrl) throws NotFoundException, DAOException {

        //room currentlayout has changed, we update it if we are on master
        String currentLayoutUrl = room.getCurrentLayoutUrl();
        if (   (currentLayoutUrl != null || newtLayoutUrl != null)
            && (newtLayoutUrl == null ||  !newtLayoutUrl.equals(currentLayoutUrl))) {
            room.setCurrentLayoutUrl(newtLayoutUrl);
            try {
                if (NetInfo.isMaster()) {
                    if (log.isDebugEnabled()) {
                        log.debug("RoomsManagers, updating room : " + room.getFriendlyName()
                                + " currentLayoutUrl=" + currentLayoutUrl + " newLayoutUrl=" + newtLayoutUrl);
                    }
                    this.dao.update(room);
                }
            }
            catch (DataConstraintException ex) {
                log.error("Could not update the room with its real 'currentLayoutUrl'", ex);
            }
            catch (ReadOnlyException ex) {
                log.error("Could not update the room with its real 'currentLayoutUrl'", ex);
            }
        }
    }

    /**
     * recreate rooms list
     * synchronize every head.
     * update local room data.
     */
    public synchronized void updateRoomsList() {

        // reloadRoomList is synchronized on this object too; the lock is reentrant, so calling it
        // here does not block.
        reloadRoomList();

        // dispatch heads info of every room to head connections
        for (RoomBean room : rooms.values()) {
            // Every room is sent, whether it changed or not.
            getHeadManager().dispatchSetRoom(room.getUUID(), room.getHeads());
        }

        synchronized (rooms) {
            // The set is rebuilt from the refreshed map, so rooms that share a friendly name
            // appear once.
            shortNames.clear();
            for (RoomBean room : rooms.values()) {
                shortNames.add(room.getFriendlyName());
            }
        }
    }

    /**
     * check whether current layout is present in room
     *
     * @param roomUuid uuid of the room to check
     * @return true if current layout can be found in room
     *         false otherwise
     */
    private boolean isLayoutPresentInRoom(String roomUuid) {

        // A null or empty uuid counts as no layout, without asking the layout manager.
        if (StringUtils.isEmpty(roomUuid)) {
            // no uuid -> no layout
            return false;
        }

        try {
            // Only the absence of a VroomException matters; the returned name is ignored.
            LayoutManager.getInstance().getCurrentLayoutName(roomUuid);
            return true;
        }
        catch (VroomException ex) {
            log.warn("current layout not present in room " + roomUuid);
            return false;
        }
    }

    public HeadsManager getHeadManager() {
        // Lazily taken from the HeadsManager singleton, unless setHeadManager supplied one first.
        if (headManager == null) {
            headManager = HeadsManager.getInstance();
        }
        return headManager;
    }

    /**
     * allows setting headsManager.
     * use with caution, as roomsManager may actually require
     * you to use the singleton headsManager
     */
    public void setHeadManager(HeadsManager headManager) {
        this.headManager = headManager;
    }

    public Collection<String> getShortNames() {
        // Returns the live set, which updateRoomsList clears and refills, so callers see those
        // changes.
        return shortNames;
    }

    public RoomBean getRoom(String roomUuid) {
        return rooms.get(roomUuid);
    }

    public RoomBean[] getRooms() {
        return rooms.values().toArray(new RoomBean[rooms.size()]);
    }

    /**
     * When several rooms share a friendly name, whichever the table iterates first is returned.
     * Returns null when none matches.
     */
    public RoomBean lookupRoomByShortName(String shortName) {
        synchronized (rooms) {
            for (RoomBean room : this.rooms.values()) {
                if (room.getFriendlyName().equals(shortName)) {
                    return room;
                }
            }

            return null;
        }
    }

    public String lookupRoomUuidByShortName(String shortName) {

        RoomBean room = lookupRoomByShortName(shortName);
        if (room != null) {
            return room.getUUID();
        }
        return null;
    }

    /**
     * DAO change notification. The observable and argument are ignored, and the whole list is
     * reloaded and dispatched.
     */
    public void update(Observable o, Object arg) {
        updateRoomsList();
    }


    /**
     * Returns the largest inclusive cell covered by any head. A head at x 10 with rotated width 4
     * covers 10 to 13, so max x becomes 13. Heads lacking a position or rotated dimension are
     * skipped; with none left, both coordinates stay Integer.MIN_VALUE.
     */
    public static RealCoordinates findMaxCoordinates(RoomBean room) {
    	List<HeadBean> heads = room.getHeads();
        RealCoordinates max = new RealCoordinates(Integer.MIN_VALUE, Integer.MIN_VALUE);
        RealCoordinates hp = new RealCoordinates();
        RealCoordinates dim = new RealCoordinates();
        for (HeadBean head : heads) {
            hp = head.getPosition();
            dim = head.getRotDimension();
            if (hp==null || dim==null) continue;
            if (hp.getX() + dim.getX() > max.getX()) max.setX(hp.getX() + dim.getX() - 1);
            if (hp.getY() + dim.getY() > max.getY()) max.setY(hp.getY() + dim.getY() - 1);
        }
        return max;
    }

    /**
     * Smallest head position in the room, without dimensions. Heads without a position are
     * skipped; with none left, both coordinates stay Integer.MAX_VALUE.
     */
    public static RealCoordinates findMinCoordinates(RoomBean room) {
        List<HeadBean> heads = room.getHeads();
        RealCoordinates min = new RealCoordinates(Integer.MAX_VALUE, Integer.MAX_VALUE);
        RealCoordinates hp = new RealCoordinates();
        for (HeadBean head : heads) {
            hp = head.getPosition();
            if (hp==null) continue;
            if (hp.getX() < min.getX()) min.setX(hp.getX());
            if (hp.getY() < min.getY()) min.setY(hp.getY());
        }
        return min;
    }
    
    public void poke() {
    }
}
