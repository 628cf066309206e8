/*
 * Declares what a license manager offers: loading license bytes and validating them, querying
 * features, connection limit, licensed locales, product and platform, and checking expiry now or
 * on a given date. As a TimeChangeListener it also receives time change events.
 */
package com.ralreza.license;

import com.ralreza.server.events.TimeChangeListener;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

@com.ralreza.annotation.ManagedOperation(enabled = false)
public interface LicenseManager extends
                                 TimeChangeListener
{
    String ZERO_SERIAL = "0000000000";


    void validate()
        throws LicenseException;


    @com.ralreza.annotation.ManagedOperation
    boolean supportsFeature(Feature feature);


    String getFeatureValue(Feature feature);


    int getConnectionLimit();


    Set<Locale> getLicensedLocales();


    License getLicense();


    Product getProduct();


    String getPlatform();


    void loadLicense(byte[] license)
        throws LicenseException;


    void addLicenseListener(LicenseEvent event);


    boolean isCommandCenterMode();


    String getProductName();


    boolean isExpired();


    File getLicenseFile();


    boolean isValidOn(Date date);
}
