/*
 * Runs the ethtool command for one numbered eth interface, turns its "Key: value" text into a map,
 * and turns link-mode text such as "10baseT/Full" into InetInterfaceLinkMode objects.
 * getAdapterSettings passes the process output from runEthtool to parseSettings, and returns null
 * if the adapter number is null or the process fails. Indented lines that carry no key are
 * appended to the value of the key above them, so the wrapped "Supported link modes" list ends up
 * as one space-separated string. main runs the parser and the link-mode conversion on a fixed
 * sample output.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol.util;

import com.briberia.adapter.vroom.data.Duplex;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.commons.process.ProcessUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This Util class is used to extract and parse current and possible Ethernet device settings
 * of the card located on the KX from the Linux command-line tool called Ethtool.
 */
public class EthtoolUtil {
	private static final Logger log = Logger.getLogger(EthtoolUtil.class);

    public static final String KEY_DETECTED_SPEED = "Speed";
    public static final String KEY_DETECTED_DUPLEX = "Duplex";
    public static final String KEY_AUTO_NEG_ACTIVE = "Auto-negotiation";
    public static final String KEY_SUPPORTED_LINK_MODES = "Supported link modes";
    public static final String KEY_SUPPORTED_AUTO_NEG = "Supports auto-negotiation";
    public static final String KEY_LINK_DETECTED = "Link detected";

    private static final Pattern LINE_PATTERN = Pattern.compile("(?m)^(.*)$");  // splits the string line by line
    /**
     * The key ends at the last colon that still has at least one character after it, so "Settings
     * for eth0:" does not match, while "Supported link modes:   10baseT/Half" gives the key
     * "Supported link modes" and the value "10baseT/Half".
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("^\\s*(.*):\\s*(.+)$");
    /**
     * Matches any line and only strips its leading whitespace, so every line that is not a
     * key-value pair is treated as a continuation.
     */
    private static final Pattern VALUE_ONLY_PATTERN = Pattern.compile("^\\s*(.*)$");
    /**
     * Group 1 is the leading run of digits (the speed), and group 2 is the text of Duplex.half or
     * Duplex.full at the very end. Because of the ".*" between them, "10baset/full" and "100mb/s
     * full" both match.
     */
    private static final Pattern LINK_MODE_PATTERN = Pattern.compile("^(\\d+).*(" + Duplex.half + "|" + Duplex.full + ")$");

    /**
     * Gets the current Ethernet device settings of the requested adapter.
     * @param adapterNumber
     * @return a map of all current device settings.
     */
    public static synchronized Map<String, String> getAdapterSettings(String adapterNumber) {

        // A null adapter gives null, not an empty map, so callers have to check for null.
        if (adapterNumber == null)
            return null;

        String ethtoolOutput = runEthtool(adapterNumber);

        if (ethtoolOutput == null)
            return null;

        Map<String, String> adapterSettings = parseSettings(ethtoolOutput);
        return adapterSettings;
    }

    public static synchronized InetInterfaceLinkMode getInetInterfaceLinkMode(String linkModeString) {
        if (linkModeString == null) {
            // Null input and input that does not match both give a non-negotiated mode with speed
            // -1 and unknown duplex. Only the exact word "autoNegotiate", in any case, gives the
            // no-argument mode.
            return new InetInterfaceLinkMode(false, -1, Duplex.unknown);
        }
        if (linkModeString.equalsIgnoreCase("autoNegotiate")) {
            return new InetInterfaceLinkMode();
        }

        // The pattern is applied to lowercased text, so "1000Full" becomes "1000full", which gives
        // speed 1000 and duplex "full". That group text is what Duplex.valueOf receives.
        linkModeString = StringUtils.lowerCase(linkModeString);
        Matcher linkModeMatcher = LINK_MODE_PATTERN.matcher(linkModeString);

        if (linkModeMatcher.matches()) {
            String speed = linkModeMatcher.group(1);
            String duplex = linkModeMatcher.group(2);
            // A digit run too long for an int makes parseInt throw NumberFormatException, which is
            // not caught here.
            return new InetInterfaceLinkMode(false, Integer.parseInt(speed), Duplex.valueOf(duplex));
        }
        else
            return new InetInterfaceLinkMode(false, -1, Duplex.unknown);
    }

    private static String runEthtool(String adapterNumber) {
        if (adapterNumber == null)
            return null;

        StringWriter stdout = new StringWriter();
        StringWriter errout = new StringWriter();
        int returnCode = -1;
        try {
            // The adapter number is appended directly, so "2" runs "ethtool eth2". Only stdout is
            // returned, and only when the exit code is 0.
            returnCode = ProcessUtil.loadProcess("ethtool eth" + adapterNumber, stdout, errout);
        } catch (IOException e) {
            log.error("runEthtool - Unable to get DetectedLinkMode from operating system.", e);
            return null;
        }

        if (returnCode != 0) {
            log.error("runEthtool - Abnormal process return code.");
            return null;
        }

        return stdout.toString();
    }

    private static Map<String, String> parseSettings(String ethtoolOutput) {
        Map<String, String> settings = new HashMap<String, String>();

        if (ethtoolOutput == null)
            return settings;

        Matcher lineMatcher = LINE_PATTERN.matcher(ethtoolOutput);
        // Holds the key of the most recent key-value line so continuation lines can extend it.
        // Lines before the first key, such as "Settings for eth0:", are dropped.
        String lastSetting = null;

        while (lineMatcher.find()) {
            String keyValuePair = lineMatcher.group();  //returns a line from output
            Matcher keyValueMatcher = KEY_VALUE_PATTERN.matcher(keyValuePair);
            Matcher valueOnlyMatcher = VALUE_ONLY_PATTERN.matcher(keyValuePair);

            if (keyValueMatcher.matches()) {
                lastSetting = keyValueMatcher.group(1);
                // A key that appears again replaces its earlier value. A continuation line joins
                // the stored value with a single space, which is why the link modes can later be
                // split on " ".
                settings.put(lastSetting, keyValueMatcher.group(2));
            } else if (valueOnlyMatcher.matches() && lastSetting != null)
                settings.put(lastSetting, settings.get(lastSetting) + " " + valueOnlyMatcher.group(1));
        }

        return settings;
    }

    public static void main(String[] args) {
        String returnedString = "Settings for eth0:\n" +
                "        Supported ports: [ TP ]\n" +
                "        Supported link modes:   10baseT/Half 10baseT/Full\n" +
                "                                100baseT/Half 100baseT/Full\n" +
                "                                1000baseT/Full\n" +
                "        Supports auto-negotiation: Yes\n" +
                "        Advertised link modes:  10baseT/Half 10baseT/Full\n" +
                "                                100baseT/Half 100baseT/Full\n" +
                "                                1000baseT/Full\n" +
                "        Advertised auto-negotiation: Yes\n" +
                "        Speed: 10Mb/s\n" +
                "        Duplex: Half\n" +
                "        Port: Twisted Pair\n" +
                "        PHYAD: 1\n" +
                "        Transceiver: internal\n" +
                "        Auto-negotiation: on\n" +
                "        Supports Wake-on: pumbg\n" +
                "        Wake-on: g\n" +
                "        Current message level: 0x00000003 (3)\n" +
                "        Link detected: yes\n";

        System.out.println("Complete ethtool settings:");
        Map<String, String> settings = parseSettings(returnedString);
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            System.out.println(entry.getKey() + " : " + entry.getValue());
        }

        System.out.println("\nSupported link mode list:");
        String supportedLinkModesString = settings.get(KEY_SUPPORTED_LINK_MODES);
        // In the sample, the joined value is "10baseT/Half 10baseT/Full 100baseT/Half
        // 100baseT/Full 1000baseT/Full", which splits into five tokens.
        String[] supportedLinkModes = supportedLinkModesString.split(" ");
        for (String supportedLinkMode : supportedLinkModes) {
            InetInterfaceLinkMode linkMode = getInetInterfaceLinkMode(supportedLinkMode);
            System.out.println(linkMode.getFriendlyName());
        }

        System.out.println("\nTest getInetInterfaceLinkMode(String):");
        // Exercises the pattern with several spellings. "100MbpsHalf" gives 100/half, and "100Mb/s
        // Full" gives 100/full.
        String[] linkModeStrings = {"100MbpsHalf", "10baseT/Full", "1000Full", "100Mb/s Full"};
        for (String s : linkModeStrings) {
            InetInterfaceLinkMode linkMode = getInetInterfaceLinkMode(s);
            System.out.println(linkMode.getFriendlyName());
        }
    }
}
