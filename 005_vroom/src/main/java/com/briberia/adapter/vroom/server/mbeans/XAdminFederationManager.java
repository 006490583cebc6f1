/*
 * Keeps one cached ConfigurationFacade per IP address and uses these facades to check that every
 * frame listed in the local federation bean responds, and to spread a frame's rename or IP change
 * across the cluster. updateSystemInfo runs on the frame being changed. It calls updateFederation
 * with asynchrone set to true on every other frame's facade, then with asynchrone set to false on
 * this frame's own facade; the argument list matches the updateFederation operation of
 * XAdminMBean. doUpdateFederation does the local work in a fixed order: it rewrites the frame
 * entry in the federation bean, then, only if the name changed, renames the frame in room layer
 * heads and rewrites frame references in the SMIL of affected cascaded layouts. The lazily built
 * singleton and the synchronized facade map are the only state shared between callers and the
 * background update threads.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.config.ConfigurationFacadeImpl;
import com.briberia.adapters.vroom.config.ConfigurationFacade;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.dao.AlreadyExistException;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.dao.ReadOnlyException;
import com.briberia.monako.dao.constraints.DataConstraintException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.federation.FederationBean;
import com.briberia.monako.data.bean.federation.FrameBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;
import com.briberia.monako.data.bean.layout.SingleHeadLayout;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Propagates frame name and IP address changes to the members of the cluster
 * and updates the local federation, room and layout beans accordingly.
 */
public class XAdminFederationManager {
    //----------------------------------------------------------------------
    private static Log log = LogFactory.getLog(XAdminFederationManager.class);

    //----------------------------------------------------------------------
    private static XAdminFederationManager instance;

    //----------------------------------------------------------------------
    public static synchronized XAdminFederationManager getInstance() {
        // Creation is lazy, and the method is synchronized, so concurrent first calls still
        // produce a single instance and therefore a single facade cache.
        if (instance == null) {
            instance = new XAdminFederationManager();
        }

        return instance;
    }

    //----------------------------------------------------------------------
    /**
     * Keeps a list of XAdmin's ConfigurationFacade to be able to communicate with each of the
     * systems in the cluster
     */
    private final Map<String, ConfigurationFacade> configurations = Collections.synchronizedMap(new HashMap<String, ConfigurationFacade>());

    /**
     * Returns the cached facade for an address, creating and initialising it on first use. The
     * lookup and insert run under the map's own lock, so two threads asking for the same new
     * address cannot both build a facade.
     */
    private ConfigurationFacade getConfigurationFacade(String ipAddress){
        ConfigurationFacade configuration;

        synchronized (configurations) {
            configuration = configurations.get(ipAddress);
            if(configuration == null){
                configuration = new ConfigurationFacadeImpl(ipAddress);
                // init() runs before put, so if init throws, the exception propagates, nothing is
                // cached, and the next call for that address tries again.
                configuration.init();
                configurations.put(ipAddress, configuration);
            }
        }
        return configuration;
    }
    
    //----------------------------------------------------------------------
    public boolean areAllFramesReady(){
        String localFrameName = NativeInfo.getFrameName();
        try {
            // A null address makes getFederationBean read through the local DAO rather than a
            // remote one.
            FederationBean localFederationBean = getFederationBean(null);
            // A missing local federation bean is treated as standalone, which counts as ready.
            if(localFederationBean == null){
                // we are not in a cluster. return true.
                return true;
            }

            // first, let's make sure all the systems are up.
            for(FrameBean frame: localFederationBean.getFrames()){
                // create/fix the configuration in the hash map
                getConfigurationFacade(frame.getIpAddress());
            }
            
            // The loop above has already built a facade for every listed frame. This loop checks
            // them in list order and returns false at the first frame whose facade is not ready,
            // so later frames are not checked.
            for(FrameBean frame: localFederationBean.getFrames()){
                String remoteFrameName = frame.getName();
                String remoteIPAddress = frame.getIpAddress();

                // test the XAdmin bean of the frame (hence, of the application)
                ConfigurationFacade configuration = getConfigurationFacade(remoteIPAddress);
                if(!configuration.isReady()){
                    log.error("areAllFramesOnline: frame " + remoteFrameName + " XAdmin MBean is not responding.");
                    return false;
                }

                // The local frame passes after its facade check alone. Its database was already
                // read through the local DAO at the start of this method.
                if(StringUtils.equals(remoteFrameName, localFrameName)){
                    continue;
                }

                // only the remote frames need their database checked.
                try {
                    // Reading the remote frame's federation bean serves only as a liveness probe,
                    // and the result is discarded. Any exception, including NotFoundException,
                    // marks that frame's database as not responding.
                    getFederationBean(remoteIPAddress);
                } catch (Exception e) {
                    log.error("areAllFramesOnline: frame " + remoteFrameName + " DB is not responding.");
                    return false;
                }
            }

            return true;
        } catch (NotFoundException e) {
            log.error("areAllFramesOnline: No cluster configuration.");
            return true;
        } catch (DAOException e) {
            log.error("areAllFramesOnline: local DAO error.", e);
            return false;
        }
    }

    //----------------------------------------------------------------------
    private FederationBean getFederationBean(String ipAddress) throws DAOException, NotFoundException {
        //----------------------------------------------------------------------
        // get the federation bean and find the frames in the cluster
        BeanDAO<FederationBean> federationDAO;
        // Both null and empty addresses select the local DAO. Any other value selects the DAO for
        // that remote address.
        if (StringUtils.isEmpty(ipAddress)){
            federationDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN);
        }
        else{
            federationDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN, ipAddress);
        }
        // The federation bean is stored under one fixed key, so each database holds at most one
        // such bean.
        FederationBean federationBean = federationDAO.retrieve("FederationBeanSingleton");
        return federationBean;
    }

    //----------------------------------------------------------------------
    private void setFederationBean(FederationBean federationBean, String ipAddress) throws DAOException,
            ReadOnlyException,
            DataConstraintException,
            AlreadyExistException {
        //----------------------------------------------------------------------
        // store the federation bean, creating it if it does not exist yet
        BeanDAO<FederationBean> federationDAO;
        if (StringUtils.isEmpty(ipAddress)){
            federationDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN);
        }
        else{
            federationDAO = DAOManager.getFactory().getBeanDAO(BeanClassEnum.FEDERATION_BEAN, ipAddress);
        }

        // Works as an upsert: update is tried first, and a NotFoundException from it falls back to
        // create. Exceptions thrown by create propagate to the caller.
        try{
            federationDAO.update(federationBean);
        } catch (NotFoundException e){
            federationDAO.create(federationBean);
        }
    }

    //----------------------------------------------------------------------    
    public void updateSystemInfo(String newFrameName, String ipAddress){
        // The name NativeInfo reports at this moment is treated as the old name. It identifies
        // this frame's entry in every federation bean and must match how the other frames know it.
        String oldFrameName = NativeInfo.getFrameName();
        
            //----------------------------------------------------------------------
            // get the federation bean and find the frames in the cluster
        try {
            FederationBean localFederationBean = getFederationBean(null);

            if(localFederationBean == null){
                log.info("The frame is not in cluster. Nothing to update here.");
                return;
            }
            
            // Every frame except the one whose name equals oldFrameName is updated with asynchrone
            // set to true. A failure on one frame is logged, and the loop moves on to the next.
            for(FrameBean frame: localFederationBean.getFrames()){
                boolean isLocalFrame = StringUtils.equals(oldFrameName, frame.getName());

                // we want to update only the systems in the cluster, except the local system.
                if(isLocalFrame){
                    continue;
                }

                // update the remote :-)
                try {
                    log.info("Updating remote frame with the changes: " + frame.getIpAddress());
                    ConfigurationFacade remoteConfiguration = getConfigurationFacade(frame.getIpAddress());
                    remoteConfiguration.updateFederation(oldFrameName, newFrameName, ipAddress, true);
                } catch (Exception e) {
                    log.error("Can't call the remote update of the frame.");
                }
            }

            // now update the local
            try {
                log.info("Updating local frame with the changes.");
                // The local update goes through this frame's own facade, keyed by its IP, with
                // asynchrone set to false. It starts only after every remote call has been made.
                ConfigurationFacade remoteConfiguration = getConfigurationFacade(NativeInfo.getFrameIPAddress());
                remoteConfiguration.updateFederation(oldFrameName, newFrameName, ipAddress, false);
            } catch (Exception e) {
                log.error("Can't call the local update of the frame.", e);
            }
            
        } catch (NotFoundException e){
            log.info("There is no federation bean to update.");
        } catch (Exception e) {
            log.error("Unable to update federation beans.", e);
        }
    }

    //----------------------------------------------------------------------    
    public void updateFederation(final String oldFrameName,
                                 final String newFrameName,
                                 final String newIpAddress,
                                 boolean asynchrone) throws Exception {
        // In both branches, exceptions from doUpdateFederation are logged and not rethrown, so the
        // declared throws clause is not reached through them.
        if(!asynchrone){
            try {
                log.info("Will update the changes locally synchronously.");
                doUpdateFederation(oldFrameName, newFrameName, newIpAddress);
            } catch (Exception e) {
                log.error("Unable to update the federation.", e);
            }
        }
        else{
            log.info("Will update the changes locally asynchronously.");
            // The anonymous thread lets the method return at once. The thread names itself on
            // start, and its failures appear only in the log.
            new Thread() {
                @Override
                public void run() {
                    Thread.currentThread().setName("updateFederation");
                    try {
                        doUpdateFederation(oldFrameName, newFrameName, newIpAddress);
                    } catch (Exception e) {
                        log.error("Unable to update the federation.", e);
                    }
                }
            }.start();
        }
    }
    
    //----------------------------------------------------------------------    
    private void doUpdateFederation(String oldFrameName, String newFrameName, String newIpAddress) throws Exception{
        // A null new name means only the IP changes. The frame keeps its name, nameChanged stays
        // false, and rooms and layouts are left alone.
        if(newFrameName == null){
            newFrameName = oldFrameName;
        }
        
        //----------------------------------------------------------------------
        // update the frame entry in the local federation bean
        log.info("Updating the changes locally.");
        // The federation bean is updated first. If it throws, for example because oldFrameName is
        // not a member, no room or layout is touched.
        updateFederationBean(oldFrameName, newFrameName, newIpAddress);

        // if there is a change in the hostname: remap the references to rooms.
        boolean nameChanged = !StringUtils.equals(oldFrameName, newFrameName);
        if(nameChanged){
            // update all room beans that are referencing the old frame name
            Map<String, RoomBean> modifiedRooms = updateRoomBeans(oldFrameName, newFrameName);
            // Only rooms that updateRoomBeans actually rewrote are handed to updateLayouts, which
            // bounds the layout scan.
            updateLayouts(oldFrameName, newFrameName, modifiedRooms);
        }
    }

    //----------------------------------------------------------------------    
    private void updateFederationBean(String oldFrameName, String newFrameName, String newIpAddress) throws Exception{
        // get the cluster configuration bean
        try {
            FederationBean localFederationBean = getFederationBean(null);
            // The entry is taken out under its old name, edited, and added back before the bean is
            // written. A null result means the frame is not a member, and nothing is written.
            FrameBean frameBean = localFederationBean.removeFrame(oldFrameName);
            if(frameBean == null){
                String message = "The frame " + oldFrameName + " is not in our federation.";
                log.error(message);
                throw new Exception(message);
            }
            
            //----------------------------------------------------------------------
            // we found the current frame inside the banks of our cluster configuration.
            frameBean.setName(newFrameName);
            
            // A null IP keeps the frame's current address, so a pure rename passes null here.
            if(newIpAddress != null){
                frameBean.setIpAddress(newIpAddress);
            }
            
            localFederationBean.addFrame(frameBean);
    
            try {
                setFederationBean(localFederationBean, null);
            } catch (Exception e) {
                log.error("Unable to write the federation bean.", e);
                throw e;
            }
            
        } catch (IllegalArgumentException e){
            log.error("Unable to update the federation bean.", e);
            throw new Exception(e.getMessage(), e);
        } catch (DAOException e) {
            log.error("Unable to read the federation bean.", e);
            throw e;
        } catch (NotFoundException e){
            log.error("The federation bean is not found on the current frame.");
            throw e;
        }
    }

    //----------------------------------------------------------------------
    private Map<String, RoomBean> updateRoomBeans(String oldFrameName, String newFrameName) throws Exception {
        log.info("Updating the room beans.");
        
        // Rooms are keyed by UUID, so each rewritten room appears once no matter how many of its
        // heads changed.
        Map<String, RoomBean> modifiedRooms = new HashMap<String, RoomBean>();
        BeanDAO<RoomBean> roomDao;
        List<RoomBean> rooms;
        
        try {
            roomDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.ROOM);
            rooms = roomDao.getAllBeans();
        } catch (Exception e) {
            log.error("Unable to load the room beans.", e);
            throw e;
        }
        
        // Every layer head of every head in every room is visited. Only assigned layer heads whose
        // frame name equals oldFrameName are renamed. For example, renaming A to C turns heads on
        // A and B into heads on C and B.
        for(RoomBean room: rooms){
            boolean modified = false;
            for(HeadBean head: room.getHeads()){
                for(HeadBean.LayerHead layerHead: head.listLayerHeads()){
                    if(!layerHead.isAssigned()){
                        continue;
                    }
                    
                    if(!StringUtils.equals(layerHead.getFrameName(), oldFrameName)){
                        continue;
                    }

                    layerHead.setFrameName(newFrameName);
                    modified = true;
                }
            }

            // Each changed room is saved once. If a save fails, the whole method aborts with the
            // exception, and rooms saved before it remain renamed in the database.
            if(modified){
                //----------------------------------------------------------------------
                // room was modified: store it back in database
                try {
                    roomDao.update(room);
                    log.info("Room " + room.getFriendlyName() + " updated.");
                } catch (Exception e) {
                    log.error("Unable to update room", e);
                    throw e;
                }
                modifiedRooms.put(room.getUUID(), room);
            }
        }

        return modifiedRooms;
    }

    //----------------------------------------------------------------------
    private void updateLayouts(String oldFrameName, String newFrameName, Map<String, RoomBean> modifiedRooms) throws Exception {
        log.info("Updating the layouts.");
        
        // isLocalModification is true when the renamed frame is this frame itself. In that case a
        // display needs no local part to qualify for a SMIL update.
        String localFrameName = NativeInfo.getFrameName();
        boolean isLocalModification = StringUtils.equals(oldFrameName, localFrameName);
        
        //----------------------------------------------------------------------
        // At this point we should have a list of rooms that were modified.
        // let's get the list of layouts for each of them and modify the SMIL.
        Map<String, Set<Integer>> singleHeadLayoutsToUpdate = new HashMap<String, Set<Integer>>();
        // Only heads of rooms already rewritten are examined, and non-cascaded heads are skipped.
        for(RoomBean room: modifiedRooms.values()){
            for(HeadBean head: room.getHeads()){
                if(!head.isCascade()){
                    // we are only interested by cascaded displays
                    log.info("Display is NOT in cascade: room=" + room.getFriendlyName() + " display=" + head.getLogicalID());
                    continue;
                }
                
                log.info("Display is in cascade: room=" + room.getFriendlyName() + " display=" + head.getLogicalID());
                
                //----------------------------------------------------------------------
                // for each of the rooms, identify the logicalIDs of layouts we are interested in.
                // A layout needs to be updated (change the underlying SMIL) if:
                //      - It contains a part assigned to the frame we rename (newFrameName)
                //      - and either it contains a part assigned to our current frame (localFrameName)
                //        or the renamed frame is the local frame.
                
                
                //----------------------------------------------------------------------
                // do we have an assigned part in our local frame in this display?
                boolean containsLocalHead = false;
                
                //----------------------------------------------------------------------
                // is the frame we modify contained in the display (hence, might need to modify SMIL)
                boolean containsModifiedHead = false;
                
                //----------------------------------------------------------------------
                for(HeadBean.LayerHead layerHead : head.listLayerHeads()){
                    if(!layerHead.isAssigned()){
                        continue; 
                    }
                    
                    // The comparison below uses newFrameName, not oldFrameName, because
                    // updateRoomBeans has already renamed the layer heads in these same room
                    // objects.
                    if(StringUtils.equals(layerHead.getFrameName(), localFrameName)){
                        containsLocalHead = true;
                    }

                    if(StringUtils.equals(layerHead.getFrameName(), newFrameName)){
                        containsModifiedHead = true;
                    }
                }

                // A display qualifies when it contains the renamed frame and either contains this
                // frame or this frame is the one renamed. For example, heads on C and B seen from
                // frame B qualify through containsLocalHead.
                if(containsModifiedHead && (containsLocalHead || isLocalModification)){
                    // The "/" plus room UUID string serves both as the map key and as the path
                    // passed to the layout DAO's getUUIDs, and layouts are later matched back
                    // through getPath().
                    String layoutPath = "/" + room.getUUID();
                    Set<Integer> logicalIds = singleHeadLayoutsToUpdate.get(layoutPath);
                    if(logicalIds == null){
                        logicalIds = new HashSet<Integer>();
                        singleHeadLayoutsToUpdate.put(layoutPath, logicalIds);
                    }

                    // The HashSet keeps each logical ID once per room path.
                    logicalIds.add(head.getLogicalID());
                    log.info("Found display to update: room=" + room.getFriendlyName() + " display=" + head.getLogicalID());
                }
                else{
                    log.info("Doesn't need to be updated: room=" + room.getFriendlyName() + " display=" + head.getLogicalID());
                }
            }
        }
     
        //----------------------------------------------------------------------
        // get the list of all layout UUIDs for each room we found
        List<String> layoutsToModify = new ArrayList<String>();
        BeanDAO<MultiHeadLayoutBean> layoutDao;
        try {
            layoutDao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
            // If listing the layouts of one room fails, that room is logged and skipped. Only
            // failing to obtain the layout DAO aborts the method.
            for(String path: singleHeadLayoutsToUpdate.keySet()){
                log.debug("Getting layout UUID list: path=" + path);
                try {
                    String[] layoutsToModifyForThisRoom = layoutDao.getUUIDs(path);
                    layoutsToModify.addAll(Arrays.asList(layoutsToModifyForThisRoom));
                    log.info("Layout UUID list: path=" + path + " list=" + Arrays.toString(layoutsToModifyForThisRoom));
                } catch (Exception e) {
                    log.error("Unable to get the list of layouts for room: " + path, e);
                }
            }
        } catch (Exception e) {
            log.error("Unable to load the layout bean list.", e);
            throw e;
        }
        
        //----------------------------------------------------------------------
        // for each modified layout, correct the SMIL.
        for(String layoutToModify: layoutsToModify){
            MultiHeadLayoutBean multiHeadLayout;
            try {
                // A layout that cannot be loaded is logged and skipped, so one bad layout does not
                // stop the rest.
                multiHeadLayout = layoutDao.retrieve(layoutToModify);
            } catch (Exception e) {
                log.error("Unable to load layout: UUID=" + layoutToModify, e);
                // ignore the failure. We don't want to drop all unhandled layouts for a misbehaving one.
                continue;
            }
            
            log.info("Modifying layout " + multiHeadLayout.getFriendlyName());

            String path = multiHeadLayout.getPath();
            // get the list of logicalIDs we are supposed to modify
            Set<Integer> logicalIdsToBeModified = singleHeadLayoutsToUpdate.get(path);
            for(int logicalId: logicalIdsToBeModified){
                // A logical ID with no matching single-head part is logged, and the remaining IDs
                // of the same layout are still processed.
                SingleHeadLayout singleHeadLayout = multiHeadLayout.getSingleHeadLayoutByLogicalId(logicalId);
                if(singleHeadLayout != null){
                    // here we have to modify the SMIL of the single head layout.
                    String smil = singleHeadLayout.getSmilLayout();
                    String updatedSmil = updateSmil(oldFrameName, newFrameName, smil);
                    singleHeadLayout.setSmilLayout(updatedSmil);
                }
                else{
                    log.error("Missing part of the layout: layoutUUID=" + layoutToModify +" logicalId=" + logicalId);
                }
            }

            try {
                // The whole multi-head layout is written back once, after all its parts are
                // edited. A save failure is logged, and the next layout is still processed.
                layoutDao.update(multiHeadLayout);
            } catch (Exception e) {
                log.error("Unable to save layout: UUID=" + layoutToModify, e);
                // ignore the failure. We don't want to drop all unhandled layouts for a misbehaving one.
                continue;
            }
        }
    }

    //----------------------------------------------------------------------
    private String updateSmil(String oldFrameName, String newFrameName, String smil){
        // A null SMIL is returned unchanged, so a part without SMIL still gets a null set back on
        // it.
        if(smil == null){
            return null;
        }
        
        // Pattern.quote makes dots and other characters in the prefix and frame name match
        // literally. The trailing slash stops old name "fa" from also matching a channel URI on
        // frame "fab".
        String searchFor = Pattern.quote("channelURI=\"briberia.monako.data.channel://"+oldFrameName+"/");
        String replaceWith = "channelURI=\"briberia.monako.data.channel://"+newFrameName+"/";
        smil = smil.replaceAll(searchFor, replaceWith);

        // The closing quote is part of the pattern, so only attribute values exactly equal to the
        // old name are rewritten. For example, frameReference="fa" becomes frameReference="fb",
        // and "fab" is left as it is.
        searchFor = Pattern.quote("frameReference=\""+oldFrameName+"\"");
        replaceWith = "frameReference=\""+newFrameName+"\"";
        smil = smil.replaceAll(searchFor, replaceWith);

        return smil;
    }
}
