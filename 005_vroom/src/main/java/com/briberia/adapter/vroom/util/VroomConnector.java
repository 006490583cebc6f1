/*
 * Gives the rest of the adapter access to three management beans of the Vroom server over one JMX
 * service URL. Class initialization builds the single instance, which at once starts one connector
 * per bean. Each MBeanProxy listens to its connector and hands the bean to callers, waiting
 * briefly when it is not yet available. The public getters and close share the instance lock, so a
 * getter that is waiting for its bean holds up the others and close for up to that wait.
 */
package com.briberia.adapter.vroom.util;

import com.briberia.adapter.vroom.server.mbeans.ChannelManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.adapter.vroom.server.mbeans.RoomsManagerMBean;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanConnectorListener;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The VroomConnector is a singleton for connecting to the Vroom server's MBeans.
 * 
 * The JMX URL is read from a system property, with a local default.
 * Each MBean is reached through a proxy that is notified when the MBean is found or lost.
 * 
 */
public class VroomConnector {

    private static final Log log = LogFactory.getLog(MBeanConnector.class);
    
    private static VroomConnector instance;
    
    private final JMXServiceURL vroomUrl;
    
    private final MBeanProxy<RoomsManagerMBean> roomsManagerProxy;
    
    private final MBeanProxy<LayoutManagerMBean> layoutManagerProxy;
    
    private final MBeanProxy<ChannelManagerMBean> channelManagerProxy;
    
    static {
        JMXServiceURL vroomUrl = null;
        String vroomUrlString = null;
        try {
            // The URL comes from the com.briberia.adapters.vroom.jmxurl system property, so it
            // must be set before this class is first used; otherwise the local default on port
            // 8086 applies.
            vroomUrlString = System.getProperty("com.briberia.adapters.vroom.jmxurl", "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi");
            vroomUrl = new JMXServiceURL(vroomUrlString);
        } catch (MalformedURLException e) {
            log.fatal("Invalid URL: " + vroomUrlString, e);
            // Throwing here fails class initialization, so uses of VroomConnector fail instead of
            // receiving a null instance.
            throw new RuntimeException("Invalid URL: service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi", e);
        }
        instance = new VroomConnector(vroomUrl);
    }
    
    public static VroomConnector getInstance() {
        return instance;
    }

    private VroomConnector(JMXServiceURL vroomUrl) {
        this.vroomUrl = vroomUrl;
        
        roomsManagerProxy = new MBeanProxy<RoomsManagerMBean>(this.vroomUrl, RoomsManagerMBean.MBEAN_NAME, RoomsManagerMBean.class);
        layoutManagerProxy = new MBeanProxy<LayoutManagerMBean>(this.vroomUrl, LayoutManagerMBean.MBEAN_NAME, LayoutManagerMBean.class);
        channelManagerProxy = new MBeanProxy<ChannelManagerMBean>(this.vroomUrl, ChannelManagerMBean.MBEAN_NAME, ChannelManagerMBean.class);
    }

    /**
     * Stops all three connectors; the singleton is not replaced, so getInstance keeps returning
     * this same object.
     */
    public synchronized void close() {
        roomsManagerProxy.clean();
        layoutManagerProxy.clean();
        channelManagerProxy.clean();
    }

    public synchronized RoomsManagerMBean getRoomsManager() throws ServiceException {
        return roomsManagerProxy.getMBean();
    }
    
    public synchronized LayoutManagerMBean getLayoutManager() throws ServiceException {
        return layoutManagerProxy.getMBean();
    }
    
    public synchronized ChannelManagerMBean getChannelManager() throws ServiceException {
        return channelManagerProxy.getMBean();
    }

    private static class MBeanProxy<T> implements MBeanConnectorListener<T> {

        private final String mbeanName;
        private final MBeanConnector<T> connector;
        private T manager;
        private Object mBeanLock = new Object();
        
        public MBeanProxy(JMXServiceURL jmxURL,  final String mbeanName, Class<T> mbeanClass) {
            this.mbeanName = mbeanName;
            
            connector = new MBeanConnector<T>(jmxURL, mbeanName, mbeanClass);
            // The listener is registered before start, so a found notification raised once the
            // connector runs reaches this proxy.
            connector.addMBeanConnectorListener(this);
            connector.start();
        }
        
        public T getMBean() throws ServiceException {
            synchronized (mBeanLock) {
                // The connector is asked on every call, so manager only carries a bean across the
                // wait below; mbeanLost clearing it does not stop a later call from finding the
                // bean again.
                manager = connector.getMBean();
                if (manager == null) {
                    // the connector is async, so wait a bit for mbeanFound
                    try {
                        // wait releases mBeanLock so mbeanFound can store the bean and notify;
                        // after 5.1 seconds, or an interrupt, the null check decides between
                        // returning the bean and throwing ServiceException.
                        mBeanLock.wait(5100L);
                    } catch (InterruptedException e) {
                    }
                    if (manager == null) {
                        throw new ServiceException("MBean not found " + mbeanName);
                    }
                }
                return manager;
            }
        }
        
        public void mbeanFound(T mBean) {
            synchronized (mBeanLock) {
                manager = mBean;
                mBeanLock.notifyAll();
            }
        }

        public void mbeanLost() {
            synchronized (mBeanLock) {
                manager = null;
            }
        }
        
        public void clean() {
            connector.removeMBeanConnectorListener(this);
            connector.abort();
            manager = null;
        }
    }
}
