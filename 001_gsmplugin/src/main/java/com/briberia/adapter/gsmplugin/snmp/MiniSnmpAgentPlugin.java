/*
 * Connects the alarm server to an SNMP agent MBean. It reads a trap configuration from the
 * persisted XML, activates the configured alarms with the server and registers each alarm with the
 * agent under the trap number. For every dispatched alarm it updates the agent's entry, and it
 * sends a trap when the state change matches the configured previous and next states. init must
 * run before destroy, setConfiguration or dispatchAlarm, because it stores the server reference
 * they call through. Only the first destination of a multi-destination configuration stays in this
 * instance; each further destination gets a new plug-in instance, configured through the server.
 * The agent proxy is looked up over JMX on the local port and cached in a static field shared by
 * all instances.
 */
package com.briberia.adapter.gsmplugin.snmp;

import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.PluginDescriptor;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Node;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Alarm consumer plug-in that links iControl alarms to SNMP notifications
 * through the MiniSnmpAgent MBean.
 */
public class MiniSnmpAgentPlugin implements AlarmConsumerPlugin
{
    /**
     * Object name of the agent MBean, formed from the package name of MiniSnmpAgent plus the name
     * key; getSNMPAgent builds its proxy from this name.
     */
    public static final String MBEAN_NAME = MBeanUtils.getPackageName(MiniSnmpAgent.class)
                                            + ":name=MiniSnmpAgent";

    public static final String PROPERTY_TRAP_PORT = "com.briberia.icontrol.snmptrap.port";

    public final static String LABEL_TEXT = "Mini SNMP Agent plugin";

    /**
     * Key passed with each extra destination that init hands to a new instance; setConfiguration
     * ignores the key it receives.
     */
    private static final String KEY_CONVERSION = "single-target conversion";

    private static final Logger log = Logger.getLogger(MiniSnmpAgentPlugin.class);

    /**
     * Active configuration of this instance. It stays null until init finds at least one
     * destination or setConfiguration accepts one, and destroy checks it for null before undoing
     * anything.
     */
    private MiniSnmpAgentPluginUIFactory.Config config = null;

    private GSMServer gsm = null;

    /**
     * Formed once in the constructor; stays null if the URL could not be built.
     */
    private JMXServiceURL url = null;

    /**
     * Static, so one cached proxy serves every plug-in instance in the JVM; getSNMPAgent fills it
     * on the first successful lookup and clears it when the selection property is not true.
     */
    private static MiniSnmpAgentMBean miniSnmpAgent = null;

    public MiniSnmpAgentPlugin()
    {
        // get the port number to connect to the MiniSnmpAgent MBean
        String jmxport = System.getProperty("com.sun.management.jmxremote.port");

        try
        {
            url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxport + "/jmxrmi");
            log.warn("using jmx port " + jmxport);
        }
        catch (MalformedURLException ex)
        {
            // A malformed URL is only logged, so url stays null and later lookups use it as it is.
            log.error(ex);
        }
    }

    /**
	 * @param persistentData
	 * @param _gsm
	 * @return boolean
	 * @see com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin#init(org.xmldb.api.modules.XMLResource,
	 *      com.briberia.icontrol.gsm.server.core.GSMServer)
	 */
    public boolean init(XMLResource persistentData, GSMServer _gsm)
    {
        // Returns true only when the stored data held at least one destination and the first one
        // became the active configuration. Null data, empty content, zero destinations or an
        // XML:DB or XPath error all return false.
        if (log.isInfoEnabled()) log.info("init - data: " + persistentData);
        boolean updated = false;
        // Stored first because activation here and every later callback call through this
        // reference.
        gsm = _gsm;
        if (persistentData != null)
        {
            try
            {
                // read config
                if (persistentData.getContent() != null)
                {
                    // One Config per destination in the data; all of them share the same trap
                    // number, alarm URIs and state lists.
                    MiniSnmpAgentPluginUIFactory.Config[] cfgArray = readConfig(persistentData);
                    String className = getClass().getName();
                    if (log.isInfoEnabled()) log.info("init - number of targets: " + cfgArray.length);

                    // start with first target
                    if (cfgArray.length > 0)
                    {
                        // The first destination becomes this instance's config, and the data is
                        // rewritten at once, so it now holds only that one destination.
                        config = cfgArray[0];
                        save(persistentData);
                        // Alarms are activated before they are registered with the agent.
                        gsm.activateAlarms(this, config.alarms, null);
                        if (config.alarms != null)
                        {
                            for (int i = 0; i < config.alarms.length; i++)
                            {
                                AlarmDescriptor desc = config.alarms[i];
                                // addEntry skips a null descriptor or trap number and does nothing
                                // when no agent proxy is available, so activation with the server
                                // still stands in those cases.
                                addEntry(config.trapNumber, desc);
                            }
                        }
                        updated = true;
                    }
                    // convert additional targets to single-target plug-ins
                    for (int i = 1; i < cfgArray.length; i++)
                    {
                        // Each remaining destination, for example the second and third of three,
                        // gets a new plug-in instance labelled with its host, and its Config
                        // reaches that instance's setConfiguration through the server.
                        MiniSnmpAgentPluginUIFactory.Config cfg = cfgArray[i];
                        String description = LABEL_TEXT + " - " + cfg.host;
                        if (log.isInfoEnabled()) log.info("init - " + i + ": save as single-target: " + description);
                        PluginDescriptor pd = new PluginDescriptor(className, description);
                        PluginHandle handle = gsm.instantiatePlugin(pd);
                        try
                        {
                            gsm.setPluginConfiguration(handle, KEY_CONVERSION, cfg);
                        }
                        catch (RemoteException x)
                        {
                            // A failed remote call is only logged, and the loop goes on to the
                            // next destination.
                            log.error("init - config failed for " + description, x);
                        }
                    }
                }
            }
            catch (XMLDBException xcpt)
            {
                // Errors reading the resource or evaluating XPath are logged, and init returns
                // false.
                log.error("init", xcpt);
            }
            catch (TransformerException xcpt)
            {
                log.error("init", xcpt);
            }
        }

        return updated;
    }

    /**
     * Parses the traps document into one Config per trapAddress element. The i-th trapVersion is
     * paired with the i-th trapAddress, using i + 1 because XPath positions start at 1, and the
     * single trapNumber applies to all of them; two trapAddress elements give two Configs that
     * differ only in host and version.
     */
    private static MiniSnmpAgentPluginUIFactory.Config[] readConfig(XMLResource persistentData)
            throws XMLDBException, TransformerException
    {
        if (log.isInfoEnabled()) log.info("readConfig - data content: " + persistentData.getContent());

        Node node = persistentData.getContentAsDOM();
        // Zero trapAddress elements give an empty array, which init treats as nothing to load.
        int count = Integer.parseInt(XPathAPI.eval(node, "count(/traps/trapAddress)").toString());
        MiniSnmpAgentPluginUIFactory.Config[] result = new MiniSnmpAgentPluginUIFactory.Config[count];
        // Only the first trapNumber element is read; its text must be an integer, or the Integer
        // constructor throws NumberFormatException.
        Integer trapNumberValue = new Integer(XPathAPI.eval(node, "/traps/trapNumber").toString());

        if (log.isInfoEnabled()) log.info("readConfig - trapNumber = " + trapNumberValue);

        for (int i = 0; i < count; i++)
        {
            MiniSnmpAgentPluginUIFactory.Config conf = new MiniSnmpAgentPluginUIFactory.Config();
            conf.trapNumber = trapNumberValue;
            String ipAddress = XPathAPI.eval(node, "/traps/trapAddress[" + (i + 1) + "]").toString();
            String version = XPathAPI.eval(node, "/traps/trapVersion[" + (i + 1) + "]").toString();
            conf.host = ipAddress;
            conf.version = version;
            if (log.isInfoEnabled())
                log.info("                         destination = " + ipAddress + " version = " + version);
            // Alarms and states are read from the whole document on each pass, so every
            // destination gets its own Vectors holding equal values.
            readSubConfig(conf, node);
            result[i] = conf;
        }
        return result;
    }

    /**
     * Fills alarms, previousState and nextState from the repeated alarm, previousState and
     * nextState elements. No alarm elements leave alarms null, whereas missing state elements give
     * empty Vectors.
     */
    private static void readSubConfig(MiniSnmpAgentPluginUIFactory.Config config, Node node)
            throws TransformerException
    {

        // alarms
        int count = Integer.parseInt(XPathAPI.eval(node, "count(/traps/alarm)").toString());
        if (count > 0)
        {
            Vector<AlarmDescriptor> alarms = new Vector<AlarmDescriptor>();
            for (int i = 0; i < count; i++)
            {
                String alarmURI = XPathAPI.eval(node, "/traps/alarm[" + (i + 1) + "]").toString();
                try
                {
                    // An unparsable URI is logged and left out rather than aborting the read.
                    alarms.add(new AlarmDescriptorImpl(alarmURI));
                }
                catch (URISyntaxException e)
                {
                    log.error("init - Invalid URI in database [" + alarmURI + "]", e);
                }
                if (log.isInfoEnabled()) log.info("                         alarm = " + alarmURI);
            }
            // If every URI failed to parse, this gives an empty array rather than null.
            config.alarms = alarms.toArray(new AlarmDescriptor[alarms.size()]);
        }
        else
        {
            config.alarms = null;
        }

        // previous and next states
        count = Integer.parseInt(XPathAPI.eval(node, "count(/traps/previousState)").toString());
        config.previousState = new Vector();
        for (int i = 0; i < count; i++)
        {
            // Each state must be integer text; dispatchAlarm later matches these Integers by
            // equality against the states of incoming signals.
            Integer prevState = new Integer(XPathAPI.eval(node, "/traps/previousState[" + (i + 1) + "]")
                    .toString());
            config.previousState.add(prevState);
            if (log.isInfoEnabled()) log.info("                         previous state = " + prevState);
        }
        count = Integer.parseInt(XPathAPI.eval(node, "count(/traps/nextState)").toString());
        config.nextState = new Vector();
        for (int i = 0; i < count; i++)
        {
            Integer nextState = new Integer(XPathAPI.eval(node, "/traps/nextState[" + (i + 1) + "]")
                    .toString());
            config.nextState.add(nextState);
            if (log.isInfoEnabled()) log.info("                         next state = " + nextState);
        }
    }

    /**
	 * @param toolkit
	 * @param role
	 * @param pluginHandle
	 * @return Object
	 * @see com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin#getUIFactory(java.lang.String,
	 *      java.lang.String, com.briberia.icontrol.gsm.common.PluginHandle)
	 */
    public Object getUIFactory(String toolkit, String role, PluginHandle pluginHandle)
    {
        // Only Swing dialogs are offered; any other toolkit name, null included, gives a null
        // factory.
        if (!"javax.swing".equals(toolkit))
        {
            log.warn("getUIFactory - currently only supports 'javax.swing' toolkit, not '" + toolkit + '\'');
            return null;
        }

        // Each call creates a new factory bound to the given handle; the role argument is not
        // used.
        return new MiniSnmpAgentPluginUIFactory(pluginHandle);

    }

    public void destroy(XMLResource persistentData)
    {
        if (config != null)
        {
            // Deactivates this instance's alarms and removes the agent entry for its trap number;
            // with no config nothing was activated, so nothing is undone.
            gsm.deactivateAlarms(this, config.alarms);
            removeEntry(config.trapNumber);
        }
    }

    /**
	 * @param key
	 * @return Object
	 * @see com.briberia.icontrol.gsm.server.core.AlarmConsumerPlugin#getConfiguration(java.lang.Object)
	 */
    public Object getConfiguration(Object key)
    {
        // The key is ignored; the same Config object is returned, or null before any
        // configuration.
        return config;
    }

    /**
     * Applies a new Config. With a previous config and an unchanged trap number, only the
     * differences between the alarm sets are deactivated and activated. Otherwise every alarm in
     * the new config is activated and registered. A save is requested in both cases, and a
     * non-Config value is logged and rejected.
     */
    public void setConfiguration(Object key, Object configuration)
    {
        if (configuration != null)
        {
            // set configuration and activate alarms
            if (!(configuration instanceof MiniSnmpAgentPluginUIFactory.Config))
            {
                log.error("setConfiguration - wrong config type");
                return;
            }

            // Stays null when there is no previous config, which sends control to the full
            // activation branch below.
            AlarmConfigurationChange change = null;
            if (config != null)
            {
                change = new AlarmConfigurationChange(config.alarms,
                        ((MiniSnmpAgentPluginUIFactory.Config) configuration).alarms);
                // Alarms present only in the old set are deactivated with the server before the
                // config is replaced.
                if (change.canDeactivate())
                {
                    AlarmDescriptor[] descs = change.getAlarmsToRemove();
                    gsm.deactivateAlarms(this, descs);
                }
                // A changed trap number removes the agent entries registered under the old number;
                // all alarms are then registered again under the new one.
                if (((MiniSnmpAgentPluginUIFactory.Config) configuration).trapNumber.compareTo(config.trapNumber) != 0)
                {
                    removeEntry(config.trapNumber);
                    change = null;
                }
            }

            config = (MiniSnmpAgentPluginUIFactory.Config) configuration;

            if (change != null)
            {
                // Only alarms new in this config are activated and registered under the unchanged
                // trap number; alarms kept from before are left as they are.
                if (change.canActivate())
                {
                    AlarmDescriptor[] descs = change.getAlarmsToAdd();
                    gsm.activateAlarms(this, descs, null);
                    if (descs != null)
                    {
                        for (int i = 0; i < descs.length; i++)
                        {
                            addEntry(config.trapNumber, descs[i]);
                        }
                    }
                }
            }
            else
            {
                // This is the first configuration for this instance (or a new trap number), so every
                // alarm in it is activated and registered.
                gsm.activateAlarms(this, config.alarms, null);
                if (config.alarms != null)
                {
                    for (int i = 0; i < config.alarms.length; i++)
                    {
                        addEntry(config.trapNumber, config.alarms[i]);
                    }
                }
            }

            // Requested after every accepted configuration, whether it was applied in part or in
            // full.
            gsm.requestSave(this);
        }
        else
        {
            log.error("setConfiguration - called with NULL configuration");
        }
    }

    @Override
    public String toString()
    {
        // For example, host trapsink gives "Mini SNMP Agent plugin (trapsink)"; with no config or
        // no host the label alone is returned.
        String text = LABEL_TEXT;
        if (config != null && config.host != null)
        {
            text += " (" + config.host + ')';
        }
        return text;
    }

    /**
	 * See {@link AlarmConsumerPlugin#alarmsAdded(AlarmDescriptor[])}.
	 * 
	 * @param alarms
	 *            array of alarms descriptors
	 */
    public void alarmsAdded(AlarmDescriptor[] alarms)
    {
    }

    /**
	 * See {@link AlarmConsumerPlugin#alarmsRemoved(AlarmDescriptor[])}.
	 * 
	 * @param alarms
	 *            array of alarms descriptors
	 */
    public void alarmsRemoved(AlarmDescriptor[] alarms)
    {
    }

    /**
	 * See {@link AlarmConsumerPlugin#dispatchAlarms(Alarm[])}.
	 * 
	 * @param alarms
	 *            array of alarm signals
	 */
    public void dispatchAlarms(Alarm[] alarms)
    {
        // Signals are handled one at a time, in array order.
        for (int i = 0; i < alarms.length; i++)
            dispatchAlarm(alarms[i]);
    }

    /**
	 * See {@link AlarmConsumerPlugin#dispatchAlarm(Alarm)}.
	 * 
	 * @param signal
	 *            alarm signal
	 */
    public void dispatchAlarm(Alarm signal)
    {
        // Every signal refreshes the agent's entry for its alarm with the new state. A trap is
        // sent only when the old state is in previousState and the new state is in nextState: with
        // previousState [10] and nextState [40], a change from 10 to 40 sends a trap, but a change
        // from 20 to 40 does not.
        int oldState = signal.getPreviousState();
        int newState = signal.getState();
        AlarmDescriptor desc = signal.getDescriptor();
        // Null when the selection property is not true or the JMX lookup fails; both agent calls
        // are then skipped.
        MiniSnmpAgentMBean sagent = getSNMPAgent();

        if (sagent != null)
        {
            sagent.updateAlarmEntry(config.trapNumber, desc.getURI().toString(),
                    desc.getFriendlyName(null), new Integer(signal.getState()));
        }

        if (config.previousState.contains(new Integer(oldState))
                && config.nextState.contains(new Integer(newState)))
        {
            boolean occurred = false;
            if (sagent != null)
            {
                occurred = sagent.sendTrap(config.host, config.version, config.trapNumber,
                        desc.getURI().toString(), desc.getFriendlyName(null));
            }
            // An action event is recorded on the server only when the agent reports that the trap
            // was sent.
            if (occurred) gsm.addActionEvent(signal, URI.create("snmp://event"), "SNMP Trap Event",
                    "An SNMP Trap action has been triggered");
        }
    }

    /**
     * Writes the active config as a traps document in the layout readConfig parses: alarm URIs,
     * state lists, the trap number and exactly one trapAddress and trapVersion pair. Needs config
     * to be set; null data is only logged.
     */
    public void save(XMLResource persistentData)
    {
        if (persistentData != null)
        {
            StringBuffer xmlstr = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><traps>");
            if (log.isInfoEnabled()) log.info("save - saving config: ");
            if (config.alarms != null)
            {
                for (int i = 0; i < config.alarms.length; i++)
                {
                    xmlstr.append("<alarm>").append(config.alarms[i].getURI()).append("</alarm>");
                    if (log.isInfoEnabled()) log.info("                                alarm = "
                                                      + config.alarms[i].getURI());
                }
            }
            for (int i = 0; i < config.previousState.size(); i++)
            {
                xmlstr.append("<previousState>").append(config.previousState.get(i)).append("</previousState>");
                if (log.isInfoEnabled()) log.info("                                previous state = "
                                                  + config.previousState.get(i));
            }
            for (int i = 0; i < config.nextState.size(); i++)
            {
                xmlstr.append("<nextState>").append(config.nextState.get(i)).append("</nextState>");
                if (log.isInfoEnabled()) log.info("                                next state = "
                                                  + config.nextState.get(i));
            }
            xmlstr.append("<trapNumber>").append(config.trapNumber).append("</trapNumber>");
            if (log.isInfoEnabled()) log.info("                                trap number = "
                                              + config.trapNumber);
            String ip = config.host;
            String ver = config.version;
            // Host and version come from free-text dialog input, so they are escaped before being
            // placed in the element text.
            xmlstr.append("<trapAddress>").append(escapeXml(ip)).append("</trapAddress>");
            xmlstr.append("<trapVersion>").append(escapeXml(ver)).append("</trapVersion>");
            if (log.isInfoEnabled()) log.info("                                destination = " + ip
                                              + " version = " + ver);
            xmlstr.append("</traps>");
            try
            {
                // Replaces the whole content of the resource; a failure is only logged.
                persistentData.setContent(xmlstr.toString());
            }
            catch (XMLDBException ex)
            {
                log.error("save", ex);
            }
        }
        else
        {
            log.error("save - called with NULL data");
        }
    }

    /**
     * Escapes XML special characters in user-entered text; null stays null.
     */
    private static String escapeXml(String text)
    {
        if (text == null) return null;
        // Example: a&b<c becomes a&amp;b&lt;c.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Registers one alarm with the agent under the trap number, using the fixed state value -4. A
     * null descriptor or trap number is logged and skipped.
     */
    private void addEntry(Integer trapNumber, AlarmDescriptor desc)
    {
        if (desc == null)
        {
            log.warn("Descriptor is NULL!");
            return;
        }
        if (trapNumber == null)
        {
            log.warn("trapNumber is NULL!");
            return;
        }

        MiniSnmpAgentMBean sagent = getSNMPAgent();
        if (sagent != null)
        {
            sagent.updateAlarmEntry(trapNumber, desc.getURI().toString(), desc.getFriendlyName(null),
                    new Integer(-4));
        }
    }

    /**
     * Asks the agent to remove what it holds under the trap number; nothing happens for a null
     * number or when no proxy is available.
     */
    private void removeEntry(Integer trapNumber)
    {
        if (trapNumber == null)
        {
            log.warn("Descriptor is NULL!");
            return;
        }
        MiniSnmpAgentMBean sagent = getSNMPAgent();
        if (sagent != null)
        {
            sagent.removeAlarmEntry(trapNumber);
        }
    }

    /**
	 * Get a proxy for the MiniSnmpAgent MBean.
	 * 
	 * @return the proxy instance
	 */
    private synchronized MiniSnmpAgentMBean getSNMPAgent()
    {
        // Returns the cached proxy when there is one; otherwise it connects to the JMX URL and
        // builds a proxy, caching it only on success. The connector stays open for the proxy to
        // use and is closed only in the IOException path.
        MiniSnmpAgentMBean sagent = null;

        // We only try to get the proxy if at least one valid server was
        // selected thru the adapter UI before saving the current configuration.
        String prop = System.getProperty("com.briberia.adapter.gsm.selected", "false");
        // Any value other than exactly true, including the default false, disables the agent and
        // clears the cache.
        if (prop.compareTo("true") == 0)
        {
            if (miniSnmpAgent == null)
            {
                JMXConnector jmxc = null;
                try
                {
                    jmxc = JMXConnectorFactory.connect(url, null);
                    MBeanServerConnection server = jmxc.getMBeanServerConnection();
                    try
                    {
                        ObjectName objName = new ObjectName(MBEAN_NAME);
                        sagent = (MiniSnmpAgentMBean) MBeanServerInvocationHandler.newProxyInstance(
                                server, objName, MiniSnmpAgentMBean.class, true);
                        miniSnmpAgent = sagent;
                    }
                    catch (MalformedObjectNameException e)
                    {
                        log.error(e);
                    }
                }
                catch (IOException e)
                {
                    // A failure leaves the cache empty, so the next call tries to connect again.
                    log.warn("Cannot get MiniSnmpAgent proxy for URL " + url.toString());
                    try
                    {
                        if (jmxc != null) jmxc.close();
                    }
                    catch (IOException e1)
                    {
                    }
                }
            }
            else
            {
                sagent = miniSnmpAgent;
            }
        }
        else
        {
            // Cached proxy must be released if any server was deselected because
            // it may become invalid at that moment.
            miniSnmpAgent = null;
        }

        return sagent;
    }
}
