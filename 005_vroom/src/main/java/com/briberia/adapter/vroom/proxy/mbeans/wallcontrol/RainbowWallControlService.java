/*
 * Configures an embedded Linux host for the adapter by running native commands and rewriting
 * system configuration files. Time and time zone are set with ln, date and hwclock, and reboot and
 * shutdown call the shutdown command. A display change passes both head resolutions to a script,
 * stopping and restarting the heads when the earlier setting differs. saveConfigToHW reads the
 * machine and NTP beans from XAdmin and writes /etc/conf.d/net, /etc/hosts, /etc/conf.d/hostname,
 * /etc/ntp.conf and /etc/conf.d/ntp-client in that order. getInterfaceActive reads the written net
 * file back through a static properties cache that is loaded once and never refreshed.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.Duplex;
import com.briberia.adapter.vroom.data.IPv4Address;
import com.briberia.adapter.vroom.data.InetInterfaceConfigBean;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.proxy.mbeans.X11HeadInfo;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.util.EthtoolUtil;
import com.briberia.adapter.vroom.server.mbeans.XAdmin;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.process.ProcessUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class defines a concrete implementation of the
 * <CODE>AbstractWallControlService</CODE>. It implements all of the operations
 * required by the adapter to configure the hardware of a server
 * running on the Rainbow embedded Linux O/S.
 * <p>
 */
public class RainbowWallControlService extends AbstractWallControlService {

    /** Log4j typed <CODE>Logger</CODE> */
    private static final Logger log = Logger
            .getLogger(RainbowWallControlService.class);

    /**
     * The location of the network configuration file, which <CODE>vroom</CODE>
     * modifies to change IP addresses/masks/etc.
     */
    private static final String NETWORK_CONFIG_FILE = "/etc/conf.d/net";

    /**
     * The location of the host configuration file, which <CODE>vroom</CODE>
     * modifies to change IP addresses/masks/etc.
     */
    private static final String HOSTS_CONFIG_FILE = "/etc/hosts";

    /**
     * The location of the host name configuration file, which <CODE>vroom</CODE>
     * modifies to change IP addresses/masks/etc.
     */
    private static final String HOSTNAME_CONFIG_FILE = "/etc/conf.d/hostname";

    /*
     * Host name prefix of the network adapter slots, overridable through a
     * system property. The value stored in the configuration files must be
     * consistent with it.
     */
    private static final String NETWORK_SLOT_HOST_PREFIX =
            System.getProperty(NativeInfo.class.getCanonicalName()
                    + ".networkSlotHostPrefix", "networkAdapterSlot");

    /**
     * A <CODE>Properties</CODE> cache used for loading and storing wallcontrol
     * service Network configuration properties.
     */
    private static final Properties networkPropertiesCache = new Properties();

    /**
     * Rewritten in full by saveNtpConfig, followed by the ntp-client file declared on the next
     * line.
     */
    private static final String NTP_CONFIG_FILE = "/etc/ntp.conf";
    private static final String NTP_CLIENT_CONFIG_FILE = "/etc/conf.d/ntp-client";

    /**
     * shouldLinkModeBeAvailable offers only these three speed/duplex pairs, matched with equals.
     * Any other pair, such as 1000 half duplex, is never reported as available.
     */
    private static final InetInterfaceLinkMode[] availableLinkModes =
            { new InetInterfaceLinkMode(100, Duplex.full),
            new InetInterfaceLinkMode(100, Duplex.half), new InetInterfaceLinkMode(1000, Duplex.full) };

    /**
     * Shell hook appended to /etc/conf.d/net. For every interface except lo it reads the
     * active_<iface> and linkmode_<iface> variables written by buildIpConfiguration, so those
     * names must stay in step with the Java code. An active value of false stops the interface
     * coming up. A linkmode of the form speed,duplex is split at the comma and passed to ethtool,
     * while an empty or autoNegotiate value turns auto-negotiation on.
     */
    private static final String PREUP_FUNCTION = "preup() {\n" +
            "   #we do not do anything for the loopback\n" +
            "   if [ ${IFACE} = \"lo\" ]\n" +
            "   then\n" +
            "      einfo \"Nothing to do for lo adapter\"\n" +
            "      return 0\n" +
            "   fi\n" +
            "\n" +
            "   # get the active value stored in the approriate variable\n" +
            "   active=$(eval \"echo \\$\"active_${IFACE}\"\")\n" +
            "   if [[ $active = \"false\" ]]\n" +
            "   then\n" +
            "      einfo \"${IFACE} is configured to inactive. It won't be brought up.\"\n" +
            "      return 1;\n" +
            "   fi\n" +
            "\n" +
            "   # get the linkmode value stored in the appropriate variable\n" +
            "   linkmode=$(eval \"echo \\$\"linkmode_${IFACE}\"\")\n" +
            "   if [[ $linkmode = \"autoNegotiate\" || $linkmode = \"\" ]]\n" +
            "   then\n" +
            "      einfo \"Setting ${IFACE} to auto-negotiate\"\n" +
            "      ethtool -s ${IFACE} autoneg on\n" +
            "   else\n" +
            "      speed=${linkmode%%,*}\n" +
            "      duplex=${linkmode##*,}\n" +
            "      einfo \"Setting ${IFACE} to $speed $duplex\"\n" +
            "      ethtool -s ${IFACE} autoneg off speed $speed duplex $duplex\n" +
            "   fi\n" +
            "   return 0\n" +
            "}\n";

    /**
     * {@inheritDoc}
     */
    public void setTimeZone(String timeZoneID) {
        // A null ID is ignored and the current zone link is left unchanged.
        if (timeZoneID == null) {
            return;
        }

        // Rejects any ID that does not resolve to a path inside the zoneinfo directory, for
        // example one built with "..".
        if (!isZoneInfoEntry(timeZoneID)) {
            log.error("Invalid time zone ID '" + timeZoneID + "'");
            return;
        }

        // The link is made at /data/localtime. Because -f replaces an existing link, repeated
        // calls simply repoint it.
        String[] setTimeZoneCommand = new String[] { "/bin/ln", "-sf",
                "/usr/share/zoneinfo/" + timeZoneID, "/data/localtime" };
        int ret =
                ProcessUtil.loadProcess(setTimeZoneCommand,
                        ArrayUtils.toString(setTimeZoneCommand));
        // Failure is only logged, and the caller is not told.
        if (ret != 0) {
            log.error("failed native execution '"
                    + ArrayUtils.toString(setTimeZoneCommand)
                    + "' returned " + ret);
        }
    }

    /**
     * Both paths are made canonical, so ".." segments and symlinks are resolved before the prefix
     * test. The appended separator stops the base directory itself, or a sibling such as
     * zoneinfoX, from matching. For example, "Europe/Paris" passes and "../../etc/passwd" fails.
     * The entry does not have to exist to pass.
     */
    private static boolean isZoneInfoEntry(String timeZoneID) {
        try {
            File base = new File("/usr/share/zoneinfo").getCanonicalFile();
            File zone = new File(base, timeZoneID).getCanonicalFile();
            return zone.getPath().startsWith(base.getPath() + File.separator);
        }
        catch (IOException e) {
            // A path that cannot be made canonical counts as not a zone entry.
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setTime(String newTime) {
        // Nothing to do if we can't find a new time.
        if (newTime == null) {
            return;
        }

        // The "--" ends option parsing in date, so newTime is always taken as the date operand
        // even if it starts with a dash.
        String[] setDateCommand = new String[] { "/bin/date", "--", newTime };
        int ret = ProcessUtil.loadProcess(setDateCommand,
                ArrayUtils.toString(setDateCommand));
        if (ret != 0) {
            log.error("Failed native execution: '"
                    + ArrayUtils.toString(setDateCommand)
                    + "' returned: " + ret);
        }

        // After resetting the time, we need to reset the hardware clock.
        String setHWClockCommand = "/sbin/hwclock --systohc";
        // This runs even if date failed, so hwclock copies whatever the system time currently is.
        ret = ProcessUtil.loadProcess(setHWClockCommand, setHWClockCommand);
        if (ret != 0) {
            log.error("Failed native execution: '" + setHWClockCommand
                    + "' returned: " + ret);
        }
    }

    /**
     * Forces an immediate reboot when the given passphrase matches.
     */
    public void kyagb(String passphrase) {
        // Compares the argument with a fixed string and, on a match, runs a forced reboot that
        // skips the orderly shutdown used by reboot(). A mismatch does nothing and logs nothing.
        if (passphrase.equals("<reboot-passphrase>")) {
            log.warn("System is going down for reboot.");
            ProcessUtil.loadProcess("/sbin/reboot -f",
                    "rebootProcess");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void reboot() {
        log.warn("System is rebooting.");
        // The exit code is not checked.
        ProcessUtil.loadProcess("/sbin/shutdown -r now",
                "rebootProcess");
    }

    /**
     * {@inheritDoc}
     */
    public void shutdown() {
        log.warn("System is shutting down.");
        // -h halts and -P powers the machine off. The exit code is not checked.
        ProcessUtil.loadProcess("/sbin/shutdown -hP now",
                "shutdownProcess");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configUpdated(List<X11HeadInfo> previousConfig, List<X11HeadInfo> newConfig) {
        
        // Exactly two heads are expected, and a config of any other size is ignored with a
        // warning.
        if (newConfig == null || newConfig.size() != 2) {
            log.warn("configUpdated - Received a newConfig not valid: " + newConfig);
            return;
        }
        
        X11HeadInfo head1 = newConfig.get(0);
        X11HeadInfo head2 = newConfig.get(1);
        
        String resolutionHead1 = head1.getResolutionSettings().getFriendlyName();
        String resolutionHead2 = head2.getResolutionSettings().getFriendlyName();
        
        // On the first call the script runs without stopping the heads.
        if (previousConfig == null) {  // first time we do something                
            applyResolution(resolutionHead1, resolutionHead2);
        }
        else {                                
            boolean resolutionChanged = false;
            // A previous config of the wrong size cannot be compared, so the new resolution is
            // applied.
            if (previousConfig.size() != 2) {
                log.info("configUpdated - Received a previousConfig not valid: " + newConfig + ". We will apply the new resolution.");
                resolutionChanged = true;   
            }
            else {
                X11HeadInfo previousHead1 = previousConfig.get(0);
                X11HeadInfo previousHead2 = previousConfig.get(1);
                String previousResolutionHead1 = previousHead1.getResolutionSettings().getFriendlyName();
                String previousResolutionHead2 = previousHead2.getResolutionSettings().getFriendlyName();
                
                // StringUtils.equals treats two nulls as equal, so missing friendly names compare
                // without an exception.
                if (!StringUtils.equals(previousResolutionHead1, resolutionHead1) || !StringUtils.equals(previousResolutionHead2, resolutionHead2)) {
                    resolutionChanged = true;
                }   
            }     
            
            // We stop both heads, apply their resolution
            // and then start them both again.
            // Only do this if we changed resolution!
            if (resolutionChanged) {
                // Both heads are stopped before the script runs and started only after it returns,
                // whatever the script's exit code.
                stopHead(0);
                stopHead(1);
                applyResolution(resolutionHead1, resolutionHead2);
                startHead(0);
                startHead(1);
            } 
        }
    }

    private void applyResolution(String resolutionHead1, String resolutionHead2) {
        // The script is found by name rather than an absolute path and gets the head 1 name, then
        // the head 2 name.
        String[] cmd = new String[] { "apply-resolution.sh", resolutionHead1, resolutionHead2 } ;
        int result = ProcessUtil.loadProcess(cmd, "Apply Resolution");
        if (result != 0) {
            log.warn("applyResolution - Failed to execute the command [" + ArrayUtils.toString(cmd) + "]. Returned " + result);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void saveConfigToHW() throws VroomException, IOException {
        // With no XAdmin instance, nothing is written and no error is raised.
        XAdmin xadmin =
                XAdmin.getInstance();
        if (xadmin == null) {
            return;
        }

        // More than one bean throws. An empty array fails at the index below with
        // ArrayIndexOutOfBoundsException.
        NetworkConfigBean[] configBeans = xadmin.getMachineConfig(false);
        // In Rainbow, we will never have more than one configBeans.
        if (configBeans.length > 1) {
            throw new VroomException("Unable to build Hosts Configuration, too "
                    + "many configBeans.");
        }
        NetworkConfigBean configBean = configBeans[0];

        // Save all IP Address information into the /etc/conf.d/net
        saveIpAddresses(configBean);

        // Save all Host information into /etc/hosts.
        saveHostsInfo(configBean);

        // Save the HostName into /etc/conf.d/hostname.
        saveHostName(configBean);

        // Save the NTP configuration
        NTPConfigBean ntpConfig = xadmin.getNTPConfig();
        // This check comes after the net, hosts and hostname files are already written, so a
        // missing bean leaves those files updated.
        if (ntpConfig == null) {
            throw new VroomException("Unable to build ntp configuration. Bean "
                    + "not present.");
        }

        // Save all ntpConfig into /etc/ntp.conf and /etc/conf.d/ntp-client.
        saveNtpConfig(ntpConfig);
    }

    /**
     * This method builds our HostName information, and then writes that
     * information out to /etc/conf.d/hostname. As an example, for HostName
     * string "wall-host" our output to this file would be:
     *
     * <pre>
     *              HOSTNAME=&quot;wall-host&quot;
     * </pre>
     *
     * @param configBean
     *      The <CODE>NetworkConfigBean</CODE> being analyzed for Host
     *      Name.
     *
     * @throws IOException in the event of any file problems writing the file.
     */
    private void saveHostName(NetworkConfigBean configBean) throws IOException {
        String hostNameInfo = buildHostNameString(configBean);

        // Debug out our entire hostname configuration string.
        log.debug("Writting configuration into /etc/conf.d/hostname.\n"
                + hostNameInfo);
        File file = new File(HOSTNAME_CONFIG_FILE);
        try {
            // FileWriter truncates the file, so the old hostname is replaced entirely.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(hostNameInfo);
            out.close();
        }
        catch (IOException e) {
            log.error("Error while writing hostname configuration to disk.");
            // Rethrown after logging so that saveConfigToHW stops before writing the later files.
            throw e;
        }

    }

    /**
     * This method internally builds the hostname information string, which is
     * comprised of the system name of the configBean. Loose
     * example:
     *
     * <pre>
     * HOSTNAME=&quot;wall-host&quot;
     * </pre>
     *
     * @param configBean
     *      A <CODE>NetworkConfigBean</CODE> object
     *
     * @return The HostName information, already parsed to a <CODE>String
     *         </CODE>.
     */
    private String buildHostNameString(NetworkConfigBean configBean) {
        String hostName = configBean.getSystemName();
        // For system name wall-host this gives HOSTNAME="wall-host" followed by a newline.
        String s = "HOSTNAME=\"" + hostName + "\"\n";
        return s;
    }

    /**
     * This method builds our Host information, and then writes that
     * information out to /etc/hosts. As an example, for HostName of "wall-host"
     * and IP of 203.0.113.20 our output to this file would start with:
     *
     * <pre>
     *              # IPv4 and IPv6 localhost aliases
     *              127.0.0.1       localhost
     *              ::1             localhost
     *
     *              203.0.113.20    wall-host
     *              203.0.113.20    networkAdapterSlot4
     * </pre>
     *
     * @param configBean
     *            The <CODE>NetworkConfigBean</CODE> being analyzed for Host
     *            Information
     *
     * @throws VroomException if any errors occur.
     * @throws IOException in the event of any file problems writing the file.
     */
    private void saveHostsInfo(NetworkConfigBean configBean)
            throws VroomException, IOException {
        String hostsInfo = buildHostsString(configBean);

        // Debug out our entire hosts configuration string.
        log.debug("Writting configuration into /etc/hosts.\n" + hostsInfo);
        File file = new File(HOSTS_CONFIG_FILE);
        try {
            // Truncates /etc/hosts, so any entries not built here are lost.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(hostsInfo);
            out.close();
        }
        catch (IOException e) {
            log.error("Error while writing hosts configuration to disk.");
            throw e;
        }

    }

    /**
     * This method internally builds the hosts information String, which is
     * comprised of the System Address/Name acquired from the configBean,
     * followed by one slot entry per network interface. Loose
     * example:
     *
     * <pre>
     * # IPv4 and IPv6 localhost aliases
     * 127.0.0.1       localhost
     * ::1             localhost
     * 
     * 203.0.113.20    wall-host
     * 203.0.113.20    networkAdapterSlot4
     * </pre>
     *
     * @param configBean
     *      A <CODE>NetworkConfigBean</CODE> object
     *
     * @throws VroomException if any errors occur.
     *
     * @return The hosts information, already parsed to a <CODE>String</CODE>.
     */
    private String buildHostsString(NetworkConfigBean configBean)
            throws VroomException {
        // A fixed localhost header comes first, then the system name line.
        String s = "# IPv4 and IPv6 localhost aliases\n";
        s += "127.0.0.1\tlocalhost\n";
        s += "::1\t\tlocalhost\n";
        s += "\n";
        s += configBean.getSystemAddress().getIpAddress() + "\t"
                + configBean.getSystemName() + "\n";
        // The system address is always listed a second time as slot 4.
        s += configBean.getSystemAddress().getIpAddress() + "\t"
                + NETWORK_SLOT_HOST_PREFIX + "4\n";
        // The interface at array index i gets slot i+5. With the default prefix, two interfaces
        // produce networkAdapterSlot5 and networkAdapterSlot6.
        for (int i = 0; i < configBean.getInetInterfaceConfigs().length; i++) {
            InetInterfaceConfigBean intf =
                    configBean.getInetInterfaceConfigs()[i];
            s += intf.getIpAddress() + "\t" + NETWORK_SLOT_HOST_PREFIX + (i + 5)
                    + "\n";
        }
        return s;
    }

    /**
     * This method builds our Network IP configuration information, and then
     * writes that information out to /etc/conf.d/net.
     *
     * @param configBean
     *            The <CODE>NetworkConfigBean</CODE> being analyzed for
     *            parsing.
     *
     * @throws VroomException if any errors occur.
     * @throws IOException in the event that the file cannot be written.
     */
    private void saveIpAddresses(NetworkConfigBean configBean)
            throws VroomException, IOException {
        String ipConfiguration = "";
        ipConfiguration += buildIpConfiguration(configBean);


        // The preup hook is placed after the variables, and its code reads them at interface
        // start-up.
        ipConfiguration += "\n" + PREUP_FUNCTION;

        // Debug out our entire network configuration string.
        log.debug("Writting configuration into /etc/conf.d/net.\n"
                + ipConfiguration);
        File file = new File(NETWORK_CONFIG_FILE);
        try {
            // The whole file is replaced, including any variables not built here.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(ipConfiguration);
            out.close();
        }
        catch (IOException e) {
            log.error("Error while writing network configuration to disk.");
            throw e;
        }
    }

    /**
     * This method builds the IP configuration information.
     *
     * @param configBean
     *      A <CODE>NetworkConfigBean</CODE> object
     *
     * @return The IP configuration information.
     *
     * @throws VroomException if any errors occur.
     */
    private String buildIpConfiguration(NetworkConfigBean configBean)
            throws VroomException {
        // The system address is written as eth0, and interface i becomes eth(i+1). These are the
        // keys getInterfaceActive reads back.
        InetInterfaceConfigBean eth0 = configBean.getSystemAddress();
        String s = "";

        s += "config_eth0=(\"";
        s += eth0.getIpAddress();
        s += " netmask ";
        s += eth0.getNetworkMask();
        s += "\")\n";
        IPv4Address gateway = eth0.getGatewayAddress();
        // For eth0 a route is written whenever a gateway exists, whereas the interfaces below also
        // skip 0.0.0.0.
        if (gateway != null) {
            s += "routes_eth0=(\"default via ";
            s += gateway;
            s += "\")\n";
        }

        // eth0 gets no active_ line, so the preup hook never holds it down and
        // getInterfaceActive("0") falls back to true.
        s += "linkmode_eth0=\"" + eth0.getConfiguredLinkMode().getId() + "\"\n";

        for (int i = 0; i < configBean.getInetInterfaceConfigs().length; i++) {
            InetInterfaceConfigBean intf =
                    configBean.getInetInterfaceConfigs()[i];
            int linuxInterfaceNumber = i + 1;
            s += "active_eth" + linuxInterfaceNumber;
            s += "=\"" + intf.isActive() + "\"\n";

            s += "config_eth" + linuxInterfaceNumber;
            s += "=(\"";
            s += intf.getIpAddress();
            s += " netmask ";
            s += intf.getNetworkMask();
            s += "\")\n";
            gateway = intf.getGatewayAddress();

            if (gateway != null && !gateway.getIPString().equals("0.0.0.0")) {
                s += "routes_eth" + linuxInterfaceNumber;
                s += "=(\"default via ";
                s += gateway;
                s += "\")\n";
            }

            s += "linkmode_eth" + linuxInterfaceNumber + "=\""
                    + intf.getConfiguredLinkMode().getId() + "\"\n";
        }
        return s;
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldLinkModeBeAvailable(
            InetInterfaceLinkMode linkMode) {
        // A null mode is never available.
        if (linkMode == null) {
            return false;
        }

        for (InetInterfaceLinkMode supportedLinkMode : availableLinkModes) {
            if (linkMode.equals(supportedLinkMode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the last linkmode configured for the specified interfaceNumber
     * by looking into the configuration bundle.
     *
     * @param interfaceNumber the interface number, "0" for the system address
     *
     * @return the last linkmode configured for the specified interfaceNumber
     */
    @Override
    protected InetInterfaceLinkMode getLastConfiguredLinkMode(
            String interfaceNumber) {
        // The bundle name comes from a system property and defaults to kxsystem. A missing bundle
        // raises MissingResourceException from getBundle, outside the try blocks, so it reaches
        // the caller.
        String linkMode;
        ResourceBundle resources =
                ResourceBundle.getBundle(System.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_BUNDLE", "kxsystem"));
        
        // "0" selects the system address key IPAddress.linkmode. Any other number is mapped to a
        // slot name and looked up as Linkmode.slot.<name>.
        if (interfaceNumber.equals("0")) {
            try {
                linkMode = resources.getString("IPAddress.linkmode");
            }
            catch (MissingResourceException e) {
                // A missing key falls back to auto-negotiation.
                linkMode = "autoNegotiate";
            }
        }
        else {
            try {
                // Only MissingResourceException is caught here, so any exception from parsing the
                // number reaches the caller.
                RainbowSlotInterfaceLookup lookup = RainbowSlotInterfaceLookup.parseInterfaceNumber(interfaceNumber);
                linkMode = resources.getString("Linkmode.slot." + lookup.getSlotName());
            }
            catch (MissingResourceException e) {
                linkMode = "autoNegotiate";
            }
        }
        return EthtoolUtil.getInetInterfaceLinkMode(linkMode);
    }

    /**
     * Reads active_ethN from the cached net file. A missing key, and any failure to load the file,
     * both give true.
     */
    public boolean getInterfaceActive(String interfaceNumber) {

        // Assume interfaces are active by default.
        final boolean defaultActive = true;

        try {
            String active = getNetworkProperties().getProperty("active_eth" + interfaceNumber, "true");
            // Properties keeps the quotes written by buildIpConfiguration, so a stored "false" is
            // stripped of them here. parseBoolean then returns true only for "true" in any case,
            // and false for anything else.
            active = active.replaceAll("\"","");
            return Boolean.parseBoolean(active);
        }
        catch (Exception e) {
            return defaultActive;
        }

    }

    /**
     * @return the <CODE>Properties</CODE> instance settings of
     *         currently loaded Network configuration properties.
     *         Note: Properties will be cached on loading for later use
     *         (Calling this method more than
     *         once will NOT refresh the loaded properties).
     *
     * @throws FileNotFoundException  When file /etc/conf.d/net
     *         cannot be opened.
     * @throws IOException            When reading the properties file fails.
     */
    private Properties getNetworkProperties() throws FileNotFoundException,
            IOException {
        // The cache is static and loaded only while empty. Values written later by saveIpAddresses
        // are not seen, and a file that loads with no entries is read again on every call.
        if (networkPropertiesCache.isEmpty()) {
            try {
                FileInputStream inputStream =
                        new FileInputStream(new File(NETWORK_CONFIG_FILE));
                networkPropertiesCache.load(inputStream);

            }
            catch (FileNotFoundException e) {
                log.error("getNetworkProperties - Couldn't open file: "
                        + NETWORK_CONFIG_FILE
                        + " to load settings.", e);
                // Cleared so that a partial load is not kept and the next call retries.
                networkPropertiesCache.clear();
                throw e;
            }
            catch (IOException e) {
                log.error("getNetworkProperties - IOException while loading "
                                + "properties from: " + NETWORK_CONFIG_FILE,
                        e);
                networkPropertiesCache.clear();
                throw e;
            }
        }
        return networkPropertiesCache;
    }

    /**
     * This method builds our NTP configuration information, and then
     * writes it out to /etc/ntp.conf and /etc/conf.d/ntp-client.
     *
     * @param config
     *            The <CODE>NTPConfigBean</CODE> being analyzed for
     *            parsing.
     *
     * @throws IOException in the event that a file cannot be written.
     */
    private void saveNtpConfig(NTPConfigBean config)
            throws IOException {
        String ntpConfiguration = "";
        ntpConfiguration += buildNtpConfiguration(config);

        // Debug out our entire ntp configuration string.
        log.debug("Writting ntp configuration into /etc/ntp.conf.\n"
                + ntpConfiguration);
        // ntp.conf is written first. If it fails, the ntp-client file is not written.
        File file = new File(NTP_CONFIG_FILE);
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(ntpConfiguration);
            out.close();
        }
        catch (IOException e) {
            log.error("Error while writing ntp configuration to disk.");
            throw e;
        }

        // Now we have to write out the ntp-client configuration.

        String ntpClientConfiguration = "";
        ntpClientConfiguration += buildNtpClientConfiguration(config);

        // Debug out our entire ntp-client configuration string.
        log.debug("Writting ntp-client configuration into "
                + "/etc/conf.d/ntp-client.\n" + ntpClientConfiguration);
        file = new File(NTP_CLIENT_CONFIG_FILE);
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(ntpClientConfiguration);
            out.close();
        }
        catch (IOException e) {
            log.error("Error while writing ntp-client configuration to disk.");
            throw e;
        }
    }

    /**
     * This method builds the NTP configuration.
     *
     * @param config
     *            The <CODE>NTPConfigBean</CODE> being analyzed for parsing.
     *
     * @return The NTP configuration String.
     */
    private String buildNtpConfiguration(NTPConfigBean config) {

        String ntpConfig = "";
        // This should always be set.
        ntpConfig += "tinker panic 0\n";

        // This should always be set.
        ntpConfig += "restrict default nomodify notrap noquery\n";

        // This should always be set.
        ntpConfig += "restrict 127.0.0.1\n";

        if (config.isSynchronizationEnabled()) {
            // The preferred upstream server line appears only when synchronization is enabled.
            ntpConfig += "server " + config.getNtpServerIP() + " prefer\n";
        }

        // This is the local clock section, it should always be set.
        ntpConfig += "server 127.127.1.0 iburst burst minpoll 2 maxpoll "
                + "4\n";

        // This should always be set.
        ntpConfig += "fudge  127.127.1.0 stratum 10\n";

        // This should always be set.
        ntpConfig += "driftfile /var/lib/ntp/ntp.drift\n";

        return ntpConfig;

    }

    /**
     * This method builds the NTP Client configuration.
     *
     * @param config
     *          The <CODE>NTPConfigBean</CODE> being analyzed for parsing.
     *
     * @return The NTP Client configuration file String.
     */
    private String buildNtpClientConfiguration(NTPConfigBean config) {

        String ntpClientConfig = "";
        ntpClientConfig += "NTPCLIENT_CMD=\"ntpdate\"\n";

        // The options line continues on the next line ("\\\n").
        ntpClientConfig += "NTPCLIENT_OPTS=\"-s -b -u \\\n";

        // If we have a synchronization server set, send it here as well.
        if (config.isSynchronizationEnabled()) {
            // The server IP is written as is; its format is not checked here.
            ntpClientConfig += config.getNtpServerIP();
        }
        else { // If we don't have a server, make this also point to
            // localhost.
            ntpClientConfig += "127.0.0.1";
        }
        // This is simply the closure quote to the line above.
        ntpClientConfig += "\"\n";

        return ntpClientConfig;
    }

}
