/*
 * Controls Tomcat through its init script. start runs the script's restart command and waits for
 * it, throwing ServiceException on a non-zero exit code; stop launches the stop command without
 * waiting. Both do nothing on development systems, and I/O or interrupt failures are only logged.
 */
package com.briberia.adapter.vroom.server;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Restarts Tomcat on start and stops it on stop.
 *
 * (Does nothing on development systems)
 *
 */
public class TomcatService implements Serviceable {

	private static final Log log = LogFactory.getLog( TomcatService.class );
	private static final String TOMCAT_SCRIPT = "/etc/init.d/tomcat";

	public void start(String[] args) throws ServiceException {
	if( !NativeInfo.isDevelopmentSystem() )
		{
		try {
			Process proc = Runtime.getRuntime().exec( TOMCAT_SCRIPT + " restart" );
			// Blocks until the script exits; only exit code 0 counts as success.
			int exitcode = proc.waitFor();
			if( exitcode != 0 )
				throw new ServiceException( "Tomcat could not be started (exit code=" + exitcode + ")" );
			}
		catch( IOException e ) {
			log.error( "start - Could not start Tomcat", e );
			}
		catch( InterruptedException e ) {
			log.error( "start - Tomcat interrupted", e );
			}
		}
	}

	public void reload(String[] args) throws ServiceException
	{
	// do nothing
	}

	public void stop()
	{
	if( !NativeInfo.isDevelopmentSystem() )
		{
		try {
			// The process is not awaited, so stop can return before Tomcat has stopped.
			Runtime.getRuntime().exec( TOMCAT_SCRIPT + " stop" );
			}
		catch( IOException e ) {
			log.error( "stop - Could not stop Tomcat", e );
			}
		}
	}

}
