/*
 * Bridges JMX callers and the GSM server: init registers this object under two MBean names and
 * keeps the GSMServer it is given, and the dispatch overloads turn a URI and state into an Alarm
 * through an AlarmFactory and forward it to that server. A URI the factory has not seen before has
 * its descriptor added to the server before the alarm is sent. Each URI that reaches the recording
 * step is kept in a shared sorted set, so unregister can later remove descriptors by prefix. The
 * enable and disable methods resolve a name to a descriptor and send a mode change through
 * AlarmHelper. Every method that touches gsm needs init to have run first.
 */
package com.briberia.adapter.gsmplugin.jmx;

import com.briberia.adapter.gsmplugin.alarm.VirtualAlarmURIEncoder;
import com.briberia.adapters.generic.AlarmFactory;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.icontrol.gsm.client.AlarmHelper;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmFolder;
import com.briberia.icontrol.gsm.common.AlarmFolderImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.PluginHandle;
import com.briberia.icontrol.gsm.server.core.AlarmProviderPlugin;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.SingleInstancePlugin;
import com.briberia.monako.generic.alarms.AlarmDispatcherMBean;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class JMXAlarmProviderPlugin implements AlarmDispatcherMBean, GSMProxyMBean, AlarmProviderPlugin, SingleInstancePlugin
{
    /**
     * Resolves to "com.briberia.adapter.gsmplugin.jmx:name=JMXAlarmProviderPlugin". It differs from
     * GSMProxyMBean.MBEAN_NAME, so both registrations can coexist.
     */
    public static final String  MBEAN_NAME  = ClassUtils.getPackageName(JMXAlarmProviderPlugin.class) + ":name=" + JMXAlarmProviderPlugin.class.getSimpleName();
    private static final Log    log         = LogFactory.getLog(JMXAlarmProviderPlugin.class);
    /**
     * Static, so it is shared by all instances: the first init call wins, and later instances
     * return early with gsm left null.
     */
    private static int          initCount   = 0;
    private GSMServer           gsm;
    private AlarmFactory        alFactory;
    /**
     * Holds every URI recorded by dispatch. The wrapper synchronizes single adds, but iteration
     * must lock the set itself, as unregister does.
     */
    private final Set<String>   alarmUris   = Collections.synchronizedSortedSet(new TreeSet<String>());
    
    public JMXAlarmProviderPlugin()
    {
        alFactory = new AlarmFactory();
    }
    
    /**
     * Returns false on every path. MBean registration failures are logged as fatal, but init still
     * goes on to check the persistent resource.
     */
    public boolean init( XMLResource res, GSMServer gsm )
    {
        // only the first instance gets initialized
        if (++initCount > 1)
            return false;
        
        // Assigned before registration, so gsm is already set when the MBeans become reachable
        // over JMX.
        this.gsm = gsm;
        
        try
        {
            // register both the AlarmDispatcherMBean and the GSMProxyMBean interfaces
            MBeanUtils.registerMBean(this, MBEAN_NAME, AlarmDispatcherMBean.class);
            MBeanUtils.registerMBean(this, GSMProxyMBean.MBEAN_NAME, GSMProxyMBean.class);
        }
        catch (MalformedObjectNameException e)
        {
            log.fatal("init", e);
        }
        catch (NotCompliantMBeanException e)
        {
            log.fatal("init", e);
        }
        catch (InstanceAlreadyExistsException e)
        {
            log.fatal("init", e);
        }
        catch (MBeanRegistrationException e)
        {
            log.fatal("init", e);
        }

        if (log.isInfoEnabled())
        {
            log.info("init called with res=" + res + " gsm=" + gsm);
        }

        try
        {
            Object content = res.getContent();

            if (log.isDebugEnabled())
            {
                log.debug("init - " + content);
            }

            // An empty resource is given the default content written by save.
            if (content == null)
            {
                log.info("init - Initializing persistent data to factory defaults");
                save(res);
            }
        }
        catch (XMLDBException xcpt)
        {
            log.error("init", xcpt);
        }

        return false;
    }

    public Object getUIFactory( String toolkit, String role, PluginHandle pluginHandle )
    {
        return null;
    }

    public Object getConfiguration( Object pdata )
    {
        return null;
    }

    public void setConfiguration( Object pdata, Object conf )
    {
    }

    public void destroy( XMLResource data )
    {
        // Decrements the shared counter. Nothing else happens on either branch.
        if (--initCount > 1)
            return;
    }

    /**
     * Always writes the same fixed element, whatever the plugin's state. An XMLDBException is
     * logged and swallowed.
     */
    public void save( XMLResource res )
    {
        try
        {
            res.setContent("<AgentPlugin/>");
        }
        catch (XMLDBException e)
        {
            log.error("save", e);
        }
    }

    /**
     * The two listed state values take the action path, which builds an acknowledge alarm. Any
     * other state creates or updates an alarm and registers its descriptor the first time the URI
     * is seen. Action states then replace the current states outright, while other states go
     * through updateState. In both paths the timestamp and text are refreshed before the URI is
     * recorded and the alarm is dispatched.
     */
    public void dispatch( String uri, String name, int state, String description, String[] path, String varId, String boundVarId, int descriptor )
    {
        boolean isAction = (state == 16711680 || state == 65280);
        Alarm alarm = null;
        
        if (isAction)
        {
            alarm = alFactory.newAcknowledgeAlarm( uri );
            
            // legacy virtual alarm URIs are replaced by their virtual alarm descriptor (kept when
            // no stored virtual alarm has that uuid)
            URI alarmURI = alarm.getDescriptor().getURI();
            if (VirtualAlarmURIEncoder.isLegacyVirtualAlarmUri(alarmURI))
            {
                AlarmDescriptor vaDescriptor = VirtualAlarmURIEncoder.getAlarmDescriptor(alarm.getDescriptor());
                alarm.setDescriptor(vaDescriptor);
            }
        }
        else
        {
            // Read before newAlarm, so the flag reflects whether the factory knew this URI before
            // the current call. It decides whether the descriptor is added to the server.
            boolean isRegistred = alFactory.isRegistred(uri);
            alarm = alFactory.newAlarm( uri, name, path, varId, boundVarId, descriptor );
            
            if (!isRegistred)
            {
                AlarmDescriptor newDesc[] = { alarm.getDescriptor() };

                try
                {
                    // The descriptor is added with this plugin as owner, timestamped one
                    // millisecond before now.
                    gsm.addAlarmDescriptors( newDesc, this, System.currentTimeMillis() - 1 );
                }
                catch (IllegalArgumentException e)
                {
                    // A rejected descriptor ends the call early: the URI is not recorded and no
                    // alarm is dispatched.
                    log.error("Skipping '"+ uri + "': " + e.getCause().getMessage());
                    return;
                }
            }
        }
        
        if ( isAction) 
            ((AlarmImpl) alarm).setCurrentStates( state );
        else
            ((AlarmImpl) alarm).updateState( state );
        ((AlarmImpl) alarm).updateTimestamp();
        ((AlarmImpl) alarm).setText( description );
        
        
        if (log.isDebugEnabled())
        {
          StringBuffer str = new StringBuffer("DISPATCHING 1 ALARM: ");
          str.append("uri=").append(alarm.getDescriptor().getURI().toString()).append(" ");
          str.append("state=").append(alarm.getState()).append(" ");
          str.append("timestamp=").append(alarm.getTimestamp());
          
          log.debug( str.toString() );
        }
        
        // remember the uri so that unregister can remove it later
        alarmUris.add( uri );
        
        try
        {
            // Ownership failures are only logged. By this point the URI has already been recorded
            // in alarmUris.
            gsm.dispatchAlarms( new Alarm[] { alarm }, this );
        }
        catch ( GSMServer.PluginNotOwnerException e )
        {
            log.error("Cannot dispatch alarm", e );
        }
    }    
    
    // AlarmDispatcherMBean 
    public synchronized void dispatch(String uri, int state, String description)
    {
        // Sends descriptor value 4, with no name, path or variable ids.
        dispatch(uri, null, state, description, null, null, null, 4); 
    }
    // AlarmDispatcherMBean
    public void dispatch(String uri, int state)
    {
        // Like the three-argument form, but with descriptor value 1 and no description.
        dispatch(uri, null, state, null, null, null, null, 1);
    }
    // AlarmDispatcherMBean
    public void dispatch(String uri, String description)
    {
        // Goes through the synchronized three-argument overload, using state 10.
        dispatch(uri, 10, description);
    }
    
    /**
     * Matching is a plain string prefix test. For example, baseURI "a/b" matches both "a/b/c" and
     * "a/bc". A matching entry always leaves the set, but the server is asked to remove the
     * descriptor only when the factory returned one.
     */
    public void unregister(String baseURI)
    {
        synchronized(alarmUris)
        {
            // Look for all the existing URIs that we have registered in
            // gsm which start with the above baseURI, so we can clear 
            // them all with a sequential search.
            
            for (Iterator<String> itr = alarmUris.iterator(); itr.hasNext();)
            {
                String uri = itr.next();
                
                if (uri.startsWith(baseURI)) 
                {
                    AlarmDescriptor desc = alFactory.removeAlarmDescriptor(uri);
                    
                    if (desc != null)
                        gsm.removeAlarmDescriptors(new AlarmDescriptor[] { desc }, this, System.currentTimeMillis() - 1);
                    itr.remove();	
                }
            }
        }
    }    
   
    /**
     * Builds a descriptor for the URI, activates it on the server with the other arguments null,
     * and returns the first entry of the resulting current status.
     */
    public Alarm getAlarm(URI uri)
    {
        AlarmDescriptor desc = alFactory.newAlarmDescriptor(uri);
        
        AlarmProducer.SubscriptionResult res = gsm.activateAlarms( null, new AlarmDescriptor[] { desc }, null );

        return res.currentStatus[0];
    }
    
    /**
     * Required by Pokable; it does nothing.
     */
    public void poke()
    {
        
    }
	
	@Override
	public String toString()
	{
		return "JMXAlarmPlugin";
	}

	//We use a String to decide which AlarmDescriptor we care about. It could be a actual URI, 
	//something like a Device folder or specific Alarm.
	public boolean disableAlarmGroup(String name) throws ServiceException {
		boolean success = false;
		try
		{
			// Uses the same mode byte as enableAlarmGroup, but with the flag true, where enable
			// passes false.
			int change = AlarmHelper.encodeModeChange((byte)1,true);
			AlarmDescriptor desc = getAlarmDescriptorFromName(name);
			if(desc == null){
			    // This exception is caught by the catch below, so an unknown name is logged and
			    // the method returns false instead of throwing.
			    throw new ServiceException("disableAlarmGroup - could not find AlarmDescriptor for name : " + name);
            }
			AlarmHelper.dispatchChangeThread(desc,change);
			success = true;
		}
		catch(Exception e)
		{
			log.error("Could not disable alarm group : " + name, e);
		}
		return success;
	}

	//We use a String to decide which AlarmDescriptor we care about. It could be a actual URI, 
	//something like a Device folder or specific Alarm.
	public boolean enableAlarmGroup(String name) throws ServiceException 
	{
		boolean success = false;
		try
		{
			// Mirrors disableAlarmGroup except for the false flag. Failures, including an unknown
			// name, are logged and give false.
			int change = AlarmHelper.encodeModeChange((byte)1,false);
			AlarmDescriptor desc = getAlarmDescriptorFromName(name);
            if(desc == null){
                throw new ServiceException("enableAlarmGroup - could not find AlarmDescriptor for name : " + name);
            }

			AlarmHelper.dispatchChangeThread(desc,change);
			success = true;
		}
		catch(Exception e)
		{
			log.error("Could not enable alarm group : "+name,e);
		}
		return success;
	}

	/**
	 * Accepts two forms of name. Any name containing ":/" is taken as a descriptor URI directly.
	 * Any other name is treated as a path under "System". For example, "/DeviceFolder/Descriptor
	 * Name" becomes "System/DeviceFolder/Descriptor Name"; the folder path is
	 * ["System","DeviceFolder"], and "Descriptor Name" is matched case-insensitively against the
	 * folder's children. Returns null when nothing matches or an error occurs.
	 */
	protected AlarmDescriptor getAlarmDescriptorFromName(String name){
	    assert(name != null);

	    AlarmDescriptor desc = null;
        try{

	        if(name.indexOf(":/") != -1){
                desc = new AlarmDescriptorImpl(name);
            }
            else{
	            // A leading slash is dropped, so "/X" and "X" resolve the same way.
	            if(name.startsWith("/")){
	                name = name.substring(1);
                }
                // The prefix is added only when missing, so "System/X" and "X" are equivalent.
                if(name.startsWith("System/") == false){
                    name = "System/" + name;
                }
                // all but the last element form the folder path; the last one is
                // the friendly name to match among the folder's children.

                String[] pathAndName = name.split("/");

                String[] path = new String[pathAndName.length -1];
                System.arraycopy(pathAndName,0,path,0,pathAndName.length-1);

                AlarmFolder folder = new AlarmFolderImpl(path);
                // Only the folder's direct children are searched, and the first one whose friendly
                // name matches wins.
                Object[] children = gsm.getChildrenOf(folder);
                String friendlyName = "";
                for(Object child : children){

                    if(child instanceof AlarmDescriptor){
                        AlarmDescriptor alarmDesc = (AlarmDescriptor)child;
                        friendlyName = alarmDesc.getFriendlyName(null);
                        if(friendlyName.equalsIgnoreCase(pathAndName[pathAndName.length - 1])){
                            desc = alarmDesc;
                            break;
                        }
                    }
                    else if(child instanceof AlarmFolder){
                        AlarmFolder alarmFolder = (AlarmFolder)child;
                        friendlyName = alarmFolder.getFriendlyName(null);
                        if(friendlyName.equalsIgnoreCase(pathAndName[pathAndName.length - 1])){
                            // A matching folder yields the descriptor that represents the whole
                            // folder, so a device folder can be enabled or disabled as a group.
                            desc = AlarmHelper.getFolderAlarmDescriptor(alarmFolder);
                            break;
                        }
                    }
                }

            }
        }
        catch(Exception e){
	        // The exception itself is not logged. Whatever desc held when the error occurred,
	        // usually null, is returned.
	        log.error("Could not get AlarmDescriptor from : " + name);
        }
	    return desc;
    }

    public void dispatchAlarms(Alarm[] signal) {
        // Forwards the alarms without passing this plugin, unlike the two-argument call used by
        // dispatch.
        gsm.dispatchAlarms(signal);
    }
}
