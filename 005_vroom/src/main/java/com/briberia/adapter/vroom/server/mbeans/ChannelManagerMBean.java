package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.commons.management.Pokable;

import java.net.URI;

import org.apache.commons.lang.ClassUtils;

/**
 * Pokable requires poke(). ChannelManager's poke() does nothing.
 */
public interface ChannelManagerMBean extends Pokable {

    /**
     * The domain is the package name, giving
     * "com.briberia.adapter.vroom.server.mbeans:name=ChannelManagement".
     */
    String MBEAN_NAME = ClassUtils.getPackageName(ChannelManagerMBean.class) + ":name=ChannelManagement";

    /**
     * assign a channel to a monitor on all heads of a room
     */
    void assignChannel(String channelName, String monitor, String roomUuid) throws VroomException;

    /**
     * assign a channel to a monitor on all heads of a room
     */
    void assignChannel(URI channelURI, String monitor, String roomUuid) throws VroomException;

    /**
     *  get the URI of the channel currently assigned to a monitor
     */
    String getChannelUri(String widgetName, String roomUuid) throws VroomException;
}
