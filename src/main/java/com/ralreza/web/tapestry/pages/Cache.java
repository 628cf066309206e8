/*
 * Prepares a read-only summary of authentication caches: for every SOAP, REST and custom auth
 * policy it builds a CacheEntry holding the display name, the number of cached authentications and
 * the cache timeout in minutes. REST policies that are SentryAuthPolicy instances go into their
 * own list. Each list is then sorted by policy name, and per-feature license flags are read from
 * the license manager. All of it is recomputed on every render.
 */
package com.ralreza.web.tapestry.pages;

import com.ralreza.auth.custom.CustomAuthLoginModule;
import com.ralreza.auth.custom.CustomAuthManager;
import com.ralreza.auth.custom.CustomAuthPolicy;
import com.ralreza.auth.rest.RestAuthLoginModule;
import com.ralreza.auth.rest.RestAuthManager;
import com.ralreza.auth.rest.RestAuthPolicy;
import com.ralreza.auth.rest.SentryAuthPolicy;
import com.ralreza.auth.soap.SoapAuthManager;
import com.ralreza.auth.soap.SoapAuthPolicy;
import com.ralreza.auth.soap.SoapAuthenticator;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.CacheEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry5.annotations.Property;

public class Cache {

    @Property
    private List<CacheEntry> soapAuthPolicies;

    @Property
    private List<CacheEntry> restAuthPolicies;

    @Property
    private List<CacheEntry> sentryAuthPolicies;

    @Property
    private List<CacheEntry> customAuthPolicies;

    @Property
    private List<CacheEntry> tamAuthPolicies;

    @Property
    private boolean siteMinderLicensed;

    @Property
    private boolean soapAuthLicensed;

    @Property
    private boolean restAuthLicensed;

    @Property
    private boolean sentryAuthLicensed;

    @Property
    private boolean customAuthLicensed;

    @Property
    private boolean tamAuthLicensed;

    /**
     * Tapestry runs this render-phase method by its name even though it is private; it runs before
     * every render of the page.
     */
    private void setupRender() {
        LicenseManager manager = LicenseManagerFactory.getLicenseManagerInstance();
        SoapAuthManager soapAuthManager = SoapAuthManager.getInstance();
        RestAuthManager restAuthManager = RestAuthManager.getInstance();
        CustomAuthManager customAuthManager = CustomAuthManager.getInstance();

        // New lists are created on each render, so entries from an earlier render never remain.
        soapAuthPolicies = new ArrayList<CacheEntry>();
        for (SoapAuthPolicy soapAuthPolicy : soapAuthManager.getSoapAuthPolicyList()) {
            String policyName = soapAuthPolicy.getDisplayName();
            int authentications = SoapAuthenticator.countCached(soapAuthPolicy);
            // toMinutes truncates, so a timeout of 90000 ms shows as 1 and anything under 60000 ms
            // shows as 0.
            long cacheTimeout = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(soapAuthPolicy.getCacheTimeout());
            CacheEntry cacheEntry = new CacheEntry(policyName, authentications, cacheTimeout);
            soapAuthPolicies.add(cacheEntry);
        }

        restAuthPolicies = new ArrayList<CacheEntry>();
        sentryAuthPolicies = new ArrayList<CacheEntry>();
        for (RestAuthPolicy restAuthPolicy : restAuthManager.getRestAuthPolicies()) {
            String policyName = restAuthPolicy.getDisplayName();
            // Sentry and plain REST policies share one counter and timeout source; only the target
            // list differs.
            int authentications = RestAuthLoginModule.countCachedEntries(restAuthPolicy);
            long cacheTimeout = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(restAuthPolicy.getCacheTimeout());
            CacheEntry cacheEntry = new CacheEntry(policyName, authentications, cacheTimeout);
            // SentryAuthPolicy is checked first because it is a RestAuthPolicy too; the else
            // branch takes every other REST policy.
            if (restAuthPolicy instanceof SentryAuthPolicy) {
                sentryAuthPolicies.add(cacheEntry);
            } else {
                restAuthPolicies.add(cacheEntry);
            }
        }

        customAuthPolicies = new ArrayList<CacheEntry>();
        for (CustomAuthPolicy customAuthPolicy : customAuthManager.getCustomAuthPolicies()) {
            String policyName = customAuthPolicy.getDisplayName();
            int authentications = CustomAuthLoginModule.countCacheEntries(customAuthPolicy);
            long cacheTimeout = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(customAuthPolicy.getCacheTimeout());
            CacheEntry cacheEntry = new CacheEntry(policyName, authentications, cacheTimeout);
            customAuthPolicies.add(cacheEntry);
        }

        // Sorting by the CacheEntry policyName property after filling makes display order
        // independent of the order the managers return policies in.
        WebUtils.sortByProperty(soapAuthPolicies, CacheEntry.class, "policyName", true);
        WebUtils.sortByProperty(restAuthPolicies, CacheEntry.class, "policyName", true);
        WebUtils.sortByProperty(sentryAuthPolicies, CacheEntry.class, "policyName", true);
        WebUtils.sortByProperty(customAuthPolicies, CacheEntry.class, "policyName", true);

        // Flags are read regardless of list contents, so a licensed feature with no policies still
        // gets true alongside an empty list.
        siteMinderLicensed = manager.supportsFeature(Feature.SITEMINDER);
        soapAuthLicensed = manager.supportsFeature(Feature.SOAP_AUTH);
        restAuthLicensed = manager.supportsFeature(Feature.REST_AUTH);
        sentryAuthLicensed = manager.supportsFeature(Feature.SENTRY_AUTH);
        customAuthLicensed = manager.supportsFeature(Feature.CUSTOM_AUTH);
    }
}
