/*
 * Holds one project's node id and a map from operation name to operation node id.
 */
package com.ralreza.server.process;

import java.util.HashMap;
import java.util.Map;

/**
 * What {@link NamespaceManager} indexes per project: the project's node id and the node ids of its
 * operations by operation name. Access is synchronized, since nodes are added and looked up from
 * several threads.
 */
final class ProjectInfo
{
    private final Integer _projectId;
    private final Map<String, Integer> _operationIds = new HashMap<>();

    ProjectInfo(Integer projectId)
    {
        _projectId = projectId;
    }

    /**
     * The id is final and set in the constructor, so this getter needs no lock.
     */
    Integer getProjectId()
    {
        return _projectId;
    }

    synchronized void put(String operationName, Integer nodeId)
    {
        // A second put for the same operation name replaces its node id.
        _operationIds.put(operationName, nodeId);
    }

    /**
     * @return the node id of the operation, or null if the project has no operation of that name
     */
    synchronized Integer get(String operationName)
    {
        return _operationIds.get(operationName);
    }

    synchronized void remove(String operationName)
    {
        _operationIds.remove(operationName);
    }
}
