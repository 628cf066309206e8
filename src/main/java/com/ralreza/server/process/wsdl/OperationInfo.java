/*
 * A mutable row for one port operation in the policy lists, filled through setters; until they are
 * called the node id is null, the name null and enabled false.
 */
package com.ralreza.server.process.wsdl;

/**
 * What the policy lists show of one operation of a port: its node, name and whether it is enabled.
 */
public class OperationInfo
{
    private Integer _nodeId;
    private String _name;
    private boolean _enabled;

    public Integer getNodeId()
    {
        return _nodeId;
    }

    public void setNodeId(Integer nodeId)
    {
        _nodeId = nodeId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }
}
