/*
 * Holds the server's licensing settings as a system policy. The setters keep every field usable: a
 * null model becomes PERMANENT, a null licence type becomes PRODUCTION and a null string becomes
 * empty, so the getters never return null. The licence server list is stored as entered.
 * updateLicenseServer then rewrites it in place into the form the client uses, and calling it
 * again leaves that form unchanged.
 */
package com.ralreza.server.license;

import com.ralreza.license.LicenseType;
import com.ralreza.license.LicensingModel;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.util.StringUtils;

/**
 * How this server gets its licence: permanently from an imported file, or floating, leased from
 * licence servers. For the floating model it names the licence servers ("host:port" entries
 * separated by commas, tried in order), the disaster recovery server and port, the licence type to
 * ask for, the lease time in minutes, and whether the lease is given back at shutdown.
 * {@link LicenseConfigManager} keeps the one instance, named
 * {@link LicenseConfigManager#LICENSE_CONFIG_NAME}.
 */
public class LicenseServerConfig extends AbstractManagedObject
{
    /** The port of a licence server entry that names none. */
    public static final int DEFAULT_PORT = 443;

    /** The lease time in minutes asked for unless set. */
    public static final int DEFAULT_LEASE_TIME = 60;

    /**
     * Starts as PERMANENT, so isFloatingLicense is false for a new config.
     */
    private LicensingModel _licensingModel = LicensingModel.PERMANENT;
    /**
     * Empty means no licence servers are listed; updateLicenseServer keeps an empty list empty.
     */
    private String _licenseServers = "";
    private String _disasterRecoveryServer = "";
    /**
     * Defaults to the same port that updateLicenseServer adds to server entries that lack one.
     */
    private int _disasterRecoveryPort = DEFAULT_PORT;
    private LicenseType _licenseType = LicenseType.PRODUCTION;
    private int _leaseTime = DEFAULT_LEASE_TIME;
    private boolean _autoRelease = false;

    @Override
    public boolean isSystemPolicy()
    {
        return true;
    }

    public LicensingModel getLicensingModel()
    {
        return _licensingModel;
    }

    public void setLicensingModel(LicensingModel licensingModel)
    {
        // A null model is not stored; it falls back to PERMANENT, so the model is never null.
        _licensingModel = licensingModel == null ? LicensingModel.PERMANENT : licensingModel;
    }

    /**
     * @return true if the licence is leased from licence servers.
     */
    public boolean isFloatingLicense()
    {
        return _licensingModel == LicensingModel.FLOATING;
    }

    /**
     * @return the licence servers, "host:port" entries separated by commas.
     */
    public String getLicenseServers()
    {
        return _licenseServers;
    }

    public void setLicenseServers(String licenseServers)
    {
        // Null is stored as "", so updateLicenseServer can split the list without a null check.
        _licenseServers = StringUtils.nullToEmpty(licenseServers);
    }

    /**
     * Brings the licence server list to the form the client uses: entries trimmed, empty ones
     * dropped, and the default port added to an entry that names none.
     */
    public void updateLicenseServer()
    {
        StringBuilder servers = new StringBuilder();
        // split drops trailing empty strings, and the empty check below drops the rest. For
        // example, " alpha , ,beta:8080," gives "alpha:443,beta:8080".
        for (String entry : _licenseServers.split(","))
        {
            String server = entry.trim();
            if (server.isEmpty())
            {
                continue;
            }
            // A comma goes only before the second and later kept entries, so skipped empty entries
            // leave no ",," and no leading comma.
            if (servers.length() > 0)
            {
                servers.append(',');
            }
            servers.append(server);
            // An entry with any colon is taken to carry a port. The exception is a bracketed IPv6
            // address ending in "]", which has none: "[::1]" becomes "[::1]:443", while
            // "[::1]:9000" is kept. An entry that already ends in ":443" has a colon, so a second
            // call changes nothing.
            if (server.lastIndexOf(':') < 0 || server.endsWith("]"))
            {
                servers.append(':').append(DEFAULT_PORT);
            }
        }
        // Replaces the stored list; an empty or all-blank list ends as "".
        _licenseServers = servers.toString();
    }

    public String getDisasterRecoveryServer()
    {
        return _disasterRecoveryServer;
    }

    public void setDisasterRecoveryServer(String disasterRecoveryServer)
    {
        _disasterRecoveryServer = StringUtils.nullToEmpty(disasterRecoveryServer);
    }

    public int getDisasterRecoveryPort()
    {
        return _disasterRecoveryPort;
    }

    public void setDisasterRecoveryPort(int disasterRecoveryPort)
    {
        _disasterRecoveryPort = disasterRecoveryPort;
    }

    /**
     * @return the licence type asked for from the licence servers.
     */
    public LicenseType getLicenseType()
    {
        return _licenseType;
    }

    public void setLicenseType(LicenseType licenseType)
    {
        // Null falls back to PRODUCTION, the same value the field starts with.
        _licenseType = licenseType == null ? LicenseType.PRODUCTION : licenseType;
    }

    /**
     * @return the lease time asked for, in minutes.
     */
    public int getLeaseTime()
    {
        return _leaseTime;
    }

    public void setLeaseTime(int leaseTime)
    {
        _leaseTime = leaseTime;
    }

    /**
     * @return true if the lease is given back when the server shuts down.
     */
    public boolean isAutoRelease()
    {
        return _autoRelease;
    }

    public void setAutoRelease(boolean autoRelease)
    {
        _autoRelease = autoRelease;
    }

    @Override
    public LicenseServerConfig clone()
    {
        // Every field is an enum, a string or a primitive, so no field needs a separate copy here.
        return (LicenseServerConfig) super.clone();
    }
}
