package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.LayoutNode;
import com.briberia.adapter.vroom.message.Message;
import com.briberia.adapter.vroom.message.Result;
import com.briberia.commons.management.Pokable;

import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.management.NotificationEmitter;

import org.apache.commons.lang.ClassUtils;

/**
 * Management interface for layouts; implementations emit the two notification types declared
 * below.
 */
public interface LayoutManagerMBean extends NotificationEmitter, Pokable
{

    /**
     * Points at the JMX server on the local host, port 8086.
     */
    public static final String DEFAULT_JMX_URL = "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi";

    /**
     * Listeners match notification types against these exact strings, so changing them breaks
     * existing listeners.
     */
    static final String NOTIFICATION_TYPE_LAYOUT_CONTENT_CHANGED = "layoutContentChanged";

    static final String NOTIFICATION_TYPE_LAYOUT_NAME_CHANGED = "layoutNameChanged";

    public static final String MBEAN_NAME = ClassUtils.getPackageName(LayoutManagerMBean.class)
            + ":name=LayoutManagement";

    public void loadLayout(String roomUid, String layoutUid) throws VroomException;

    /**
     * Same as the two-argument form but also names a slot and a frame.
     */
    public void loadLayout(String roomUid, String layoutUid, int localSlot, String frameName) throws VroomException;

    public void loadLayoutByName(String roomUid, String layoutName) throws VroomException;

    /**
     * Same as the two-argument form but also names a slot and a frame.
     */
    public void loadLayoutByName(String roomUid, String layoutName, int localSlot, String frameName)
            throws VroomException;

    public void saveCurrentLayoutUrl(String roomuid, String uuid);

    public void saveLayout(String roomUid, String name) throws VroomException;

    public String retreiveLayout(String uuid);

    /**
     * @return an array of layout names
     */
    public String[] getLayoutList(String roomUid);

    public String[] getFullScreenLayoutList();

    public String[] getFullScreenLayoutListFromZone(String zoneUid);

    public String[] getFullScreenLayoutListFromRoom(String roomUid);

    public String getCurrentLayoutName(String roomUid) throws VroomException;

    public String getCurrentLayoutUrl(String roomUid) throws VroomException;

    public String getCurrentFullScreenLayoutName(String roomUid, String zoneUid) throws VroomException;

    public void currentLayoutChangedNotification(String zoneUid, String layoutName);

    public void broadcastCurrentLayoutNameChanged(String roomUuid, String layoutUrl);

    public String showFullscreen(String fsLayoutUuid, URI roomUUID, String borderJson) throws VroomException;

    /**
     * Same as the form without a URL, with an explicit URL added as the first argument.
     */
    public String showFullscreen(URL url, String fsLayoutUuid, URI roomUUID, String borderJson)
            throws VroomException;

    public void hideFullscreen(String roomUUID, String borderJson) throws VroomException;

    public LayoutNode getLayoutDescriptors();

    public boolean test();

    /**
     * Dispatches a message to a single head, assumed in local frame
     * <p>
     * This method is deprecated, take a look at the alternative
     * {@link #dispatchMessageToHead(Message message, int headNumber, String frameName)}.
     *
     * @param headNumber
     * @param message
     * @deprecated
     * @see #dispatchMessageToHead(Message message, int headNumber, String frameName)
     */
    @Deprecated
    public Result dispatchMessageToHead(Message message, int headNumber);

    /**
     * Dispatches a message to a single head in a frame
     *
     * @param headNumber
     * @param message
     * @param frameName
     */
    public Result dispatchMessageToHead(Message message, int headNumber, String frameName);

    /**
     * Dispatches a message to a room.
     */
    public List<Result> dispatchMessageToRoom(Message message, String roomUUID);

    /**
     * Dispatches a message to the frames.
     */
    public List<Result> dispatchMessageToFrame(Message message);

    public void setVideoBorderColor(String roomUuid, String borderJson, String videoColor);

    /**
     * Same method name, but the fourth argument is a text color while the other form's third is a
     * video color; string overloads are told apart only by argument count.
     */
    public void setVideoBorderColor(String roomUuid, String borderUuid, String videoUuid, String textColor);

}
