/*
 * Declares the management operation that hides a room's dashboards, together with its MBean object
 * name.
 */
package com.briberia.adapter.vroom.server.mbeans;

import org.apache.commons.lang.ClassUtils;

public interface DashBoardManagerMBean {
    String MBEAN_NAME = ClassUtils.getPackageName(DashBoardManagerMBean.class) + ":name=DashBoardManagement";

    void hideDashBoard(String roomUuid);


}
