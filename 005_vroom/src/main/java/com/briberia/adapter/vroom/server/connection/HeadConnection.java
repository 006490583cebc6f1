/*
 * Declares what one head connection offers: the head's address and frame address, the head's layer
 * data, remote management beans and an alarm dispatcher that can be rebuilt by resetProxies, and
 * sending mouse, character and key input events over the head's event connection.
 */
package com.briberia.adapter.vroom.server.connection;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.data.bean.head.HeadBean;
import com.briberia.monako.generic.alarms.AlarmDispatcher;

import java.net.InetAddress;

public interface HeadConnection {

    void closeEventConnection();

    void setInetAddress(InetAddress inetAddress);

    HeadBean.LayerHead getLayerHead();

    HeadProxyMBean getHeadProxyMBean();

    AlarmDispatcher getAlarmDispatcher();

    DAQManagementMBean getDAQManagement();

    InetAddress getInetAddress();

    void setFrameIPAddress(String frameIPAddress);

    String getFrameIPAddress();

    void resetProxies();

    String toString();

    void sendMouseEvent(int x, int y, int buttons, int userHash);

    void sendCharEvent(char theChar);

    void sendKeyEvent(int keyCode, byte modifiers);
}
