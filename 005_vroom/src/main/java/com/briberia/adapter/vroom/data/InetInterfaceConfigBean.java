package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean used to save the system IP connection. The IP address for each output card interface
 * is also saved.
 */
public class InetInterfaceConfigBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -1283838172576442566L;

	/**
	 * Set when a setter replaces a non-null value with a different one. A first assignment from
	 * null never sets it. Cleared only by resetChanged and copied by clone.
	 */
	private boolean changed = false;

	/**
	 * Never touched by the change flag or by clone, so a clone is always active.
	 */
	private boolean active = true;

	private String name;

	private IPv4Address ipAddress;

	private IPv4Address networkMask;

	private IPv4Address gatewayAddress;

	/**
	 * The detected link mode. May be <code>null</code>.
	 */
	private InetInterfaceLinkMode detectedLinkMode;

	/**
	 * The configured link mode. May be <code>null</code>.
	 */
	private InetInterfaceLinkMode configuredLinkMode;

	/**
	 * The list of supported link modes on the card.
	 */
	private List<InetInterfaceLinkMode> supportedLinkModes = new ArrayList<InetInterfaceLinkMode>();

	/**
	 * Density controller IP address if the card is communicating with the density frame
	 */
	private IPv4Address densiteControllerAddress;

	/**
	 * Density controller frame slot number if the card is on the density frame
	 */
	private String densiteFrameSlotNumber;

	public InetInterfaceConfigBean(String name) {
		super();
		this.name = name;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public String getName() {
		return name;
	}

	public IPv4Address getGatewayAddress() {
		return gatewayAddress;
	}

	public void setGatewayAddress(IPv4Address gatewayAddress) {
		// Replacing null never marks a change. Replacing a value with null does, e.g. clearing a
		// set gateway marks the bean changed.
		if (this.gatewayAddress != null && !this.gatewayAddress.equals(gatewayAddress)) {
			changed = true;
		}
		this.gatewayAddress = gatewayAddress;
	}

	public IPv4Address getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(IPv4Address ipAddress) {
	    if (this.ipAddress != null && !this.ipAddress.equals(ipAddress)) {
            changed = true;
		}
        this.ipAddress= ipAddress;
	}

	public IPv4Address getNetworkMask() {
		return networkMask;
	}

	public void setNetworkMask(IPv4Address networkMask) {
        if (this.networkMask != null && !this.networkMask.equals(networkMask)) {
            changed = true;
        }
        this.networkMask = networkMask;
	}

	public boolean isChanged() {
		return changed;
	}

	public void resetChanged() {
		changed = false;
	}

	public InetInterfaceLinkMode getDetectedLinkMode() {
		return detectedLinkMode;
	}

	public void setDetectedLinkMode(InetInterfaceLinkMode detectedLinkMode) {
		// Detected mode is a status value, so updating it never sets changed.
		this.detectedLinkMode = detectedLinkMode;
	}

	public InetInterfaceLinkMode getConfiguredLinkMode() {
		return configuredLinkMode;
	}

	public void setConfiguredLinkMode(InetInterfaceLinkMode configuredLinkMode) {
		if (this.configuredLinkMode != null && !this.configuredLinkMode.equals(configuredLinkMode)) {
			changed = true;
		}
		this.configuredLinkMode = configuredLinkMode;
	}

	/**
	 * Obtains the list of supported link modes on the card.
	 * 
	 * @return the list of supported link modes on the card. Note that the returned list may be empty.
	 */
	public List<InetInterfaceLinkMode> getSupportedLinkModes() {
		return supportedLinkModes;
	}

	
	/**
	 * Sets the list of supported link modes on the card.
	 * 
	 * @param supportedLinkModes list of supported link modes on the card.
	 */
	public void setSupportedLinkModes(List<InetInterfaceLinkMode> supportedLinkModes) {
		// Stores the caller's list itself, so later edits through either reference affect both.
		this.supportedLinkModes = supportedLinkModes;
	}

	/**
	 * Adds a supported link mode on the card. 
	 * 
	 * @param supportedLinkMode supported link mode to add.
	 */
	public void addSupportedLinkMode(InetInterfaceLinkMode supportedLinkMode){
		// Keeps the list free of duplicates according to equals.
		if (!supportedLinkModes.contains(supportedLinkMode)) {
			supportedLinkModes.add(supportedLinkMode);
		}
	}

	/**
	 * Remove a supported link mode on the card. 
	 * 
	 * @param supportedLinkMode supported link mode to remove.
	 */
	public void removeSupportedLinkMode(InetInterfaceLinkMode supportedLinkMode) {
		if (supportedLinkModes.contains(supportedLinkMode)) {
			// Removes only the first equal element.
			supportedLinkModes.remove(supportedLinkMode);
		}
	}

	public IPv4Address getDensiteControllerAddress() {
		return densiteControllerAddress;
	}

	public void setDensiteControllerAddress(IPv4Address densiteControllerAddress) {
		if (this.densiteControllerAddress != null && !this.densiteControllerAddress.equals(densiteControllerAddress)) {
			changed = true;
		}
		this.densiteControllerAddress = densiteControllerAddress;
	}

	public String getDensiteFrameSlotNumber() {
		return densiteFrameSlotNumber;
	}

	public void setDensiteFrameSlotNumber(String densiteFrameSlotNumber) {
		if (this.densiteFrameSlotNumber != null && !this.densiteFrameSlotNumber.equals(densiteFrameSlotNumber)) {
			changed = true;
		}
		this.densiteFrameSlotNumber = densiteFrameSlotNumber;
	}

	public Object clone() {
		// Addresses and link modes are cloned, while the name and slot number strings are shared.
		// Supported modes are re-added through addSupportedLinkMode, which drops duplicates.
		InetInterfaceConfigBean clone = new InetInterfaceConfigBean(this.name);
		clone.ipAddress = this.ipAddress == null ? null : (IPv4Address) this.ipAddress.clone();
		clone.networkMask = this.networkMask == null ? null : (IPv4Address) this.networkMask.clone();
		clone.gatewayAddress = this.gatewayAddress == null ? null : (IPv4Address) this.gatewayAddress.clone();
		// The clone reports the same pending-change state as the source.
		clone.changed = this.changed;
		clone.densiteControllerAddress = this.densiteControllerAddress == null ? null : (IPv4Address) this.densiteControllerAddress.clone();
		clone.densiteFrameSlotNumber = this.densiteFrameSlotNumber;
		clone.detectedLinkMode = this.detectedLinkMode == null ? null : (InetInterfaceLinkMode) this.detectedLinkMode.clone();
		clone.configuredLinkMode = this.configuredLinkMode == null ? null : (InetInterfaceLinkMode) this.configuredLinkMode.clone();
		for (InetInterfaceLinkMode linkMode : this.supportedLinkModes) {
			clone.addSupportedLinkMode((InetInterfaceLinkMode)linkMode.clone());
		}
		return clone;
	}
}
