package com.ralreza.server.process.wsdl;

import com.ralreza.server.listener.AbstractListenerPolicy;

/**
 * What the policy lists show of one port (virtual directory) of a project: its node, names and
 * state, the listener and remote policies it uses and its operations.
 */
public class PortInfo
{
    private Integer _nodeId;
    private String _name;
    private String _description;
    private String _projectName;
    private boolean _enabled;
    private boolean _proxyMode;
    private boolean _warning;
    private String _listenerProtocol;
    private AbstractListenerPolicy _listenerPolicy;
    private String _listenerInfo;
    private String _remoteProtocol;
    private String _remoteInfo;
    private OperationInfo[] _operations = new OperationInfo[0];

    /**
     * @return the id of the virtual directory node
     */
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

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getProjectName()
    {
        return _projectName;
    }

    public void setProjectName(String projectName)
    {
        _projectName = projectName;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public boolean isProxyMode()
    {
        return _proxyMode;
    }

    public void setProxyMode(boolean proxyMode)
    {
        _proxyMode = proxyMode;
    }

    /**
     * @return true if the port is enabled but its listener or remote policy is disabled, or it has
     * no enabled request filter
     */
    public boolean isWarning()
    {
        return _warning;
    }

    public void setWarning(boolean warning)
    {
        _warning = warning;
    }

    public String getListenerProtocol()
    {
        return _listenerProtocol;
    }

    public void setListenerProtocol(String listenerProtocol)
    {
        _listenerProtocol = listenerProtocol;
    }

    public AbstractListenerPolicy getListenerPolicy()
    {
        return _listenerPolicy;
    }

    public void setListenerPolicy(AbstractListenerPolicy listenerPolicy)
    {
        _listenerPolicy = listenerPolicy;
    }

    /**
     * @return the URLs the port listens on, one per line, or null when the listener policy is missing
     */
    public String getListenerInfo()
    {
        return _listenerInfo;
    }

    public void setListenerInfo(String listenerInfo)
    {
        _listenerInfo = listenerInfo;
    }

    public String getRemoteProtocol()
    {
        return _remoteProtocol;
    }

    public void setRemoteProtocol(String remoteProtocol)
    {
        _remoteProtocol = remoteProtocol;
    }

    /**
     * @return the remote URI or URLs the port sends to
     */
    public String getRemoteInfo()
    {
        return _remoteInfo;
    }

    public void setRemoteInfo(String remoteInfo)
    {
        _remoteInfo = remoteInfo;
    }

    public OperationInfo[] getOperations()
    {
        return _operations;
    }

    public void setOperations(OperationInfo[] operations)
    {
        _operations = operations == null ? new OperationInfo[0] : operations;
    }
}
