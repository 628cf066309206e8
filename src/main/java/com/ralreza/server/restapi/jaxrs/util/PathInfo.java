/*
 * Parses a request path once, in the constructor, into the resource name, policy name and virtual
 * directory or port name that follow the last "policies" segment. It then maps the resource name
 * to a project class through each class's PolicyAccess annotation. Segments are split on slashes,
 * empty ones are dropped, and each is decoded by PathDecoder. Where the path stops short, the
 * first body name fills the missing policy or directory slot. All fields are final and set only in
 * the constructor.
 */
package com.ralreza.server.restapi.jaxrs.util;

import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSStsProjectNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.HtmlProjectNode;
import com.ralreza.server.process.node.JsonProjectNode;
import com.ralreza.server.process.node.OAuthProjectNode;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.process.node.RestProjectNode;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.PathDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a REST API policy URL names. Policy URLs have the form
 * <code>.../policies/{resourceName}/{policyName}[/virtualDirectories|/ports[/{name}[/...]]]</code>.
 * When the URL stops at a collection (a create), the name comes from the request body instead:
 * the first of the given name values.
 */
public final class PathInfo
{
    private static final String POLICIES = "policies";
    /**
     * Only these segment names after the policy are read as holding a directory or port name; any
     * other fourth segment leaves the directory null.
     */
    private static final List<String> DIRECTORY_COLLECTIONS = Collections.unmodifiableList(Arrays.asList("virtualDirectories", "ports"));

    /** Project classes whose REST resource names can appear in a URL; the first match wins. */
    private static final List<Class<? extends FSProjectNode>> PROJECT_TYPES = Collections.unmodifiableList(Arrays.asList(
            FSWsdlProjectNode.class, FSAggregateWsdlNode.class, JsonProjectNode.class, RestProjectNode.class,
            HtmlProjectNode.class, OpenApiProjectNode.class, OAuthProjectNode.class, FSStsProjectNode.class,
            FSWebServiceProjectNode.class, FSProjectNode.class));

    private final String resourceName;
    private final String policyName;
    private final String virtualDirectoryName;
    private final Class<? extends FSProjectNode> projectType;

    /**
     * @param uriPath the request path, still URL-encoded
     * @param nameValues the name values of the request body (may be null or empty)
     */
    public PathInfo(String uriPath, List<String> nameValues)
    {
        // Only the first body name is used; a null list and an empty list both mean there is no
        // body name.
        String bodyName = (nameValues == null || nameValues.isEmpty()) ? null : nameValues.get(0);
        List<String> segments = new ArrayList<>();
        if (uriPath != null)
        {
            // Splitting "/a//b/" yields empty pieces that are then dropped, so double and trailing
            // slashes do not shift the indexes. Decoding happens after the split, so an encoded
            // slash stays inside its segment.
            for (String s : uriPath.split("/"))
            {
                if (!s.isEmpty())
                {
                    segments.add(PathDecoder.decodePath(s));
                }
            }
        }

        String resource = null;
        String policy = null;
        String directory = null;
        // lastIndexOf reads from the final "policies" segment, so an earlier segment with the same
        // text does not matter. For example, .../policies/xmlPolicies/p1/ports/q gives resource
        // xmlPolicies, policy p1 and directory q.
        int i = segments.lastIndexOf(POLICIES);
        if (i >= 0)
        {
            resource = at(segments, i + 1);
            policy = at(segments, i + 2);
            if (resource != null && policy == null)
            {
                // a create on the collection names the policy in the body
                policy = bodyName;
            }
            // The collection is only looked at when there is a policy. For .../policies/r/p/ports
            // with body names ["d"], the directory is "d". For .../policies/r with body names
            // ["p"], the policy is "p" and no directory is set.
            String collection = at(segments, i + 3);
            if (policy != null && collection != null && DIRECTORY_COLLECTIONS.contains(collection))
            {
                directory = at(segments, i + 4);
                if (directory == null)
                {
                    directory = bodyName;
                }
            }
        }
        this.resourceName = resource;
        this.policyName = policy;
        this.virtualDirectoryName = directory;
        // The project type is resolved from the path's resource name only, and it is null whenever
        // the resource name is null.
        this.projectType = findProjectType(resource);
    }

    /**
     * Returns null past the end instead of throwing, which is how a short path leaves the later
     * parts unset.
     */
    private static String at(List<String> segments, int index)
    {
        return index < segments.size() ? segments.get(index) : null;
    }

    private static Class<? extends FSProjectNode> findProjectType(String resourceName)
    {
        if (resourceName != null)
        {
            for (Class<? extends FSProjectNode> type : PROJECT_TYPES)
            {
                // Classes without a PolicyAccess annotation are skipped.
                PolicyAccess access = type.getAnnotation(PolicyAccess.class);
                if (access != null && resourceName.equals(access.resourceName()))
                {
                    return type;
                }
            }
        }
        return null;
    }

    /** The resource name after "policies", such as "xmlPolicies"; null when there is none. */
    public String getResourceName()
    {
        return resourceName;
    }

    /** The policy the URL (or, for a create, the body) names; null when there is none. */
    public String getPolicyName()
    {
        return policyName;
    }

    /** The virtual directory or port the URL (or, for a create, the body) names; null when there is none. */
    public String getVirtualDirectoryName()
    {
        return virtualDirectoryName;
    }

    /** The project class the resource name belongs to; null when it is not a project resource. */
    public Class<? extends FSProjectNode> getProjectType()
    {
        return projectType;
    }

    @Override
    public String toString()
    {
        // Shows only the three names; the project type is left out.
        return "PathInfo[" + resourceName + ", " + policyName + ", " + virtualDirectoryName + "]";
    }
}
