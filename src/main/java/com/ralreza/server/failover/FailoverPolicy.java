/*
 * Holds the single failover setting object the failover manager stores: the appliance's mode, the
 * heartbeat interval and loss threshold, and three interface MAC addresses. Setters check the
 * heartbeat numbers, turn null MAC strings into empty ones and leave the mode unchecked. The
 * constants fix the policy name and the two ends of the failover link; only the master end can be
 * overridden, by the failover.masterIp system property.
 */
package com.ralreza.server.failover;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.util.StringUtils;

/**
 * The failover setting of an appliance: its mode (10 standalone, 20 master, 30 standby), how often
 * the peers exchange heartbeats and how many may be lost before the standby takes over, and the
 * MAC addresses of the master's interfaces that a standby takes on when it becomes master.
 * {@link FailoverManager} keeps the one instance, stored under the name {@value #POLICY_NAME}.
 */
public class FailoverPolicy extends AbstractManagedObject
{
    /** The reference name of the one failover policy. */
    public static final String POLICY_NAME = "FailoverPolicy";

    /** The address of the master on the failover link. */
    public static final String MASTER_IP = System.getProperty("failover.masterIp", "192.168.253.1");

    /** The address of the standby on the failover link. */
    public static final String STANDBY_IP = "192.168.253.2";

    public static final int MODE_STANDALONE = 10;

    public static final int MODE_MASTER = 20;

    public static final int MODE_STANDBY = 30;

    /** Seconds between two heartbeats. */
    public static final int DEFAULT_SYNC_INTERVAL = 5;

    /** Heartbeats that may be lost before the standby takes over. */
    public static final int DEFAULT_SYNC_THRESHOLD = 3;

    /**
     * A new policy is standalone, with heartbeats every 5 seconds and 3 allowed losses; the MAC
     * addresses start empty rather than null.
     */
    private int _mode = MODE_STANDALONE;
    private int _syncInterval = DEFAULT_SYNC_INTERVAL;
    private int _syncThreshold = DEFAULT_SYNC_THRESHOLD;
    private String _mgmtMacAddress = "";
    private String _wanMacAddress = "";
    private String _lanMacAddress = "";

    /**
     * Creates a standalone policy with the default heartbeat settings. The ValidationException the
     * setter declares cannot occur for the fixed name.
     */
    public FailoverPolicy()
    {
        try
        {
            setReferenceName(POLICY_NAME);
        }
        catch (ValidationException ignored)
        {
        }
    }

    @Override
    public boolean isSystemPolicy()
    {
        return true;
    }

    public int getMode()
    {
        return _mode;
    }

    public void setMode(int mode)
    {
        // Not validated: any int is kept, including values other than the three MODE constants.
        _mode = mode;
    }

    public int getSyncInterval()
    {
        return _syncInterval;
    }

    public void setSyncInterval(int syncInterval) throws ValidationException
    {
        // Zero and negatives are refused, so the interval is always at least one second; a refused
        // value leaves the field unchanged.
        if (syncInterval < 1)
        {
            throw new ValidationException("The heartbeat interval must be at least one second: " + syncInterval);
        }
        _syncInterval = syncInterval;
    }

    public int getSyncThreshold()
    {
        return _syncThreshold;
    }

    public void setSyncThreshold(int syncThreshold) throws ValidationException
    {
        // Same rule as the interval: the threshold stays at least one, and a refused value keeps
        // the old one.
        if (syncThreshold < 1)
        {
            throw new ValidationException("The lost heartbeat threshold must be at least one: " + syncThreshold);
        }
        _syncThreshold = syncThreshold;
    }

    public String getMgmtMacAddress()
    {
        return _mgmtMacAddress;
    }

    public void setMgmtMacAddress(String mgmtMacAddress)
    {
        // Null becomes the empty string, so the getter never returns null.
        _mgmtMacAddress = StringUtils.nullToEmpty(mgmtMacAddress);
    }

    public String getWanMacAddress()
    {
        return _wanMacAddress;
    }

    public void setWanMacAddress(String wanMacAddress)
    {
        _wanMacAddress = StringUtils.nullToEmpty(wanMacAddress);
    }

    public String getLanMacAddress()
    {
        return _lanMacAddress;
    }

    public void setLanMacAddress(String lanMacAddress)
    {
        _lanMacAddress = StringUtils.nullToEmpty(lanMacAddress);
    }

    @Override
    public FailoverPolicy clone()
    {
        // A shallow copy is enough because every field is a primitive or an immutable String.
        return (FailoverPolicy) super.clone();
    }
}
