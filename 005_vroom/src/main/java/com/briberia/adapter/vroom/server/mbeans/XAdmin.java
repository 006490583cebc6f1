/*
 * Administers one frame's system settings through a singleton exposed as an MBean. Construction
 * loads network, NTP, backup-schedule and admin-password values from a primary resource bundle,
 * then a defaults bundle, then hard-coded fallbacks, and marks them unchanged. Setters edit the
 * shared beans, while date and locale edits are held as pending values. apply() takes the update
 * lock, renders everything into one properties-style string, pushes it to the local wall-control
 * service and then to the other cards over JMX, sets time and time zone, and triggers a final
 * local step when anything changed. Frame-wide reboot and shutdown reach remote cards first and
 * the local card last.
 */
package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.BackupScheduleConfigBean;
import com.briberia.adapter.vroom.data.IPv4Address;
import com.briberia.adapter.vroom.data.InetInterfaceConfigBean;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.proxy.mbeans.WallControlService;
import com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.RainbowSlotInterfaceLookup;
import com.briberia.adapter.vroom.util.LocaleUtil;
import com.briberia.adapter.vroom.util.snapshot.SnapshotXMLBinding;
import com.briberia.adapter.vroom.util.snapshot.SystemSnapshotConfig;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.util.VersionInfo;
import com.briberia.executive.Executive;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;
import com.briberia.monako.command.dictionary.ForceCardReboot;
import com.briberia.monako.command.spi.PCodeFactory;
import com.briberia.monako.data.spi.Writer;
import com.briberia.monako.data.spi.WriterException;
import com.briberia.monako.data.spi.WriterFactorySelector;
import com.briberia.monako.resources.FrameModel;
import com.briberia.monako.update.manager.UpdateLockManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.management.remote.JMXServiceURL;

import javolution.xml.XMLObjectReader;
import javolution.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance is normally used, obtained through getInstance. loadConfig, the setters, apply and
 * buildConfigString all read and write the same bean fields, so edits made through any MBean call
 * are what the next apply writes.
 */
public class XAdmin implements XAdminMBean {
    /**
     * Names the system property that selects the defaults bundle. When it is unset, the
     * constructor uses the bundle name "defaultkxsystem".
     */
    private static final String KXSYSTEM_DEFAULT_PROPERTIES_BUNDLE = "com.briberia.executive.KXSYSTEM_DEFAULT_PROPERTIES_BUNDLE";
    /**
     * Names the system property that selects the primary bundle, which getProperty consults first.
     * When it is unset, the bundle name is "kxsystem".
     */
    public static final String KXSYSTEM_PROPERTIES_BUNDLE = "com.briberia.executive.KXSYSTEM_PROPERTIES_BUNDLE";
    /**
     * Names the system property holding a config file path. The path defaults to
     * ./conf/kxsystem.properties, and only apply on development systems uses it, writing a copy to
     * that path with ".local" appended.
     */
    public static final String KXSYSTEM_PROPERTIES_FILE = "com.briberia.executive.KXSYSTEM_PROPERTIES_FILE";
    /**
     * The same string serves as the key read from the bundles in loadConfig and as the key written
     * back by buildConfigString.
     */
    public static final String SYSTEM_FRAME_RATE_IS_50Hz = "com.briberia.executive.systemFrameRateIs50Hz";
    /**
     * Used by loadConfig in two places: as the last fallback for the machine address, and as the
     * default STB data IP.
     */
    private static final String DEFAULT_SYSTEM_ADDRESS = "10.0.3.190";
    private static final String DEFAULT_NET_MASK = "255.255.0.0";
    private static final String DEFAULT_GATEWAY = "10.0.0.1";
    /**
     * Index of the only stored entry in the arrays passed to and returned from the machine-config
     * accessors.
     */
    private static final int FRAMEA_CONFIG_INDEX = 0;
    /**
     * setMachineConfig rejects any array that has a non-null entry at this index.
     */
    private static final int FRAMEB_CONFIG_INDEX = 1;
    /**
     * isSlotInFrameA compares against this inclusive bound, so slot 16 yields true and slot 17
     * yields false.
     */
    private static final int LAST_SLOT_IN_FRAMEA = 16;
    /**
     * Sentinel slot number: getSlotAddress maps it to the executive's local address and does no
     * per-slot lookup.
     */
    private static final int LOCAL_SLOT = -1;
    
    /**
     * Interface number handed to the wall controller when reading link modes for the system
     * address.
     */
    private static final String SYSTEM_INTERFACE_NUMBER = "0";

    private static Log log = LogFactory.getLog(XAdmin.class);
    
    /**
     * Filled by loadConfig, replaced wholesale by setMachineConfig, and serialized by
     * buildConfigString. getMachineConfig hands out this same object, so callers edit it in place.
     */
    protected NetworkConfigBean machineConfig =  new NetworkConfigBean();

    private NTPConfigBean ntpConfig = new NTPConfigBean();
    private BackupScheduleConfigBean backupScheduleConfig = new BackupScheduleConfigBean();
    /**
     * Empty only until loadConfig runs. After that it holds the bundle value or the fixed default,
     * and buildConfigString writes it unmasked into the config string.
     */
    private String adminPassword = "";
    /**
     * The pattern renders month, day, hour, minute, four-digit year, then a dot and seconds. apply
     * formats both the pending local time and the time sent to remote cards with it.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy.ss");

    /**
     * Set to true before the constructor runs. getInstance checks this flag, not whether the
     * instance is null.
     */
    private static boolean initialized = false;
    private static XAdmin fINSTANCE;
    /**
     * Pending date from setCurrentDate; null means no date change is pending. apply clears it only
     * when it actually sends the time, which happens only with NTP synchronization off.
     */
    private Calendar newDate;
    /**
     * Pending locale; null means none. buildConfigString writes it into the config string, and
     * apply clears it afterwards.
     */
    private Locale newLocale;
    /**
     * Wall-clock milliseconds at which newDate was recorded, and -1 until the first
     * setCurrentDate. getCurrentDate and apply add the time elapsed since then to newDate.
     */
    private long lastTimeSet = -1;
    
    private final String kxSystemPropertyLocation;
    /**
     * getProperty looks here first and falls back to defaults only when the key is absent here.
     */
    private ResourceBundle config;
    private ResourceBundle defaults;

    /* FrameModel is used in order to determine the system interfaces */
    private final FrameModel frameModel = FrameModel.getModel(NativeInfo.getFrameModelId());

    /* handle to wallcontrol-service mbean */
    private static final WallControlServiceMBean wallController =  WallControlService.getInstance();
    
    
    /**
     * Protected so that getInstance is the normal entry point. The order is: start the
     * hardware-save thread, open both bundles, then loadConfig.
     */
    protected XAdmin() {

	    kxSystemPropertyLocation = System.getProperty(KXSYSTEM_PROPERTIES_FILE,
	        "./conf/kxsystem.properties");
	    // On non-development systems a background thread calls saveConfigToHW. It passes nothing
	    // from this object and runs concurrently with loadConfig below, and the constructor does
	    // not wait for it.
	    if (!NativeInfo.isDevelopmentSystem()) {
	      // the wallController writes the ip config to the hardware
	      new Thread("saveConfigToHW") {
	        public void run() {
	          try {
	            // Failures on this thread are only logged; they never reach the constructor or
	            // getInstance.
	            saveConfigToHW();
	          } catch (VroomException e) {
	            log.error("Cannot save ip config to HW", e);
	          } catch (IOException e) {
	            log.error("Cannot save config to HW", e);
	          }
	        }
	      }.start();
	    }
	
	    // ResourceBundle.getBundle throws MissingResourceException when the named bundle cannot be
	    // found. Nothing here catches it, so construction fails in that case.
	    config = ResourceBundle.getBundle(System.getProperty(KXSYSTEM_PROPERTIES_BUNDLE, "kxsystem"));
	    defaults = ResourceBundle.getBundle(System.getProperty(KXSYSTEM_DEFAULT_PROPERTIES_BUNDLE,
	        "defaultkxsystem"));
	
	    // Only IllegalArgumentException is caught. That includes NumberFormatException from a
	    // non-numeric backup count, which leaves every field set before the failure in place and
	    // skips the resetChanged calls at the end of loadConfig.
	    try {
	      loadConfig();
	    } catch (IllegalArgumentException e) {
	      // If we cannot load the kxsystem.properties file, this is bad
	      log.fatal("Cannot load configuration file", e);
	    }
  	}

  /**
   * Delegates straight to the shared wall controller. The constructor's background thread calls
   * this same method.
   */
  public void saveConfigToHW() throws VroomException, IOException {
    wallController.saveConfigToHW();
  }

    /**
     * The first call constructs the instance and every later call returns that same object. The
     * check-then-set on the static flag is not synchronized.
     */
    public static XAdmin getInstance() {
        if (initialized == false) {
            initialized = true;
            fINSTANCE = new XAdmin();
        }

        return fINSTANCE;
    }

    /**
     * Wraps the live machineConfig in a one-element array without copying it, so changes a caller
     * makes to the returned bean are what apply later writes.
     */
    public NetworkConfigBean[] getMachineConfig() {
        // Until we have a better design, make the current class compatible
        // with the new MBean spec
        NetworkConfigBean [] configs = new NetworkConfigBean [1];
        configs[FRAMEA_CONFIG_INDEX] = machineConfig;

        return configs;
    }

    /**
     * Passing true first refreshes the link-mode fields from the adapter; the IP fields are left
     * as they are.
     */
    public NetworkConfigBean[] getMachineConfig(boolean updateConfigFields) {
      if (updateConfigFields) {
        updateMachineConfigFields();
      }
      return getMachineConfig();
    }
    
    /**
     * Clears the wall controller's adapter-settings cache first, so the link-mode queries that
     * follow return fresh adapter values. Only link-mode fields change here; addresses are not
     * reread.
     */
    private void updateMachineConfigFields() {
      // force the wallcontroller to reload the adapters settings (configured and detected linkmodes)
      wallController.clearAdapterSettingsCache();
      
      // update IP address object (make sure to get the latest info from the wallcontroller (configured/detected linkmodes))
      updateInetInterfaceConfigBeanLinkModeSettings(SYSTEM_INTERFACE_NUMBER, machineConfig.getSystemAddress());
      
      // update outgoing ports if platform is 'rainbow.' Note that this
      // information is not currently updated for other system types
      if (NativeInfo.isRainbow()) {
        // Rainbow only: each interface whose name parseSlotNumber turns into an interface lookup
        // gets refreshed link modes. Names it cannot parse (null result) are skipped.
        for (InetInterfaceConfigBean kxoIP : machineConfig.getInetInterfaceConfigs()) {
          String name = kxoIP.getName();
          RainbowSlotInterfaceLookup interfaceLookup = RainbowSlotInterfaceLookup.parseSlotNumber(name);
          if (interfaceLookup != null) {
            String interfaceNumber = interfaceLookup.getInterfaceNumber();
            updateInetInterfaceConfigBeanLinkModeSettings(interfaceNumber, kxoIP);
          }
        }
      }
    }
    


    /**
     * Only index 0 is stored, and a null there keeps the current config. The second-entry check
     * runs after the assignment, so the index-0 value has already been replaced when that
     * exception is thrown. An empty array fails at the first index access.
     */
    public void setMachineConfig(NetworkConfigBean[] machineConfigs)
            throws VroomException {
      
        // update configuration : Currently, update only the FrameA config
        if (machineConfigs[FRAMEA_CONFIG_INDEX] != null) {
            if (machineConfig != null)
                machineConfig = machineConfigs[FRAMEA_CONFIG_INDEX];
            else
                throw new VroomException("MachineConfig must not be null");
        }

        // Invalid machineConfigs length
        if (machineConfigs.length > 1 && machineConfigs[FRAMEB_CONFIG_INDEX] != null)
            throw new VroomException("MachineConfig count > 1 is invalid");
    }

    /**
     * Returns the live bean, so edits made through it count as NTP changes in apply.
     */
    public NTPConfigBean getNTPConfig() {
        return ntpConfig;
    }

    /**
     * Replaces the whole bean. Null is rejected, so ntpConfig is never null after this call.
     */
    public void setNTPConfig(NTPConfigBean ntpConfig) throws VroomException {
        if (ntpConfig != null)
            this.ntpConfig = ntpConfig;
        else
            throw new VroomException("NTPConfig must not be null");
    }

    public BackupScheduleConfigBean getBackupScheduleConfig() {
        return backupScheduleConfig;
    }

    /**
     * Replaces the whole bean; null is rejected. Backup changes never cause apply to set its
     * reboot flag.
     */
    public void setBackupScheduleConfig(
            BackupScheduleConfigBean backupScheduleConfig)
            throws VroomException {
        if (backupScheduleConfig != null)
            this.backupScheduleConfig = backupScheduleConfig;
        else
            throw new VroomException("BackupScheduleConfig must not be null");
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * No validation is done. A null password is rendered as the text "null" by buildConfigString's
     * string concatenation.
     */
    public void setAdminPassword(String password) {
        adminPassword = password;
    }

    /**
     * With nothing pending, returns the current time. Otherwise it returns a clone of newDate
     * advanced by the elapsed time: a date set 5000 ms ago comes back 5000 ms later than stored,
     * and newDate itself stays unchanged.
     */
    public Calendar getCurrentDate() {
        if (newDate == null) {
            return Calendar.getInstance();
        }
        Calendar updatedDate = (Calendar) newDate.clone();
        Calendar now = Calendar.getInstance();
        // Elapsed milliseconds since setCurrentDate. Later this value is narrowed to int for
        // Calendar.add.
        long timeSinceSet = now.getTimeInMillis() - lastTimeSet;

        // Add the msec that have passed since we know the new time to get an updated time
        updatedDate.add(Calendar.MILLISECOND, (int) timeSinceSet);
        return updatedDate;
    }

    /**
     * Stores the caller's Calendar object itself and records when it was stored. NTP
     * synchronization is switched off because apply sends a pending date only when synchronization
     * is disabled.
     */
    public void setCurrentDate(Calendar date) throws VroomException {
        if (date == null) {
            throw new VroomException("Cannot set null date");
        }
        newDate = date;
        lastTimeSet = Calendar.getInstance().getTimeInMillis();
        // The flag is changed on the live bean, so the following apply sees the NTP config as
        // changed and the new value is persisted.
        if (ntpConfig.isSynchronizationEnabled()) {
            // automatically disable NTP synchronization. The Apply will
            // not reenable it
            ntpConfig.setSynchronizationEnabled(false);
        }
    }

    /**
     * With nothing pending, returns the default locale's English display name. A pending locale is
     * shown in the default display language instead.
     */
    public String getCurrentLocale() {
        if (newLocale == null) {
            return Locale.getDefault().getDisplayName(Locale.ENGLISH);
        }
        return newLocale.getDisplayName();
    }

    /**
     * The name is converted through LocaleUtil, and the result becomes the pending locale that
     * buildConfigString writes.
     */
    public void setCurrentLocale(String localeDisplayName) throws VroomException {
        newLocale = LocaleUtil.getLocaleFromFriendlyName(localeDisplayName);
    }

    /**
     * True while either a date or a locale change awaits apply. A pending date stays pending
     * through an apply while NTP synchronization is on.
     */
    public boolean hasPendingDateChange() {
        return newDate != null || newLocale != null;
    }

    /**
     * Populates the beans in this order: password, system address, STB data address, per-slot
     * interfaces, name, master-frame flag, frame rate, NTP, backup. The change flags are reset at
     * the end, so freshly loaded values do not count as edits.
     */
    private void loadConfig() {
        boolean frameA;

        // Uses the fixed literal when neither bundle has the key.
        adminPassword = getProperty("com.briberia.xadmin.password", "d4703f297aedf447c7dd85db46a3d075");

        // Read the frame ip config
        String machineAddress;
        // Reads only the primary bundle, not getProperty. The defaults bundle is consulted for
        // this key only after the local host address cannot be resolved.
        try {
            machineAddress = config.getString("IPAddress.machine.vroom");
        } catch (MissingResourceException e) {
            machineAddress = null;
        }
        
        // An absent key or a present but blank value reaches this fallback. The defaults bundle and
        // DEFAULT_SYSTEM_ADDRESS are used only when the local host address cannot be resolved.
        if (StringUtils.isBlank(machineAddress)) {
            try {
                // An absent or blank configured address falls back to the local host's address,
                // and the fallback is logged as a warning.
                machineAddress = InetAddress.getLocalHost().getHostAddress();
                log.warn("IPAddress.machine.vroom is undefined in the kxsystem.properties file; Using local IP address "
                                + machineAddress + " for testing");
            } catch (UnknownHostException e) {
                // getString throws MissingResourceException if the defaults bundle lacks this key.
                // That exception is not caught here or in the constructor.
                machineAddress = defaults.getString("IPAddress.machine.vroom");

                if (StringUtils.isBlank(machineAddress)) {
                    machineAddress = DEFAULT_SYSTEM_ADDRESS;
                    log.fatal("invalid system configuration file, undefined machineAddress");
                }
            }
        }
        // the frame model id is read from NativeInfo
        machineConfig.setFrameModelId(NativeInfo.getFrameModelId());
         
        // Set the System Address config
        InetInterfaceConfigBean systemAddress = machineConfig.getSystemAddress();
        systemAddress
                .setIpAddress(new IPv4Address(machineAddress));
        systemAddress.setNetworkMask(new IPv4Address(getProperty(
                "IPAddress.netmask", DEFAULT_NET_MASK)));
        String gateway = getProperty("IPAddress.gateway", DEFAULT_GATEWAY);
        // A blank gateway value stores null, and buildConfigString then writes an empty value for
        // this key.
        IPv4Address gatewayAddr = StringUtils.isBlank(gateway) ? null
                : new IPv4Address(gateway);
        systemAddress.setGatewayAddress(gatewayAddr);
        
        // Set default values for the System Address config from the adapter card settings
        // we don't rely on the kxsystem.properties to reflect the linkmode settings as for ethernet interfaces, linkmode can be modified (manually) through ethtool
        updateInetInterfaceConfigBeanLinkModeSettings(SYSTEM_INTERFACE_NUMBER, systemAddress);

        // The STB data interface gets its IP, netmask and gateway from its own keys, with the same
        // defaults as the system address.
        machineConfig
                .getStbDataAddress()
                .setIpAddress(
                        new IPv4Address(
                                getProperty("IPAddress.stbp.data.ip",
                                        DEFAULT_SYSTEM_ADDRESS)));
        machineConfig.getStbDataAddress().setNetworkMask(
                new IPv4Address(getProperty("IPAddress.stbp.data.netmask",
                        DEFAULT_NET_MASK)));
        // From here on, gateway holds the STB data gateway string. The AXO2 per-slot gateway below
        // defaults to this value.
        gateway = getProperty("IPAddress.stbp.data.gateway", DEFAULT_GATEWAY);
        gatewayAddr = StringUtils.isBlank(gateway) ? null : new IPv4Address(
                gateway);
        
        machineConfig.getStbDataAddress()
                .setGatewayAddress(gatewayAddr);

        // Boolean.parseBoolean yields true only for "true" in any case; every other value,
        // including "yes", gives false.
        String stbUse100MbHalfDuplex = getProperty(
                        "com.briberia.executive.stbp.data.use100MbHalfDuplex",
                        "false");
        machineConfig
        .setStbUse100MbHalfDuplex(Boolean.parseBoolean(stbUse100MbHalfDuplex));

        machineConfig.setNameResolution(Boolean.parseBoolean(getProperty(
                "com.briberia.executive.useNameResolution", "false")));

        // Set other interfaces addresses
        for (InetInterfaceConfigBean kxoIP : machineConfig
                .getInetInterfaceConfigs()) {
            String name = kxoIP.getName();
            String ip = getProperty("IPAddress.slot." + name, "10.0.0.0");
            kxoIP.setIpAddress(new IPv4Address(ip));
            
            // Rainbow frames also get a netmask, an active flag and link modes from the adapter,
            // even for slots that are not active.
            if ( frameModel.isRainbow() ){
              // configure the netmask even if the associated interface is not active;
              // configured and detected linkmodes are retrieved
              // from the adapter even for an inactive slot.
              String netmask = getProperty("Netmask.slot." + name,
                      "255.255.255.0");
              kxoIP.setNetworkMask(new IPv4Address(netmask));

              RainbowSlotInterfaceLookup interfaceLookup = RainbowSlotInterfaceLookup.parseSlotNumber(name);
              // When parseSlotNumber returns null, continue also skips the AXO2 block below for
              // this interface.
              if (interfaceLookup == null) {
                continue;
              }
              String interfaceNumber = interfaceLookup.getInterfaceNumber();
              // The active flag comes from the wall controller, not from the bundles, and
              // buildConfigString does not write it back.
              kxoIP.setActive(wallController.getInterfaceActive(interfaceNumber));
              
              // Set default values for the interface so that they reflect the current adapter settings (configured and detected linkmode)
              updateInetInterfaceConfigBeanLinkModeSettings(interfaceNumber, kxoIP); 
            }

            // AXO2 frames also read netmask, gateway, controller address and frame-slot number for
            // each slot. buildConfigString writes all of these back.
            if ( frameModel.isAXO2() )
            {
              String netmask = getProperty("Netmask.slot." + name,
                      "255.255.255.0");
              if (netmask != null)
                kxoIP.setNetworkMask(new IPv4Address(netmask));

              // When no bundle has this slot's gateway key, the STB data gateway string from above
              // is used.
              String slotGateway = getProperty("Gateway.slot." + name, gateway);
              if (slotGateway != null)
                kxoIP.setGatewayAddress(new IPv4Address(slotGateway));

              String densiteControllerAddress = getProperty("controllerIP.slot." + name,
                      "10.0.0.0");
              if (densiteControllerAddress != null)
                kxoIP.setDensiteControllerAddress( new IPv4Address (densiteControllerAddress) );

              String densiteFrameSlotNumber = getProperty("densiteSlot.slot." + name,
                      "0");
              if (densiteFrameSlotNumber != null)
                kxoIP.setDensiteFrameSlotNumber( densiteFrameSlotNumber );
            }
        }

        // is master frame is now always true for all products
        frameA = true;

        // Set the frame name
        // Try to read name from property file or look it up from the system
        String systemName = getProperty("com.briberia.executive.systemname",
                System.getProperty("com.briberia.executive.systemname"));

        machineConfig.setSystemName(systemName);

        // The detected value is always true at this point, so a configured value other than "true"
        // is overridden, and the master flag always ends up true.
        String localFrameA = getProperty("com.briberia.executive.frameA", "true");
        boolean configuredFrameA = Boolean.parseBoolean(localFrameA);

        // Check for conflicts between config file and the detected setting
        if (frameA != configuredFrameA) {
            log.warn("Xadmin: configured Frame A in config conflict with detected Frame A setting.");
            log.warn("Xadmin: ignoring configured Frame A, using Frame A = "
                            + frameA);
            configuredFrameA = frameA;
        }

        machineConfig.setMasterFrame(configuredFrameA);

        // Frame rate defaults to false when no bundle holds the key.
        machineConfig
                .setSystemFrameRate50Hz(Boolean.valueOf(getProperty(
                        SYSTEM_FRAME_RATE_IS_50Hz, "false")));

        // property tracks the key currently being parsed, so the log message names the one that
        // failed. NTP settings after a failing key keep their earlier values.
        String property = "";
        try {
            property = "com.briberia.executive.ntp.synchronizationenabled";
            ntpConfig.setSynchronizationEnabled(Boolean.valueOf(getProperty(
                    property, "false")));
            property = "com.briberia.executive.ntp.ipaddress";
            ntpConfig.setNtpServerIP(new IPv4Address(getProperty(property,
                    "0.0.0.0")));
            property = "com.briberia.executive.ntp.timezone";
            // TimeZone.getTimeZone returns GMT for an unrecognized ID rather than throwing.
            ntpConfig.setTimeZone(TimeZone.getTimeZone(getProperty(property,
                    "America/New_York")));
        } catch (Exception e) {
            log.fatal("invalid or missing property [" + property
                            + "] in system config file");
        }

        // Set the backup schedule
        String nbBackupPerDayProp = getProperty(
                "Crontab.backup.nbBackupPerDay", "1");
        // Integer.parseInt throws NumberFormatException on non-numeric text. That propagates to
        // the constructor's IllegalArgumentException handler and skips the resets below.
        backupScheduleConfig.setNbBackupPerDay(Integer.parseInt(nbBackupPerDayProp));

        // Set the backup enable
        String backupActiveProp = getProperty("Crontab.backup.active", "yes");
        // Only "yes", ignoring case and surrounding whitespace, enables backups.
        backupScheduleConfig.setBackupEnabled(backupActiveProp.trim()
                .equalsIgnoreCase("yes") ? true : false);

        // Reset last, because every setter above may mark its bean changed. apply relies on these
        // flags to decide whether a reboot is needed.
        ntpConfig.resetChanged();
        machineConfig.resetChanged();
        backupScheduleConfig.resetChanged();
    }
    
    /*
     * Set the linkmode settings in configBean object, as retrieved from the wallController
     * 1. The interface detected linkmode (not saved into properties file)
     * 2. The interface supported linkmodes (not saved into properties file)
     * 3. The interface configured linkmode
     * Settings the wallController does not provide are left unchanged.
     */
    private void updateInetInterfaceConfigBeanLinkModeSettings(String interfaceNumber, InetInterfaceConfigBean configBean) {
      
      // Three wall-controller queries per call, all for the same interface number. loadConfig and
      // updateMachineConfigFields both rely on this method.
      InetInterfaceLinkMode systemDetectedLinkMode = wallController.getDetectedLinkMode(interfaceNumber);
      InetInterfaceLinkMode systemConfiguredLinkMode = wallController.getConfiguredLinkMode(interfaceNumber);
      List<InetInterfaceLinkMode> systemSupportedLinkModes = wallController.getSupportedLinkModes(interfaceNumber);
      
      // Each null answer leaves that field at its previous value, so a bean keeps its last known
      // modes when the controller reports nothing.
      if (systemDetectedLinkMode != null)
        configBean.setDetectedLinkMode(systemDetectedLinkMode);
      
      if(systemConfiguredLinkMode != null)
        configBean.setConfiguredLinkMode(systemConfiguredLinkMode);
      
      if(systemSupportedLinkModes != null)
        configBean.setSupportedLinkModes(systemSupportedLinkModes);
      
    }

    /*
     * Get frame serial number
     */
    private String getFrameSerialNumber() {
        // The system property is the starting value. On development systems it is also the final
        // one.
        String serno = System.getProperty("com.briberia.executive.frameSerialNumber", "0");

        if (!NativeInfo.isDevelopmentSystem()) { // On dev systems, we let the user set his Frame serial number

            try {
                // Runs the external utility, waits for it to exit, then parses its standard output
                // as properties.
                Process process = Runtime.getRuntime().exec("/bin/kxoutil -c");
                process.waitFor();
                int err = process.exitValue();
                // A nonzero exit keeps the system-property value, which defaults to "0".
                if (err != 0) {
                    log.fatal("/bin/kxoutil -c returned an error: " + err + ". In simulation mode, this is normal");
                    serno = System.getProperty("com.briberia.executive.frameSerialNumber", "0"); // Let the user set
                    // his serial nb
                    // anyway...
                } else {
                    Properties props = new Properties();
                    props.load(process.getInputStream());
                    // Uses the frame.id entry from the utility's output, or "0" when the entry is
                    // absent.
                    serno = props.getProperty("frame.id", "0");
                }
            } catch (IOException e) {
                // I/O or interruption failures are only logged; serno keeps its system-property
                // value.
                log.fatal("/bin/kxoutil -c returned an error. In simulation mode, this is normal");
            } catch (InterruptedException e) {
                log.fatal("/bin/kxoutil -c returned an error. In simulation mode, this is normal");
            }
        }

        return serno;
    }

    /**
     * Pure comparison against the inclusive bound, so any slot at or below 16, including zero and
     * negative numbers, counts as frame A.
     */
    public static boolean isSlotInFrameA(int slot) {
        return slot <= LAST_SLOT_IN_FRAMEA;
    }

    /**
     * Lookup order is the primary bundle, then the defaults bundle, then defaultValue. A key
     * present in the primary bundle wins even if its value is blank. When both bundles lack the
     * key, defaultValue is returned as given, which can be null.
     */
    public String getProperty(String property, String defaultValue) {
        String value;
        try {
            value = config.getString(property);
        } catch (MissingResourceException e) {
            try {
                value = defaults.getString(property);
            } catch (Exception e1) {
                value = defaultValue;
            }
        }

        return value;
    }

    /**
     * Apply updates to the system
     * 
     * @throws VroomException
     */
    public void apply() throws VroomException {
        // Runs the non-forced path, which refuses name or address changes unless every frame is
        // ready.
        apply(false);
    }

    /**
     * Apply updates to the system
     * 
     * @param force
     *            If true, do not check if the cluster is in a stable state
     * @throws VroomException
     */
    public void apply(boolean force) throws VroomException {
        // Records whether the lock was taken, so the finally block releases only a lock this call
        // holds. When acquisition throws, nothing is released.
        boolean lockAcquired = false;
        try {

            log.debug("Will try to get the Update lock.");
            UpdateLockManager.getUpdateLockManager().checkAndAcquireUpdateLock("XAdmin - apply");
            log.debug("Update lock acquired.");
            lockAcquired = true;

            // Without force, only a changed system name or system address requires every frame in
            // the cluster to be ready. Otherwise apply throws with code 2 before anything is
            // written.
            if (!force) {
                if (machineConfig.isSystemNameChanged()
                        || machineConfig.isSystemAddressChanged()) {
                    if (!XAdminFederationManager.getInstance().areAllFramesReady())
                        throw new VroomException(
                                        "Some frame of the cluster is not online.",
                                        2);
                }
            } else {
                log.info("Update FORCED by the user.");
            }

            // The federation manager receives the new name and address before any config string is
            // written locally or remotely.
            String newFrameName = machineConfig.getSystemName();
            String newFrameIpAddress = machineConfig.getSystemAddress().getIpAddress().getIPString();
            // update the system info through the federation manager
            XAdminFederationManager.getInstance().updateSystemInfo(newFrameName, newFrameIpAddress);

            // Then generate config string and update our own frame config
            String localConfig = buildConfigString(true);
            // The config string contains the admin password, so it is masked before logging.
            log.debug("local config: " + maskPassword(localConfig));

            // On development systems a copy of the config goes to the configured path with
            // ".local" appended. Write failures only log a warning.
            if (NativeInfo.isDevelopmentSystem()) {
                try {
                    BufferedWriter out = new BufferedWriter(new FileWriter(kxSystemPropertyLocation
                                    + ".local"));
                    out.write(localConfig);
                    out.close();
                } catch (IOException e1) {
                    log.warn("cannot write debug config file");
                }
            }

            // Collects every reason to finish with the local kyagb step and to ask remote cards to
            // do the same.
            boolean reboot = false;
            // Resolved once before the card loop, so that loop can skip this card.
            InetAddress localAddress = getSlotAddress(LOCAL_SLOT);

            // update local config FIRST (before remote)
            try {
                // The local config is written before remote cards. If this fails, apply stops
                // before time settings, remote updates and the final step.
                wallController.updateSystemConfig(localConfig);
            } catch (IOException e) {
                throw new VroomException("cannot update local config file", e);
            }

            String timeZoneID = null;
            // Set the system time and time zone
            if (!ntpConfig.isSynchronizationEnabled()) {
                if (newDate != null) {
                    // Change the system date
                    reboot = true;
                    Calendar now = Calendar.getInstance();
                    long timeSinceSet = now.getTimeInMillis() - lastTimeSet;

                    // Add the msec that have passed since we learned the new time
                    newDate.add(Calendar.MILLISECOND, (int) timeSinceSet);
                    // The time zone comes from the pending Calendar itself, not from the NTP bean.
                    timeZoneID = newDate.getTimeZone().getID();
                    wallController.setTime(dateFormat.format(newDate.getTime()));
                    // Cleared so that a later apply does not send the same date again.
                    newDate = null;
                }
            } else {
                timeZoneID = ntpConfig.getTimeZone().getID();
            }

            if (timeZoneID != null)
                wallController.setTimeZone(timeZoneID);

            // The locale was already written into localConfig by buildConfigString above, so
            // clearing it now loses nothing. Clearing it before that call would drop the new
            // locale from the file.
            if (newLocale != null) {
                reboot = true;
                // The new locale takes effect after the reboot
                newLocale = null;
            }

            // NTP or machine-config changes force the reboot flag and reset their change flags.
            // Backup-schedule changes are reset without forcing it.
            if (ntpConfig.isChanged()) {
                reboot = true;
                ntpConfig.resetChanged();
            }

            if (machineConfig.isChanged()) {
                reboot = true;
                machineConfig.resetChanged();
            }
            if (backupScheduleConfig.isChanged()) {
                backupScheduleConfig.resetChanged();
            }

            // The frame model id is pushed to NativeInfo before the slot list is computed, so
            // getSlotNumbers uses the configured model.
            NativeInfo.setFrameModelId(machineConfig.getFrameModelId());
            log.debug("setting frame model id to: "
                            + machineConfig.getFrameModelId());

            // Non-Rainbow frames update every other card in the frame. Slots without a resolvable
            // address are skipped.
            if (!NativeInfo.isRainbow()) {
                // send update to each card in the current frame
                int[] slots = NetworkConfigBean.getSlotNumbers(NativeInfo.getFrameModelId());
                for (int slot : slots) {
                    InetAddress address = getSlotAddress(slot);
                    log.debug("updating a card at address: " + address);
                    if (address != null) {
                        // do not apply the settings on ourself as we already did it above
                        if (address.equals(localAddress)) {
                            log.debug(" skipping out own address");
                        } else {
                            String urlString = WallControlService.buildWallControlJmxUrl(address);
                            try {
                                log.debug("updating: " + urlString);
                                log.debug("  with config: " + maskPassword(localConfig));
                                log.debug("  with reboot: " + reboot);
                                // Each remote card gets the same string the local card received,
                                // including frameA=true, plus the current local time zone and time
                                // rather than the pending date.
                                updateRemote(urlString, localConfig, reboot,
                                                Calendar.getInstance().getTimeZone().getID(),
                                                dateFormat.format(Calendar.getInstance().getTime()));
                            } catch (Exception e) {
                                // card is not online
                                log
                                                .info("Could not update system configuration. "
                                                                + "Card "
                                                                + address
                                                                + " is offline. Will reboot using pcode bus. This is normal when enabling expansion.");
                                // An unreachable card gets a ForceCardReboot pcode over the pcode
                                // bus, but only when the reboot flag is set. The slot number is
                                // narrowed to a byte and the action byte is set to the fixed value
                                // shown.
                                if (reboot) {
                                    try {
                                        ForceCardReboot pcode = (ForceCardReboot) PCodeFactory.getInstance().newPCode(
                                                        ForceCardReboot.class);
                                        pcode.setDestinationSlotId((byte) slot);
                                        pcode.setAction((byte) 0xAA);

                                        Writer writer = WriterFactorySelector.getInstance()
                                        .getWriterFactory().newWriter();

                                        // A write failure is logged and the loop moves on to the
                                        // next slot.
                                        writer.write(pcode);
                                    } catch (WriterException e1) {
                                        // we still want to go to next slot so log error but do NOT
                                        // rethrow it
                                        log.error("Could not reboot slot " + slot, e1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The local kyagb call runs last, after all remote cards have been handled, and only
            // when the reboot flag is set.
            if (reboot) {
                // reboot our local card
                log.debug("rebooting our card");
                wallController.kyagb("pepper");
            }
        } catch (UpdateLockManager.LockNotAvailable e) {
            log.warn("Cannot get the update lock - We thus cannot apply the XAdmin settings.");
            throw new VroomException("An upgrade is probably occurring. "
                            + "Please wait for a minute or two, "
                            + "and then click Apply settings again.", e);

        } finally {
            if (lockAcquired)
                UpdateLockManager.getUpdateLockManager().releaseUpdateLock("XAdmin - apply");
        }

    }

    /**
     * Replaces the admin password in a config string so it can be logged
     */
    private String maskPassword(String configString) {
        // Exact text replacement of "key=password". It masks correctly only when adminPassword
        // still equals the value that was written into the string.
        return configString.replace("com.briberia.xadmin.password=" + adminPassword,
                        "com.briberia.xadmin.password=****");
    }

    /**
     * Send updated config to a remote card
     * 
     * @param urlString
     * @param config
     * @param reboot
     *            True if the remote card must be rebooted
     * @param timeZone
     * @param timedate
     * @throws IOException
     * @throws ServiceException
     */
    public void updateRemote(String urlString, String config, boolean reboot, String timeZone,
                    String timedate) throws IOException, ServiceException {
        // Builds a JMX proxy for the remote card. A blank config skips the config update, and a
        // failed config update is only logged. Time zone and time are always sent, and kyagb is
        // called only when reboot is true.
        WallControlServiceMBean proxy = getWallControlServiceMBean(urlString);
        if (StringUtils.isNotBlank(config)) {
            try {
                proxy.updateSystemConfig(config);
            } catch (VroomException e) {
                log.warn("warning. error in updating remote config at : " + urlString);
            }
        }
        proxy.setTimeZone(timeZone);
        proxy.setTime(timedate);
        if (reboot) {
            proxy.kyagb("pepper");
        }
    }

    /**
     * Builds the config string to update from the parameters managed by this class for the ApplySettings method
     * 
     * @return the config string
     */
    public String buildConfigString(boolean local) {

        // Renders the current beans as properties text with comment headers, grouped into local
        // frame values, output-card interfaces, NTP and backup schedule sections. Most keys match
        // those loadConfig reads. The link-mode keys written here are not read back by loadConfig,
        // which takes link modes from the wall controller.
        String s = "";

        s += "# This configuration file is generated automatically. DO NOT MODIFY\n";
        // Begins by setting local (frame specific) stuff
        s += "\n\n# Local frame specific values\n";
        s += "\ncom.briberia.executive.systemname=" + machineConfig.getSystemName();
        s += "\ncom.briberia.xadmin.password=" + adminPassword;
        s += "\nIPAddress.machine.vroom=" + machineConfig.getSystemAddress().getIpAddress().toString();
        s += "\nIPAddress.netmask=" + machineConfig.getSystemAddress().getNetworkMask().toString();
        IPv4Address gatewayAddr = machineConfig.getSystemAddress().getGatewayAddress();
        s += "\nIPAddress.gateway=" + (gatewayAddr == null ? "" : gatewayAddr.toString());
        
        InetInterfaceLinkMode linkMode = machineConfig.getSystemAddress().getConfiguredLinkMode();
        // The configured link-mode id is written, or an empty value when none is set.
        s += "\nIPAddress.linkmode=" + (linkMode == null ? "" : linkMode.getId());
        
        // STB data keys and the name-resolution flag are written only for STBP frame models. For
        // other models those keys are absent from the output.
        if (machineConfig.isFrameModelSTBP()) {
            s += "\nIPAddress.stbp.data.ip="
                            + machineConfig.getStbDataAddress().getIpAddress().toString();
            s += "\nIPAddress.stbp.data.netmask="
                            + machineConfig.getStbDataAddress().getNetworkMask().toString();
            gatewayAddr = machineConfig.getStbDataAddress().getGatewayAddress();
            s += "\nIPAddress.stbp.data.gateway="
                            + (gatewayAddr == null ? "" : gatewayAddr.toString());
            s += "\ncom.briberia.executive.stbp.data.use100MbHalfDuplex="
                            + machineConfig.isStbUse100MbHalfDuplex();
            s += "\ncom.briberia.executive.useNameResolution="
                            + machineConfig.isNameResolutionEnabled();
        }
        s += "\ncom.briberia.executive.use100MbHalfDuplex="
                        + machineConfig.isUse100MbHalfDuplex();

        // frameA comes from the parameter; apply always passes true.
        s += "\ncom.briberia.executive.frameA=" + local;
        s += "\ncom.briberia.executive.systemFrameRateIs50Hz="
                        + machineConfig.isSystemFrameRate50Hz();
        // Writes the pending locale if there is one, otherwise the JVM default, in Locale.toString
        // form such as "en_US".
        s += "\nlocale=" + (newLocale == null ? Locale.getDefault().toString() : newLocale.toString());
        // On non-development systems, each build of the string runs the external serial-number
        // utility again.
        s += "\ncom.briberia.executive.frameSerialNumber=" + getFrameSerialNumber();
        s += "\nconfig.frameModelId=" + machineConfig.getFrameModelId();

        s += "\n\n# Output card IP address section\n";
        // One block per interface config. Values are concatenated through toString, so a null
        // address object appears as the text "null".
        for (int i = 0; i < machineConfig.getInetInterfaceConfigs().length; i++) {
            InetInterfaceConfigBean intf = machineConfig.getInetInterfaceConfigs()[i];
            s += "\nIPAddress.slot." + intf.getName() + "="
                            + intf.getIpAddress().toString();
            // Rainbow and AXO2 models add the netmask and the configured link-mode id for each
            // slot.
            if (machineConfig.isFrameModelRainbow() || machineConfig.isFrameModelAXO2()) {
                s += "\nNetmask.slot." + intf.getName() + "="
                                + intf.getNetworkMask();
              InetInterfaceLinkMode intfLinkMode = intf.getConfiguredLinkMode();
              s += "\nLinkmode.slot." + intf.getName() + "="
                      + (intfLinkMode == null ? "" : intfLinkMode.getId());
            }

            // AXO2 adds the gateway, frame-slot number and controller address for each slot,
            // followed by a blank line.
            if (machineConfig.isFrameModelAXO2()) {
                s += "\nGateway.slot." + intf.getName() + "="
                                + intf.getGatewayAddress();
                s += "\ndensiteSlot.slot." + intf.getName() + "="
                                + intf.getDensiteFrameSlotNumber();
                s += "\ncontrollerIP.slot." + intf.getName() + "="
                                + intf.getDensiteControllerAddress();
                s += "\n";
                }
            }

        s += "\n\n# NTP Section\n";
        s += "\ncom.briberia.executive.ntp.synchronizationenabled="
                        + ntpConfig.isSynchronizationEnabled();
        // The NTP server key is omitted when no server IP is set.
        if (ntpConfig.getNtpServerIP() != null) {
            s += "\ncom.briberia.executive.ntp.ipaddress="
                        + ntpConfig.getNtpServerIP().toString();
        }
        s += "\ncom.briberia.executive.ntp.timezone="
                        + ntpConfig.getTimeZone().getID();

        s += "\n\n"; // Space between the sections

        int nbBackupPerDay = getBackupScheduleConfig().getNbBackupPerDay();
        s += "#Backup schedule Section\n";
        // Backups are written as active only when the count is positive and backups are enabled.
        // For example, enabled with a count of 0 gives "no".
        s += "Crontab.backup.active=" + (nbBackupPerDay > 0 && getBackupScheduleConfig().isBackupEnabled() ? "yes" : "no") + "\n";
        s += "Crontab.backup.nbBackupPerDay=" + nbBackupPerDay + "\n";
        // Crontab entries are written only for a positive count, which also keeps the division in
        // getBackupCrontabEntries away from zero.
        if( nbBackupPerDay > 0)
            s += getBackupCrontabEntries(nbBackupPerDay);
        
        s += "\n\n";

        return s;
    }
    
    
    /**
     * Spreads backups evenly over the day in crontab field order (minute, hour, day of month,
     * month, day of week), capping the count at 1440. For example, a count of 3 gives an interval
     * of 480 and entries at "0 0", "0 8" and "0 16". A count of 7 gives an interval of 205
     * (integer division), so entry 1 is "25 3".
     */
    private static String getBackupCrontabEntries(int nbBackupPerDay){        
        // create the crontab entries
        String s = "";
        if(nbBackupPerDay > 24*60)
            nbBackupPerDay = 24*60;
            
        int minInDay = 24*60;
        // Integer division can leave unused minutes at the end of the day. With 7 backups, the
        // last starts at minute 1230, and the final 210 minutes have no backup.
        int interval = minInDay/nbBackupPerDay;
        
        for(int x=0; x < nbBackupPerDay; x++){
            int time = x*interval;
            int min = time % 60;
            int hour = (time/60);
            s += "Crontab.backup.entry" + x + "=" + min + " " + hour + " 1-31 1-12 0-6\n";
        }
        
        return s;
    }

    /**
     * On non-Linux systems, all Java time zone IDs are returned. On Linux, an ID is kept only if
     * the matching path under /usr/share/zoneinfo exists; for example, America/New_York maps to
     * /usr/share/zoneinfo/America/New_York.
     */
    public String[] listAvailableTimeZoneIDs() {
        if (!NativeInfo.isLinux()) {
            return TimeZone.getAvailableIDs();
        }
        String[] javaIDs = TimeZone.getAvailableIDs();
        List<String> systemTimeZones = new ArrayList<String>(javaIDs.length);

        // On Linux, we'd like to show only all timezones that are properly configured on the system
        for (String element : javaIDs) {
            // Each slash-separated part of the ID becomes one nested path component.
            StringTokenizer tok = new StringTokenizer(element, "/");
            File f = new File("/usr/share/zoneinfo");
            while (tok.hasMoreTokens()) {
                String child = (String) tok.nextElement();
                f = new File(f, child);
            }
            if (f.exists()) {
                if (log.isDebugEnabled()) {
                    log.debug("Java TimeZone '" + element + "' is available on the system");
                }
                systemTimeZones.add(element);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Java TimeZone '" + element + "' is unavailable on the system");
                }
            }
        }

        return systemTimeZones.toArray(new String[systemTimeZones.size()]);
    }

    /**
     * @return A list localized strings describing the supported languages
     */
    public String[] listAvailableLocales() {
        // The friendly names come from LocaleUtil; setCurrentLocale accepts these same names.
        List<String> locales = LocaleUtil.listAvailableLocaleFriendlyNames();
        return locales.toArray(new String[locales.size()]);
    }

    /**
     * @return The installed application's version string
     */
    public String getSoftwareVersion() {
        // A null version from VersionInfo is replaced with a fixed text, so this method never
        // returns null.
        String version = VersionInfo.getSoftwareVersion();

        if (version == null) {
            version = "Unknown Application version.";
        }

        return version;
    }

    /**
     * Will write a database snapshot to the provided URL
     * 
     * @param url
     * @throws VroomException
     */
    public void createDatabaseSnapshoot(URL url) throws VroomException {
        // Delegates to the local wall controller, which writes the snapshot to the given URL.
        wallController.createDatabaseSnapshoot(url);
    }

    /**
     * Will create a database snapshot and return reference to URL
     */
    public URL getDatabaseSnapshoot() throws VroomException {
        try {
            // Creates a temp zip file, has the wall controller write the snapshot to its URL, and
            // returns that URL. The file is left in place for the caller.
            File snapshoot = File.createTempFile("snapshootDB", ".zip");
            URL url = snapshoot.toURL();
            createDatabaseSnapshoot(url);
            return url;
        } catch (IOException e) {
            throw new VroomException("Cannot create temp fil for database snapshot", e);
        }
    }

    /**
     * Empty body; calling it changes nothing.
     */
    public void poke() {
    }

    /**
     * Check / Acquire the update lock. Will throw an exception if already locked.
     */
    public void checkAndAcquireUpdateLock(String callingProcess) throws UpdateLockManager.LockNotAvailable {
        // Acts on the same lock manager that apply uses. While another caller holds the lock,
        // apply fails with the retry message.
        UpdateLockManager.getUpdateLockManager()
                        .checkAndAcquireUpdateLock(callingProcess);
    }

    /**
     * Release update lock.
     */
    public void releaseUpdateLock(String callingProcess) {
        // Releases the lock under the given process name through the shared lock manager.
        UpdateLockManager.getUpdateLockManager().releaseUpdateLock(callingProcess);
    }

    /**
     * Returns false only on AXO frames; every other model reports time as configurable.
     */
    public boolean isTimeConfigurable() {
        // AXO cards cannot change their time
        if (NativeInfo.isAXO()) {
            return false;
        }
        return true;
    }

    /**
     * Refresh the Federation through the federation manager.
     */
    public void updateFederation(String oldFrameName, String newFrameName, String newIpAddress, boolean asynchrone)
                    throws Exception {
        // Passes all arguments through to the federation manager unchanged.
        XAdminFederationManager.getInstance().updateFederation(oldFrameName, newFrameName, newIpAddress, asynchrone);
    }

    public SystemSnapshotConfig getSystemSnapshotConfig() throws IOException, XMLStreamException {
        // Loads the XML from the classpath. getResource returns null when the resource is absent,
        // which makes openStream throw NullPointerException.
        URL path = getClass().getClassLoader().getResource("SystemSnapshotConfig.xml");
        InputStreamReader is = new InputStreamReader(path.openStream());

        SystemSnapshotConfig systemSnapshotConfig = null;
        XMLObjectReader reader = XMLObjectReader.newInstance(is);

        reader.setBinding(new SnapshotXMLBinding());

        try {
            // Any parse failure is logged and rethrown as IOException, and the reader is closed on
            // every path.
            systemSnapshotConfig = reader.read();
        } catch (Exception e) {
            log.error("Exception while parsing xml", e);
            throw new IOException("XAdmin-Exception while parsing xml: " + e.getCause());
        } finally {
            reader.close();
        }

        // A parse that yields no object is also reported as IOException, so callers always get a
        // non-null config or an exception.
        if (systemSnapshotConfig == null) {
            throw new IOException("Couldn't create the SystemSnapshotConfig Object.");
        }

        return systemSnapshotConfig;
    }

    /**
     * Local slot: the executive's local address. Any other slot: the executive's address for that
     * slot, or, if the executive has none, the configured IP of the interface named by the decimal
     * slot number (slot 3 matches the name "3"). Returns null when neither source gives an
     * address.
     */
    private InetAddress getSlotAddress(int slot) throws VroomException {
        Executive executive;
        try {
            executive = FrameExecutive.getInstance();
        } catch (ExecutiveException e) {
            throw new VroomException("getSlotAddress - Unable to retrieve Executive", e);
        }

        if (slot == LOCAL_SLOT)
            return executive.getLocalInetAddress();

        // get address from executive, fall back to the config
        InetAddress address = executive.getInetAddress(slot);
        if (address == null) {
            // else lookup value
            for (int j = 0; j < machineConfig.getInetInterfaceConfigs().length; j++) {
                InetInterfaceConfigBean interf = machineConfig.getInetInterfaceConfigs()[j];
                if (interf.getName().equals("" + slot)) {
                    String addr = interf.getIpAddress().getIPString();
                    try {
                        // A configured address that cannot be resolved is logged and leaves the
                        // result null.
                        address = InetAddress.getByName(addr);
                    } catch (UnknownHostException e) {
                        log.warn("getSlotAddress - Invalid address in config: " + addr);
                    }
                }
            }
        }
        return address;
    }

    /**
     * Get mbean proxy.
     * 
     * @param urlString
     * @return the wallcontrol service proxy
     * @throws ServiceException
     * @throws MalformedURLException
     */
    private WallControlServiceMBean getWallControlServiceMBean(String urlString)
                    throws MalformedURLException, ServiceException {
        // The JMXServiceURL constructor throws MalformedURLException for text that is not a valid
        // service URL. The connection manager is then asked for the proxy with the fixed timeout
        // value.
        JMXServiceURL url = new JMXServiceURL(urlString);
        WallControlServiceMBean proxy = JmxConnectionManager.getInstance()
                        .getMBeanProxy(url, WallControlServiceMBean.MBEAN_NAME,
                                        WallControlServiceMBean.class, 2000);

        return proxy;
    }

    /**
     * Reboots every other card on non-Rainbow frames, logging failures per card, and reboots the
     * local card last. On Rainbow frames only the local card is rebooted.
     */
    public void rebootFrame() throws VroomException {
        InetAddress localAddress = getSlotAddress(LOCAL_SLOT);
        if (!NativeInfo.isRainbow()) {
            int[] slots = NetworkConfigBean.getSlotNumbers(NativeInfo.getFrameModelId());
            for (int slot : slots) {
                InetAddress address = getSlotAddress(slot);
                if (address != null) {
                    // skip our own card, it is rebooted last
                    if (address.equals(localAddress)) {
                        log.debug("rebootFrame - skipping our own address");
                    } else {
                        String urlString = WallControlService.buildWallControlJmxUrl(address);
                        try {
                            WallControlServiceMBean proxy = getWallControlServiceMBean(urlString);
                            // A ServiceException or malformed URL for one card is logged and the
                            // loop continues with the next slot.
                            proxy.reboot();
                        } catch (ServiceException e) {
                            log.warn("rebootFrame - Unable to reboot card at [" + address + "]");
                        } catch (MalformedURLException e) {
                            log.error("rebootFrame - Unable to reboot card due to bad url ["
                                            + urlString + "]");
                        }
                    }
                }
            }
        }

        // Reboot ourselves
        wallController.reboot();
    }

    /**
     * Mirrors rebootFrame: shuts down the other cards on non-Rainbow frames, logging per-card
     * failures, then shuts down the local card last.
     */
    public void shutdownFrame() throws VroomException {
        InetAddress localAddress = getSlotAddress(LOCAL_SLOT);
        if (!NativeInfo.isRainbow()) {
            int[] slots = NetworkConfigBean.getSlotNumbers(NativeInfo.getFrameModelId());
            for (int slot : slots) {
                InetAddress address = getSlotAddress(slot);
                if (address != null) {
                    // skip our own card, it is shut down last
                    if (address.equals(localAddress)) {
                        log.debug("shutdownFrame - skipping our own address");
                    } else {
                        String urlString = WallControlService.buildWallControlJmxUrl(address);
                        try {
                            WallControlServiceMBean proxy = getWallControlServiceMBean(urlString);
                            // A failure on one card does not stop the loop or the local shutdown
                            // that follows it.
                            proxy.shutdown();
                        } catch (ServiceException e) {
                            log.warn("shutdownFrame - Unable to shutdown card [" + address + "]");
                        } catch (MalformedURLException e) {
                            log.error("rebootShutdown - Unable to shutdown card due to bad url ["
                                            + urlString + "]");
                        }
                    }
                }
            }
        }

        // Shutdown ourselves
        wallController.shutdown();
    }
}
