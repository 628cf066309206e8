/*
 * A mutable bean for one port row in the policy lists, filled through setters. Its enabled and
 * enabled-not-active flags together give the row's colour state: neither green nor yellow when the
 * port is disabled. The operations array is never null, so callers can loop over it without a
 * check.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.listener.AbstractListenerPolicy;

/**
 * What the policy lists show of one port (virtual directory) of a project: its node, names and
 * state, the listener and remote policies it uses and its operations.
 */
public class PortInfo
{
    private Integer _nodeId;
    private String _portName;
    private String _description;
    private String _serviceName;
    private boolean _enabled;
    private boolean _proxyMode;
    /**
     * Only has meaning together with _enabled; set true for an enabled port that cannot run, and
     * ignored when the port is disabled.
     */
    private boolean _enabledNotActive;
    private String _listenerProtocol;
    private AbstractListenerPolicy _listenerPolicy;
    private String _virtualUri;
    private String _remoteProtocol;
    private String _remoteUri;
    /**
     * Starts as an empty array rather than null, and setOperations keeps it that way.
     */
    private OperationInfo[] _operations = new OperationInfo[0];

    /**
     * @return the id of the virtual directory node of the port
     */
    public Integer getNodeId()
    {
        return _nodeId;
    }

    public void setNodeId(Integer nodeId)
    {
        _nodeId = nodeId;
    }

    /**
     * @return the display name of the port's virtual directory
     */
    public String getPortName()
    {
        return _portName;
    }

    public void setPortName(String portName)
    {
        _portName = portName;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * @return the display name of the node holding the port: the WSDL service, or the project
     */
    public String getServiceName()
    {
        return _serviceName;
    }

    public void setServiceName(String serviceName)
    {
        _serviceName = serviceName;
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
    public boolean isEnabledNotActive()
    {
        return _enabledNotActive;
    }

    public void setEnabledNotActive(boolean enabledNotActive)
    {
        _enabledNotActive = enabledNotActive;
    }

    /**
     * @return true if the port is enabled and active (shown green)
     */
    public boolean isGreen()
    {
        // Enabled with _enabledNotActive false is green; a disabled port is never green, whatever
        // the other flag holds.
        return _enabled && !_enabledNotActive;
    }

    /**
     * @return true if the port is enabled but not active (shown yellow)
     */
    public boolean isYellow()
    {
        // Green and yellow exclude each other, and a disabled port gives false for both, e.g.
        // enabled=false, enabledNotActive=true is neither.
        return _enabled && _enabledNotActive;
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
    public String getVirtualUri()
    {
        return _virtualUri;
    }

    public void setVirtualUri(String virtualUri)
    {
        _virtualUri = virtualUri;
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
    public String getRemoteUri()
    {
        return _remoteUri;
    }

    public void setRemoteUri(String remoteUri)
    {
        _remoteUri = remoteUri;
    }

    public OperationInfo[] getOperations()
    {
        return _operations;
    }

    public void setOperations(OperationInfo[] operations)
    {
        // A null array is replaced by an empty one so getOperations never returns null; a given
        // array is kept as the same object.
        _operations = operations == null ? new OperationInfo[0] : operations;
    }
}
