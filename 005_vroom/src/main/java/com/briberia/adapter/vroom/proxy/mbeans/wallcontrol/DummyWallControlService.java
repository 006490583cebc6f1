/*
 * Keeps the base class's JMX registration and executive lookup but turns every native action into
 * a no-op or a logged warning with a fixed return value. This covers reboot, clock, time zone,
 * hardware config and link mode queries. Its configUpdated only restarts heads whose settings
 * changed and never touches rotation.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.adapter.vroom.proxy.mbeans.X11HeadInfo;
import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Test implementation of the WallControlService, used on non linux systems.
 */
public class DummyWallControlService extends AbstractWallControlService {

    private static final Log log = LogFactory.getLog(DummyWallControlService.class);

    /**
     * From the servicable interface.
     */
    public void start(String[] args) throws ServiceException {
        log.warn("WallControlService started on non linux system!. No resolution changes will be done");
        // The super call still attaches to ResolutionManager, registers the MBean and fetches the
        // executive, so the head restarts in configUpdated can reach their services.
        super.start(args);
    }

    public void kyagb(String salt) {
        //empty
    }

    public void reboot() {
        log.warn("rebootFrame - rebootFrame called on dev system.  Nothing to do.");
    }

    public void shutdown() {
        log.warn("shutdownFrame - shutdownFrame called on dev system.  Nothing to do.");
    }

    public void setTime(String time) {
        //empty
    }

    public void setTimeZone(String timeZone) {
	//empty
    }

    @Override
    public void saveConfigToHW() throws VroomException, IOException {
	//empty
    }

    public void configUpdated(List<X11HeadInfo> previousConfig, List<X11HeadInfo> activeConfig) {
        log.debug("head config change");

        // This is a test implementation!
        if (previousConfig != null) {
            // On the first configuration previousConfig is null and nothing is restarted; after
            // that both lists are read by index, so the old list must be at least as long as the
            // new one.
            for (int headNumber = 0; headNumber < activeConfig.size(); headNumber++) {
                X11HeadInfo head = activeConfig.get(headNumber);
                X11HeadInfo previousHead = previousConfig.get(headNumber);
                // A head is restarted when it needs a resize against the old head or differs from
                // it by equals; each head is stopped and then started before the next one is
                // checked.
                if (head.isResizeNeeded(previousHead) || !head.equals(previousHead)) {
                    stopHead(headNumber);
                    startHead(headNumber);
                }
            }
        }
    }

    /**
     * All link mode queries here return null, so callers must treat a null result as no data.
     */
    public InetInterfaceLinkMode getDetectedLinkMode(String adapterNumber) {
        log.warn("getDetectedLinkMode - called on dev system, returning null.");
        return null;
    }

    public InetInterfaceLinkMode getConfiguredLinkMode(String adapterNumber) {
        log.warn("getConfiguredLinkMode - called on dev system, returning null.");
        return null;
    }

    public List<InetInterfaceLinkMode> getSupportedLinkModes(String adapterNumber){
        log.warn("getSupportedLinkModes - called on dev system, returning null.");
        return null;
    }
    
    /**
     * Returning false means no link mode is ever offered.
     */
    public boolean shouldLinkModeBeAvailable(InetInterfaceLinkMode linkMode) {
        log.warn("shouldLinkModeBeAvailable - called on dev system, returning false.");
        return false;
    }

    public boolean getInterfaceActive(String interfaceNumber) {
        log.warn("getInterfaceActive - called on dev system, returning true.");
        return true;        
    }
}
