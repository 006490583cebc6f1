package com.briberia.adapter.vroom.proxy.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.commons.lang.Serviceable;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.NotFoundException;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * <p>
 * Interface to operating system possibilities.
 * </p>
 */
public interface WallControlServiceMBean extends Serviceable {
	/** Name of the MBean which will be published in the local JMX server */
	public static final String MBEAN_NAME = ClassUtils.getPackageName(WallControlServiceMBean.class)+":name=WallControl";
	
	/**
	 * Both configuration calls can fail with IOException or VroomException, and callers must
	 * handle both.
	 */
	public void updateSystemConfig(String xmlConfig) throws IOException, VroomException;
	public void saveConfigToHW() throws VroomException, IOException;
	
	public void setTimeZone(String timeZone);
	public void setTime(String time);
	/**
	 * Name kept as is; the value is passed through unchanged as a string.
	 */
	public void kyagb(String value);
	
    public void reboot();
    public void shutdown();
    /**
     * slot is an int slot number, the same kind of value
     * WallControlService.buildWallControlJmxUrl(int) resolves to an address.
     */
    public void applicationStarted(int slot);
	
	/**
	 * 
	 * @param screenNumber
	 * @param resolutionString the resolution string. OR "auto" or "" to use EDID detection
	 */
	public void setResolution(int screenNumber, String resolutionString);
	
	/**
	 * Sets resolution on a head screen by using a predefined resolution string
	 * 
	 * @param screenNumber head screen number
	 * @param resolutionString predefined resolution string
	 * @throws DAOException
	 * @throws NotFoundException
	 */
	public void setResolutionFromFriendlyName(int screenNumber, String resolutionString) throws DAOException, NotFoundException;
	
	/**
	 * Obtains current resolution setting for a head screen as predefined string
	 * e.g. 1920x1080@50
	 *
	 * @param screenNumber head screen number
	 * @return current resolution as predefined string like 1920x1080@50
	 */
	public String getResolutionFriendlyName(int screenNumber);
	/**
	 * @return list of supported resolution friendly names
	 */
	public List<String> getResolutionsFriendlyNames();
	
	/**
	 * Like getSupportedLinkModes, both link mode queries take the hardware (MAC) address of the
	 * Ethernet interface.
	 */
	public InetInterfaceLinkMode getDetectedLinkMode(String macAddress);

	public InetInterfaceLinkMode getConfiguredLinkMode(String macAddress);
	
	/**
	 * 
	 * @param macAddress L2 (hardware) address of the Ethernet interface.
	 * @return supported link modes for particular hw.
	 */
	public List<InetInterfaceLinkMode> getSupportedLinkModes(String macAddress);
	
	/**
	 * @param lm requested interface link mode
	 * @return true if the link mode should be available
	 */
	public boolean shouldLinkModeBeAvailable(InetInterfaceLinkMode lm);
	
	/**
	 * This command clears the scriptAdapterSettings cached value.
	 */
	public void clearAdapterSettingsCache();

	/**
	 * @param interfaceName
	 * @return true if the interface is active
	 */
	public boolean getInterfaceActive(String interfaceName);

	/**
	 * 
	 * @param backupURL
	 * @throws VroomException 
	 */
	public void createDatabaseSnapshoot(URL backupURL) throws VroomException;
}
