package com.briberia.adapter.vroom.data;

import java.io.Serializable;

/**
 * This class represents one of the possible link modes an Ethernet interface can have. An Ethernet interface can either be set to auto-negotiate to
 * detect the network it is connected to or it can be set to a particular speed and duplex setting.
 */
public class InetInterfaceLinkMode implements Serializable {

    private static final long serialVersionUID = -6412817427411396469L;

    public static final String AUTO_NEG = "autoNegotiate";

    private static final String ID_PARAMETER_SEPARATOR = ",";

    /**
     * -1 marks an unset speed. getFriendlyName reports "Unknown" unless both speed and duplex are
     * set.
     */
    private int speed = -1;
    private Duplex duplex = Duplex.unknown;
    private boolean autoNegotiate = true;
    private boolean gigESupported = false;

    /**
     * Get a default instance with auto-negotiate mode set.
     */
    public InetInterfaceLinkMode() {
    }

    /**
     * Construct the InetInterface link mode from the given parameters.
     * 
     * @param autoNegotiate
     *            whether to auto-negotiate the link mode.
     * @param speed
     *            the link speed to use.
     * @param duplex
     *            the duplex setting to use.
     */
    public InetInterfaceLinkMode(boolean autoNegotiate, int speed, Duplex duplex) {
        this.autoNegotiate = autoNegotiate;
        this.speed = speed;
        this.duplex = duplex;
    }

    /**
     * Get a non-auto-negotiating link mode with the specified speed and duplex setting.
     */
    public InetInterfaceLinkMode(int speed, Duplex duplex) {
        this(false, speed, duplex);
    }

    /**
     * Construct the InetInterface link mode from the given id. The id can be in the format of <code>[guessed-speed],[guessed-duplex]</code> or
     * <code>autoNegotiate</code>
     * 
     * @param id
     *            the link mode id. "" or a non-numeric speed encode to autoNegotiate
     */
    public InetInterfaceLinkMode(String id) {
        // The id must not be null. The literal "autoNegotiate" keeps the default auto-negotiating
        // state with speed -1 and an unknown duplex.
        if (!id.equals(AUTO_NEG)) {
            String[] params = id.split(ID_PARAMETER_SEPARATOR);
            // Auto-negotiate is cleared only after both parts parse. A non-numeric speed, ""
            // included, falls into the catch and stays auto-negotiating.
            try {
                speed = Integer.parseInt(params[0]);
                duplex = Duplex.valueOf(params[1]);
                autoNegotiate = false;
            }
            catch (NumberFormatException e) {
                autoNegotiate = true;
            }
        }
    }

    /**
     * Set the link speed to use.
     * 
     * @param speed
     *            the link speed to use.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Get the link speed to use.
     * 
     * @return the link speed to use.
     */
    public int getSpeed() {
        return this.speed;
    }

    /**
     * Set the link duplex mode to use.
     * 
     * @param duplex
     *            the link duplex mode to use.
     */
    public void setDuplex(Duplex duplex) {
        this.duplex = duplex;
    }

    /**
     * Get the link duplex mode to use.
     * 
     * @return the link duplex mode to use.
     */
    public Duplex getDuplex() {
        return this.duplex;
    }

    /**
     * Set if the link should be automatically negotiated.
     * 
     * @param autoNegotiate
     *            if the link should be automatically negotiated.
     */
    public void setAutoNegotiate(boolean autoNegotiate) {
        this.autoNegotiate = autoNegotiate;
    }

    /**
     * Get if the link should be automatically negotiated.
     * 
     * @return if the link should be automatically negotiated.
     */
    public boolean isAutoNegotiate() {
        return this.autoNegotiate;
    }

    /**
     * Set if this link mode represents a gig-e supported port.
     * 
     * @param gigESupported
     *            if the mode represents a gig-e supported port.
     */
    public void setGigESupported(boolean gigESupported) {
        this.gigESupported = gigESupported;
    }

    /**
     * Get if this link mode represents a gig-e supported port.
     * 
     * @return the mode represents a gig-e supported port.
     */
    public boolean isGigESupported() {
        return gigESupported;
    }

    /**
     * Get the id of this link in the form of <code>[guessed-speed],[guessed-duplex]</code> or autoNegotiate.
     * 
     * @return the id of the link mode in the form of <code>[guessed-speed],[guessed-duplex]</code> or autoNegotiate.
     */
    public String getId() {
        // Speed and duplex are left out of an auto-negotiate id, so rebuilding from this id resets
        // them to -1 and unknown.
        if (autoNegotiate) {
            return AUTO_NEG;
        }
        // For example, speed 100 gives "100," followed by the duplex name, which the String
        // constructor parses back.
        return "" + speed + ID_PARAMETER_SEPARATOR + duplex;
    }

    /**
     * Get a friendly name of the component.
     * 
     * @return a friendly name of the component.
     */
    public String getFriendlyName() {
        if (autoNegotiate) {
            // gigESupported only changes the name shown while auto-negotiating.
            return "Auto-negotiate" + (isGigESupported() ? " (1000Mbps full-duplex)" : "");
        }
        if (speed != -1 && duplex != Duplex.unknown) {
            return speed + "Mbps  " + duplex + "-duplex";
        }
        return "Unknown";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof InetInterfaceLinkMode) {
            InetInterfaceLinkMode linkMode = (InetInterfaceLinkMode) obj;
            // Any two auto-negotiating modes are equal, whatever their speed and duplex.
            // gigESupported is never compared.
            if ((this.autoNegotiate == linkMode.autoNegotiate) && this.autoNegotiate) {
                return true;
            }
            if (this.speed != linkMode.speed) {
                return false;
            }
            if (this.duplex != linkMode.duplex) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected Object clone() {
        // The copy is built from the id, so it keeps its speed and duplex only when not
        // auto-negotiating. gigESupported is copied separately because the id leaves it out.
        InetInterfaceLinkMode linkMode = new InetInterfaceLinkMode(getId());
        linkMode.setGigESupported(gigESupported);
        return linkMode;
    }
}
