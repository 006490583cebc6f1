/*
 * Assigns channels to monitors and reads back a monitor's current channel across the layer heads
 * of a room, through one shared instance built when the class loads. A channel given by name is
 * turned into a URI: its UUID is looked up through the channel DAO, encoded, and passed to the URI
 * overload. Both operations walk the room's heads and layer heads, skip those with no connection
 * or no proxy, and delegate to each head's proxy MBean. Failures on single heads are logged. A
 * missing room, or a monitor that no head recognises, ends in a VroomException with code 1.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.Vroom;
import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.Room;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoderException;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.channel.ChannelBean;
import com.briberia.monako.data.bean.head.HeadBean;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelManager implements ChannelManagerMBean {

    private static final Log log = LogFactory.getLog(ChannelManager.class);

    private Vroom vroom;

    private BeanDAO<ChannelBean> dao;

    /**
     * Built eagerly during class initialization from the Vroom held by VroomFactory, so
     * getInstance only returns it.
     */
    private static ChannelManagerMBean instance = new ChannelManager(VroomFactory.getInstance().getVroomManager());

    public synchronized static ChannelManagerMBean getInstance() {
        return instance;
    }

    private ChannelManager(Vroom vroom) {
        this.vroom = vroom;
        // A failed DAO lookup is logged and the constructor still completes.
        try {
            dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.CHANNEL);
        } catch (DAOException ex) {
            log.error("cannot retrieve a dao", ex);
        } catch (DAOManagerException ex) {
            log.error("cannot retrieve a dao", ex);
        }
    }

    public void assignChannel(String channelName, String monitor, String roomUuid) throws VroomException {
        String[] uuids;
        String path;
        String friendlyName;
        // Splits the name at its last slash into a folder path and a friendly name. "news/sports"
        // gives path "/news" and name "sports". "sports" and "/sports" both give path "/" and name
        // "sports". A trailing slash, as in "news/", keeps the whole string as the name under path
        // "/".
        int i = channelName.lastIndexOf('/');
        if (i == -1 || i+1 == channelName.length()) {
            path = "/";
            friendlyName = channelName;
        } else {
            path = channelName.substring(0,i);
            friendlyName = channelName.substring(i + 1);
        }
        if (! path.startsWith("/")) {
            path = "/" + path;
        }

        try {
            uuids = dao.getUUIDs(path, friendlyName);
        } catch (NotFoundException e) {
            throw new VroomException("Channel '" + channelName + "' cannot be found.", e, 1);
        } catch (DAOException e) {
            throw new VroomException("internal error - dao", e, 0);
        }
        // Duplicates are only logged, and the first UUID returned is the one used.
        if (uuids.length > 1) {
            log.warn("More than one channel with same path/name: " + channelName);
        }
        URI channelURI;
        try {
            channelURI = BeanURIEncoderManager.getURIEncoder().getBeanURI(BeanClassEnum.CHANNEL, uuids[0]);
        } catch (BeanURIEncoderException e) {
            throw new VroomException("internal error - BeanURIEncoderManager.getURIEncoder().getBeanURI", e, 0);
        }

        assignChannel(channelURI, monitor, roomUuid);
    }

    public void assignChannel(URI channelURI, String monitor, String roomUuid) throws VroomException {
        Room room = vroom.getRoom(roomUuid);
        if (room == null) {
            throw new VroomException("Room with uuid '" + roomUuid + "' cannot be found.", 1);
        }

        // Becomes true once any head's proxy reports that it assigned the monitor.
        boolean monitorFound = false;
        for (HeadBean head : room.getHeads()) {
            for (HeadBean.LayerHead layerHead : head.listLayerHeads()) {
                HeadConnection con = vroom.getHeadConnection(layerHead);
                if (con == null) {
                    continue;
                }
                HeadProxyMBean proxy = con.getHeadProxyMBean();
                if (proxy == null) {
                    log.error("Cannot assign Channel [" + channelURI + "] on monitor " + monitor +
                            " on Head " + head.getId() + " " +
                            "Lost connection to head proxy");
                    continue;
                }
                
                try {
                    // The proxy call sits before the || so it still runs on every head after a
                    // match; with the operands swapped, assignment would stop after the first
                    // success.
                    monitorFound = proxy.assignChannel(channelURI.toString(), monitor) || monitorFound;
                } catch (URISyntaxException e) {
                    continue;
                } catch (Exception ex) {
                    log.error("Cannot assign Channel [" + channelURI + "] on monitor " + monitor +
                            " on Head " + head.getId(), ex);
                }
            }
        }
        // Every head is tried before this check, so success on any single head is enough to return
        // normally.
        if (!monitorFound) {
            throw new VroomException("Monitor '" + monitor + "' cannot be found.", 1);
        }
    }

    /**
     * Has no effect.
     */
    public void poke() {
    }

    /**
     * Returns the channel URI from the first proxy, in head then layer order, that reports a
     * non-null value for the widget. Heads with no connection, no proxy or a failing call are
     * passed over, and if none answers the method throws a VroomException with code 1.
     */
    @SuppressWarnings("unchecked")
    public String getChannelUri(String widgetName, String roomUuid) throws VroomException {
        Room room = vroom.getRoom(roomUuid);
        if (room == null) {
            throw new VroomException("Room with uuid '" + roomUuid + "' cannot be found.", 1);
        }

        String channelUri = null;
        for (HeadBean head : room.getHeads()) {
            for (HeadBean.LayerHead layerHead : head.listLayerHeads()) {
                HeadConnection con = vroom.getHeadConnection(layerHead);
                if (con == null) {
                    continue;
                }
                HeadProxyMBean proxy = con.getHeadProxyMBean();
                if (proxy == null) {
                    log.error("Cannot get currently assigned channel for monitor " + widgetName +
                                " on Head " + head.getId() + " " +
                                "Lost connection to head proxy");
                    continue;
                }

                try {
                    channelUri = proxy.getChannelUri(widgetName);
                    if (channelUri == null) {
                        continue;
                    }
                    return channelUri;
                } catch (Exception ex) {
                    log.error("Cannot get currently assigned channel for monitor " + widgetName +
                            " on Head " + head.getId(), ex);
                }
            }
        }

        if (channelUri == null) {
            throw new VroomException("Monitor '" + widgetName + "' cannot be found.", 1);
        }
        return channelUri;
    }

}
