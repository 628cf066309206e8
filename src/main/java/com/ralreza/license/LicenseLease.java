/*
 * A plain holder filled in through setters and read by the licence manager. Its only logic is
 * defensive copying of the licence bytes and time checks against the system clock. Both lease
 * times are milliseconds since the epoch and stay at 0 until set.
 */
package com.ralreza.license;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A licence as handed out by a licence server, or read from a file for the permanent model: the
 * signed licence bytes (which the licence manager checks before it uses them), the licence type
 * and model, and for a floating licence the time span of the lease.
 */
public class LicenseLease
{
    private byte[] bytes;

    private LicenseType licenseType;

    private LicensingModel licensingModel;

    private long leaseStartTime;

    private long leaseExpiration;

    /**
     * @return the licence bytes, or null if none were received.
     */
    public byte[] getBytes()
    {
        // A fresh copy is returned on each call and the setter stores its own copy, so neither
        // side can change the held bytes through a shared array.
        return bytes == null ? null : bytes.clone();
    }

    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes == null ? null : bytes.clone();
    }

    public LicenseType getLicenseType()
    {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    public LicensingModel getLicensingModel()
    {
        return licensingModel;
    }

    public void setLicensingModel(LicensingModel licensingModel)
    {
        this.licensingModel = licensingModel;
    }

    /**
     * @return true if the lease was given by the disaster recovery server.
     */
    public boolean isDRLicense()
    {
        return licenseType == LicenseType.DR;
    }

    /**
     * @param leaseStartTime
     *            the start of the lease, in milliseconds since the epoch.
     */
    public void setLeaseStartTime(long leaseStartTime)
    {
        this.leaseStartTime = leaseStartTime;
    }

    public Date getLeaseStartTimeAsDate()
    {
        return new Date(leaseStartTime);
    }

    /**
     * @param leaseExpiration
     *            the end of the lease, in milliseconds since the epoch.
     */
    public void setLeaseExpiration(long leaseExpiration)
    {
        this.leaseExpiration = leaseExpiration;
    }

    public Date getLeaseExpirationAsDate()
    {
        return new Date(leaseExpiration);
    }

    /**
     * @return true once the end of the lease has passed; a lease without an end is expired.
     */
    public boolean isExpired()
    {
        // The check uses >=, so the lease is expired at the very millisecond of its end; with the
        // end left at 0 it is always expired.
        return System.currentTimeMillis() >= leaseExpiration;
    }

    /**
     * @return the whole minutes left until the end of the lease, 0 once it has passed.
     */
    public long getTimeRemaining()
    {
        // toMinutes truncates, so 90,000 ms left gives 1 and 59,999 ms gives 0; once the end has
        // passed the difference is negative and max clamps the result to 0.
        return Math.max(0L, TimeUnit.MILLISECONDS.toMinutes(leaseExpiration - System.currentTimeMillis()));
    }
}
