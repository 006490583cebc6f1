/*
 * Reads and edits a frame's network settings through an XAdminMBean, which is either a local
 * instance or one reached by a remote connector. Each setter fetches the whole machine config
 * array, edits element 0 and writes the array back; applyChanges or forceApplyChanges then asks
 * the MBean to apply the edits. Every access goes through getXAdminMBean. On the remote path it
 * starts the connector, then waits on the connector's monitor until ConnectorListener.mbeanFound
 * notifies or the timeout expires. Because of that, calling init first is not required, and
 * cleanup aborts the connector.
 */
package com.briberia.adapter.vroom.config;

import com.briberia.adapter.vroom.data.IPv4Address;
import com.briberia.adapter.vroom.data.InetInterfaceConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.server.mbeans.LocalXAdmin;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapters.vroom.config.ConfigurationFacade;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanConnector;
import com.briberia.commons.management.MBeanConnectorListener;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle XAdminMBean distant connection as well as localconnection for the configuration tools.
 * 
 */
public class ConfigurationFacadeImpl implements ConfigurationFacade {

	private static final Log							log						= LogFactory
																						.getLog(ConfigurationFacadeImpl.class);

	/**
	 * Milliseconds the default lookup waits for a connection before getXAdminMBean throws.
	 */
	private static final int							CONNECTION_TIMEOUT		= 5000;

	/**
	 * Exactly one of localXAdmin and xadminConnector is non-null, chosen once in the constructor,
	 * and later methods test which one is set.
	 */
	private final XAdminMBean							localXAdmin;

	private final String								frameIp;

	private final MBeanConnector<XAdminMBean>			xadminConnector;

	/**
	 * Loaded once for the class; if loading throws IOException the error is logged and the table
	 * stays empty, so getOutputCardName falls back to generated names.
	 */
	private static final Properties						cardNames = new Properties();
	static {
		try {
			cardNames.load(ConfigurationFacadeImpl.class.getResourceAsStream("CardName.properties"));
		} catch (IOException e) {
			log.error("Unable to load card names.", e);
		}
	}
	
	public ConfigurationFacadeImpl() {
		this(NativeInfo.getFrameIPAddress());
	}

	public ConfigurationFacadeImpl(String machineIP) {

		frameIp = machineIP;
		
		// The presence of this file selects the in-process LocalXAdmin. Otherwise a connector to
		// the given frame address is built with a listener, so threads waiting for the connection
		// wake up.
		File nomaster = new File("/tmp/nomaster");
		if (nomaster.exists()) {
			localXAdmin = new LocalXAdmin();
			xadminConnector = null;
		} else {
			localXAdmin = null;
			xadminConnector = new MBeanConnector<XAdminMBean>(
					frameIp, "8086", XAdminMBean.MBEAN_NAME, XAdminMBean.class);
	
			// Connection handling
			xadminConnector.addMBeanConnectorListener(new ConnectorListener());
		}
	}

	/**
	 * Called when the component is ready to operate i.e. to connect to remote system if required.
	 */
	public void init() {
		// If using LocalXAdmin, no need to connect
		if (xadminConnector != null)
			xadminConnector.start();
	}

	/**
	 * Called when done with the component, e.g. disconnect of remote system.
	 */
	public void cleanup() {
		// If using LocalXAdmin, there is no connection to abort
		if (xadminConnector != null)
			xadminConnector.abort();
	}

	/** {@inheritDoc} */
	public boolean isReady() {
		// Readiness means an MBean could be obtained, which can block for up to
		// CONNECTION_TIMEOUT; any failure, including a timed-out wait, reads as false.
		try {
			getXAdminMBean();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private XAdminMBean getXAdminMBean() throws Exception {
		return getXAdminMBean(CONNECTION_TIMEOUT);
	}

	/**
	 * @param timeout
	 *            in ms
	 * @throws Exception
	 */
	private XAdminMBean getXAdminMBean(long timeout) throws Exception {

		if (localXAdmin != null) {
			return localXAdmin;
		}

		// Wake up the xadminConnector, just in case
		init();
		// Fast path: when already connected, this returns without waiting.
		XAdminMBean xadmin = xadminConnector.getMBean();
		if (xadmin != null)
			return xadmin;

		// If not connected, wait for the xadminConnector to be connected
		synchronized (xadminConnector) {
			// wait needs the connector's monitor, the same lock mbeanFound takes before notifyAll.
			// The wait can also end by timeout or spuriously, so the MBean is fetched again rather
			// than assumed present.
			xadminConnector.wait(timeout);
		}

		// Retries to get the MBean
		xadmin = xadminConnector.getMBean();

		if (xadmin != null)
			return xadmin;

		// Reached when the connection is still missing after the wait; isReady turns this into
		// false.
		throw new Exception("MBean not available.");
	}

	/**
	 * Handle XAdminMBean connection status.
	 * <p>
	 * When the XAdminMBean is found, threads waiting on xadminConnector are notified that the connection is established.
	 */
	private class ConnectorListener implements MBeanConnectorListener<XAdminMBean> {

		public void mbeanLost() {
			// nothing special needs to be done
		}

		public void mbeanFound(XAdminMBean mbean) {
			synchronized (xadminConnector) {
				// Wakes every thread blocked in getXAdminMBean, not just one.
				xadminConnector.notifyAll();
			}
		}
	}

	/** {@inheritDoc} */
	public String getSystemName() throws Exception {
		// Element 0 of the machine config holds the frame-level settings that all these getters
		// and setters use.
		return getXAdminMBean().getMachineConfig()[0].getSystemName();
	}

	/** {@inheritDoc} */
	public void setSystemName(String systemName) throws Exception {

		// Validation runs before any remote call. The empty check uses the trimmed name, but the
		// length check counts spaces too, so "ABCDEFGHI" (9 chars) is rejected.
		if (systemName.trim().length() == 0) // empty
			throw new Exception("The system name can't be empty.");

		if (systemName.length() > 8) // longer than 8 chars
			throw new Exception("The system name can't be longer than 8 characters.");

		for (char c : systemName.toCharArray()) {
			// Allowed range is 32 to 124 without 123: 'z' (122) passes, while '{' (123), '}' (125)
			// and tab (9) fail.
			if (c < 32 || c > 124 || c == 123) { // valid chars: 32 to 124 except 123 ('{')
				throw new Exception("The system name contains invalid characters: "+c);
			}
		}

		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();
		network[0].setSystemName(systemName);
		// The whole array is written back even though only element 0 was edited.
		getXAdminMBean().setMachineConfig(network);
	}

	/** {@inheritDoc} */
	public boolean isSystemFrameRate50Hz() throws Exception {
		return getXAdminMBean().getMachineConfig()[0].isSystemFrameRate50Hz();
	}

	/** {@inheritDoc} */
	public void setSystemFrameRate50Hz(boolean enabled) throws Exception {
		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();
		network[0].setSystemFrameRate50Hz(enabled);
		getXAdminMBean().setMachineConfig(network);

	}

	/** {@inheritDoc} */
	public String getFrameIpAddress() throws Exception {
		return getXAdminMBean().getMachineConfig()[0].getSystemAddress().getIpAddress().getIPString();
	}

	/** {@inheritDoc} */
	public void setFrameIpAddress(String ip) throws Exception {
		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();

		InetInterfaceConfigBean frameInterface = network[0].getSystemAddress();
		frameInterface.setIpAddress(new IPv4Address(ip));
		getXAdminMBean().setMachineConfig(network);

		// Without output cards, slot 0 gets the same address as the frame.
		if (getOutputCardCount() == 0) {
			setOutputCardIp(0, ip);
		}

	}

	/** {@inheritDoc} */
	public String getNetworkMask() throws Exception {
		return getXAdminMBean().getMachineConfig()[0].getSystemAddress().getNetworkMask().getIPString();
	}

	/** {@inheritDoc} */
	public void setNetworkMask(String mask) throws Exception {
		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();
		InetInterfaceConfigBean frameInterface = network[0].getSystemAddress();
		frameInterface.setNetworkMask(new IPv4Address(mask));
		getXAdminMBean().setMachineConfig(network);
	}

	/** {@inheritDoc} */
	public String getNetworkGateway() throws Exception {
		IPv4Address gatewayAddr = getXAdminMBean().getMachineConfig()[0].getSystemAddress().getGatewayAddress();
		return gatewayAddr == null ? "" : gatewayAddr.getIPString();
	}

	/** {@inheritDoc} */
	public void setNetworkGateway(String gateway) throws Exception {
		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();
		InetInterfaceConfigBean frameInterface = network[0].getSystemAddress();
		// A null or blank gateway is stored as null, which getNetworkGateway reads back as an
		// empty string.
		IPv4Address gatewayAddr = StringUtils.isBlank(gateway) ? null : new IPv4Address(gateway);
		frameInterface.setGatewayAddress(gatewayAddr);
		getXAdminMBean().setMachineConfig(network);
	}

	/** {@inheritDoc} */
	public boolean isUse100MbHalfDuplex() throws Exception {
		return getXAdminMBean().getMachineConfig()[0].isUse100MbHalfDuplex();
	}

	/** {@inheritDoc} */
	public void setUse100MbHalfDuplex(boolean enabled) throws Exception {
		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();
		network[0].setUse100MbHalfDuplex(enabled);
		getXAdminMBean().setMachineConfig(network);
	}

	/** {@inheritDoc} */
	public int getOutputCardCount() throws Exception {
		NetworkConfigBean networkConfig = getXAdminMBean().getMachineConfig()[0];
		// Examples: one interface on a non-Rainbow frame gives 0, one on a Rainbow frame gives 1,
		// and three interfaces give 3.
		int outputCardCount = networkConfig.getInetInterfaceConfigs().length;

		// A single interface on a non-Rainbow frame counts as no output card.
		if (outputCardCount == 1 && !networkConfig.isFrameModelRainbow())
			outputCardCount = 0;

		return outputCardCount;
	}

	/** {@inheritDoc} */
	public String getOutputCardIp(int id) throws Exception {
		// id indexes the interface array directly, so an id outside it throws
		// ArrayIndexOutOfBoundsException.
		return getXAdminMBean().getMachineConfig()[0].getInetInterfaceConfigs()[id].getIpAddress().toString();
	}

	/** {@inheritDoc} */
	public String getOutputCardName(int id) throws Exception {
		NetworkConfigBean network = getXAdminMBean().getMachineConfig()[0];
		String frameModelId = network.getFrameModelId();
		String hardId = network.getInetInterfaceConfigs()[id].getName();
		// Model "3" with hard id "2" looks up key "frame3.slot2"; if that key is absent, the
		// result is "Frame 3 card 2".
		String cardName = cardNames.getProperty("frame"+frameModelId+".slot"+hardId);
		if(cardName==null) {
			return "Frame "+frameModelId+" card "+hardId;
		} else {
			return cardName;
		}
	}

	/** {@inheritDoc} */
	public String getOutputCardHardId(int id) throws Exception {
		NetworkConfigBean network = getXAdminMBean().getMachineConfig()[0];
		String hardId = network.getInetInterfaceConfigs()[id].getName();
		return hardId;
	}

	/** {@inheritDoc} */
	public void setOutputCardIp(int id, String ip) throws Exception {
		NetworkConfigBean[] network = getXAdminMBean().getMachineConfig();

		// The interface's changed flag is raised only if it already had an address and the new one
		// differs.
		network[0].getInetInterfaceConfigs()[id].setIpAddress(new IPv4Address(ip));

		getXAdminMBean().setMachineConfig(network);
	}

	/** {@inheritDoc} */
	public boolean isChanged() throws Exception {
		return getXAdminMBean().getMachineConfig()[0].isChanged();
	}

	/** {@inheritDoc} */
	public void applyChanges() throws Exception {
		getXAdminMBean().apply();
	}

	/** {@inheritDoc} */
	public void forceApplyChanges() throws Exception {
		// Differs from applyChanges only by passing true to apply.
		getXAdminMBean().apply(true);
	}

	/** {@inheritDoc} */
	public String getProperty(String property, String defaultValue) throws Exception {
		return getXAdminMBean().getProperty(property, defaultValue);
	}

	/** {@inheritDoc} */
    public void updateFederation(String oldFrameName, String newFrameName, String newIpAddress, boolean asynchrone)
            throws Exception {
        getXAdminMBean().updateFederation(oldFrameName, newFrameName, newIpAddress, asynchrone);
    }
}
