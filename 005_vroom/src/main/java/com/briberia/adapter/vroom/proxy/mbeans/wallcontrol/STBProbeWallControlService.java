/*
 * Platform service that extends KXWallControlService and overrides the time zone, link-mode and
 * snapshot operations. setTimeZone points /etc/localtime at the chosen zoneinfo entry with ln and
 * also writes the ID to /etc/timezone. Link-mode queries return null or false, so no modes are
 * detected or offered. Database snapshots are made by a backup manager class loaded by name at run
 * time.
 */
package com.briberia.adapter.vroom.proxy.mbeans.wallcontrol;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.InetInterfaceLinkMode;
import com.briberia.adapter.vroom.util.snapshot.DatabaseSnapshotInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

public class STBProbeWallControlService extends KXWallControlService {
	
    /** Log4j typed <CODE>Logger</CODE> */
    private static final Logger log = Logger.getLogger(STBProbeWallControlService.class);

	
	@Override
	public void setTimeZone(String timeZoneID) {
        // A null ID is ignored, and neither the link nor /etc/timezone is changed.
        if (timeZoneID == null) {
            return;
        }

        // Same containment check as the Rainbow service: the ID must resolve inside
        // /usr/share/zoneinfo after canonicalization.
        if (!isZoneInfoEntry(timeZoneID)) {
            log.error("Invalid time zone ID '" + timeZoneID + "'");
            return;
        }

        // This string is used only in log messages, and the command actually run is the argument
        // array below.
        String setTimeZoneCommand = "/bin/ln -sf /usr/share/zoneinfo/" + timeZoneID + " /etc/localtime";
        try {
        	Process setTimeZoneProcess = Runtime.getRuntime().exec(new String[] {
        	        "/bin/ln", "-sf", "/usr/share/zoneinfo/" + timeZoneID, "/etc/localtime" });
        	
        	// Blocks until ln exits. A nonzero code or an exception is only logged, and the method
        	// goes on.
        	setTimeZoneProcess.waitFor();
        	int err = setTimeZoneProcess.exitValue();
        	if(err != 0){
                log.fatal(setTimeZoneCommand + " returned an error: " + err+". In simulation mode, this is normal");
        	}
        } catch (Exception e) {
        	log.fatal(setTimeZoneCommand + " returned an error.",e);
        }

        // Also write the time zone ID to /etc/timezone.
        try {
            // Written even if the link failed. FileWriter truncates the file, so it holds just the
            // ID and a newline.
            File file = new File("/etc/timezone");
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(timeZoneID+"\n");
            out.close();
        } catch (IOException e) {
            log.error("Failed to write the new timezone file on disk ",e);
        }

    }

    /**
     * Canonical paths plus the trailing separator make sure only entries below the zoneinfo
     * directory pass. An IO failure rejects the ID.
     */
    private static boolean isZoneInfoEntry(String timeZoneID) {
        try {
            File base = new File("/usr/share/zoneinfo").getCanonicalFile();
            File zone = new File(base, timeZoneID).getCanonicalFile();
            return zone.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }



	/**
	 * Callers get null here rather than a mode.
	 */
	@Override
	public InetInterfaceLinkMode getDetectedLinkMode(String adapterNumber) {
		// Not needed for STBProbe
		return null;
	}

	@Override
	public InetInterfaceLinkMode getConfiguredLinkMode(String adapterNumber) {
		// Not needed for STBProbe
		return null;
	}

	@Override
	public List<InetInterfaceLinkMode> getSupportedLinkModes(
			String adapterNumber) {
		// Not needed for STBProbe
		return null;
	}

	/**
	 * Always false, so no link mode is ever offered.
	 */
	@Override
	public boolean shouldLinkModeBeAvailable(InetInterfaceLinkMode linkMode) {
		return false;
	}
	
	   /**
     * Create a DatabaseSnapshot through the STBProbe backup manager.
     *
     * @param url The location of the DatabaseSnapshot
     *
     * @throws VroomException if saving the DatabaseSnapshot fails.
     */
    @Override    
    public void createDatabaseSnapshoot(URL url) throws VroomException {
        // Loaded by name at run time, so the class must be on the classpath and have an accessible
        // no-argument constructor. Every failure, including one from makeDatabaseSnapshot itself,
        // is rethrown wrapped in a VroomException.
        String databaseSnapshotClassName  = "com.briberia.stbprobe.stbbacupfile.StbBackupManager";
        try {
                Class<?> databaseSnapshotClass = Class.forName(databaseSnapshotClassName);
                DatabaseSnapshotInterface  databaseSnapshot = (DatabaseSnapshotInterface)databaseSnapshotClass.newInstance( );
                databaseSnapshot.makeDatabaseSnapshot(url);
            } catch (java.lang.ClassNotFoundException e1) {
                throw new VroomException("Cannot instanciate the DatabaseSnapshot since Class " + databaseSnapshotClassName + " cannot be found",e1);   
            } catch (InstantiationException e2) {
                throw new VroomException("Cannot instanciate the DatabaseSnapshot since Class " + databaseSnapshotClassName + " is not instanciable",e2);   
            } catch (IllegalAccessException e3) {
                throw new VroomException("Cannot instanciate the DatabaseSnapshot since Class " + databaseSnapshotClassName + " is not accessible",e3);   
            } catch (Exception e4) {
                throw new VroomException("Cannot create Database snapshoot",e4);   
            }
    }


	
}
