/*
 * Gathers license, appliance, version, statistics and license server details on each render for
 * the template to show. setupRender fills the properties before the getters run. The lease is
 * fetched only for a floating license, so licenseLease stays null otherwise, while
 * getFormattedLicenseStartDate reads from it.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.license.License;
import com.ralreza.license.LicenseLease;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.Statistics;
import com.ralreza.server.license.LicenseConfigManager;
import com.ralreza.server.license.LicenseServerConfig;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.Version;

import java.text.SimpleDateFormat;

import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

public class LicenseInfo {

    @Property
    private License license;

    @Property
    private ApplianceModel model;

    @Property
    private Version version;

    @Property
    private Statistics stats;

    @Property
    private LicenseServerConfig licenseServerConfig;

    @Property
    private LicenseLease licenseLease;


    @SetupRender
    void setupRender() {
        // Everything is fetched again on every render, so the page reflects the current license
        // and lease.
        model = ApplianceDetector.getApplianceModel();
        license = LicenseManagerFactory.getLicenseManagerInstance().getLicense();
        version = Version.SYSTEM_VERSION;
        stats = Statistics.getInstance();

        LicenseConfigManager licenseConfigManager = LicenseConfigManager.getInstance();
        licenseServerConfig = licenseConfigManager.getLicenseServerConfig();

        if (licenseServerConfig.isFloatingLicense()) {
            // Fetches the current lease through the config manager only when the config is
            // floating.
            licenseLease = licenseConfigManager.fetchLease(licenseServerConfig);
        }
    }

    public String getExpiration() {
        // Gives an abbreviated month, an unpadded day and a four-digit year, in the JVM default
        // locale.
        return new SimpleDateFormat("MMM d, yyyy").format(license.getExpirationDate());
    }

    public boolean isAppliance() {
        return SystemUtil.isAppliance();
    }

    public String getSystemName() {
        return SystemUtil.getSystemName();
    }

    public String getFormattedLicenseStartDate() {
        // Formats the lease expiration date, not a start date, with weekday, 12-hour time, AM/PM
        // marker and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a z");
        return formatter.format(licenseLease.getLeaseExpirationAsDate());
    }

    public String getForumOSVersion() {
        // String.valueOf turns the number into text for the template.
        return String.valueOf(SystemUtil.getOsVersionNumber());
    }
}
