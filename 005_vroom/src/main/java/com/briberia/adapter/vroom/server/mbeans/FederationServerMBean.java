/*
 * Exposes the federation's frame list, its name-to-IP map and lookups in both directions, under an
 * object name built from the package and "name=FederationServer".
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.monako.data.bean.federation.FrameBean;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;

public interface FederationServerMBean {

    String MBEAN_NAME = ClassUtils.getPackageName(FederationServerMBean.class) + ":name=FederationServer";

    List<FrameBean> getFrames();

    Map<String, String> getIps();

    String getFrameIP(String frameName);

    String getName(String ipAddress);
}
