package com.briberia.adapter.vroom.data;

import com.briberia.monako.resources.FrameModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The bean class for the Network configuration.
 */
public class NetworkConfigBean implements Serializable {
    private static final long serialVersionUID = 6022488992348555799L;

    /*
     * static definitions for slot numbers by FrameModel
     */
    private static final int[] FR1Slots = { 10 };
    /**
     * The order of each slot array fixes the order of getInetInterfaceConfigs(). For example, an
     * fr4 frame lists slot 13 before slot 12.
     */
    private static final int[] FR4Slots = { 13, 12 };
    private static final int[] FR7Slots = { 10, 11, 12, 13 };
    private static final int[] FR7ExpSlots = new int[] { 10, 11, 12, 26, 27, 28 };
    private static final int[] AXO2_16Slots = new int[] { 4, 10 };
    private static final int[] AXO2_32Slots = new int[] { 4, 5, 10 };
    private static final int[] AXO2_64Slots = new int[] { 4, 5, 6, 7, 10, 11 };
    private static final int[] RAINBOW_2_SLOTS = { 5 };
    private static final int[] RAINBOW_4_SLOTS = { 5, 6, 7 };
    private static final int[] RAINBOW_6_SLOTS = { 5, 6, 7, 8, 9 };

    private boolean masterFrame = true;
    private String systemName;
    private String frameModelId;

    private InetInterfaceConfigBean[] outputCardConfigs;
    private InetInterfaceConfigBean systemAddress = new InetInterfaceConfigBean("");
    private InetInterfaceConfigBean stbDataAddress = new InetInterfaceConfigBean("");

    private boolean systemNameChanged = false;

    private boolean otherPropertyChanged = false;

    private boolean use100MbHalfDuplex = false;
    private boolean stbUse100MbHalfDuplex = false;
    private boolean systemFrameRate50Hz = false;
    // default to IP address-based controlling (true = hostname based)
    private boolean useNameResolution = false;

    // default frame model until a frame model ID is set
    private FrameModel frameModel = FrameModel.fr7;

    /**
     * Get if the systemName is has changed since the bean object's creation or the last invocation of {@link #resetChanged()}.
     * 
     * @return
     *         if the systemName is has changed since the bean object's creation or the last invocation of {@link #resetChanged()}.
     */
    public boolean isSystemNameChanged() {
        return systemNameChanged;
    }

    /**
     * 
     * @return if the system address has changed.
     */
    public boolean isSystemAddressChanged() {
        return systemAddress.isChanged();
    }

    /**
     * 
     * @return
     *         if the stb data address has changed.
     */
    public boolean isStbDataAddressChanged() {
        return stbDataAddress.isChanged();
    }

    /**
     * Get if any properties have changed since the bean object's creation or the last invocation of {@link #resetChanged()}.
     * 
     * @return If any properties have changed since the bean object's creation or the last invocation of {@link #resetChanged()}.
     *         This will return true if and only if:
     *         <ul>
     *         <li>
     *         other properties changed = true
     *         <li>
     *         systemNameChanged = true
     *         <li>
     *         systemAddress changed = true
     *         <li>
     *         stbDataAddress changed = true
     *         <li>
     *         slot interfaces changed = true
     *         </ul>
     */
    public boolean isChanged() {
        // Any single source is enough. A null slot array just contributes nothing.
        if (otherPropertyChanged) {
            return true;
        }
        if (systemNameChanged) {
            return true;
        }
        if (systemAddress.isChanged()) {
            return true;
        }
        if (stbDataAddress.isChanged()) {
            return true;
        }
        if (outputCardConfigs != null) {
            for (InetInterfaceConfigBean intf : outputCardConfigs) {
                if (intf.isChanged()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reset the "changed" flag to indicate that the current configuration is valid.
     */
    public void resetChanged() {
        otherPropertyChanged = false;
        systemNameChanged = false;
        systemAddress.resetChanged();
        stbDataAddress.resetChanged();
        if (outputCardConfigs != null) {
            for (InetInterfaceConfigBean element : outputCardConfigs) {
                element.resetChanged();
            }
        }
    }

    public boolean isUse100MbHalfDuplex() {
        return use100MbHalfDuplex;
    }

    /**
     * Like the other flag setters, this marks a change only when the value actually differs.
     */
    public void setUse100MbHalfDuplex(boolean use100MbHalfDuplex) {
        if (this.use100MbHalfDuplex != use100MbHalfDuplex)
            otherPropertyChanged = true;
        this.use100MbHalfDuplex = use100MbHalfDuplex;
    }

    public boolean isStbUse100MbHalfDuplex() {
        return stbUse100MbHalfDuplex;
    }

    public void setStbUse100MbHalfDuplex(boolean use100MbHalfDuplex) {
        if (stbUse100MbHalfDuplex != use100MbHalfDuplex)
            otherPropertyChanged = true;
        this.stbUse100MbHalfDuplex = use100MbHalfDuplex;
    }

    public boolean isFrameModelSTBP() {
        return frameModel.isStbp();
    }

    public boolean isFrameModelRainbow() {
        return frameModel.isRainbow();
    }

    public boolean isFrameModelAXO2() {
        return frameModel.isAXO2();
    }

    /**
     * Get if the system is operating in 50HZ frame rate. In other words is the current frame rate 625.
     * 
     * @return if the system is operating in 50HZ frame rate. In other words is the current frame rate 625.
     */
    public boolean isSystemFrameRate50Hz() {
        return systemFrameRate50Hz;
    }

    /**
     * Set if the system is operating in 50HZ frame rate. In other words is the current frame rate 625.
     * 
     * @param rateIs50Hz
     *            if it is to be set to 50Hz.
     */
    public void setSystemFrameRate50Hz(boolean rateIs50Hz) {
        if (systemFrameRate50Hz != rateIs50Hz)
            otherPropertyChanged = true;
        this.systemFrameRate50Hz = rateIs50Hz;
    }

    /**
     * Returns the systemName.
     * 
     * @return the systemName.
     */
    public String getSystemName() {
        return systemName;
    }

    /**
     * Sets the systemName.
     * 
     * @param systemName
     *            the systemName.
     */
    public void setSystemName(String systemName) {
        // Only the last 8 characters are kept; "SYSTEMNAME01" becomes "EMNAME01".
        if ((systemName != null) && (systemName.length() > 8)) {
            systemName = systemName.substring(systemName.length() - 8);
        }

        // The first assignment from null never marks a change. Replacing a set name with null
        // does.
        if ((this.systemName != null) && !this.systemName.equals(systemName)) {
            systemNameChanged = true;
        }
        this.systemName = systemName;
    }

    /*
     * Get the addresses for all slot-based modules.
     * May be null if no frame model ID has been set.
     */
    public synchronized InetInterfaceConfigBean[] getInetInterfaceConfigs() {
        return outputCardConfigs;
    }

    /*
     * Get the address of the slot-designated network interface.
     * If the slotNumber is not in the list of Inet interfaces for this frame model, return null.
     */
    /**
     * 
     * @param slotNumber
     *            the slot number to get the address for.
     * 
     * @return the interface for the given slot. May be null if there is not an interface for the slot.
     */
    public synchronized InetInterfaceConfigBean getInetInterfaceConfigs(int slotNumber) {
        if (outputCardConfigs == null) {
            return null;
        }
        for (InetInterfaceConfigBean ip : outputCardConfigs) {
            // Slot configs are named with the decimal slot number, as setFrameModelId creates
            // them.
            if (ip.getName().equals("" + slotNumber)) {
                return ip;
            }
        }
        return null;
    }

    public InetInterfaceConfigBean getSystemAddress() {
        return systemAddress;
    }

    public InetInterfaceConfigBean getStbDataAddress() {
        return stbDataAddress;
    }

    /**
     * Set the frame model ID to the specified String. Method makes sure the configs array is properly sized for the configured frame model.
     * 
     * @param frameModelId
     *            the ID to set.
     */
    public synchronized void setFrameModelId(String frameModelId) {
        // Objects.equals lets either ID be null.
        if (!Objects.equals(this.frameModelId, frameModelId)) {
            otherPropertyChanged = true;
        }
        this.frameModelId = frameModelId;

        // find the matching model enum
        frameModel = FrameModel.getModel(frameModelId);

        // An unknown ID throws here, after the ID and model fields are updated, but before the
        // slot configs are touched.
        int[] slotNumbers = getSlotNumbers(frameModelId);

        InetInterfaceConfigBean[] newIps = new InetInterfaceConfigBean[slotNumbers.length];
        for (int x = 0; x < slotNumbers.length; x++) {
            int slotNumber = slotNumbers[x];
            // A config whose slot exists in the new model is kept with its changed flag. For
            // example, going from fr7 {10,11,12,13} to fr4 {13,12} keeps 13 and 12 and drops 10
            // and 11.
            InetInterfaceConfigBean currentIP = getInetInterfaceConfigs(slotNumber);
            if (currentIP != null) {
                newIps[x] = currentIP;
            }
            else {
                newIps[x] = new InetInterfaceConfigBean("" + slotNumber);
                // new slots start with default addresses and auto-negotiate link modes
                newIps[x].setIpAddress(new IPv4Address());
                newIps[x].setGatewayAddress(new IPv4Address());
                newIps[x].setNetworkMask(new IPv4Address());
                newIps[x].setConfiguredLinkMode(new InetInterfaceLinkMode(InetInterfaceLinkMode.AUTO_NEG));
                newIps[x].setDetectedLinkMode(new InetInterfaceLinkMode(InetInterfaceLinkMode.AUTO_NEG));
                newIps[x].setSupportedLinkModes(new ArrayList<InetInterfaceLinkMode>());
            }
        }
        // Dropped slot configs no longer count towards isChanged or resetChanged.
        outputCardConfigs = newIps;
    }

    public String getFrameModelId() {
        return frameModelId;
    }

    public boolean isMasterFrame() {
        return masterFrame;
    }

    public void setMasterFrame(boolean masterFrame) {
        if (this.masterFrame != masterFrame) {
            otherPropertyChanged = true;
        }
        this.masterFrame = masterFrame;
    }

    /**
     * Get the set of slot numbers applicable to the specified frame model ID.
     * 
     * @param frameModelId
     *            the frame model ID.
     * @return the slot numbers of the frame model.
     */
    public static int[] getSlotNumbers(String frameModelId) {
        FrameModel frameModel = FrameModel.getModel(frameModelId);
        if (frameModel == null) {
            // Unknown IDs fail here rather than falling through to the fr1 layout.
            throw new RuntimeException("Unknown frame model ID " + frameModelId);
        }
        switch (frameModel) {
        case fr4:
            return FR4Slots;
        case fr7:
            return FR7Slots;
        // Both expansion variants share one six-slot layout.
        case fr7exp:
        case fr7expb:
            return FR7ExpSlots;
        case rainbow2:
            return RAINBOW_2_SLOTS;
        case rainbow4:
            return RAINBOW_4_SLOTS;
        case rainbow6:
            return RAINBOW_6_SLOTS;
        // axo2_8 uses the same slots as axo2_16, and axo2_24 uses the same slots as axo2_32.
        case axo2_8:
        case axo2_16:
            return AXO2_16Slots;
        case axo2_24:
        case axo2_32:
            return AXO2_32Slots;
        case axo2_64:
            return AXO2_64Slots;

        // Every other known model gets the single-slot fr1 layout.
        default:
            // default to the fr1 model setup
            return FR1Slots;
        }
    }

    /**
     * Get if controlling system should use name resolution to find the client.
     * 
     * @return
     *         if controlling system should use name resolution to find the client.
     */
    public boolean isNameResolutionEnabled() {
        return useNameResolution;
    }

    /**
     * Unlike the other setters, this does not mark the bean as changed, so isChanged ignores it.
     */
    public void setNameResolution(boolean useNameResolution) {
        this.useNameResolution = useNameResolution;
    }
}
