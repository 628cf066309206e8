/*
 * Takes a snapshot of a VirtualDirectory, keeping the settings a listener needs for one context.
 * Most fields are copied once in the constructor and stay final; only the context name, enabled
 * flag, node id, owner name and proxy engine can change afterwards. Context names go through
 * toContextPath, and so through normalizePath, both in the constructor and in setContextName, so
 * the stored name is always in normal form. The virtual host string serves as the context key, and
 * describe, isPrefixedByName and isAllowWildCards all read it.
 */
package com.ralreza.server.listener;

import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.process.node.Node;

/**
 * Binds a virtual directory to a listener: the context path and virtual hosts it answers on, and
 * what the listener does with the requests it receives there (the remote policy and path, the
 * error template, the processing engine). The communication manager keeps one per path and
 * virtual host for each listener policy and hands it to the running peer.
 */
public class ContextDefinition
{
    private String contextName;
    private final String contextKey;
    private final boolean caseSensitive;
    private boolean enabled;
    private Integer nodeId;
    private String ownerName;
    private String proxyEngine;
    private final String description;
    private final boolean proxyMode;
    private final boolean useRemotePolicy;
    private final String remotePolicyName;
    private final String remotePath;
    private final boolean discardResponse;
    private final String trailingFilter;
    private final String trailingTransform;
    private final String contextAcl;
    private final String errorTemplate;

    /**
     * Takes the settings of a virtual directory.
     * @param dir the virtual directory
     */
    public ContextDefinition(VirtualDirectory dir)
    {
        // Normalized on the way in, so directories that differ only in slashes, such as "app/" and
        // "/app", get the same context name "/app".
        contextName = toContextPath(dir.getVirtualPath());
        contextKey = dir.getVirtualHost();
        // Stored as the inverse of the directory's case-insensitive flag.
        caseSensitive = !dir.isVirtualPathCaseInsensitive();
        enabled = dir.isEnabled();
        // Only a directory that is also a Node has an id; for any other directory the id stays
        // null.
        nodeId = dir instanceof Node ? ((Node) dir).getId() : null;
        description = dir.getDescription();
        proxyMode = dir.isProxyMode();
        useRemotePolicy = dir.isUseRemotePolicy();
        remotePolicyName = dir.getRemotePolicyName();
        remotePath = dir.getRemotePath();
        discardResponse = dir.isDiscardResponse();
        trailingFilter = dir.getFilterExpression();
        trailingTransform = dir.getReplaceExpression();
        contextAcl = dir.getAclPolicyName();
        errorTemplate = dir.getErrorTemplateName();
    }

    /**
     * Puts a path in its normal form: trimmed, starting with one slash, without repeated slashes
     * and without a trailing slash (except for the root path). A full URL keeps its scheme and
     * host; only its path part is changed.
     * @param path the path, may be null
     * @return the normal form, "/" for a null or empty path
     */
    public static String normalizePath(String path)
    {
        // Null becomes "", so a null path ends as "/" instead of failing.
        String p = path == null ? "" : path.trim();
        String prefix = "";
        int scheme = p.indexOf("://");
        // scheme > 0 needs at least one character before "://", so a string that starts with "://"
        // is treated as a plain path.
        if (scheme > 0)
        {
            int slash = p.indexOf('/', scheme + 3);
            prefix = slash < 0 ? p : p.substring(0, slash);
            p = slash < 0 ? "" : p.substring(slash);
        }
        StringBuilder sb = new StringBuilder(p.length() + 1);
        for (int i = 0; i < p.length(); i++)
        {
            char c = p.charAt(i);
            // A slash is dropped only when the builder already ends in one, which collapses runs
            // of slashes; for example, "//a//b" becomes "/a/b".
            if (c != '/' || sb.length() == 0 || sb.charAt(sb.length() - 1) != '/')
            {
                sb.append(c);
            }
        }
        // Adds the leading slash to a relative path and turns an empty path into "/"; for example,
        // "a/b" becomes "/a/b".
        if (sb.length() == 0 || sb.charAt(0) != '/')
        {
            sb.insert(0, '/');
        }
        // The length check keeps the root "/" from being cut to nothing, while "/a/" loses its
        // last slash.
        if (sb.length() > 1 && sb.charAt(sb.length() - 1) == '/')
        {
            sb.setLength(sb.length() - 1);
        }
        return prefix + sb;
    }

    /**
     * @param location a path or a full URL
     * @return the path part of a URL (with its query), or the location itself when it is a path
     */
    public static String extractPath(String location)
    {
        // location must not be null. Input without "://" is returned as it is, not normalized.
        int scheme = location.indexOf("://");
        if (scheme < 0)
        {
            return location;
        }
        int slash = location.indexOf('/', scheme + 3);
        return slash < 0 ? "/" : location.substring(slash);
    }

    /**
     * @param path a virtual directory path
     * @return the context path the listener registers for it
     */
    public static String toContextPath(String path)
    {
        // Every stored context name passes through here, so this is the one place that decides the
        // form of a context path.
        return normalizePath(path);
    }

    public String getContextName()
    {
        return contextName;
    }

    public void setContextName(String contextName)
    {
        // The setter normalizes too, so the stored name stays in normal form.
        this.contextName = toContextPath(contextName);
    }

    /**
     * @return the comma-separated virtual hosts the context answers on, or null for any
     */
    public String getContextKey()
    {
        return contextKey;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * @return whether the virtual host holds a wild card
     */
    public boolean isAllowWildCards()
    {
        // A null key never allows wild cards; a '*' anywhere in the host list turns them on, for
        // example "*.local,h2".
        return contextKey != null && contextKey.indexOf('*') >= 0;
    }

    /**
     * @return whether the context is bound to a virtual host, so its name is prefixed by it
     */
    public boolean isPrefixedByName()
    {
        // An empty key counts the same as null, so the context is not prefixed.
        return contextKey != null && !contextKey.isEmpty();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * @return the id of the virtual directory node, or null for a context no node owns
     */
    public Integer getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(Integer nodeId)
    {
        this.nodeId = nodeId;
    }

    /**
     * @return the name of the policy that owns a context no node owns
     */
    public String getOwnerName()
    {
        return ownerName;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    /**
     * @return the engine that processes the requests, or null for the proxy engine
     */
    public String getProxyEngine()
    {
        return proxyEngine;
    }

    public void setProxyEngine(String proxyEngine)
    {
        this.proxyEngine = proxyEngine;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isProxyMode()
    {
        return proxyMode;
    }

    public boolean isUseRemotePolicy()
    {
        return useRemotePolicy;
    }

    public String getRemotePolicyName()
    {
        return remotePolicyName;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public boolean isDiscardResponse()
    {
        return discardResponse;
    }

    public String getTrailingFilter()
    {
        return trailingFilter;
    }

    public String getTrailingTransform()
    {
        return trailingTransform;
    }

    public String getContextAcl()
    {
        return contextAcl;
    }

    public String getErrorTemplate()
    {
        return errorTemplate;
    }

    /**
     * @return the virtual hosts and the context path, for messages
     */
    public String describe()
    {
        // With a key, the host list and the path are joined with no separator; for example, the
        // key "h1" and the name "/app" give "h1/app".
        return contextKey == null || contextKey.isEmpty() ? contextName : contextKey + contextName;
    }
}
