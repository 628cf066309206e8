/*
 * Holds the automatic backup settings as a system managed object. The setters only store values:
 * string values pass through StringUtils.nullToEmpty, a null interval becomes DAILY, and a null
 * day set becomes an empty one. They do not check the time format or whether the days fit the
 * interval. The day set is kept as a sorted copy and handed out read-only, so it changes only
 * through setDays, and clone gives the copy its own set.
 */
package com.ralreza.server.repository;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.util.StringUtils;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The schedule of the automatic configuration backups: whether they run, at what time of day
 * ("HH:mm"), on which interval and days (Calendar.DAY_OF_WEEK values for a weekly interval, days of
 * the month with {@link Interval#LAST_DAY_EQUIVALENT} for the last day for a monthly one), whether
 * a backup is written even when nothing changed, the password that protects the backup file, and
 * the {@link BackupPolicy} that names the target. {@link BackupManager} keeps the one instance,
 * named {@link BackupManager#DEFAULT_CONFIG_NAME}.
 */
public class BackupConfiguration extends AbstractManagedObject
{
    /**
     * Backups start disabled. A new object holds empty strings, Interval.DEFAULT_TIME, DAILY, no
     * days and no forced backup.
     */
    private boolean _enabled = false;
    private String _backupPolicyName = "";
    private String _configFilePassword = "";
    private String _time = Interval.DEFAULT_TIME;
    private Interval _interval = Interval.DAILY;
    /**
     * A TreeSet keeps the days in ascending order and without duplicates. For example, setDays
     * with 15, 1 and 15 stores 1 and 15.
     */
    private Set<Integer> _days = new TreeSet<>();
    private boolean _alwaysBackup = false;

    @Override
    public boolean isSystemPolicy()
    {
        // Returns true for every instance, so the object always counts as a system policy.
        return true;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public String getBackupPolicyName()
    {
        return _backupPolicyName;
    }

    public void setBackupPolicyName(String backupPolicyName)
    {
        // Passed through StringUtils.nullToEmpty before it is stored.
        _backupPolicyName = StringUtils.nullToEmpty(backupPolicyName);
    }

    public String getConfigFilePassword()
    {
        return _configFilePassword;
    }

    public void setConfigFilePassword(String configFilePassword)
    {
        // Passed through StringUtils.nullToEmpty. It is stored as given otherwise, and clone
        // shares the same string.
        _configFilePassword = StringUtils.nullToEmpty(configFilePassword);
    }

    /**
     * @return the time of day of the backup, "HH:mm".
     */
    public String getTime()
    {
        return _time;
    }

    public void setTime(String time)
    {
        // Stored without checking the "HH:mm" form.
        _time = StringUtils.nullToEmpty(time);
    }

    public Interval getInterval()
    {
        return _interval;
    }

    /**
     * @param interval
     *            the interval; null stands for {@link Interval#DAILY}.
     */
    public void setInterval(Interval interval)
    {
        // A null interval is stored as DAILY, so getInterval returns DAILY rather than null after
        // this call.
        _interval = interval == null ? Interval.DAILY : interval;
    }

    /**
     * @return the days of the interval, in ascending order; not to be modified.
     */
    public Set<Integer> getDays()
    {
        // A view of the set held at the time of the call. setDays replaces that set rather than
        // changing it, so an older view keeps the old days.
        return Collections.unmodifiableSet(_days);
    }

    public void setDays(Set<Integer> days)
    {
        // Copies into a new TreeSet, so later changes to the caller's set don't reach this object.
        // A null element makes the TreeSet throw NullPointerException.
        _days = days == null ? new TreeSet<>() : new TreeSet<>(days);
    }

    /**
     * @return true if a scheduled backup is written even when the configuration did not change.
     */
    public boolean isAlwaysBackup()
    {
        return _alwaysBackup;
    }

    public void setAlwaysBackup(boolean alwaysBackup)
    {
        _alwaysBackup = alwaysBackup;
    }

    @Override
    public BackupConfiguration clone()
    {
        BackupConfiguration copy = (BackupConfiguration) super.clone();
        // Gives the copy a day set of its own rather than the one held by this object.
        copy._days = new TreeSet<>(_days);
        return copy;
    }
}
