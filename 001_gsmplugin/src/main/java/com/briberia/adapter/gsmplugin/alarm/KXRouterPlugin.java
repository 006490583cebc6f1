/*
 * Narrows the inherited alarm ownership test so this router plugin claims only alarms whose URI
 * names the local frame, by its IP address or by the local host name, and turns away video source
 * alarms.
 */
package com.briberia.adapter.gsmplugin.alarm;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.server.plugins.providers.RouterPlugin;

import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Specialised Router plugin for KX GSM plugin.
 * 
 */
public class KXRouterPlugin extends RouterPlugin {

  private static final Logger log = Logger.getLogger(KXRouterPlugin.class);

  /**
   * Only alarms for the local frame will be handled here, except video alarms.
   * 
   */
  @Override
  public boolean ownsAlarm(AlarmDescriptor desc) {
    URI uri = desc.getURI();
    boolean matchesUri = super.ownsAlarm(desc);

    // Both are needed: the inherited match, and a local host, meaning the frame IP followed by the
    // end of the string or a URI delimiter, or any URI that starts with the local prefix.
    if (matchesUri && (hostIs(uri.toString(), "agent.9000://" + NativeInfo.getFrameIPAddress()) || uri.toString().startsWith("agent.9000://local"))) {
      boolean isVideoUri = uri != null && uri.toString().matches("agent.9000://(?:local|\\d+\\.\\d+\\.\\d+\\.\\d+)/(.*?)/level(\\d+)/source(\\d+)/video(.*)");
      log.debug("ownsAlarm - for alarm descriptor uri: " + uri.toString() + " = " + !isVideoUri);
      return !isVideoUri;
    }

    log.debug("ownsAlarm - for alarm descriptor uri: " + uri.toString() + " = false");
    return false;
  }

  private static boolean hostIs(String uriString, String prefix) {
    if (!uriString.startsWith(prefix)) {
      return false;
    }
    if (uriString.length() == prefix.length()) {
      return true;
    }
    char c = uriString.charAt(prefix.length());
    return c == '/' || c == ':' || c == '?' || c == '#';
  }

}
