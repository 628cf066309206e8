/*
 * Summarises active cookie sessions per project for each policy type, plus one combined list over
 * all projects, and reads license flags for the optional policy types. setupRender fills each list
 * through the getCacheEntries overloads. The one-argument overload picks the project nodes for a
 * type, the no-argument overload takes all projects, and the three-argument overload counts
 * cookies per node, merges the nodes into entries and sorts them. Each entry's context (display
 * name, policy type name, shared flag) matches the arguments of CookieCache.onActivate.
 */
package com.ralreza.web.tapestry.pages.caches;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.SystemManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.RuntimeSession;
import com.ralreza.server.security.access.SessionManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.CacheEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tapestry5.annotations.Property;

public class CookieCaches {

    @Property
    private List<CacheEntry> xmlCookies;

    @Property
    private List<CacheEntry> wsdlCookies;

    @Property
    private List<CacheEntry> stsCookies;

    @Property
    private List<CacheEntry> htmlCookies;

    @Property
    private List<CacheEntry> restCookies;

    @Property
    private List<CacheEntry> jsonCookies;

    @Property
    private List<CacheEntry> oauthCookies;

    @Property
    private List<CacheEntry> openApiCookies;

    @Property
    private List<CacheEntry> sharedCookies;

    @Property
    private CacheEntry entry;

    @Property
    private boolean stsLicensed;

    @Property
    private boolean oauthLicensed;

    @Property
    private boolean openApiLicensed;

    /**
     * All lists and flags are rebuilt before each render, so the counts reflect the current
     * session state.
     */
    private void setupRender() {
        LicenseManager lm = LicenseManagerFactory.getLicenseManagerInstance();
        xmlCookies = getCacheEntries(RuntimeSession.PolicyType.XML_POLICY);
        wsdlCookies = getCacheEntries(RuntimeSession.PolicyType.WSDL_POLICY);
        stsCookies = getCacheEntries(RuntimeSession.PolicyType.STS_POLICY);
        htmlCookies = getCacheEntries(RuntimeSession.PolicyType.HTML_POLICY);
        restCookies = getCacheEntries(RuntimeSession.PolicyType.REST_POLICY);
        jsonCookies = getCacheEntries(RuntimeSession.PolicyType.JSON_POLICY);
        oauthCookies = getCacheEntries(RuntimeSession.PolicyType.OAUTH_POLICY);
        openApiCookies = getCacheEntries(RuntimeSession.PolicyType.OPENAPI_POLICY);
        // The combined list covers every project, counted under XML_POLICY and marked as shared in
        // its context.
        sharedCookies = getCacheEntries();
        stsLicensed = lm.supportsFeature(Feature.STS);
        oauthLicensed = lm.supportsFeature(Feature.OAUTH);
        openApiLicensed = lm.supportsFeature(Feature.OPEN_API);
    }

    private List<CacheEntry> getCacheEntries(RuntimeSession.PolicyType policyType) {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        List<? extends FSProjectNode> projectNodes;
        // Each case picks the project nodes registered for that type, passing false through
        // unchanged; any other type falls back to all project nodes.
        switch (policyType) {
            case XML_POLICY:
                projectNodes = namespaceManager.getFsProjectNodes(false);
                break;
            case WSDL_POLICY:
                projectNodes = namespaceManager.getWsdlProjectNodes(false);
                break;
            case STS_POLICY:
                projectNodes = namespaceManager.getStsProjectNodes(false);
                break;
            case HTML_POLICY:
                projectNodes = namespaceManager.getHtmlProjectNodes(false);
                break;
            case REST_POLICY:
                projectNodes = namespaceManager.getRestProjectNodes(false);
                break;
            case JSON_POLICY:
                projectNodes = namespaceManager.getJsonProjectNodes(false);
                break;
            case OAUTH_POLICY:
                projectNodes = namespaceManager.getOAuthProjectNodes(false);
                break;
            case OPENAPI_POLICY:
                projectNodes = namespaceManager.getOpenApiProjectNodes(false);
                break;
            default:
                projectNodes = namespaceManager.getAllProjectNodes();
                break;
        }
        return getCacheEntries(policyType, projectNodes, false);
    }

    private List<CacheEntry> getCacheEntries() {
        List<? extends FSProjectNode> projectNodes = NamespaceManager.getInstance().getAllProjectNodes();
        // Counting for the combined list uses XML_POLICY, and that type name also goes into each
        // entry's context.
        return getCacheEntries(RuntimeSession.PolicyType.XML_POLICY, projectNodes, true);
    }

    /**
     * The shareSessions setting is read from the system policy, not from isShared, which only ends
     * up in the entry context.
     */
    private List<CacheEntry> getCacheEntries(RuntimeSession.PolicyType policyType,
                                             List<? extends FSProjectNode> projectNodes, boolean isShared) {
        SessionManager sessionManager = AccessManager.getInstance().getSessions();
        boolean shareSessions = SystemManager.getInstance().getSystemPolicy().isShareSessions();
        int size = projectNodes.size();
        Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>(size);
        // Holds the unique keys of nodes already counted, so a later node with the same key is
        // skipped. With sharing on, two projects using cookie name "SID" on domain "d" both give
        // "SID d", and only the first one is counted.
        Set<String> projectNamesUsed = new HashSet<String>();

        for (FSProjectNode projectNode : projectNodes) {
            String projectName = getUniqueKey(projectNode, policyType, shareSessions);
            if (projectNamesUsed.contains(projectName)) {
                continue;
            }
            // A node with no cookies adds no entry and its key is not recorded, so a later node
            // with the same key is still counted.
            int activeEntries = sessionManager.countCookies(policyType, projectNode);
            if (activeEntries > 0) {
                // With sharing on, rows are grouped by session cookie name; otherwise they are
                // grouped by project display name.
                String displayName = shareSessions ? projectNode.getSessionCookieName() : projectNode.getDisplayName();
                CacheEntry cacheEntry = cacheMap.get(displayName);
                // The first node for a display name creates the entry with that node's timeout.
                // Later nodes with a different unique key but the same display name add their
                // counts and keep the first timeout. For example, "SID" on domains a and b with 3
                // and 2 cookies gives one "SID" row of 5.
                if (cacheEntry == null) {
                    int timeoutMinutes = projectNode.getSessionTimeout();
                    cacheEntry = new CacheEntry(displayName, activeEntries, timeoutMinutes);
                    // The third context value is isShared, not the system share setting.
                    cacheEntry.setContext(new Object[]{displayName, policyType.name(), isShared});
                    cacheMap.put(displayName, cacheEntry);
                } else {
                    cacheEntry.setActiveEntries(activeEntries + cacheEntry.getActiveEntries());
                }
                projectNamesUsed.add(projectName);
            }
        }
        List<CacheEntry> cacheEntries = new ArrayList<CacheEntry>(cacheMap.size());
        cacheEntries.addAll(cacheMap.values());
        WebUtils.sortByProperty(cacheEntries, CacheEntry.class, "policyName", true);
        return cacheEntries;
    }

    /**
     * Read from the system policy on every call rather than cached.
     */
    public boolean isShareSessions() {
        return SystemManager.getInstance().getSystemPolicy().isShareSessions();
    }

    /**
     * With sharing on, the key is the cookie name, a space and the cookie domain. Without sharing,
     * it is the display name plus the policy type symbol, so the same project under two types
     * gives two different keys.
     */
    private String getUniqueKey(FSProjectNode projectNode, RuntimeSession.PolicyType policyType, boolean shareSessions) {
        return shareSessions ?
                projectNode.getSessionCookieName() + " " + projectNode.getCookieDomain() :
                projectNode.getDisplayName() + "" + policyType.getSymbol();
    }
}
