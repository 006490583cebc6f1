package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.commons.management.Pokable;

import java.util.Collection;

import org.apache.commons.lang.ClassUtils;

public interface RoomsManagerMBean extends Pokable {

    /**
     * Registered under this ObjectName: the domain is this interface's package name and the only
     * key is name=RoomsManagement.
     */
    String MBEAN_NAME
            = ClassUtils.getPackageName(RoomsManagerMBean.class) + ":name=RoomsManagement";

    /**
     * called to resend new room lists to all client of corresponding room.
     */
    public void updateRoomsList();
    
    /**
     * set containing all room list defined in system.
     * list contains room shortnames.
     */
    public Collection getShortNames();

    /**
     * resolves a shortname to an uuid string.
     *
     * @param shortname shortname to resolve
     * @return the resolved uuid String. null if not available
     */
    public String lookupRoomUuidByShortName(String shortname);
}
