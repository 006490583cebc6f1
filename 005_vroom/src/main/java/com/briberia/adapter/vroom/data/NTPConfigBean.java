package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The bean class for the NTP Configuration.
 */
public class NTPConfigBean implements Serializable {
    private static final long serialVersionUID = -8940876817308279101L;

    private IPv4Address ntpServerIP;
    private boolean synchronizationEnabled;
    private TimeZone timeZone;
    /**
     * Set only by setters given a different value. The constructors never set it.
     */
    private boolean changed = false;

    /**
     * The default constructor.
     */
    public NTPConfigBean() {
    }

    /**
     * The constructor.
     * 
     * @param ntpServerIP
     *            the IP of the NTP server.
     * @param synchronizationEnabled
     *            if synchronization is enabled.
     */
    public NTPConfigBean(IPv4Address ntpServerIP, boolean synchronizationEnabled) {
        this.ntpServerIP = ntpServerIP;
        this.synchronizationEnabled = synchronizationEnabled;
    }

    /**
     * Returns the ntpServerIP.
     * 
     * @return the ntpServerIP.
     */
    public IPv4Address getNtpServerIP() {
        return ntpServerIP;
    }

    /**
     * Sets the ntpServerIP.
     * 
     * @param ntpServerIP
     *            the ntpServerIP.
     */
    public void setNtpServerIP(IPv4Address ntpServerIP) {
        // Any assignment while the current server is null counts as a change, even a null one.
        if (this.ntpServerIP == null || !this.ntpServerIP.equals(ntpServerIP)) {
            changed = true;
        }
        this.ntpServerIP = ntpServerIP;
    }

    /**
     * Returns the synchronizationEnabled.
     * 
     * @return the synchronizationEnabled.
     */
    public boolean isSynchronizationEnabled() {
        return synchronizationEnabled;
    }

    /**
     * Sets the synchronizationEnabled.
     * 
     * @param synchronizationEnabled
     *            the synchronizationEnabled.
     */
    public void setSynchronizationEnabled(boolean synchronizationEnabled) {
        if (this.synchronizationEnabled != synchronizationEnabled) {
            changed = true;
        }
        this.synchronizationEnabled = synchronizationEnabled;
    }

    /**
     * Returns the timeZone in use.
     * 
     * @return the timeZone in use.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Sets the timeZone in use.
     * 
     * @param timeZone
     *            the timeZone to use.
     */
    public void setTimeZone(TimeZone timeZone) {
        // Zones are compared by ID only. Once a zone is set, the argument must not be null because
        // getID is called on it.
        if (this.timeZone == null || !this.timeZone.getID().equals(timeZone.getID())) {
            changed = true;
        }
        this.timeZone = timeZone;
    }

    /**
     * Get if the config has changed since creation or the last call to {@link #resetChanged()}.
     * 
     * @return if the config has changed since creation or the last call to {@link #resetChanged()}.
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Reset the "changed" flag to indicate that the current configuration is valid.
     */
    public void resetChanged() {
        changed = false;
    }

}
