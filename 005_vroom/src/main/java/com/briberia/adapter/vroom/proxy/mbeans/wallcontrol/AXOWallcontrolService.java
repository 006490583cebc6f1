/*
 * Applies head configuration changes on the Linux wall through xrandr, and pushes the system
 * properties file to the card through kxoutil. The base class calls configUpdated after each
 * resolution change with the previous and new head lists. The rotation of head 0 is taken as the
 * rotation of the whole display and mapped to an xrandr orientation. saveConfigToHW is the
 * hardware step that updateSystemConfig runs after it writes the properties file.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.proxy.mbeans.X11HeadInfo;
import com.briberia.commons.process.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Linux wall control service that pushes the system configuration to the
 * hardware and applies the head rotation through xrandr.
 */
public class AXOWallcontrolService extends AbstractLinuxWallControlService {

	private static final Log log = LogFactory.getLog(AXOWallcontrolService.class);

    private static final String XRANDR_NO_ROTATION = "normal";
    private static final String XRANDR_CW_ROTATION = "left";
    private static final String XRANDR_CCW_ROTATION = "right";

    /**
     * Maps the X11 rotation text of a head to the argument for xrandr -o; only "0", "90" and "270"
     * have entries, so any other text maps to null.
     */
    private static final Map<String, String> rotationMapping;
    static {
        rotationMapping = new HashMap<String, String>();
        rotationMapping.put("0", XRANDR_NO_ROTATION);
        rotationMapping.put("90", XRANDR_CW_ROTATION);
        rotationMapping.put("270", XRANDR_CCW_ROTATION);
    }

    /**
     * Reads the properties path from the system property again, so the property must still be set
     * when this is called directly; a nonzero exit from kxoutil becomes a VroomException, not just
     * a log entry.
     */
    public void saveConfigToHW() throws VroomException, IOException {
        String fileName = System.getProperty("com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
        if (fileName == null) {
            log.error("No node configuration file. Is com.briberia.executive.KXSYSTEM_PROPERTIES_FILE defined?");
            throw new IOException("Configuration file is not specified through property com.briberia.executive.KXSYSTEM_PROPERTIES_FILE");
        }
        String kxSystemPropertyLocationAbsolutePath = new File(fileName).getAbsolutePath();

        final String synchIPToHWCommand = "/bin/kxoutil -C " + kxSystemPropertyLocationAbsolutePath + "";

        int ret = ProcessUtil.loadProcess(synchIPToHWCommand, synchIPToHWCommand);
        if (ret != 0) {
            log.error("failed native execution '" + synchIPToHWCommand + "' returned " + ret);
            throw new VroomException("Cannot synch IP config to hardware.");
        } else {
            log.info("card config updated with " + synchIPToHWCommand);
        }
    }

    @Override
    public void configUpdated(List<X11HeadInfo> previousConfig, List<X11HeadInfo> newConfig) {

        // previousConfig is null on the first update after start or stop, so only the rotation is
        // applied and no head is restarted.
        if (previousConfig == null) {
            // no previous config: apply the rotation of the new one
            String rotation = getGlobalRotationApplied(newConfig);
            updateRotation(rotationMapping.get(rotation));

        } else {
            String previousRotation = getGlobalRotationApplied(previousConfig);
            String newRotation = getGlobalRotationApplied(newConfig);
            // StringUtils.equals treats two nulls as equal, so heads with no rotation on either
            // side count as unchanged.
            boolean rotationChanged = !StringUtils.equals(previousRotation, newRotation);

            // Walks the new list by index and reads the same index from the old list, so the old
            // list must have at least as many heads. Example: rotation goes from "0" to "90" and
            // only head 1 differs; head 1 is stopped, xrandr -o left runs, head 1 is started, and
            // xrandr -o left runs once more after the loop.
            for (int headNumber = 0; headNumber < newConfig.size(); headNumber++) {
                X11HeadInfo head = newConfig.get(headNumber);
                X11HeadInfo previousHead = previousConfig.get(headNumber);
                if (!head.equals(previousHead)) {
                    // the head is stopped while the rotation is applied
                    stopHead(headNumber);
                    if (rotationChanged) {
                        updateRotation(rotationMapping.get(newRotation));
                    }
                    startHead(headNumber);
                }
            }
            // Runs whether or not anything changed, so the current rotation is applied again on
            // every update.
            updateRotation(rotationMapping.get(newRotation));
        }
    }

    private void updateRotation(final String xrandrRotation) {
        log.debug("updateRotation to " + xrandrRotation);
        final String cmd = "/usr/bin/xrandr -o " + xrandrRotation;
        log.debug("updateRotation will execute: " + cmd);
        // A failed xrandr call is only logged, so configUpdated carries on and restarts heads
        // anyway.
        if (ProcessUtil.loadProcess(cmd, "xrandr") != 0) {
            log.warn("failed native execution. [" + cmd + "]");
        }
    }

    /**
     * Needs at least two heads, since config.get(1) throws on a shorter list; heads past index 1
     * are never compared.
     */
    public static String getGlobalRotationApplied(List<X11HeadInfo> config) {

        X11HeadInfo primaryHead = config.get(0);
        X11HeadInfo secondHead = config.get(1);

        // only a warning: the rotation of the primary head is used for all heads
        if (!StringUtils.equals(primaryHead.getX11Rotation(), secondHead.getX11Rotation())) {
            log.warn("Head 0 [" + primaryHead.getX11Rotation() +
                     "] and Head 1 [" + secondHead.getX11Rotation() + "] do not have the same rotation.");
        }
        return primaryHead.getX11Rotation();
    }
}
