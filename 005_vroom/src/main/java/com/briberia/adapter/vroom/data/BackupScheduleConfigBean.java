/*
 * Serializable holder for how many backups run per day and whether backups are enabled. Each
 * setter raises the changed flag only when the new value differs from the stored one. The flag
 * stays raised until resetChanged, so a caller can tell whether anything was edited since the last
 * reset.
 */
package com.briberia.adapter.vroom.data;

import java.io.Serializable;

public class BackupScheduleConfigBean implements Serializable
{
	private static final long	serialVersionUID	= -89408768173082L;
	private int                 nbBackupPerDay;
	private boolean             backupEnabled;
	private boolean             changed = false;

	public BackupScheduleConfigBean() { }

	public BackupScheduleConfigBean(int nbBackupPerDay)
	{
		this.nbBackupPerDay = nbBackupPerDay;
	}

	public int getNbBackupPerDay() { return nbBackupPerDay; }

    public void setNbBackupPerDay(int nbBackupPerDay)
    {
        // Setting the same value again, for example 4 after 4, leaves the flag as it was.
        if (nbBackupPerDay != this.nbBackupPerDay)
        {
            changed = true;
        }
        this.nbBackupPerDay = nbBackupPerDay;
    }

	public boolean isBackupEnabled() { return backupEnabled; }

    public void setBackupEnabled(boolean enabled)
    {
        if (enabled != backupEnabled)
        {
            changed = true;
        }
        backupEnabled = enabled;
    }

    public boolean isChanged() { return changed; }

    public void resetChanged() { changed = false; }
}
