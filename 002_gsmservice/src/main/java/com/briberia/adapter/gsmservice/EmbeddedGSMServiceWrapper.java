/*
 * Publishes a GSM server as a Jini service. The constructor starts a transient lookup service in a
 * freshly emptied directory, wraps the server in a service object and proxy, builds the attribute
 * entries that describe it, and sets up discovery against lookup locators read from an optional
 * file. Each time a registrar is discovered, the proxy is registered there and its lease is handed
 * to one shared renewal manager, which renews it indefinitely and reports failed renewals through
 * notify. A shutdown hook ends discovery, and main keeps the process alive with a thread that only
 * sleeps.
 */
package com.briberia.adapter.gsmservice;

import com.briberia.adapter.gsmservice.util.CustomTransientLookup;
import com.briberia.common.util.GeneralPathRep;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.ui.swing.AdminUIFactory;
import com.briberia.icontrol.gsm.server.ui.swing.AlarmChooserFactory;
import com.briberia.icontrol.gsm.server.ui.swing.scheduling.AlarmScheduleUIFactory;
import com.briberia.icontrol.gsm.service.GSMService;
import com.briberia.icontrol.gsm.service.proxy.GSMProxy;
import com.briberia.icontrol.service.LogicalPath;
import com.briberia.icontrol.service.NetworkPath;
import com.briberia.icontrol.service.OverallAlarm;
import com.briberia.icontrol.service.ServiceHost;
import com.briberia.icontrol.service.ServiceResource2;
import com.briberia.icontrol.tools.Log4JHelper;
import com.sun.jini.lookup.entry.BasicServiceType;
import com.sun.jini.reggie.TransientLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.MarshalledObject;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupLocatorDiscovery;
import net.jini.lease.LeaseListener;
import net.jini.lease.LeaseRenewalEvent;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.ServiceInfo;
import net.jini.lookup.entry.UIDescriptor;
import net.jini.lookup.ui.attribute.UIFactoryTypes;

import org.apache.log4j.Logger;

/**
 * This class is the jini service wrapper of the GSM Server.
 */
public class EmbeddedGSMServiceWrapper implements Runnable, Serviceable, LeaseListener {
  //fields
  /** our log4j logger */
  private static final Logger log = Logger.getLogger(EmbeddedGSMServiceWrapper.class);
  /** our version */
  public static final String VERSION = "3.30";
  /**
   * Used both as the Name entry and in the Comment entry that is registered with the proxy.
   */
  public static final String KX_GSM_SERVICE_NAME = "KxGSM";
  /** resource name of the lookup service **/
  private static String resourcename  ="lookup";

  /**
   * The server wrapped as a service; the proxy built from it is what gets registered.
   */
  protected GSMService service;
  protected GSMProxy serviceProxy;
  protected LookupLocatorDiscovery discovery;
  /**
   * One manager holds the leases from every registrar; on a failed renewal it calls back notify on
   * this object.
   */
  protected LeaseRenewalManager leaseManager;

  /**
   * set me up with the default GSM server
   * @throws IOException 
   */
  public EmbeddedGSMServiceWrapper() throws IOException {
    this(GSMServerFactory.getInstance().getGSMServer());
  }

  /**
   * set me up
   * @param gsm the GSM server to wrap
   * @throws IOException 
   */
  public EmbeddedGSMServiceWrapper(final GSMServer gsm) throws IOException {

    // Created first because the discovery listener set up below may call registerGsmProxy, which
    // needs this manager, as soon as discovery starts.
    leaseManager                              = new LeaseRenewalManager();

      log.info("<init> - Starting lookup...");
    // Times the lookup start so its duration in milliseconds can be logged.
    long t0 = System.currentTimeMillis();
      // start our own lookup 
      startLookup(System.getProperty("lookupLogDirectory"));
    long total = System.currentTimeMillis() - t0;
      log.info("<init> - Lookup started in "+total+"ms");
      

      // wrap server to make it a service (and move all network stuff out of our way)
      final GSMServer server      = gsm;
      service                     = new KxGSMService(server);
      serviceProxy                = new GSMProxy(service);

    // create the service description
    String frameName            = NativeInfo.getFrameName();
    // Falls back to the local host's address when the platform reports no IP or only "localhost".
    String host                 = NativeInfo.getFrameIPAddress();  
    if( (host==null) || host.equals("localhost")) {
      host = InetAddress.getLocalHost().getHostAddress();
    }
    // Builds an address that carries the frame name as its host name and the resolved IP bytes as
    // its address.
    InetAddress localhost       = InetAddress.getByAddress(frameName,InetAddress.getByName(host).getAddress());
    // The resource token is the chosen host string with "_GSMService" appended.
    String token                = host+"_GSMService";
      log.info("<init> - ResourceID is "+token);

      String domain = System.getProperty("DirectoryManager.domain", "vendor.example");
      ServiceResource2 serviceResource =  new ServiceResource2("GSM Service", token, domain);

    // A UI descriptor helper returns null when its factory can't be marshalled, and that null then
    // stands in this array. The last entry publishes the URI of the server's health alarm.
    Entry[] attributes = new Entry[] {
      new Name(KX_GSM_SERVICE_NAME),
      initMainUIDescriptor("net.jini.lookup.ui.MainUI"),
      initAdminUIDescriptor(),
      new Comment(KX_GSM_SERVICE_NAME+" server located at "+frameName+"/"+host),
      new ServiceHost(localhost),
      initMainUIDescriptor("com.briberia.icontrol.gsm.AlarmTreeRole"),
      initSchedulingUIDescriptor("com.briberia.icontrol.gsm.ScheduleEditorRole"),
      new NetworkPath(new GeneralPathRep(localhost).toString()),
      new BasicServiceType("GSM"),
      new LogicalPath("Logical sorting!@#$Managers!@#$"),
      new ServiceInfo("GSM","Example Vendor Inc.","Example Vendor Inc.",VERSION,null,null),
      serviceResource,
      new OverallAlarm(server.health.alarmDescriptor.getURI())
    };
    if(log.isInfoEnabled()) {
           log.info("<init> - ServiceHost="+host);
           log.info("<init> - Codebase = "+System.getProperty("java.rmi.server.codebase"));
    }

    // Now, export the proxy to the jini world
    if(log.isInfoEnabled()) log.info("<init> - Creating discovery manager");
    String lookupFile = System.getProperty("com.briberia.jini.locators");
    LookupLocator[] los = null;
    if(lookupFile!=null) {
      try {
        // Each nonblank line that does not start with '#' is read as one locator URL, after
        // trimming.
        BufferedReader in = new BufferedReader(new FileReader(lookupFile));
        // A set, so a locator listed twice is used once. For example, the lines "# a", "" and the
        // same URL twice yield a single locator.
        Set<LookupLocator> locators = new HashSet<LookupLocator>();
        int lineNo = 0;
        String line;
        while ((line = in.readLine()) != null) {
          // Counts every line, comments and blanks included, so logged line numbers match the
          // file.
          lineNo++;
          line = line.trim();
          if( (line.length()>0) && (line.charAt(0)!='#') ) {
            try {
              locators.add(new LookupLocator(line));
              log.info("<init> - added unicast discovery on " + line);
            } catch (MalformedURLException mue) {
              // A malformed line is logged and skipped; the other lines are still read.
              log.error("<init> - ignoring invalid locator (" + line + ") on line " + lineNo, mue);
            }
          }
        }
        los = locators.toArray(new LookupLocator[locators.size()]);
      } catch(IOException xcpt) {
        // On a read failure los stays null.
        log.warn("<init> - Exception reading " + lookupFile + ", will use " + "multicast discovery only");
      }
    }
    if(los!=null) {
      if(log.isInfoEnabled()) {
        log.info("<init> - Lookup locators: " + Arrays.asList(los));
      }
        }
          log.info("<init> - Creating lookup locator discovery.");
    // The locators, if any, come only from the file read above.
    discovery = new LookupLocatorDiscovery(los);

    // add a discovery listener to register the service attributes
    final ServiceItem serviceItem = new ServiceItem(null,serviceProxy,attributes);
    discovery.addDiscoveryListener(new DiscoveryListener() {
      public void discarded(DiscoveryEvent event) {
        try {
          ServiceRegistrar[] registrars = event.getRegistrars();
          if(log.isInfoEnabled()) {
            for(int i=0; i<registrars.length; i++) {
              log.info("<init>.DiscoveryListener.discarded - registrar["+i+"]: "+registrars[i].getLocator().getHost());
            }
          }
        } catch(RemoteException e) {
          log.error("<init>.DiscoveryListener.discarded", e);
        }
      }
      // Registers the proxy with every registrar reported in this event.
      public void discovered(DiscoveryEvent event) {
      	registerGsmProxy(event, serviceItem);
      }
    });

      // Makes sure discovery is terminated when the JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread("GSM service wrapper shutdown hook") {
        public void run() {
          EmbeddedGSMServiceWrapper.this.shutdown();
        }
      });
  }
  
  protected void registerGsmProxy(DiscoveryEvent event, ServiceItem serviceItem){
    ServiceRegistrar[] registrars = event.getRegistrars();
    // Each registrar has its own try block, so a failure on one registrar does not stop
    // registration on the rest.
    for(ServiceRegistrar registrar : registrars){
      try {
      	log.info("<registerGsmProxy> - Registering GSMProxy to "+registrar.getLocator().getHost()+" for unlimited duration");
        // Asks for the longest lease; the registrar may grant less, which is why the real
        // expiration is read back.
        ServiceRegistration registration = registrar.register(serviceItem,Long.MAX_VALUE);
        // Remaining lease time in whole seconds. For example, an expiration 300000 ms ahead logs
        // 300s.
        long expirationTime = (registration.getLease().getExpiration() - System.currentTimeMillis()) / 1000;
        log.info("<registerGsmProxy> - The lease will expire in " + expirationTime + "s, lease manager will renew forever.");
        // Renews until Long.MAX_VALUE with -1 as the renewal duration; failures are reported to
        // notify on this object.
        leaseManager.renewUntil(registration.getLease(), Long.MAX_VALUE, -1, this);
      } catch(Exception e) {
        log.error("Could not register GSMProxy on : "+registrar.toString(), e);
      }
    }  	
  }
  
  /**
   * Only ends discovery. Registrations that were already made are left to their leases.
   */
  public void shutdown() {
    if(log.isInfoEnabled()) log.info("shutdown - cleanup");
    if(discovery!=null) {
      discovery.terminate();
    }
  }

	public void run() {
    if(log.isInfoEnabled()) log.info("run - Service started");
    // loop forever
    while(true) {
      try {
        Thread.sleep(Long.MAX_VALUE);
      } catch(InterruptedException e) {
        log.error("run - interrupted",e);
      }
    }
	}

  protected static Entry initSchedulingUIDescriptor(final String role) {
    String type = "com.briberia.icontrol.gsm.server.ui.swing.scheduling.AlarmScheduleUIFactory";
    // The UI factory is created for the given role and published under its class name.
    return initUIDescriptor(role,type,new AlarmScheduleUIFactory(role));
  }
  
  protected static Entry initMainUIDescriptor(final String role) {
    String type = "com.briberia.icontrol.gsm.server.ui.swing.AlarmChooserFactory";
    return initUIDescriptor(role,type,new AlarmChooserFactory(role));
  }
  
  /**
   * Serializes the factory into a MarshalledObject so that clients can rebuild it from the
   * registered entry. If serialization fails, the error is logged and null is returned instead of
   * a descriptor.
   */
  private static Entry initUIDescriptor(final String role, final String type, final Object impl) {
    Set<String> typeNames = new HashSet<String>();
    typeNames.add(type);
    Set<UIFactoryTypes> attribs = new HashSet<UIFactoryTypes>();
    attribs.add(new UIFactoryTypes(typeNames));
    MarshalledObject factory = null;
    try {
      factory = new MarshalledObject<Object>(impl);
    } catch (Exception exc) {
       log.error("initMainUIDescriptor",exc);
       return null;
    }
    return new UIDescriptor(role,"javax.swing",attribs,factory);
  }

  /**
   * Same construction as initUIDescriptor, but for the admin role with an AdminUIFactory.
   */
  protected static Entry initAdminUIDescriptor() {
    
    Set<String> typeNames = new HashSet<String>();
    typeNames.add("com.briberia.icontrol.gsm.server.ui.swing.AdminUIFactory");
    Set<UIFactoryTypes> attribs = new HashSet<UIFactoryTypes>();
    attribs.add(new UIFactoryTypes(typeNames));
    MarshalledObject factory = null;
    try {
      factory = new MarshalledObject<Object>(new AdminUIFactory());
    } catch (Exception exc) {
       log.error("initAdminUIDescriptor",exc);
       return null;
    }
    return new UIDescriptor("net.jini.lookup.ui.AdminUI","javax.swing",attribs,factory);
  }

  public static void main(String[] args) {
  	// Logging is configured before anything else so that the constructor's messages are recorded.
  	Log4JHelper.configureEx(); //configure log4j singleton    
    // Allow RMI
    if(System.getSecurityManager()==null) {
       if( log.isInfoEnabled() ) log.info("main - Installing a security manager");
       System.setSecurityManager(new RMISecurityManager());
    }
    try {
      // All lookup, discovery and registration setup runs here in the constructor on the calling
      // thread. The new thread only runs the sleeping loop.
      new Thread(new EmbeddedGSMServiceWrapper(),"Embedded GSM service thread").start();
    }
    catch(Exception ex) {
      // A constructor failure is logged and the thread is never started.
      log.fatal("main",ex);
    }
  }

	public void reload(String[] args) throws ServiceException {
		//nothing to do for now
	}

	/**
	 * Only logs its arguments. Registration has already been set up by the constructor.
	 */
	public void start(String[] args) throws ServiceException {
		if (log.isInfoEnabled())
			log.info("Starting "+this.getClass().getName());
		
		if((args==null) || (args.length < 1)){
			log.warn("No arguments in start!");
		} else {
			if (log.isInfoEnabled())
				for (int i = 0; i < args.length; i++)
					log.info("Arg " + i +"=" + args[i]);				
		}
	}

	public void stop() {

	}

	/**
	 * Any failure, including one thrown while building or launching the lookup, is logged, and
	 * construction of the wrapper then continues. If the lookupLogDirectory property is unset, new
	 * File(null) throws a NullPointerException, which this catch also logs.
	 */
	private void startLookup(String lLookupDirectory) {

		if (log.isInfoEnabled())
			log.info("<startLookup> - Start lookup in directory : " + lLookupDirectory);

		try {
			//1- check if the directory exists:
			File lLookupDir = new File(lLookupDirectory);
			// Deletes old contents first so the transient lookup starts from an empty directory.
			if (lLookupDir.exists()){
				//delete existing directory
				delete(lLookupDir);
			}
			//2- launch the lookup service
			String[] lArgs = {lLookupDirectory};
			CustomTransientLookup.createTransient(
					lArgs,
					TransientLookup.class.getName(),
					System.getProperty("java.class.path"),
					System.getProperty("java.rmi.server.codebase"),
					resourcename,
          false);

			log.info("<startLookup> -  Lookup started with directory = " + lLookupDirectory);
			} catch (Exception ex) {
				log.error("startLookup - ",ex);
			}
	}

	/**
	 * Deletes depth-first, children before their parent, because File.delete only removes a
	 * directory once it is empty. A missing file is ignored.
	 */
	static void delete(File lFile) {
		if (log.isDebugEnabled())
			log.debug("<delete> -  Delete the file: " + lFile);
		
		if (lFile.exists()) {
			if (log.isDebugEnabled())
				log.debug("<delete> - The File " + lFile + " exists!");
			if (lFile.isDirectory()) {
				if (log.isDebugEnabled())
					log.debug("<delete> - The File" + lFile + " is a directory!");
				String lElements[] = lFile.list();
				for (int i = 0; i < lElements.length; i++) {
					if (log.isDebugEnabled())
						log.debug("<delete> - Elements in file=" + lElements[i]);
					File lNewFile = new File(lFile, lElements[i]);					
					delete(lNewFile);
				}
				// A second listing only reports, at debug level, entries that the recursive
				// deletes left behind.
				String[] lEmptyList = lFile.list();
				if (lEmptyList.length > 0) {
					if (log.isDebugEnabled())
						log.debug("<delete> - Directory non empty!!!");
				}
				boolean lDeleted = lFile.delete();
				if (lDeleted) {
					log.info("<delete> - The directory " + lFile + " has been deleted.");
				} else {
					log.error("<delete> - The directory " + lFile + " has not been deleted.");
				}
			}else{
				if (log.isDebugEnabled())
					log.debug("<delete> - The File " + lFile + " is a file!");
				boolean lDeleted = lFile.delete();
				if (lDeleted) {
					log.info("<delete> - The file " + lFile + " has been deleted.");
				} else {
					log.error("<delete> - The file " + lFile + " has not been deleted.");
				}
			}
		}
	}

  @Override
  public void notify(LeaseRenewalEvent event) {
    log.warn("LeaseRenewalManager could not renew lease for : "+event.getSource() + " expiration=" +
        event.getLease().getExpiration() + " lease="+event.getLease(),event.getException());	
  }
}
