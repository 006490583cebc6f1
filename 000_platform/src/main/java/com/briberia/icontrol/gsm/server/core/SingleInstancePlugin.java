package com.briberia.icontrol.gsm.server.core;

/**
 * Marks a plug-in class of which the server makes one instance only: asking for another gives the
 * handle of the existing one.
 */
public interface SingleInstancePlugin {
}
