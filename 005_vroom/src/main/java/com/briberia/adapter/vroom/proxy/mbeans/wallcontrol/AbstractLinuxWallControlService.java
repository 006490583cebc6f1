/*
 * Linux base for the wall control service that carries out system actions by running native
 * commands through ProcessUtil. These actions are stopping the wall JVM, setting the clock and
 * time zone, and rebooting; it also reports which Ethernet link modes may be offered. Inputs that
 * go into a command line are checked first, and a failing command is logged rather than thrown.
 * Head and rotation handling is left to subclasses such as the xrandr-based one.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.data.Duplex;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.commons.process.ProcessUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractLinuxWallControlService extends AbstractWallControlService {

    private static final Log log = LogFactory.getLog(AbstractLinuxWallControlService.class);
    /**
     * Link modes that may be offered for the Ethernet adapters.
     */
    private static final InetInterfaceLinkMode[] availableLinkModes = {
        new InetInterfaceLinkMode(100, Duplex.full), new InetInterfaceLinkMode(100, Duplex.half)
    };

    @Override
    protected void stopWallJVM() {
        // Runs before the executive stops the service; the debug line and the super call happen
        // even when this command fails.
        final String cmd = "/bin/kxoutil -x 0";
        if (ProcessUtil.loadProcess(cmd, cmd) != 0) {
            log.warn("failed native execution. [" + cmd + "]");
        }
        log.debug("executed " + cmd);
        super.stopWallJVM();
    }

    public void setTime(String time) {
        // A null time is ignored without a log entry, while an empty or malformed value is logged
        // as an error.
        if (time == null) {
            return;
        }
        // Rejecting a leading "-" keeps the value from being read as an option of date, and
        // rejecting whitespace keeps it from adding further words to the command string.
        if (time.length() == 0 || time.startsWith("-") || containsWhitespace(time)) {
            log.error("Invalid date value '" + time + "'");
            return;
        }

        // set the new system date
        final String setDateCommand = "/bin/date " + time;
        int ret = ProcessUtil.loadProcess(setDateCommand, setDateCommand);
        if (ret != 0) {
            log.error("failed native execution '" + setDateCommand + "' returned " + ret);
        }
        // set the new hardware date
        final String setHWClockCommand = "/sbin/hwclock --systohc";
        // Runs even when date failed, and copies whatever the system clock holds into the hardware
        // clock.
        ret = ProcessUtil.loadProcess(setHWClockCommand, setHWClockCommand);
        if (ret != 0) {
            log.error("failed native execution '" + setHWClockCommand + "' returned " + ret);
        }
    }

    public void setTimeZone(String timeZoneID) {
        if (timeZoneID == null) {
            return;
        }
        if (!isZoneInfoEntry(timeZoneID)) {
            log.error("Invalid time zone '" + timeZoneID + "'");
            return;
        }
        // The -sf flags replace an existing /etc/localtime link instead of failing on it.
        final String setTimeZoneCommand = "/bin/ln -sf /usr/share/zoneinfo/" + timeZoneID + " /etc/localtime";
        int ret = ProcessUtil.loadProcess(setTimeZoneCommand, setTimeZoneCommand);
        if (ret != 0) {
            log.error("failed native execution '" + setTimeZoneCommand + "' returned " + ret);
        }
    }

    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isZoneInfoEntry(String timeZoneID) {
        if (timeZoneID.length() == 0 || containsWhitespace(timeZoneID)) {
            return false;
        }
        try {
            // getCanonicalPath resolves ".." and links without needing the file to exist. Example:
            // "Europe/Paris" resolves under the base and passes; "../../etc/passwd" resolves
            // outside it and fails; "." resolves to the base itself and fails because the trailing
            // separator is required.
            String base = new File("/usr/share/zoneinfo").getCanonicalPath();
            String target = new File("/usr/share/zoneinfo", timeZoneID).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Acts only when the argument equals "pepper"; any other value returns without doing or
     * logging anything.
     */
    public void kyagb(String salt) {
        // let us check if the parameter was passed in correctly
        if (salt.equals("pepper")) {
            // flush the disks before rebooting
            ProcessUtil.loadProcess("/bin/sync", "/bin/sync");
            ProcessUtil.loadProcess("/sbin/init 6", "kod");
        }
    }

    public void reboot() {
        kyagb("pepper");
    }

    public void shutdown() {
        log.warn("Shutdown isn't supported on this platform.");
    }

    public boolean shouldLinkModeBeAvailable(InetInterfaceLinkMode linkMode) {
        if (linkMode == null) {
            return false;
        }
        for (InetInterfaceLinkMode supportedLinkMode : availableLinkModes) {
            if (supportedLinkMode.equals(linkMode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always reports the interface as active, whatever number is passed.
     */
    public boolean getInterfaceActive(String interfaceNumber) {
        return true;
    }
}
