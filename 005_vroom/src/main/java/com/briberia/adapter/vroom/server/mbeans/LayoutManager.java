/*
 * Manages room layouts as a JMX MBean. It turns layout names into DAO URLs and pushes layouts,
 * fullscreen zones, messages and video border colors to the head proxies of a room. Loading a
 * layout first checks through checkLayoutMapping that the layout belongs to the room. It then
 * starts one thread per assigned layer head, each calling dispatchLoadLayout, and joins them all.
 * Finally it sends the new URL to every federated frame's LayoutManager, whose
 * saveCurrentLayoutUrl persists it and emits a "layoutNameChanged" notification. Fullscreen show
 * and hide use the same thread-per-head fan-out and keep the active layout of each zone in
 * activeFullScreenLayouts, which getCurrentFullScreenLayoutName reads. The DAOs are fetched once,
 * in the private constructor of the lazily created singleton.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.LayoutNode;
import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.adapter.vroom.message.ThrowableResult;
import com.briberia.adapter.vroom.proxy.FullscreenZoneInfo;
import com.briberia.adapter.vroom.proxy.HeadInfo;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.adapters.security.SecurityProviderFactory;
import com.briberia.adapters.security.UserRoomContext;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOEntityInfo;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanHelper;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.channel.ChannelItemBean;
import com.briberia.monako.data.bean.channel.LevelBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.head.HeadBean.LayerHead;
import com.briberia.monako.data.bean.layout.HeadLessLayoutBean;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.room.FullscreenZoneBean;
import com.briberia.monako.data.bean.room.RoomBean;
import com.briberia.monako.data.bean.user.RoomPreferences;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends NotificationBroadcasterSupport so that sendNotification in the broadcast methods reaches
 * every JMX listener registered on this MBean.
 */
public class LayoutManager extends NotificationBroadcasterSupport implements LayoutManagerMBean {

    private static final Log log = LogFactory.getLog(LayoutManager.class);
    /**
     * Separate log category used only for the timing lines written at the end of the two
     * loadLayout methods, so load durations can be routed apart from ordinary logging.
     */
    private static final Log loadLayoutPerformanceLogger = LogFactory.getLog("LoadLayoutPerformance");
    /**
     * Separator used to split qualified names such as "/rooms/Main" into a path and a friendly
     * name, and to join them back.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Optional prefix that setVideoBorderColor strips before parsing, so "data:,#FF0000" and
     * "#FF0000" give the same color.
     */
    private static final String STATIC_DATA_PREFIX = "data:,";
    /**
     * Matches three comma-separated groups of one to three digits with optional whitespace, e.g.
     * "255, 128,0". It is used with matches(), so the whole string must fit. A value such as "999"
     * passes the regex and is rejected later by the Color constructor.
     */
    private static final Pattern RGB_COLOR_PATTERN = Pattern.compile("(\\d{1,3}+),\\s*(\\d{1,3}+),\\s*(\\d{1,3}+)\\s*");
    /**
     * Matches '#' followed by exactly six hex digits, e.g. "#FF8000". The digits are later parsed
     * base 16 into one packed RGB int.
     */
    private static final Pattern JS_COLOR_PATTERN = Pattern.compile("#([a-fA-F0-9]{6})");

    /**
     * Source of rooms and head connections for every operation below; set once by the constructor.
     */
    private Vroom vroom;

    /**
     * Singleton holder. It is assigned only inside getInstance while the class lock is held.
     */
    private static LayoutManagerMBean fINSTANCE;
    /**
     * These DAOs are filled in the constructor in the order room, layout, fullscreen zone,
     * headless layout. If the factory throws, the remaining fields stay null, because the
     * constructor only logs.
     */
    private BeanDAO<MultiHeadLayoutBean> daoLayout;
    private BeanDAO<RoomBean> daoRoom;
    private BeanDAO<FullscreenZoneBean> daoFullscreenZone;
    private BeanDAO<HeadLessLayoutBean> daoHeadlessLayout;

    /**
     * Maps a fullscreen zone UUID to the layout URL currently shown in it. An entry is put after a
     * successful showFullscreen and removed by hideFullscreen, both under this instance's lock.
     */
    private Map<String, URL> activeFullScreenLayouts = new HashMap<String, URL>();

    /**
     * Private, so getInstance is the only creator. Both DAO exceptions are logged rather than
     * rethrown, and the instance is still built.
     */
    private LayoutManager(Vroom aVroom) {
        vroom = aVroom;
        try {
            daoRoom = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
            daoLayout = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
            daoFullscreenZone = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FULLSCREEN_ZONE);
            daoHeadlessLayout = DAOManager.getFactory().getBeanDAO(BeanClassEnum.HEADLESS_LAYOUT);
        } catch (DAOException ex) {
            log.error("cannot retrieve a dao", ex);
        } catch (DAOManagerException ex) {
            log.error("cannot retrieve a dao", ex);
        }
    }

    /**
     * Static synchronized, so it locks the class and at most one instance is ever built. Each call
     * after the first returns that same object, which is bound to the Vroom manager from
     * VroomFactory.
     */
    public synchronized static LayoutManagerMBean getInstance() {
        if (fINSTANCE == null) {
            fINSTANCE = new LayoutManager(VroomFactory.getInstance().getVroomManager());
        }
        return fINSTANCE;
    }

    /**
     * Builds a folder tree of all layouts. Each layout's converted path is split on '/', and the
     * tree descends through folder nodes created on demand; the layout's leaf node is added under
     * the deepest folder. For example, path "/a/b" gives root -> a -> b -> layout.
     * StringUtils.split drops empty segments, so "/a//b" lands in the same place. Returns null if
     * the DAO cannot be obtained, and a root with fewer or no children if listing fails partway.
     */
    public static LayoutNode retrieveLayoutDescriptors() {
        LayoutNode rootNode = null;
        try {
            BeanDAO<MultiHeadLayoutBean> layoutDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
            // The root is named after the LAYOUT bean class. It is created only after the DAO was
            // obtained, which is why a getBeanDAO failure returns null rather than an empty root.
            rootNode = new LayoutNode(BeanClassEnum.LAYOUT.getName(), null, null);
            String[] uuids = layoutDao.listUUID();
            for (String uuid : uuids) {
                MultiHeadLayoutBean layout;
                try {
                    layout = layoutDao.retrieve(uuid);
                } catch (NotFoundException ex) {
                    log.warn("refreshLayoutMapCache - The layout '" + uuid + "' cannot be found, but it has been listed by our dao!");
                    continue;
                }
                LayoutNode newNode = new LayoutNode(layout.getFriendlyName(), layout.getUUID(), layout.getDescription());

                // Create the path
                String[] pathElements = StringUtils.split(BeanHelper.convertPath(layout.getPath()), '/');
                LayoutNode current = rootNode;
                for (String pathElement : pathElements) {
                    // Reusing an existing folder child makes layouts that share a path prefix end
                    // up in one subtree instead of in parallel duplicate folders.
                    LayoutNode folder = current.getFolderChild(pathElement);
                    if (folder == null) {
                        folder = new LayoutNode(pathElement);
                        current.addChild(folder);
                    }
                    current = folder;
                }
                current.addChild(newNode);
            }
        } catch (DAOException ex) {
            log.error("retrieveLayoutDescriptors - Problem accessing our DAOs.", ex);
        } catch (DAOManagerException ex) {
            log.error("retrieveLayoutDescriptors - Cannot retrieve the DAOManager.", ex);
        }
        return rootNode;
    }

    @Override
    public void loadLayoutByName(String layoutName, String roomUuid) throws VroomException {
        // Resolves the qualified name to a layout URL and passes its string form to loadLayout,
        // which decodes it again through checkLayoutMapping.
        URL layoutUrl = extractLayoutUrl(layoutName);
        loadLayout(layoutUrl.toExternalForm(), roomUuid);
    }

    @Override
    public void loadLayoutByName(String layoutName, String roomUuid, int headId, String frameName) throws VroomException {
        // Same resolution as above, but loads only on the head identified by headId and frameName.
        URL layoutUrl = extractLayoutUrl(layoutName);
        loadLayout(layoutUrl.toExternalForm(), roomUuid, headId, frameName);
    }

    /**
     * Splits the name at its last '/'. "rooms/x/Main" gives path "/rooms/x" and name "Main".
     * "/Main" gives an empty path, which is then prefixed to "/", and name "Main". With no slash,
     * or a trailing slash, the path is "/" and the whole string is the name, so "Main/" looks for
     * a layout named "Main/" under "/".
     */
    private URL extractLayoutUrl(String layoutName) throws VroomException {
        int i = layoutName.lastIndexOf(PATH_SEPARATOR);
        String path;
        String friendlyName;
        if (i == -1 || i + 1 == layoutName.length()) {
            path = PATH_SEPARATOR;
            friendlyName = layoutName;
        } else {
            path = layoutName.substring(0, i);
            if (!path.startsWith(PATH_SEPARATOR)) {
                path = PATH_SEPARATOR + path;
            }
            friendlyName = layoutName.substring(i + 1);
        }
        try {
            // Clearing the cache makes the lookup below read the stored layouts rather than cached
            // entries. A failure here is only logged and the lookup still runs.
            daoLayout.clearDAOCache();
        } catch (Exception e) {
            // not able to do so, it might not be a big problem
            log.warn("Could not clear current session : " + e.getMessage());
        }
        String[] uuids;
        try {
            // A NotFoundException is rethrown as VroomException with code 1; any other DAO failure
            // uses code 0.
            uuids = daoLayout.getUUIDs(path, friendlyName);
        } catch (NotFoundException e) {
            throw new VroomException("not found", e, 1);
        } catch (DAOException e) {
            throw new VroomException("internal error - dao", e, 0);
        }
        // Duplicate path/name pairs only produce a warning; the first UUID returned is the one
        // loaded.
        if (uuids.length > 1) {
            log.warn("More than one layout with same path/name: " + layoutName);
        }
        try {
            // Encodes the LAYOUT bean class and UUID into the URL form that checkLayoutMapping and
            // getQualifiedName decode back into a UUID.
            URL layoutUrl = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, uuids[0]);
            return layoutUrl;
        } catch (MalformedURLException e) {
            throw new VroomException("internal error - daoUrlEncoder", e, 0);
        }
    }

    @Override
    public void loadLayout(String layoutUrl, final String roomUuid) throws VroomException {
        if (log.isDebugEnabled()) {
            log.debug("Load layout " + layoutUrl + " in room " + roomUuid);
        }

        // Start time for the elapsed-milliseconds figure in the performance log at the end.
        long s = System.currentTimeMillis();

        final Room room = vroom.getRoom(roomUuid);
        // The returned bean is kept only for its friendly name in the performance log; the call's
        // real job is to throw when the layout does not belong to roomUuid.
        MultiHeadLayoutBean layout = checkLayoutMapping(layoutUrl, roomUuid);
        if (room == null) {
            throw new VroomException(1);
        }
        // One thread per assigned layer head lets slow heads load in parallel. dispatchLoadLayout
        // logs every failure itself, so one failing head does not stop the others.
        List<Thread> loadThreads = new ArrayList<Thread>();
        // The destination
        for (HeadBean head : room.getHeads()) {
            for (LayerHead layerHead : head.listLayerHeads()) {
                if (layerHead.isAssigned()) {
                    // Copied into final locals so the anonymous Thread can capture them. The head
                    // ID is used here only in the thread name.
                    final String currentFrameName = layerHead.getFrameName();
                    final int currentSlotNumber = layerHead.getSlotNumber();
                    final int currentHeadNumber = layerHead.getHeadNumber();
                    final int currentHeadId = HeadBean.getHeadID(currentSlotNumber, currentHeadNumber);
                    Thread thread = new Thread("Load " + layoutUrl + " on head " + currentHeadId + " on frame: " + currentFrameName + " thread") {
                        @Override
                        public void run() {
                            dispatchLoadLayout(currentFrameName, currentSlotNumber, currentHeadNumber, layoutUrl);
                        }
                    };
                    thread.start();
                    loadThreads.add(thread);

                }
            }
        }

        // Waits for every load thread, so the federation update below happens after all heads have
        // tried to load. An interrupt skips waiting on that one thread and the loop moves to the
        // next.
        for (Thread t : loadThreads) {
            try {
                t.join();
            } catch (InterruptedException ex) {
                /**
                 * Intentionally Blank
                 */
            }
        }
        // Runs whatever the individual heads reported, so the current layout URL changes even if
        // some heads failed to load.
        this.dispatchCurrentLayoutUrlChange(roomUuid, layoutUrl);

        // The elapsed time covers the head loads, the joins and the federation update.
        loadLayoutPerformanceLogger.info("Requested load layout " + layout.getFriendlyName() + " in room " + room.getFriendlyName() + " in "
                + (System.currentTimeMillis() - s) + " ms.");
    }

    @Override
    public void loadLayout(String layoutUrl, final String roomUuid, final int headId, String frameName) throws VroomException {
        if (log.isDebugEnabled()) {
            log.debug("Load layout " + layoutUrl + " in room " + roomUuid + " frame=" + frameName + " headId=" + headId);
        }

        long s = System.currentTimeMillis();

        final Room room = vroom.getRoom(roomUuid);
        MultiHeadLayoutBean layout = checkLayoutMapping(layoutUrl, roomUuid);
        if (room == null) {
            throw new VroomException(1);
        }
        // The destination
        if (frameName == null) {
            // Falls back to the frame this process runs on, as reported by NativeInfo.
            frameName = NativeInfo.getFrameName();
        }

        boolean matchFound = false;
        for (final HeadBean currentHead : room.getHeads()) {
            // StringUtils.equals is null-safe, so a head with no frame name simply fails to match
            // a non-null frameName.
            if (!StringUtils.equals(currentHead.getFrameName(), frameName) || currentHead.getHeadID() != headId) {
                continue;
            }
            matchFound = true;
            List<Thread> loadThreads = new ArrayList<Thread>();
            // A head may carry several layer heads; each assigned one gets its own load thread, as
            // in the room-wide overload.
            for (LayerHead layerHead : currentHead.listLayerHeads()) {
                if (layerHead.isAssigned()) {
                    final String currentFrameName = layerHead.getFrameName();
                    final int currentSlotNumber = layerHead.getSlotNumber();
                    final int currentHeadNumber = layerHead.getHeadNumber();
                    final int currentHeadId = HeadBean.getHeadID(currentSlotNumber, currentHeadNumber);
                    Thread thread = new Thread("Load " + layoutUrl + " on head " + currentHeadId + " on frame: " + currentFrameName + " thread") {
                        @Override
                        public void run() {
                            dispatchLoadLayout(currentFrameName, currentSlotNumber, currentHeadNumber, layoutUrl);
                        }
                    };
                    thread.start();
                    loadThreads.add(thread);
                }
            }
            for (Thread thread : loadThreads) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                    /**
                     * Intentionally Blank.
                     */
                }
            }

            loadLayoutPerformanceLogger.info("Requested load layout " + layout.getFriendlyName() + " in room " + room.getFriendlyName()
                    + " for head ID " + headId + " in " + (System.currentTimeMillis() - s) + " ms.");
            // Stops after the first matching head, so at most one head is ever processed.
            break;
        }

        // A head that is not part of the room is only logged; the caller gets no exception.
        if (!matchFound) {
            log.warn("Head ID: " + headId + " of frame: " + frameName + " is not part of room with UUID: " + roomUuid);
        }
    }

    /**
     * Converts slot and head numbers into the head ID that connections are looked up by.
     */
    private void dispatchLoadLayout(String frameName, int slotNumber, int headNumber, String layoutUrl) {
        this.dispatchLoadLayout(frameName, HeadBean.getHeadID(slotNumber, headNumber), layoutUrl);
    }

    /**
     * Runs on a load thread. A missing connection, a missing proxy or an exception from the proxy
     * is logged and the method returns normally, so it never throws into the caller's thread.
     */
    private void dispatchLoadLayout(String frameName, Integer headId, String layoutUrl) {
        if (log.isDebugEnabled()) {
            log.debug("dispatchLoadLayout frameName=" + frameName + " headId=" + headId + " layoutUrl=" + layoutUrl);
        }

        // Connections are keyed by head ID and frame name; null means this server has no
        // connection to that head.
        HeadConnection con = this.vroom.getHeadConnection(headId, frameName);
        if (con == null) {
            log.warn("Skipping head " + headId + " on frame: " + frameName + " since the HeadsManager does not have a connection to it.");
            return;
        }
        HeadProxyMBean proxy = con.getHeadProxyMBean();
        if (proxy == null) {
            log.error("failed to reach head: " + headId + " on frame: " + frameName);
            return;
        }
        try {
            proxy.loadHeadLayout(layoutUrl);
        } catch (Exception e) {
            log.error("failed to load layout: " + layoutUrl + " on headID: " + headId + " on frame: " + frameName, e);
        }
    }

    /**
     * Asks every frame named in the FederationServer address map to store the room's new layout
     * URL through that frame's LayoutManager MBean. Frames whose remote MBean is null are skipped.
     */
    private void dispatchCurrentLayoutUrlChange(String roomUUID, String newLayoutUrl) {
        Map<String, String> frameIps = FederationServer.getInstance().getIps();
        for (String name : frameIps.keySet()) {
            LayoutManagerMBean mbean = FederationServer.getInstance().getRemoteLayoutManagerMBean(name);
            if (mbean != null) {
                mbean.saveCurrentLayoutUrl(roomUUID, newLayoutUrl);
            }
        }
    }

    @Override
    public void saveCurrentLayoutUrl(String roomUUID, String layoutUrl) {
        Room room = vroom.getRoom(roomUUID);
        if (room != null) {
            String currentLayoutUrl = room.getCurrentLayoutUrl();
            if (!StringUtils.equals(currentLayoutUrl, layoutUrl)) {
                room.setCurrentLayoutUrl(layoutUrl);
                try {
                    // Persisting requires the Room returned by vroom to be a RoomBean; a failed
                    // cast lands in the catch and is logged like any other update failure.
                    daoRoom.update((RoomBean) room);
                } catch (Exception e) {
                    log.error("cannot update currentLayoutUrl in bean", e);
                }
                broadcastCurrentLayoutNameChanged(roomUUID, layoutUrl);
            }
        }
    }

    /**
     * Decodes the layout UUID from the URL, loads the layout and requires its room UUID to equal
     * roomUuid, so roomUuid must not be null. A bad URL, a missing layout or a DAO failure becomes
     * a VroomException; a room mismatch uses code 1.
     */
    private MultiHeadLayoutBean checkLayoutMapping(String layoutUrl, String roomUuid) throws VroomException {
        MultiHeadLayoutBean layoutBean = null;
        try {
            String uuid = DaoUrlEncoder.getInstance().decodeUuid(new URL(layoutUrl));
            layoutBean = daoLayout.retrieve(uuid);
        } catch (NotFoundException e) {
            throw new VroomException("Layout not found '" + layoutUrl + "'", e);
        } catch (DAOException e) {
            throw new VroomException("Cannot get layout '" + layoutUrl + "'", e);
        } catch (MalformedURLException e) {
            throw new VroomException("Cannot get layout '" + layoutUrl + "'", e);
        }
        if (!roomUuid.equals(layoutBean.getRoomUUID())) {
            throw new VroomException("checkLayoutMapping - The specified layout '" + layoutUrl + "' is not associated with the specified room '" + roomUuid + "'.",
                    1);
        }
        return layoutBean;
    }

    @Override
    public synchronized void saveLayout(String layoutUrl, String roomUuid) throws VroomException {
        Room room = vroom.getRoom(roomUuid);
        if (room == null) {
            throw new VroomException(1);
        }
        room.setCurrentLayoutUrl(layoutUrl);
        broadcastCurrentLayoutNameChanged(roomUuid, layoutUrl);
    }

    @Override
    public String retreiveLayout(String layoutUrl) {
        return null;
    }

    @Override
    public String[] getLayoutList(String roomUuid) {
        try {
            // Quotes are doubled so the UUID stays inside the SQL string literal
            String query = "path='/" + StringUtils.replace(roomUuid, "'", "''") + "'";
            Bean[] layouts = daoLayout.executeSqlQuery(query);
            String[] list = new String[layouts.length];
            // Each stored path gets a trailing '/' if it lacks one before the friendly name is
            // appended, e.g. path "/r1" and name "Main" give "/r1/Main".
            for (int i = 0; i < list.length; ++i) {
                String path = layouts[i].getPath();
                if (!path.endsWith(PATH_SEPARATOR)) {
                    path += PATH_SEPARATOR;
                }
                list[i] = path + layouts[i].getFriendlyName();
            }
            return list;
        } catch (DAOException e) {
            log.error("Cannot get layout list", e);
            return new String[0];
        }
    }

    @Override
    public String[] getFullScreenLayoutList() {
        try {
            List<DAOEntityInfo> layouts = daoHeadlessLayout.getAllXmlBeanMetaInfo();
            String[] list = new String[layouts.size()];
            int i = 0;
            for (DAOEntityInfo daoEntityInfo : layouts) {
                // Headless layouts are stored under the path "/" + zone UUID; substring(1) drops
                // the leading '/', e.g. "/z1" gives "z1".
                String zoneUUID = daoEntityInfo.getPath().substring(1);
                try {
                    String zoneName = daoFullscreenZone.getXmlBeanMetaInfo(zoneUUID).getFriendlyName();
                    list[i++] = zoneName + "/" + daoEntityInfo.getFriendlyName();
                } catch (NotFoundException ex) {
                    // no fullscreen zone for this layout
                }
            }
            return list;
        } catch (DAOException e) {
            log.error("Cannot get layout list", e);
            return new String[0];
        }
    }

    @Override
    public String[] getFullScreenLayoutListFromZone(String aZoneUUID) {
        try {
            String zoneName = daoFullscreenZone.getXmlBeanMetaInfo(aZoneUUID).getFriendlyName();
            String[] uuids = daoHeadlessLayout.getUUIDs('/' + aZoneUUID);
            String[] list = new String[uuids.length];
            for (int i = 0; i < list.length; ++i) {
                DAOEntityInfo daoEntityInfo = daoHeadlessLayout.getXmlBeanMetaInfo(uuids[i]);
                // The result is discarded; the lookup only throws when the layout's own path names
                // a missing zone, which sends the whole call to the empty-array branch.
                daoFullscreenZone.getXmlBeanMetaInfo(daoEntityInfo.getPath().substring(1));
                list[i] = zoneName + '/' + daoEntityInfo.getFriendlyName();
            }
            return list;
        } catch (Exception e) {
            log.error("Cannot get layout list", e);
            return new String[0];
        }
    }

    @Override
    public String[] getFullScreenLayoutListFromRoom(String aRoomUUID) {
        List<String> layouts = new ArrayList<String>();
        String[] zoneUUIDs;
        try {
            zoneUUIDs = daoFullscreenZone.getUUIDs('/' + aRoomUUID);
        } catch (Exception e) {
            log.error("Cannot get layout list", e);
            return new String[0];
        }
        for (int i = 0; i < zoneUUIDs.length; ++i) {
            try {
                String zoneName = daoFullscreenZone.getXmlBeanMetaInfo(zoneUUIDs[i]).getFriendlyName();
                String[] layoutsUuids;
                try {
                    layoutsUuids = daoHeadlessLayout.getUUIDs('/' + zoneUUIDs[i]);
                    for (int j = 0; j < layoutsUuids.length; ++j) {
                        DAOEntityInfo daoEntityInfo = daoHeadlessLayout.getXmlBeanMetaInfo(layoutsUuids[j]);
                        layouts.add(zoneName + '/' + daoEntityInfo.getFriendlyName());
                    }
                } catch (Exception ex) {
                    // no layout
                }
            } catch (Exception ex) {
                // no zone in this room
            }
        }
        return layouts.toArray(new String[layouts.size()]);
    }

    @Override
    public String getCurrentLayoutName(String roomUuid) throws VroomException {
        Room room = vroom.getRoom(roomUuid);
        if (room == null) {
            throw new VroomException(1);
        }
        String layoutUrl = room.getCurrentLayoutUrl();
        if (layoutUrl != null) {
            return getQualifiedName(layoutUrl);
        }
        return "";
    }

    @Override
    public String getCurrentLayoutUrl(String roomUuid) throws VroomException {
        Room room = vroom.getRoom(roomUuid);
        if (room == null) {
            throw new VroomException(1);
        }
        return room.getCurrentLayoutUrl();
    }

    @Override
    public String getCurrentFullScreenLayoutName(String roomUuid, String fullScreenZoneUUID) throws VroomException {
        Room room = vroom.getRoom(roomUuid);
        if (room == null) {
            throw new VroomException(1);
        }
        URL activeFullScreenLayout = activeFullScreenLayouts.get(fullScreenZoneUUID);
        if (activeFullScreenLayout == null) {
            throw new VroomException(1);
        }
        return getQualifiedName(activeFullScreenLayout, daoHeadlessLayout);
    }

    /**
     * Return a qualified name of the specified layout. A qualified name is the path to this layout + its friendly name.
     *
     * @param url the layout URL
     * @param dao the DAO of the layout's kind
     * @return the qualified name
     */
    private String getQualifiedName(URL url, BeanDAO<?> dao) throws VroomException {
        try {
            String layoutUuid = DaoUrlEncoder.getInstance().decodeUuid(url);
            Bean layout = dao.retrieve(layoutUuid);
            String path = layout.getPath();
            // A root path "/" is left as is, giving "/Main"; "/r1" becomes "/r1/", giving
            // "/r1/Main".
            if (!path.endsWith(PATH_SEPARATOR)) {
                path += PATH_SEPARATOR;
            }
            return path + layout.getFriendlyName();
        } catch (NotFoundException e) {
            throw new VroomException("internal error", e, 0);
        } catch (DAOException e) {
            throw new VroomException("internal error", e, 0);
        }
    }

    /**
     * Return a qualified name of the specified layout. A qualified name is the path to this layout + its friendly name.
     *
     * @param layoutUrl the layout URL
     * @return the qualified name
     */
    private String getQualifiedName(String layoutUrl) throws VroomException {
        try {
            URL url = new URL(layoutUrl);
            return getQualifiedName(url, daoLayout);
        } catch (MalformedURLException e) {
            throw new VroomException("internal error", e, 0);
        }
    }

    @Override
    public synchronized void broadcastCurrentLayoutNameChanged(String roomUuid, String layoutUrl) {
        Notification notification = new Notification("layoutNameChanged", "LayoutManager", 0, roomUuid);
        notification.setUserData(layoutUrl);
        sendNotification(notification);
    }

    @Override
    public synchronized void currentLayoutChangedNotification(String roomUUID, String layoutUrl) {
        Notification notification = new Notification("layoutContentChanged", "LayoutManager", 0, roomUUID);
        notification.setUserData(layoutUrl);
        sendNotification(notification);
    }

    /**
     * Shows the fullscreen configured in the user's preferences for the room. The user context is
     * read before the room is checked, so an unknown user fails first. A missing zone or layout
     * preference only logs and returns null; a layout preference that is not a URL throws.
     */
    public String showFullscreen(String aUserUid, URI aChannelURI, String roomUUID) throws VroomException {
        UserRoomContext context;
        try {
            context = SecurityProviderFactory.getInstance().getUserRoomContext(aUserUid, roomUUID);
        } catch (NotFoundException ex) {
            throw new VroomException("No preference has been found for user '" + aUserUid + "' in the room '" + roomUUID + "'", ex);
        }
        Room room = vroom.getRoom(roomUUID);
        if (room == null) {
            throw new VroomException("showFullscreen - The Room '" + roomUUID + "' does not exists.", 1);
        }
        // Preference keys come from RoomPreferences.preferenceUidfactory for the fullscreen-zone
        // and headless-layout bean classes; the values looked up under them are a zone UUID and a
        // layout URL string.
        String fsZoneUid = RoomPreferences.preferenceUidfactory(BeanClassEnum.FULLSCREEN_ZONE, 1);
        String layoutUid = RoomPreferences.preferenceUidfactory(BeanClassEnum.HEADLESS_LAYOUT, 1);
        String fullscreenZoneUUID = context.lookupPreference(fsZoneUid);

        if (fullscreenZoneUUID == null) {
            log.warn("User '" + aUserUid + "' requested a fullscreen but has no fullscreen zone assigned for room '" + room.getFriendlyName() + "'");
            return null;
        }

        String fullscreenLayout = context.lookupPreference(layoutUid);

        if (fullscreenLayout == null) {
            log.warn("User '" + aUserUid + "' requested a fullscreen but has no fullscreen layout assigned for room '" + room.getFriendlyName() + "'");
            return null;
        }
        try {
            return showFullscreen(room, new URL(fullscreenLayout), fullscreenZoneUUID, aChannelURI);
        } catch (MalformedURLException ex) {
            throw new VroomException("The layout '" + fullscreenLayout + "' is not a valid URL. The fullscreen cannot be laoded.");
        }
    }

    @Override
    public String showFullscreen(URL fullscreenLayoutUrl, String fullscreenZoneUUID, URI aChannelURI, String roomUUID) throws VroomException {
        Room room = vroom.getRoom(roomUUID);
        if (room == null) {
            throw new VroomException("showFullscreen - The Room '" + roomUUID + "' does not exists.", 1);
        }
        return showFullscreen(room, fullscreenLayoutUrl, fullscreenZoneUUID, aChannelURI);
    }

    /**
     * Synchronized with hideFullscreen, so show and hide calls on this instance never interleave.
     * The zone bean is retrieved first, so an unknown zone fails before any thread starts. After
     * all head threads finish, the zone UUID and layout URL are recorded in
     * activeFullScreenLayouts and the zone UUID is returned.
     */
    private synchronized String showFullscreen(final Room room, final URL fullscreenLayoutUrl, final String fullscreenZoneUUID, final URI aChannelURI) throws VroomException {
        try {
            final FullscreenZoneBean fsBean = daoFullscreenZone.retrieve(fullscreenZoneUUID);
            List<Thread> headThreads = new ArrayList<Thread>();
            for (final HeadBean head : room.getHeads()) {
                for (final LayerHead layerHead : head.listLayerHeads()) {
                    if (!layerHead.isAssigned()) {
                        continue;
                    }
                    // Every assigned layer head gets its own thread. Building FullscreenZoneInfo
                    // from the zone, the head and the proxy's reported head info throws
                    // NonOverlappingException when the zone does not cover that head, which
                    // silently skips it.
                    Thread t = new Thread("Show fullscreen on head " + layerHead.getHeadId() + " on frame: " + layerHead.getFrameName() + " Thread") {
                        @Override
                        public void run() {
                            HeadConnection con = vroom.getHeadConnection(layerHead);
                            if (con != null) {
                                try {
                                    HeadProxyMBean proxy = con.getHeadProxyMBean();
                                    if (proxy != null) {
                                        FullscreenZoneInfo info = new FullscreenZoneInfo(fsBean, head, proxy.getHeadInfo());
                                        proxy.showFullscreen(info, fullscreenLayoutUrl, aChannelURI);
                                    }
                                } catch (FullscreenZoneInfo.NonOverlappingException ex) {
                                    // Probably not meant to be shown on this head
                                }
                            }
                        }
                    };
                    t.start();
                    headThreads.add(t);
                }
            }
            // Waits for every head thread before recording the zone; an interrupt skips waiting on
            // that thread.
            for (Thread t : headThreads) {
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    /**
                     * Intentionally blank
                     */
                }
            }
            // Recorded whatever happened on the heads, even if no head overlapped the zone.
            activeFullScreenLayouts.put(fullscreenZoneUUID, fullscreenLayoutUrl);
            return fullscreenZoneUUID;
        } catch (DAOException ex) {
            throw new VroomException("Error getting FullscreenZoneBean with UUID '" + fullscreenZoneUUID + "' in the room '" + room.getUUID() + "'", ex);
        } catch (NotFoundException ex) {
            throw new VroomException("No FullscreenZoneBean with UUID '" + fullscreenZoneUUID + "' found in the room '" + room.getUUID() + "'", ex);
        }
    }

    @Override
    public synchronized void hideFullscreen(final String fullscreenZoneUUID, String roomUUID) throws VroomException {
        try {
            final FullscreenZoneBean fsBean = daoFullscreenZone.retrieve(fullscreenZoneUUID);
            Room room = vroom.getRoom(roomUUID);
            if (room == null) {
                throw new VroomException(1);
            }
            List<Thread> headThreads = new ArrayList<Thread>();
            for (final HeadBean head : room.getHeads()) {
                for (final LayerHead layerHead : head.listLayerHeads()) {
                    if (!layerHead.isAssigned()) {
                        continue;
                    }
                    Thread t = new Thread("Hide fullscreen on head " + layerHead.getHeadId() + " on frame: " + layerHead.getFrameName() + " Thread") {
                        @Override
                        public void run() {
                            HeadConnection con = vroom.getHeadConnection(layerHead);
                            if (con != null) {
                                try {
                                    HeadProxyMBean proxy = con.getHeadProxyMBean();
                                    if (proxy != null) {
                                        // The FullscreenZoneInfo is built only to test overlap,
                                        // and the object is discarded; only heads whose
                                        // construction succeeds receive hideFullscreen.
                                        HeadInfo headInfo = proxy.getHeadInfo();
                                        // Throws when the zone doesn't overlap this head
                                        new FullscreenZoneInfo(fsBean, head, headInfo);
                                        proxy.hideFullscreen(fullscreenZoneUUID);
                                    }
                                } catch (FullscreenZoneInfo.NonOverlappingException ex) {
                                    // Probably not meant to be shown on this head
                                }
                            }
                        }
                    };
                    t.start();
                    headThreads.add(t);
                }
            }
            for (Thread t : headThreads) {
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    /**
                     * Intentionally blank
                     */
                }
            }
        } catch (NotFoundException ex) {
            throw new VroomException("hideFullscreen - Cannot find the FullscreenZoneBean '" + fullscreenZoneUUID + "'");
        } catch (DAOException ex) {
            throw new VroomException("hideFullscreen - Cannot find the FullscreenZoneBean '" + fullscreenZoneUUID + "'");
        }
        // Reached only when no exception was thrown above, so a failed hide leaves the zone marked
        // active.
        this.activeFullScreenLayouts.remove(fullscreenZoneUUID);
    }

    public LayoutNode getLayoutDescriptors() {
        // Instance wrapper so the static tree builder can be reached through the MBean interface.
        return retrieveLayoutDescriptors();
    }

    public boolean test() {
        return true;
    }

    /**
     * Sends to the head with this ID on the local frame. Null is returned when there is no
     * connection; otherwise the result comes from the connection-based overload.
     */
    public Result dispatchMessageToHead(Message message, int headId) {
        final HeadConnection con = vroom.getHeadConnection(headId, NativeInfo.getFrameName());
        if (con != null) {
            return dispatchMessageToHead(message, con);
        } else {
            log.warn("Skipping head " + headId + " since the HeadsManager does not have a connection to it.");
            return null;
        }
    }

    @Override
    public Result dispatchMessageToHead(Message message, int headId, String frameName) {
        final HeadConnection con = vroom.getHeadConnection(headId, frameName);
        if (con != null) {
            return dispatchMessageToHead(message, con);
        } else {
            log.warn("Skipping head " + headId + " since the HeadsManager does not have a connection to it.");
            return null;
        }
    }

    @Override
    public List<Result> dispatchMessageToRoom(Message message, String roomUUID) {
        final Room room = vroom.getRoom(roomUUID);
        if (room == null) {
            throw new IllegalArgumentException();
        }
        final List<HeadBean> heads = room.getHeads();
        List<DispatchMessageToHeadTask> tasks = new ArrayList<DispatchMessageToHeadTask>();
        for (final HeadBean head : heads) {
            for (LayerHead layerHead : head.listLayerHeads()) {
                if (layerHead != null && layerHead.isAssigned()) {
                    DispatchMessageToHeadTask task = new DispatchMessageToHeadTask(message, layerHead);
                    tasks.add(task);
                    task.start();
                }
            }
        }
        List<Result> results = new ArrayList<Result>();
        // Each task is joined before its result is read, so the value written in run is visible
        // here; an interrupt skips waiting for that task, and its result may still be null.
        for (DispatchMessageToHeadTask task : tasks) {
            try {
                task.join();
            } catch (InterruptedException ex) {
                // intentionnaly blank
            }
            if (task.getResult() != null) {
                results.add(task.getResult());
            }
        }
        return results;
    }

    /**
     * Thread that dispatches one message to one layer head and keeps the Result for the caller to
     * read after join.
     */
    private class DispatchMessageToHeadTask extends Thread {

        private final Message message;
        private final LayerHead layerHead;
        private Result result;

        public DispatchMessageToHeadTask(Message message, LayerHead layerHead) {
            this.message = message;
            this.layerHead = layerHead;
        }

        @Override
        public void run() {
            // Goes through the public head-ID/frame overload, so a missing connection gives a null
            // result and a proxy exception gives a ThrowableResult.
            result = dispatchMessageToHead(message, layerHead.getHeadId(), layerHead.getFrameName());
        }

        public synchronized Result getResult() {
            return result;
        }
    }

    @Override
    public List<Result> dispatchMessageToFrame(Message message) {
        Collection<HeadConnection> connections = vroom.getHeadConnections();
        List<Result> results = new ArrayList<Result>();
        synchronized (connections) {
            for (HeadConnection headConnection : connections) {
                results.add(dispatchMessageToHead(message, headConnection));
            }
        }
        return results;
    }

    /**
     * A proxy exception is wrapped in ThrowableResult, so callers get a result instead of an
     * exception. A null connection or a missing proxy gives null.
     */
    private Result dispatchMessageToHead(Message message, final HeadConnection con) {
        Result result = null;
        if (con != null) {
            HeadProxyMBean proxy = con.getHeadProxyMBean();
            if (proxy != null) {
                try {
                    result = proxy.handleMessage(message);
                } catch (Exception e) {
                    result = new ThrowableResult(e);
                    log.warn("failed send message on headID: " + con.getLayerHead().getHeadId() + " on frame: " + con.getLayerHead().getFrameName(), e);
                }
                if (result != null) {
                    // Forces the source head ID and frame name.
                    result.setSourceHeadId(con.getLayerHead().getHeadId());
                    result.setSourceFrameName(con.getLayerHead().getFrameName());
                }
            } else {
                log.warn("connection lost on headID: " + con.getLayerHead().getHeadId() + " on frame: " + con.getLayerHead().getFrameName());
            }
        }
        return result;
    }

    @Override
    public void poke() {
        // Intentionally Blank
    }

    @Override
    public void setVideoBorderColor(String widgetName, String channelName, String colorLevelName, String roomUUID) {
        String levelId;
        ChannelBean channelBean;
        String colorString;

        if (channelName == null || colorLevelName == null) {
            log.warn("setVideoBorderColor - One of the parameters is null."
                    + " channelName=" + channelName
                    + " colorLevelName=" + colorLevelName);
            return;
        }

        try {
            levelId = this.getLevelIdForName(colorLevelName);
        } catch (Exception e) {
            log.warn("setVideoBorderColor - there isn't a channel level named: '" + colorLevelName + "'");
            return;
        }

        try {
            channelBean = this.getChannelForName(channelName);
        } catch (Exception e) {
            log.warn("setVideoBorderColor - no channel named: '" + channelName + "'");
            return;
        }

        ChannelItemBean colorChannelItem = channelBean.getChannelItem(levelId);
        if (colorChannelItem == null) {
            log.warn("setVideoBorderColor - the channel: '" + channelName + "' doesn't contain a configuration for level: '" + colorLevelName + "'");
            return;
        }

        // The item value is a color string in one of the formats the overload accepts, e.g.
        // "data:,255,0,0" or "#FF0000".
        colorString = colorChannelItem.getValue();
        if (StringUtils.isEmpty(colorString)) {
            log.warn("setVideoBorderColor - the color isn't configured in level: '"
                    + colorLevelName + "' of channel: '" + channelName + "'");
            return;
        }

        this.setVideoBorderColor(widgetName, colorString, roomUUID);
    }

    @Override
    public void setVideoBorderColor(String widgetName, String colorString, String roomUUID) {
        Color color;

        if (widgetName == null || colorString == null || roomUUID == null) {
            log.warn("setVideoBorderColor - One of the parameters is null."
                    + "  widgetName=" + widgetName + " color=" + colorString + " roomUUID=" + roomUUID);
            return;
        }

        Room room = vroom.getRoom(roomUUID);
        if (room == null) {
            log.warn("setVideoBorderColor - couldn't get the room for UUID: '" + roomUUID + "'");
            return;
        }

        // Strip the optional 'data:,' prefix.
        if (colorString.startsWith(STATIC_DATA_PREFIX)) {
            colorString = colorString.substring(STATIC_DATA_PREFIX.length());
        }

        Matcher rgbMatcher = RGB_COLOR_PATTERN.matcher(colorString);
        Matcher jsMatcher = JS_COLOR_PATTERN.matcher(colorString);

        // The two formats are tried in turn; a string starting with '#' never matches the digit
        // pattern. "12, 34,56" gives Color(12, 34, 56), while "300,0,0" matches the regex but
        // Color throws, which is logged.
        if (rgbMatcher.matches()) {
            int r, g, b;

            r = Integer.parseInt(rgbMatcher.group(1));
            g = Integer.parseInt(rgbMatcher.group(2));
            b = Integer.parseInt(rgbMatcher.group(3));

            try {
                color = new Color(r, g, b);
            } catch (IllegalArgumentException e) {
                log.warn("setVideoBorderColor - Unable to generate color because one of the parameters is outside the range 0-255.["
                        + e.getMessage() + "]");
                return;
            }
        } else if (jsMatcher.matches()) {
            // The six hex digits become one packed RGB int, e.g. "#00FF80" gives 0x00FF80 = 65408,
            // and Color(int) takes it as fully opaque.
            int rgb = Integer.parseInt(jsMatcher.group(1), 16);
            color = new Color(rgb);
        } else {
            log.warn("setVideoBorderColor - '" + colorString + "' does not match one of the supported color formats.");
            return;
        }

        // The labelled breaks leave both loops once any proxy reports the widget was found. Every
        // layer head is tried, assigned or not, and heads without a connection are passed over.
        boolean monitorFound = false;
        nextHead:
        for (HeadBean head : room.getHeads()) {
            if (monitorFound) {
                break nextHead;
            }

            nextLayerHead:
            for (LayerHead layerHead : head.listLayerHeads()) {
                if (monitorFound) {
                    break nextLayerHead;
                }

                HeadConnection con = vroom.getHeadConnection(layerHead);
                if (con != null) {
                    HeadProxyMBean proxy = con.getHeadProxyMBean();
                    if (proxy != null) {
                        monitorFound = proxy.setVideoBorderColor(widgetName, color);
                    } else {
                        log.error("setVideoBorderColor - Cannot set border color of '" + widgetName + "' on Head: " + head.getId() + " Lost connection to head proxy.");
                    }
                }
            }
        }

        if (!monitorFound) {
            log.warn("setVideoBorderColor - Didn't find a valid widget with name: '" + widgetName + "' in room UUID: '" + roomUUID + "'");
        }
    }

    /**
     * Resolves a level's friendly name to its UUID, loads the level bean and returns its level ID.
     * A null name throws IllegalArgumentException; DAO lookups throw their own exceptions, which
     * setVideoBorderColor turns into a warning.
     */
    private String getLevelIdForName(String colorLevelName) throws IllegalArgumentException, DAOException, NotFoundException {

        if (colorLevelName == null) {
            throw new IllegalArgumentException("colorLevelName cannot be null.");
        }
        BeanDAO<LevelBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LEVEL);
        String uuid = dao.getUUIDForFriendlyName(colorLevelName);
        LevelBean levelBean = dao.retrieve(uuid);
        return levelBean.retrieveLevelId();
    }

    /**
     * Splits the name at its last '/' like extractLayoutUrl, but adds the leading '/' in both
     * branches. "alerts/Red" gives path "/alerts" and name "Red"; "Red" or "Red/" gives path "/"
     * with the whole string as the name. Duplicates only log, and the first UUID is loaded.
     */
    private ChannelBean getChannelForName(String channelName) throws IllegalArgumentException, DAOException, NotFoundException {

        if (channelName == null) {
            throw new IllegalArgumentException("channelName cannot be null.");
        }
        BeanDAO<ChannelBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        int i = channelName.lastIndexOf('/');
        String path;
        String friendlyName;
        if (i == -1 || i + 1 == channelName.length()) {
            path = "/";
            friendlyName = channelName;
        } else {
            path = channelName.substring(0, i);
            friendlyName = channelName.substring(i + 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String[] uuids = dao.getUUIDs(path, friendlyName);
		if (uuids.length > 1) {
            log.warn("getChannelForName - More than one channel with same path/name: " + channelName);
		}
        return dao.retrieve(uuids[0]);
    }
}
