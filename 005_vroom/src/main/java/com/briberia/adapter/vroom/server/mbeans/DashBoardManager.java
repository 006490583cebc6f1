/*
 * Hides the dashboard on the assigned layer heads of a room. The room is looked up through
 * RoomsManager, and each head's connection through the Vroom manager from VroomFactory. Layer
 * heads that are unassigned, unconnected or without a proxy are skipped. A failing proxy call is
 * logged as a warning, so the remaining heads are still processed.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.VroomFactory;
import com.briberia.adapter.vroom.server.connection.HeadConnection;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.data.bean.room.RoomBean;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DashBoardManager implements DashBoardManagerMBean {

    private static final Log log = LogFactory.getLog(DashBoardManager.class);

    /**
     * Created eagerly when the class loads, and getInstance returns this same object.
     */
    private final static DashBoardManager instance = new DashBoardManager();

    public static DashBoardManager getInstance() {
        return instance;
    }

    public void hideDashBoard(String aRoomUUID) {
        RoomBean room = RoomsManager.getInstance().getRoom(aRoomUUID);
        List<HeadBean> heads = room.getHeads();

        for (HeadBean head : heads) {
            for (HeadBean.LayerHead layerHead : head.listLayerHeads()) {
                // Only assigned layer heads are contacted, unlike ChannelManager, which tries
                // every layer head that has a connection.
                if (!layerHead.isAssigned()) {
                    continue;
                }
                HeadConnection con = VroomFactory.getInstance().getVroomManager().getHeadConnection(layerHead);
                if (con == null) {
                    continue;
                }
                HeadProxyMBean proxy = con.getHeadProxyMBean();
                if (proxy == null) {
                    continue;
                }
            try {
                    proxy.hideDashBoard();
                } catch (Exception ex) {
                    log.warn("Cannot hide dashboard on head " + layerHead, ex);
                } 
            }
        }
    }
}
