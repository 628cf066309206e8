/*
 * Keeps two process-wide caches and answers lookups against them: API snapshots keyed by virtual
 * directory id, and projects keyed by project id. Entries are registered and dropped through the
 * add and remove methods, which ignore null nodes and nodes without an id. An Api copies the
 * directory's values when it is added, so a changed directory must be added again before lookups
 * see the change. getApiByRef resolves a product's reference to a cached Api, and getProject joins
 * an Api back to its cached project through the namespace manager. Both maps are concurrent, so
 * lookups may run while entries are added or removed.
 */
package com.ralreza.server.portalapi.jaxrs.resource.api;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An API as the portal sees it: one virtual directory, with the project that serves it.
 * The namespace manager keeps the static caches current as virtual directories and projects
 * are added, changed and removed; the portal looks APIs up by the name a product refers to.
 */
public class Api {

    /** Virtual directory id to API. */
    private static final Map<Integer, Api> APIS = new ConcurrentHashMap<Integer, Api>();

    /** Project id to the WSDL, XML, REST, HTML, JSON or OpenAPI project serving APIs. */
    private static final Map<Integer, FSProjectNode> PROJECTS = new ConcurrentHashMap<Integer, FSProjectNode>();

    private final Integer id;
    private final String name;
    private final String referenceName;
    private final String path;
    private final boolean enabled;
    private final Set<String> scopes;
    private final FSVirtualDirectoryNode virtualDirectory;

    /**
     * Copies its values from the directory once. The path is normalised by makePath, so the path
     * comparison in getApiByRef ignores extra slashes and surrounding blanks.
     */
    private Api(FSVirtualDirectoryNode vdir) {
        this.virtualDirectory = vdir;
        this.id = vdir.getId();
        this.name = vdir.getName();
        this.referenceName = vdir.getReferenceName();
        this.path = makePath(vdir.getPath());
        this.enabled = vdir.isEnabled();
        // vdir cannot be null here, so makeScope never returns null and the set always holds
        // exactly one scope. The set is wrapped unmodifiable so callers cannot change a cached
        // Api.
        Set<String> s = new LinkedHashSet<String>();
        String scope = makeScope(vdir);
        if (scope != null)
            s.add(scope);
        this.scopes = Collections.unmodifiableSet(s);
    }

    // ---- caches ----------------------------------------------------------------------------

    public static void clearCache() {
        // Empties both caches. Lookups return null until entries are added again.
        APIS.clear();
        PROJECTS.clear();
    }

    /**
     * put replaces any earlier snapshot with the same id, which is how a changed directory is
     * refreshed.
     */
    public static void addCache(FSVirtualDirectoryNode vdir) {
        if (vdir != null && vdir.getId() != null)
            APIS.put(vdir.getId(), new Api(vdir));
    }

    public static void removeCache(FSVirtualDirectoryNode vdir) {
        if (vdir != null && vdir.getId() != null)
            APIS.remove(vdir.getId());
    }

    public static void addWsdlCache(FSWsdlProjectNode project) {
        addProject(project);
    }

    public static void removeWsdlCache(FSWsdlProjectNode project) {
        removeProject(project);
    }

    public static void addXmlCache(FSProjectNode project) {
        addProject(project);
    }

    public static void removeXmlCache(FSProjectNode project) {
        removeProject(project);
    }

    /**
     * WSDL projects and other projects share one map keyed by project id, so the public add and
     * remove methods differ only in their parameter type.
     */
    private static void addProject(FSProjectNode project) {
        if (project != null && project.getId() != null)
            PROJECTS.put(project.getId(), project);
    }

    private static void removeProject(FSProjectNode project) {
        if (project != null && project.getId() != null)
            PROJECTS.remove(project.getId());
    }

    // ---- lookups and helpers ---------------------------------------------------------------

    /**
     * The API a product's reference names: matched on the virtual directory's reference name,
     * then its name, then its path. Null when none matches.
     */
    public static Api getApiByRef(String ref) {
        if (ref == null)
            return null;
        // A reference-name match wins over a name match, and a name match wins over a path match.
        // Within one pass the map's iteration order is unspecified, so when two APIs share a
        // reference name or a name, which one is returned is not fixed.
        for (Api api : APIS.values())
            if (ref.equals(api.referenceName))
                return api;
        for (Api api : APIS.values())
            if (ref.equals(api.name))
                return api;
        // Only the path pass normalises the reference. orders/v1/ becomes /orders/v1 and matches
        // an API at that path, while reference names and names must match exactly.
        String p = makePath(ref);
        for (Api api : APIS.values())
            if (p.equals(api.path))
                return api;
        return null;
    }

    /**
     * The OAuth scope a token needs to call the API behind the virtual directory: its path,
     * normalised, as one space-free token. Null for a null directory.
     */
    public static String makeScope(FSVirtualDirectoryNode vdir) {
        if (vdir == null)
            return null;
        // Example: the path " my api//v1/ " normalises to /my api/v1, and replacing the blank
        // gives the scope /my_api/v1.
        return makePath(vdir.getPath()).replaceAll("\\s+", "_");
    }

    /**
     * Normalises a virtual directory path: trimmed, one leading slash, no repeated or trailing
     * slashes. Null or blank gives "/".
     */
    public static String makePath(String path) {
        if (path == null)
            return "/";
        // Backslashes become slashes before runs of slashes collapse, so a\b and a//b both become
        // a/b at this point.
        String p = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
        if (!p.startsWith("/"))
            p = "/" + p;
        // Strips trailing slashes but keeps a lone slash. A blank path therefore gives /, and
        // /orders/ gives /orders.
        while (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }

    // ---- instance --------------------------------------------------------------------------

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getPath() {
        return path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    /** The cached project serving this API, or null when it is unknown or not cached. */
    public FSProjectNode getProject() {
        // Asks the namespace manager for the directory's project, then returns the cached instance
        // with that id rather than the instance the manager returned. A project that was never
        // added or was removed gives null, and so does an unbound directory.
        try {
            FSProjectNode project = NamespaceManager.getInstance().getProjectOf(virtualDirectory);
            return project == null ? null : PROJECTS.get(project.getId());
        } catch (UnboundNodeException e) {
            return null;
        }
    }
}
