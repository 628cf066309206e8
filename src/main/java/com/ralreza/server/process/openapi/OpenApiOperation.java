/*
 * Keeps one process-wide map from virtual directory id to bound operations, guarded by
 * synchronizing on that map, and uses instances only as normalized request descriptors. bind and
 * unbind maintain the map, checkConflict asks whether an equivalent operation is already bound,
 * and match picks the operation that a request goes to. Paths are compared segment by segment,
 * with any query string cut off and empty segments dropped, so "/a//b/" and "a/b" are the same
 * path.
 */
package com.ralreza.server.process.openapi;

import com.ralreza.server.openapi.Message;
import com.ralreza.server.openapi.Operation;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The path and method of an OpenAPI request, and the operations bound to each virtual directory
 * of the OpenAPI projects, which requests are matched against. A path segment written "{name}"
 * in an operation's path matches any one segment of a request path.
 */
public final class OpenApiOperation
{
    /** The operations bound to each virtual directory, by node id, in binding order. */
    private static final Map<Integer, List<Operation>> BINDINGS = new HashMap<>();

    private final String _path;
    private final String _method;

    /**
     * @param path the path, relative to the virtual directory
     * @param method the HTTP method
     */
    public OpenApiOperation(String path, String method)
    {
        // Normalizing here lets match and checkConflict call getPath and getMethod without null
        // checks, and makes the method comparison independent of the case the caller used.
        _path = path == null ? "" : path;
        _method = method == null ? "" : method.toUpperCase(Locale.ROOT);
    }

    public String getPath()
    {
        return _path;
    }

    public String getMethod()
    {
        return _method;
    }

    /**
     * @return the display form of an operation: the method in upper case, a space and the path
     */
    public static String formatName(String path, String method)
    {
        return (method == null ? "" : method.toUpperCase(Locale.ROOT)) + " " + (path == null ? "" : path);
    }

    /**
     * Binds an operation to a virtual directory, so that requests to the directory are matched
     * against it. A message of the operation binds it once.
     */
    public static void bind(FSVirtualDirectoryNode directory, Operation operation, Message message)
    {
        synchronized (BINDINGS)
        {
            // An operation already in the list, compared by equals, is not added again, so binding
            // it from several messages leaves a single entry.
            List<Operation> operations = BINDINGS.computeIfAbsent(directory.getId(), id -> new ArrayList<>());
            if (!operations.contains(operation))
            {
                operations.add(operation);
            }
        }
    }

    /**
     * Removes the binding of an operation to a virtual directory.
     */
    public static void unbind(FSVirtualDirectoryNode directory, Operation operation, Message message)
    {
        synchronized (BINDINGS)
        {
            List<Operation> operations = BINDINGS.get(directory.getId());
            if (operations != null)
            {
                operations.remove(operation);
                if (operations.isEmpty())
                {
                    // An emptied list is dropped, so the map holds only directories that still
                    // have operations.
                    BINDINGS.remove(directory.getId());
                }
            }
        }
    }

    /**
     * Removes all bindings.
     */
    public static void clearBindings()
    {
        synchronized (BINDINGS)
        {
            BINDINGS.clear();
        }
    }

    /**
     * @return 0 if an operation bound to the directory has the same method and path pattern as the
     * given one, 1 otherwise
     */
    public static int checkConflict(FSVirtualDirectoryNode directory, OpenApiOperation runtimeOperation)
    {
        synchronized (BINDINGS)
        {
            for (Operation operation : BINDINGS.getOrDefault(directory.getId(), new ArrayList<>()))
            {
                // Templates are compared by position only, so "/pets/{id}" and "/pets/{petId}"
                // both reduce to "/pets/{}" and conflict; 0 marks a conflict and 1 its absence.
                if (runtimeOperation.getMethod().equalsIgnoreCase(operation.getMethod())
                    && pattern(runtimeOperation.getPath()).equals(pattern(operation.getPath())))
                {
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Finds the operation of a virtual directory that a request is for: the same method and a path
     * that matches. An operation without path parameters is preferred to one with.
     *
     * @param directory the virtual directory the request came to
     * @param request the path and method of the request
     * @param parameters the request parameters (not used for matching)
     * @return the operation, or null if none matches
     */
    public static Operation match(FSVirtualDirectoryNode directory, OpenApiOperation request, Map<String, String[]> parameters)
    {
        Operation best = null;
        // Fewer template segments wins, and the strict < keeps the first bound operation among
        // equals; for the request "/pets/mine", the operation "/pets/mine" (0 templates) beats
        // "/pets/{id}" (1).
        int bestTemplates = Integer.MAX_VALUE;
        if (directory == null)
        {
            return null;
        }
        synchronized (BINDINGS)
        {
            for (Operation operation : BINDINGS.getOrDefault(directory.getId(), new ArrayList<>()))
            {
                if (request.getMethod().equalsIgnoreCase(operation.getMethod()))
                {
                    int templates = matchPath(operation.getPath(), request.getPath());
                    if (templates >= 0 && templates < bestTemplates)
                    {
                        best = operation;
                        bestTemplates = templates;
                    }
                }
            }
        }
        return best;
    }

    /**
     * @return the number of template segments used if the request path matches the operation
     * path, or -1 if it does not
     */
    private static int matchPath(String operationPath, String requestPath)
    {
        String[] expected = segments(operationPath);
        String[] actual = segments(requestPath);
        // Paths with different segment counts never match, so "/pets/{id}" does not match
        // "/pets/7/toys".
        if (expected.length != actual.length)
        {
            return -1;
        }
        int templates = 0;
        for (int i = 0; i < expected.length; i++)
        {
            // A template accepts any one non-empty segment; every other segment must be equal,
            // case included.
            if (isTemplate(expected[i]))
            {
                templates++;
            }
            else if (!expected[i].equals(actual[i]))
            {
                return -1;
            }
        }
        return templates;
    }

    private static String pattern(String path)
    {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments(path))
        {
            // Each template becomes "{}" so its name does not matter; an empty path gives an empty
            // pattern.
            sb.append('/').append(isTemplate(segment) ? "{}" : segment);
        }
        return sb.toString();
    }

    private static boolean isTemplate(String segment)
    {
        // A segment counts as a template only when it both starts with "{" and ends with "}", so
        // "{id" is compared literally.
        return segment.startsWith("{") && segment.endsWith("}");
    }

    private static String[] segments(String path)
    {
        String p = path == null ? "" : path;
        // The query is cut off before splitting so that its parameters never become segments.
        int query = p.indexOf('?');
        if (query >= 0)
        {
            p = p.substring(0, query);
        }
        List<String> segments = new ArrayList<>();
        for (String segment : p.split("/"))
        {
            if (!segment.isEmpty())
            {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[0]);
    }
}
