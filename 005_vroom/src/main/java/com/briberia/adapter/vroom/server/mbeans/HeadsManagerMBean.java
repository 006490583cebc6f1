package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.commons.management.Pokable;

import org.apache.commons.lang.ClassUtils;

public interface HeadsManagerMBean extends Pokable
{
    /** The mbean name. */
    public static final String MBEAN_NAME = ClassUtils.getPackageName(HeadsManagerMBean.class) + ":name=HeadsManager";

    public void dispatchResetJmxConnection();

    /**
     * @return an array of information about head connections.
     */
    public String[] getConnectionDescriptions();

}
