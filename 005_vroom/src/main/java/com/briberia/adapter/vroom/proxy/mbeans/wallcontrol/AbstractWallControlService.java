/*
 * Shared core of the wall control MBean. It registers itself over JMX, listens to the
 * ResolutionManager for head configuration changes, and drives the wall JVM and the per-head
 * services through the frame's ServiceExecutive. start() must run before any head or JVM call,
 * because it fetches the executive. update() moves the active head list into previousConfig, loads
 * the new one, and hands both to the subclass's configUpdated. It also writes the system
 * properties file before saveConfigToHW, lights an LED once every head reports started, and
 * answers Ethernet link mode queries from a static ethtool cache shared, like the head lists and
 * start flags, by all instances.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.ServicesManager;
import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean;
import com.briberia.adapter.vroom.proxy.mbeans.X11HeadInfo;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.util.EthtoolUtil;
import com.briberia.adapter.vroom.resolution.ResolutionManager;
import com.briberia.adapter.vroom.server.mbeans.XAdmin;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.observer.Observer;
import com.briberia.commons.observer.Subject;
import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;
import com.briberia.executive.service.ServiceExecutive;
import com.briberia.monako.command.dictionary.EnableLED;
import com.briberia.monako.command.spi.CommandExecutorException;
import com.briberia.monako.command.spi.CommandProcessor;
import com.briberia.monako.command.spi.CommandProcessorFactory;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.store.StoreFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.zip.ZipOutputStream;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWallControlService implements Serviceable, WallControlServiceMBean, Observer {

    private static final Log log = LogFactory.getLog(AbstractWallControlService.class);

    /**
     * Executive that will handle service stop and start operations.
     */
    private ServiceExecutive serviceExecutive;

    /**
     * Service identifier, passed as it is to the executive and to ServicesManager when the wall
     * JVM is stopped or started.
     */
    private String WALL_JVM = "16005";

    /**
     * Resolution Manager.
     */
    private ResolutionManager resolutionManager = ResolutionManager.getInstance();

    /**
     * List used to record the initialization output of each wall control
     * application, one entry per head.
     */
    private static final List<Boolean> started = new ArrayList<Boolean>(2);

    /**
     * Holds the current active Head configuration. Updated by update().
     */
    private static List<X11HeadInfo> activeConfig;

    /**
     * Holds the previous active Head configuration. Updated by update().
     */
    private static List<X11HeadInfo> previousConfig;

    /**
     * (?m) lets ^ match at the start of every line, so the frameA line is found anywhere in the
     * file text, whether it says true or false.
     */
    private static final String FRAME_TYPE_REGEX = "(?m)^com\\.briberia\\.executive\\.frameA=(true|false)";
    /**
     * Used as the replacement, so the matched line becomes a newline followed by frameA=false.
     */
    private static final String FRAME_B_STRING = "\ncom.briberia.executive.frameA=false";

    /**
     * Used to store the ethtool settings for the Ethernet adapters. The following structure is used:
     * Map:   (adapter number) => Map: (ethtool field) => value
     */
    private static final Map<String, Map<String, String>> networkAdapterSettings = new HashMap<String, Map<String, String>>();

    static {
        for (int i = 0; i < 2; i++) {
            started.add(Boolean.FALSE);
        }
    }

    /**
     * From the servicable interface.
     */
    public void start(String[] args) throws ServiceException {
        // attach resolution manager
        resolutionManager.attach(this);
        // create MBeans
        try {
            // A registration failure is only logged, so the service still starts without its
            // MBean.
            MBeanUtils.registerMBean(this, MBEAN_NAME, WallControlServiceMBean.class);
        } catch (Exception e) {
            if (log.isWarnEnabled()) {
                log.warn("Failed to register MBean " + MBEAN_NAME, e);
            }
        }

        try {
            Executive executive = FrameExecutive.getInstance();
            serviceExecutive = executive.getServiceExecutive();
        } catch (ExecutiveException e) {
            // Without the executive no head or JVM can be controlled, so this failure does stop
            // startup.
            throw new ServiceException("cannot get FrameExecutive", e);
        }

        if (log.isDebugEnabled()) {
            for (X11HeadInfo head : activeConfig) {
                log.debug(head);
            }
        }
    }

    public void reload(String[] args) {
        // empty
    }

    public void stop() {
        resolutionManager.detach(this);
        try {
            MBeanUtils.unregisterMBean(MBEAN_NAME);
        } catch (InstanceNotFoundException e) {
            // what can we do ?
        } catch (MBeanRegistrationException e) {
            // what can we do ?
        } catch (MalformedObjectNameException e) {
            // what can we do ?
        } catch (NullPointerException e) {
            // what can we do ?
        }
        // Clearing both lists makes the next update() after a restart pass a null previous config,
        // which subclasses treat as a first configuration.
        activeConfig = null;
        previousConfig = null;
    }

    protected void stopWallJVM() {
        log.debug("stopWallJVM()");
        serviceExecutive.stopServices(WALL_JVM);
    }

    protected void startWallJVM() {
        log.debug("startWallJVM()");
        serviceExecutive.startServices(WALL_JVM);
        // Called after the executive has started the JVM, so ServicesManager learns of the
        // restart.
        ServicesManager.getInstance().serviceRestart(WALL_JVM);
    }

    /**
     * Stops the exec process running the header.
     *
     * @param headNumber number of the head to stop
     */
    protected void stopHead(int headNumber) {
        log.debug("stopHead(" + headNumber + ")");
        assert headNumber < activeConfig.size();
        // Reads from activeConfig, which update() sets before it calls configUpdated, so the index
        // refers to the new head list; the assert only fires when assertions are enabled.
        final String headServiceName = activeConfig.get(headNumber).getHeadWallServiceName();
        serviceExecutive.stopService(headServiceName, "", "");
    }

    /**
     * Starts the exec process running the header.
     *
     * @param headNumber number of the head to start
     */
    protected void startHead(int headNumber) {
        log.debug("startHead(" + headNumber + ")");
        assert headNumber < activeConfig.size();
        serviceExecutive.startService(activeConfig.get(headNumber).getHeadWallServiceName(), "", "");
    }

    /**
     * Reloads the service running the head.
     *
     * @param headNumber number of the head to restart
     */
    protected void restartHead(int headNumber) {
        log.debug("restartHead(" + headNumber + ")");
        try {
            // Unlike stop and start, a failed reload is caught and logged, so callers never see
            // it.
            serviceExecutive.reloadService(activeConfig.get(headNumber).getHeadWallServiceName(), "", "");
        } catch (ServiceException e) {
            log.error("Cannot restart head " + headNumber, e);
        }
    }

    /**
     * Updates the system config file.
     * If the slot is not in frame A, the frame type is rewritten to B.
     */
    public void updateSystemConfig(String config) throws IOException, VroomException {
        String fileName = System.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
        if (fileName == null) {
            log.error("No node configuration file. Is com.briberia.executive.KXSYSTEM_PROPERTIES_FILE defined?");
            throw new IOException("Configuration file is not specified through property com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
        }

        String hardSlot = System.getProperty("com.briberia.executive.hardslotnumber");
        // The hardslotnumber property must hold an integer; a missing or non-numeric value makes
        // parseInt throw NumberFormatException before anything is written.
        int slot = Integer.parseInt(hardSlot);
        if (!XAdmin.isSlotInFrameA(slot)) {
            log.debug("Changing configuration frame type to B");
            // Example: the line "com.briberia.executive.frameA=true" becomes a newline followed by
            // "com.briberia.executive.frameA=false"; the text stays unchanged when the slot is in
            // frame A.
            config = config.replaceAll(FRAME_TYPE_REGEX, FRAME_B_STRING);
        }

        File file = new File(fileName);
        // FileWriter truncates the file, so the given config text replaces the whole old contents.
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        out.write(config);
        out.close();  //closing file to make it available

        // Runs only after the writer is closed, so the hardware step reads the complete file.
        saveConfigToHW();
    }

    /**
     * Called by resources to notify that the application initialization is
     * complete.  An EnableLED pcode is sent to the hardware when all of the
     * applications have completed their initializations.
     *
     * @param headNumber    System head number
     */
    public synchronized void applicationStarted(int headNumber) {
        // Example: starting from [FALSE, FALSE], head 0 gives [TRUE, FALSE] and no LED; head 1
        // then gives [TRUE, TRUE] and the pcode is sent. A number equal to the size is appended,
        // and a larger one makes add throw IndexOutOfBoundsException.
        if (headNumber < started.size()) {
            started.set(headNumber, Boolean.TRUE);
        } else {
            started.add(headNumber, Boolean.TRUE);
        }
        // Flags are never set back to FALSE here, so once all are TRUE every later call sends the
        // pcode again.
        if (!started.contains(Boolean.FALSE)) {

            CommandProcessor cp = CommandProcessorFactory.getCommandProcessor();
            EnableLED pcode = (EnableLED) PCodeFactory.getInstance().newPCode(EnableLED.class);

            // The byte values are fixed and sent as they are.
            pcode.setLED_Id((byte) 2);
            pcode.setDestinationSlotId((byte) 0);
            pcode.setBlink_count((byte) 0);
            pcode.setBlink_speed((byte) 0);
            pcode.setColor((byte) 1);

            try {
                cp.execute(pcode);
            } catch (CommandExecutorException ex) {
                // A command failure is logged and not rethrown, so the caller's start notification
                // still completes.
                log.error(ex);
            }
        }
    }

    protected List<X11HeadInfo> getActiveconfig() {
        return activeConfig;
    }

    /**
     * Observer interface
     */
    public final void update(Subject subject) {
        // The order matters: the old list is saved before activeConfig is replaced, and
        // configUpdated runs last so that stopHead and startHead see the new list. Declaring the
        // method final keeps subclasses from changing this order.
        previousConfig = activeConfig;
        activeConfig = resolutionManager.getActiveConfig();
        configUpdated(previousConfig, activeConfig);
    }

    public abstract void configUpdated(List<X11HeadInfo> previousConfig, List<X11HeadInfo> newConfig);

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#getResolutionFriendlyName(int)
     */
    public String getResolutionFriendlyName(int headNumber) {
        return resolutionManager.getResolutionFriendlyName(headNumber);
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#getResolutionsFriendlyNames()
     */
    public List<String> getResolutionsFriendlyNames() {
        return resolutionManager.getResolutionsFriendlyNames();
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#setResolution(int, String)
     */
    public void setResolution(int headNumber, String newResolutionSettingsUuid) {
        resolutionManager.setResolution(headNumber, newResolutionSettingsUuid);
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#setResolutionFromFriendlyName(int, java.lang.String)
     */
    public void setResolutionFromFriendlyName(int headNumber, String newFriendlyName) throws DAOException, NotFoundException {
        resolutionManager.setResolutionFromFriendlyName(headNumber, newFriendlyName);
    }

    /**
     * Returns the cached values of ethtool settings for the specified interface, performing a call to {@link EthtoolUtil#getAdapterSettings(String)}
     * if ethtool has not yet been executed for this interface.  Changes in the configuration of the adapter are not
     * seen until {@link #clearAdapterSettingsCache()} is called.
     *
     * @param interfaceNumber The Ethernet interface to query.
     * @return Map object containing the settings, or null if not adapter settings are available.
     *         Map:   (ethtool field) => value
     */
    private synchronized Map<String, String> getCachedAdapterSettings(String interfaceNumber) {
        // A null result from EthtoolUtil is not stored, so the next call runs ethtool again
        // instead of caching the failure.
        Map<String, String> settings = networkAdapterSettings.get(interfaceNumber);
        if (settings == null) {
            settings = EthtoolUtil.getAdapterSettings(interfaceNumber);
            if (settings == null) {
                return null;
            }
            networkAdapterSettings.put(interfaceNumber, settings);
        }
        return settings;
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#getDetectedLinkMode(String)
     */
    public InetInterfaceLinkMode getDetectedLinkMode(String interfaceNumber) {
        Map<String, String> settings = getCachedAdapterSettings(interfaceNumber);
        if (settings == null) {
            return null;
        }

        final String speed = settings.get("Speed");
        final String duplex = settings.get("Duplex");


        // Both values must be present; the two strings are joined and parsed as one link mode
        // text.
        return (speed != null && duplex != null ? EthtoolUtil.getInetInterfaceLinkMode(speed + duplex) : null);
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#getConfiguredLinkMode(String)
     */
    public InetInterfaceLinkMode getConfiguredLinkMode(String interfaceNumber) {
        Map<String, String> settings = getCachedAdapterSettings(interfaceNumber);
        if (settings == null) {
            return null;
        }

        final String autoNeg = settings.get("Auto-negotiation");
        final String speed = settings.get("Speed");
        final String duplex = settings.get("Duplex");

        if (autoNeg == null || speed == null || duplex == null) {
            return null;
        }

        InetInterfaceLinkMode linkMode;
        // The Unknown check comes before auto-negotiation, so an interface that reports Unknown
        // speed falls back to the stored setting even with auto-negotiation on. With
        // auto-negotiation on and a known speed, a default InetInterfaceLinkMode is returned; with
        // it off, the reported speed and duplex are parsed.
        if (speed.contains("Unknown") || duplex.contains("Unknown")) {
            // speed or duplex unknown: fall back to the last configured link mode
            linkMode = getLastConfiguredLinkMode(interfaceNumber);
        } else if (autoNeg.equals("on")) {
            linkMode = new InetInterfaceLinkMode();
        } else {
            linkMode = EthtoolUtil.getInetInterfaceLinkMode(speed + duplex);
        }

        return linkMode;
    }

    /**
     * Returns the last link mode configured for the specified Ethernet interface in the system properties.
     */
    protected InetInterfaceLinkMode getLastConfiguredLinkMode(String interfaceNumber) {
        // The bundle name comes from a system property with "kxsystem" as the default, and the
        // bundle is looked up on every call.
        final ResourceBundle resources = ResourceBundle.getBundle(System.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_BUNDLE", "kxsystem"));
        String linkMode;
        // Interface "0" uses IPAddress.linkmode, and any other number N uses Linkmode.slot.N, so
        // "2" reads Linkmode.slot.2; a missing key falls back to "autoNegotiate".
        if (interfaceNumber.equals("0")) {
            try {
                linkMode = resources.getString("IPAddress.linkmode");
            } catch (MissingResourceException e) {
                linkMode = "autoNegotiate";
            }
        } else {
            try {
                linkMode = resources.getString("Linkmode.slot." + interfaceNumber);
            } catch (MissingResourceException e) {
                linkMode = "autoNegotiate";
            }
        }
        return EthtoolUtil.getInetInterfaceLinkMode(linkMode);
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#getSupportedLinkModes(String)
     */
    public List<InetInterfaceLinkMode> getSupportedLinkModes(String interfaceNumber) {
        Map<String, String> settings = getCachedAdapterSettings(interfaceNumber);
        if (settings == null) {
            return null;
        }
        List<InetInterfaceLinkMode> availableLinkModes = new ArrayList<InetInterfaceLinkMode>();
        // Only the link modes reported by ethtool that are also allowed by
        // shouldLinkModeBeAvailable() are offered.
        final String supportedLinkModesString = settings.get("Supported link modes");
        // The ethtool value is split on single spaces, and each piece is parsed as its own link
        // mode.
        final String[] hardwareSupportedLinkModes = supportedLinkModesString.split(" ");
        boolean supportsGigE = false;
        for (String linkModeString : hardwareSupportedLinkModes) {
            InetInterfaceLinkMode linkMode = EthtoolUtil.getInetInterfaceLinkMode(linkModeString);
            if (shouldLinkModeBeAvailable(linkMode)) {
                if (linkMode.getSpeed() == 1000) {
                    // Gigabit is not listed on its own; it is flagged on the
                    // auto-negotiate mode below.
                    supportsGigE = true;
                } else {
                    availableLinkModes.add(linkMode);
                }
            }
        }
        // The auto-negotiate entry, if there is one, is always added last, after the fixed-speed
        // modes; it carries the GigE flag when a mode with speed 1000 passed the filter.
        if (settings.get("Supports auto-negotiation").equalsIgnoreCase("yes")) {
            InetInterfaceLinkMode linkMode = new InetInterfaceLinkMode();
            if (supportsGigE) {
                linkMode.setGigESupported(true);
            }
            availableLinkModes.add(linkMode);
        }
        return availableLinkModes;
    }

    /**
     * @see com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean#clearAdapterSettingsCache()
     */
    public void clearAdapterSettingsCache() {
        // Clears every interface at once, so the next query for each one runs ethtool again.
        networkAdapterSettings.clear();
    }

    public void createDatabaseSnapshoot(URL url) throws VroomException {
        try {
            // Example: file:/tmp/my db.zip becomes file:/tmp/my%20db.zip, because URI.create
            // rejects a literal space; new File(URI) then needs a file: URI.
            String validurl = url.toString();
            // encode blanks so that URI.create accepts the URL
            validurl = validurl.replaceAll(" ", "%20");
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(URI.create(validurl))));
            StoreFactory.getStoreInstance().createZippedDatabase(out, null);
            out.finish();
            out.close();
        } catch (Exception e) {
            // Any failure, including a bad URL, is wrapped in a single VroomException with the
            // cause attached.
            throw new VroomException("Cannot create Database snapshoot", e);
        }
    }
}
