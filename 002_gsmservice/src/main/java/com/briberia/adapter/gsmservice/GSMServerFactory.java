package com.briberia.adapter.gsmservice;

import com.briberia.adapter.gsmservice.core.LocalGsmServer;
import com.briberia.adapter.gsmservice.core.xmldb.DatabaseImpl;
import com.briberia.adapter.gsmservice.util.KxDiscoveryUtil;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.security.PrivilegeManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.XMLDBException;

/**
 * This class provides access to the Local GSM Server . 
 * @see com.briberia.adapter.gsmservice.core.LocalGsmServer
 */
public class GSMServerFactory
{
    /**
     * the static logger.
     */
    private static final Logger log = Logger.getLogger(GSMServerFactory.class);

    /**
     * the single instance of this class.
     */
    private static GSMServerFactory theInstance = null;

    private GSMServer server;

    private GSMServerFactory()
    {
    }

    /**
     * @return the GSMServerFactory singleton.
     */
    public static synchronized GSMServerFactory getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new GSMServerFactory();
        }
        return theInstance;
    }

    /**
     * @return the Local GSM server.
     */
    public synchronized GSMServer getGSMServer()
    {
        // Built once under this object's lock; codebase, discovery and the local host property are
        // all set before the LocalGsmServer is constructed.
        if (server == null)
        {
            // Initialize Codebase and Discovery
            // ----------------------------------------
            initializeCodebaseAndDiscovery();

            // set the local host address name/IP address.
            String localHostAddress = NativeInfo.getFrameIPAddress();
            if (localHostAddress != null)
            {
                System.setProperty("icontrol.gsm.aggregator.localHostAddress", localHostAddress);
            }

            // the server's XML:DB collections (GSMServer.XMLDB_GSM) are served from the store
            try
            {
                DatabaseManager.registerDatabase(new DatabaseImpl());
            }
            catch (XMLDBException e)
            {
                log.error("Could not register the XML:DB database", e);
            }

            // create the LocalGsmServer.
            server = new LocalGsmServer();
        }
        return server;
    }
    
    /**
     * This method will initialize the Java RMI codebase and the RMI Discovery.
     */
    public synchronized void initializeCodebaseAndDiscovery()
    {
        try
        {
            // Disable security
            PrivilegeManager privilegeManager = PrivilegeManager.getInstance();
            // Switches security off for the whole process before the host and codebase are
            // computed.
            privilegeManager.enableSecurity(false);

            // Compute host
            String host;
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; an unset property takes the IP address path.
            if (Boolean.getBoolean("user.useNameResolution"))
            {
                host = NativeInfo.getFrameName();
            }
            else
            {
                // set the local host address name/IP address.
                host = NativeInfo.getFrameIPAddress();
                // we need to check if we retrieved the correct local address
                if ((host == null) || host.equals("localhost"))
                {
                    // fall back to the address reported by InetAddress
                    InetAddress localhost = InetAddress.getLocalHost();
                    // May throw UnknownHostException, which skips the codebase and discovery steps
                    // below.
                    host = localhost.getHostAddress();
                }
            }

            // Compute Codebase
            String jars = System.getProperty("codebase.jars");
            if (jars != null)
            {
                String[] codebaseJars = jars.split(";|:");
                String codebase = "";
                for (String codebaseJar : codebaseJars)
                {
                    String jarName;
                    if (codebaseJar.startsWith("."))
                    {
                        jarName = codebaseJar.substring(1);
                    }
                    else
                    {
                        jarName = codebaseJar;
                    }
                    codebase += "http://" + host + jarName + " ";
                }
                log.info("Setting java.rmi.server.codebase to : " + codebase);
                System.setProperty("java.rmi.server.codebase", codebase);
            }

            // Compute Discovery
            if (Boolean.getBoolean("com.briberia.icontrol.gsm.common.GSMAggregator.externalDiscovery"))
            {
                // Kick Off Discovery
                KxDiscoveryUtil.getInstance();
            }
        }
        catch (UnknownHostException e)
        {
            // Only a host lookup failure is caught; it is logged and the method returns without
            // setting the codebase or starting discovery.
            log.fatal("Could not get LocalHost", e);
        }
    }
	
}
