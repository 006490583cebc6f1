/*
 * Chooses once, by NativeInfo platform checks, which WallControlServiceMBean implementation serves
 * the process. It also builds wall control JMX URLs by putting a host address into a prototype
 * read from a system property. The slot variant looks up the address through FrameExecutive, then
 * hands it to the address variant.
 */
package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.AXOWallcontrolService;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.DummyWallControlService;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.KXWallControlService;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.RainbowWallControlService;
import com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.STBProbeWallControlService;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.executive.ExecutiveException;
import com.briberia.executive.FrameExecutive;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the platform specific {@link WallControlServiceMBean} implementation
 * and builds the wall control JMX URLs.
 */
public class WallControlService {
	
	/**
	 * Logger instance.
	 */
	private static final Log log = LogFactory.getLog(WallControlService.class);
	
	public static WallControlServiceMBean instance = null;

	private WallControlService() {
	}
	
	/**
	 * Get an instance of this class.
	 * @return Instance of the class.
	 */
	public static synchronized WallControlServiceMBean getInstance() {
		if (instance == null) {
			// Checks run in this order, so a development system always gets the dummy service even
			// on a matching platform. KX is the fallback when no other check matches.
			if (NativeInfo.isDevelopmentSystem())
			{
				instance = new DummyWallControlService();
			}
			else if ( NativeInfo.isAXO() || NativeInfo.isAXO2() )
			{
				instance = new AXOWallcontrolService();
			} else if (NativeInfo.isRainbow()) {
				instance = new RainbowWallControlService();
			} else if (NativeInfo.isSTBProbe()) {
				instance = new STBProbeWallControlService();
			} else {
				instance = new KXWallControlService();
			}
		}
		return instance;
	}
	
	/**
	 * 
	 * @param inetAddress ethernet interface address that is exposed to WallControl client's network.
	 * @return wall control JMX URL
	 */
	public static String buildWallControlJmxUrl(InetAddress inetAddress) {
		String proto = System.getProperty("com.briberia.adapters.vroom.jmxurlprototype", "service:jmx:rmi:///jndi/rmi://@:8086/jmxrmi");
		String parts[] = proto.split("@", 2);
		if (parts.length != 2) {
			log.error("invalid value for com.briberia.adapters.vroom.jmxurlprototype system property. No % substitution character found");
			return "";
		}
		String address = inetAddress.getHostAddress();
		String url = parts[0]+address+parts[1];
		return url;
	}
	
	public static String buildWallControlJmxUrl(int slotId) {
		try {
			InetAddress address;
			address = FrameExecutive.getInstance().getInetAddress(slotId);
			return WallControlService.buildWallControlJmxUrl(address);
		}
		catch (ExecutiveException e) {
			log.warn("cannot get executive !");
			// Null here is distinct from the empty string returned for a bad prototype, so callers
			// see two different failure values.
			return null;
		}
	}
}
