package com.briberia.adapters.vroom.config;

/**
 * The network settings of a frame as the configuration tools see them: its name,
 * frame rate, addresses and output cards, read from and written to the frame's
 * XAdmin.
 */
public interface ConfigurationFacade {

	/** Connects to the frame if it is remote. */
	void init();

	/** Disconnects from the frame. */
	void cleanup();

	/** True when the frame's settings can be reached now. */
	boolean isReady();

	String getSystemName() throws Exception;

	void setSystemName(String systemName) throws Exception;

	boolean isSystemFrameRate50Hz() throws Exception;

	void setSystemFrameRate50Hz(boolean enabled) throws Exception;

	String getFrameIpAddress() throws Exception;

	void setFrameIpAddress(String ip) throws Exception;

	String getNetworkMask() throws Exception;

	void setNetworkMask(String mask) throws Exception;

	String getNetworkGateway() throws Exception;

	void setNetworkGateway(String gateway) throws Exception;

	boolean isUse100MbHalfDuplex() throws Exception;

	void setUse100MbHalfDuplex(boolean enabled) throws Exception;

	int getOutputCardCount() throws Exception;

	String getOutputCardIp(int id) throws Exception;

	String getOutputCardName(int id) throws Exception;

	String getOutputCardHardId(int id) throws Exception;

	void setOutputCardIp(int id, String ip) throws Exception;

	/** True when a setting was changed and not applied yet. */
	boolean isChanged() throws Exception;

	void applyChanges() throws Exception;

	/** Applies the settings even when none changed. */
	void forceApplyChanges() throws Exception;

	String getProperty(String property, String defaultValue) throws Exception;

	/** Renames a frame or changes its address across the federation. */
	void updateFederation(String oldFrameName, String newFrameName, String newIpAddress, boolean asynchrone)
			throws Exception;
}
