/*
 * Shows the cached cookie sessions for one title and policy type, grouped by virtual directory,
 * and lets the user expire one cookie or all cookies of a directory. onActivate and fetchResults
 * load a map of virtual directory to cache from the SessionManager. setupRender turns each cache
 * into sorted Session rows in the sessions map, and getPolicies and getSessions (keyed by virDir)
 * then feed the rendering loop. The expire handlers call the SessionManager and then reload
 * through fetchResults. The count field is shared by isLast and getColspan and is reset to zero on
 * every reload, so it counts directories within one render pass.
 */
package com.ralreza.web.tapestry.pages.caches;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.RuntimeSession;
import com.ralreza.server.security.access.SessionManager;
import com.ralreza.util.TimedCache;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;

public class CookieCache {
    /**
     * Default result limit, used on activation and whenever maxResults has been set to zero or a
     * negative number.
     */
    private static final int MAX_RESULTS = 100;

    @Persist
    @Property
    private String title;

    @Persist
    private Map<String, SessionManager.CookieCache> cookieMap;

    @Persist
    private RuntimeSession.PolicyType policyType;

    @Persist
    private boolean shareSessions;

    /**
     * Not persisted: it is rebuilt from cookieMap on each render and stays null until setupRender
     * runs with a non-null cookieMap.
     */
    private Map<String, List<Session>> sessions;

    @Property
    private String virDir;

    @Property
    private Session session;

    @Property
    @Persist
    private String search;

    @Property
    @Persist
    private int maxResults;

    /**
     * Incremented only by isLast while rendering and reset to 0 by onActivate and fetchResults.
     */
    @Persist
    private int count;

    /**
     * The policy type name must match a RuntimeSession.PolicyType constant exactly, or valueOf
     * throws IllegalArgumentException. Each activation resets the search text and the limit, so an
     * earlier search is dropped.
     */
    void onActivate(String title, String policyType, boolean shareSessions) {
        SessionManager sessionManager = AccessManager.getInstance().getSessions();
        this.title = title;
        this.policyType = RuntimeSession.PolicyType.valueOf(policyType);
        this.shareSessions = shareSessions;
        this.maxResults = MAX_RESULTS;
        this.search = "";
        this.count = 0;
        this.cookieMap = sessionManager.listCookieSessions(this.policyType, title, shareSessions, search, maxResults);
    }

    void setupRender() {
        if (this.cookieMap != null) {
            int size = cookieMap.size();
            Set<String> vdirs = cookieMap.keySet();
            sessions = new HashMap<String, List<Session>>(size);
            for (String vdir : vdirs) {
                TimedCache cache = cookieMap.get(vdir);
                List<Session> sessions = new ArrayList<Session>();

                if (cache != null) {
                    Set<String> cookies = cache.keys();
                    for (String cookie : cookies) {
                        Date key = cache.getExpiryDate(cookie);
                        RuntimeSession rs = (RuntimeSession) cache.get(cookie);
                        // A key whose value comes back null gets no row.
                        if (rs == null) {
                            continue;
                        }
                        String username = rs.getLoginName();
                        Session session = new Session(username, key);
                        // The row context carries the full vdir and cookie, which the expireCookie
                        // event receives as its two arguments.
                        Object[] context = new Object[]{vdir, cookie};
                        long expires = rs.getExpiryTime();
                        long lastSeen = rs.getLastAccessTime();
                        String clientAddress = rs.getClientHost();
                        session.setContext(context);
                        session.setExpirationTime(new Date(expires));
                        session.setLastSeenTime(lastSeen);
                        session.setClientIp(clientAddress);
                        // Only the abbreviated cookie is displayed; the full value stays in the
                        // context.
                        session.setCookie(StringUtils.abbreviateEnds(cookie));
                        sessions.add(session);
                    }
                }

                // Rows are sorted by the key property, which holds the expiry date given to the
                // Session constructor. A directory whose cache exists but yields no rows is left
                // out, while a null cache (the "" placeholder from fetchResults) is kept with an
                // empty list so an empty row still renders.
                if (sessions.size() > 0) {
                    WebUtils.sortByProperty(sessions, Session.class, "key", true);
                    this.sessions.put(vdir, sessions);
                } else if (cache == null) {
                    this.sessions.put(vdir, sessions);
                }
            }
        }
    }

    public Collection<String> getPolicies() {
        // Returns an empty list before setupRender has built the map.
        return sessions == null ? new ArrayList<String>() : sessions.keySet();
    }

    public List<Session> getSessions() {
        // Depends on virDir being set to the current directory by the rendering loop; an unknown
        // directory gives null.
        return sessions.get(virDir);
    }

    /**
     * Each call increments count, so it must be called once per directory per render. With 3
     * directories, the third call returns true.
     */
    public boolean isLast() {
        return ++count == getPolicies().size();
    }

    /**
     * Reads count without changing it: it returns 2 once isLast has reached the final directory
     * and 6 before that.
     */
    public int getColspan() {
        boolean b = count == getPolicies().size();
        return b ? 2 : 6;
    }

    @OnEvent(component = "expireAll")
    void onActionFromExpireAll(String vdir) {
        // When sessions are shared, the directory key is split at its first space into prefix and
        // project, so "SID app1" gives prefix "SID" and project "app1". Otherwise the whole key is
        // the project and the prefix stays empty.
        String project = vdir;
        String prefix = "";
        if (shareSessions) {
            int i = vdir.indexOf(" ");
            if (i >= 0) {
                prefix = vdir.substring(0, i);
                project = vdir.substring(i + 1);
            }
        }
        SessionManager sessionManager = AccessManager.getInstance().getSessions();
        TimedCache cache = cookieMap.get(vdir);
        RuntimeSession rs = null;
        // The first session in the cache, if there is one, is passed to deleteAllCookies; an empty
        // cache passes null.
        Iterator it = cache.values().iterator();
        if (it.hasNext()) {
            rs = (RuntimeSession) it.next();
        }
        sessionManager.deleteAllCookies(this.title, project, prefix, this.title, policyType, shareSessions, rs);
        fetchResults(); // reload the sessions
    }

    @OnEvent(component = "expireCookie")
    void onActionFromExpireCookie(String vdir, String cookie) {
        // The typed cast lets get return a RuntimeSession directly for removeCookie.
        TimedCache<String, RuntimeSession> cache = (TimedCache<String, RuntimeSession>) cookieMap.get(vdir);
        RuntimeSession rs = cache.get(cookie);
        SessionManager sessionManager = AccessManager.getInstance().getSessions();
        sessionManager.removeCookie(rs, ProcessState.DEFAULT);
        fetchResults();
    }

    /**
     * Holds the same three values in the order onActivate takes them, so links built from it
     * reactivate this page with the same title, policy type and share setting.
     */
    public Object[] getContext() {
        return new Object[]{title, policyType, shareSessions};
    }

    /**
     * Submitting the form re-queries with the current search text and maxResults.
     */
    void onSubmit() {
        fetchResults();
    }

    private void fetchResults() {
        if (this.maxResults <= 0) {
            this.maxResults = MAX_RESULTS;
        }
        SessionManager sm = AccessManager.getInstance().getSessions();
        this.cookieMap = sm.listCookieSessions(policyType, title, shareSessions, search, maxResults);
        // The "" key mapped to null makes setupRender keep one empty list for it.
        if (cookieMap.isEmpty()) {
            cookieMap.put("", null); // display empty row
        }
        // Reset so that isLast counts from the first directory on the next render.
        count = 0;
    }
}
