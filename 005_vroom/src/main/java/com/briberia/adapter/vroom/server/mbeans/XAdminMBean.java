package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.BackupScheduleConfigBean;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.util.snapshot.SystemSnapshotConfig;
import com.briberia.commons.management.Pokable;
import com.briberia.monako.update.manager.UpdateLockManager;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;

import javolution.xml.stream.XMLStreamException;

import org.apache.commons.lang.ClassUtils;

/**
 * MBEAN_NAME is built from this interface's package, giving
 * com.briberia.adapter.vroom.server.mbeans:name=XAdmin in JMX domain:key=value form. Moving the
 * interface to another package changes the name clients must look up. When registered as a
 * standard MBean, each parameterless getX, or isX for a boolean, becomes an attribute, and a
 * matching one-parameter setX makes it writable. So AdminPassword, MachineConfig, NTPConfig,
 * BackupScheduleConfig, CurrentDate and CurrentLocale are read-write, and TimeConfigurable,
 * SoftwareVersion, DatabaseSnapshoot and SystemSnapshotConfig are read-only. Methods with
 * parameters, such as getMachineConfig(boolean) and getProperty, and the rest, such as apply,
 * hasPendingDateChange and rebootFrame, are operations. The two getMachineConfig methods are
 * therefore exposed differently: one as an attribute, the other as an operation.
 */
public interface XAdminMBean extends Pokable {

    //----------------------------------------------------------------------
    public static final String MBEAN_NAME = ClassUtils.getPackageName(XAdminMBean.class) + ":name=XAdmin";

    //----------------------------------------------------------------------
    /**
     * Saves the current configuration to the machine using the current system configuration as a basis.
     * @throws com.briberia.adapter.vroom.VroomException
     * @throws java.io.IOException
     */
    public void saveConfigToHW() throws VroomException, IOException;

    //----------------------------------------------------------------------
    public NetworkConfigBean[] getMachineConfig();

    //----------------------------------------------------------------------
    public NetworkConfigBean[] getMachineConfig(boolean refresh);

    //----------------------------------------------------------------------
    public void setMachineConfig(NetworkConfigBean[] conf) throws VroomException;

    //----------------------------------------------------------------------
    public NTPConfigBean getNTPConfig();

    //----------------------------------------------------------------------
    public void setNTPConfig(NTPConfigBean ntpConfig) throws VroomException;

    //----------------------------------------------------------------------
    public BackupScheduleConfigBean getBackupScheduleConfig();

    //----------------------------------------------------------------------
    public void setBackupScheduleConfig(BackupScheduleConfigBean backupScheduleConfig) throws VroomException;

    //----------------------------------------------------------------------
    public String getAdminPassword();

    //----------------------------------------------------------------------
    public void setAdminPassword(String adminPassword) throws VroomException;

    //----------------------------------------------------------------------
    public Calendar getCurrentDate();

    //----------------------------------------------------------------------
    public void setCurrentDate(Calendar gc) throws VroomException;

    //----------------------------------------------------------------------
    public String getCurrentLocale();

    //----------------------------------------------------------------------
    public void setCurrentLocale(String locale) throws VroomException;

    //----------------------------------------------------------------------
    public boolean hasPendingDateChange();

    //----------------------------------------------------------------------
    public String[] listAvailableTimeZoneIDs();

    //----------------------------------------------------------------------
    public String[] listAvailableLocales();

    //----------------------------------------------------------------------
    public boolean isTimeConfigurable();

    //----------------------------------------------------------------------
    public void apply() throws VroomException;

    //----------------------------------------------------------------------
    public void apply(boolean forceOtherFrames) throws VroomException;

    //----------------------------------------------------------------------
    public String getSoftwareVersion();

    //----------------------------------------------------------------------
    public void createDatabaseSnapshoot(URL destination) throws VroomException;

    //----------------------------------------------------------------------
    public URL getDatabaseSnapshoot() throws VroomException;

    //----------------------------------------------------------------------
    public void checkAndAcquireUpdateLock(String lockId) throws UpdateLockManager.LockNotAvailable;

    //----------------------------------------------------------------------
    public void releaseUpdateLock(String lockId);

    //----------------------------------------------------------------------
    public String getProperty(String key, String value);

    //----------------------------------------------------------------------
    public void updateFederation(String oldFrameName, String newFrameName, String newIpAddress, boolean asynchrone) throws Exception;

    //----------------------------------------------------------------------
    public SystemSnapshotConfig getSystemSnapshotConfig() throws IOException, XMLStreamException;

    //----------------------------------------------------------------------
    public void rebootFrame() throws VroomException;

    //----------------------------------------------------------------------
    public void shutdownFrame() throws VroomException;
}
