/*
 * Before each render, builds one row per SOAP authentication policy with its cached entry count
 * and its cache timeout in minutes, sorted by the policyName property.
 */
package com.ralreza.web.tapestry.pages.caches;

import com.ralreza.auth.soap.SoapAuthManager;
import com.ralreza.auth.soap.SoapAuthPolicy;
import com.ralreza.auth.soap.SoapAuthenticator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.CacheEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.tapestry5.annotations.Property;

public class WSTrustCaches {

    @Property
    private List<CacheEntry> soapAuthPolicies;

    private void setupRender() {
        SoapAuthManager sam = SoapAuthManager.getInstance();
        soapAuthPolicies = new ArrayList<CacheEntry>();

        for (SoapAuthPolicy policy : sam.getSoapAuthPolicyList()) {
            String policyName = policy.getDisplayName();
            int activeEntries = SoapAuthenticator.countCached(policy);
            long timeout = policy.getCacheTimeout();
            // The timeout is in milliseconds, and toMinutes truncates it, so 90000 ms shows as 1
            // minute.
            long timeoutMinutes = TimeUnit.MILLISECONDS.toMinutes(timeout);
            CacheEntry entry = new CacheEntry(policyName, activeEntries, timeoutMinutes);
            // Unlike the cookie cache rows, these entries carry the policy reference name instead
            // of a context array.
            entry.setReferenceName(policy.getReferenceName());
            soapAuthPolicies.add(entry);
        }

        WebUtils.sortByProperty(soapAuthPolicies, CacheEntry.class, "policyName", true);

    }
}
