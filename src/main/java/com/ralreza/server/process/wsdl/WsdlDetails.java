/*
 * Holds, unchanged after construction, where a port is defined in a WSDL policy: the file, target
 * namespace, service, port, binding and port type names, and the keys of the port type's
 * operations. It is a plain value holder with no checks, so any field may be null if the caller
 * passes null.
 */
package com.ralreza.server.process.wsdl;

import java.util.List;

/**
 * Where a port is defined in a WSDL policy: the WSDL file, its target namespace, the service, port,
 * binding and port type names, and the keys of the port type's operations.
 */
public class WsdlDetails
{
    private final String _baseUri;
    private final String _targetNamespace;
    private final String _serviceName;
    private final String _portName;
    private final String _bindingName;
    private final String _portTypeName;
    /**
     * Kept as the list the caller passed, so later changes the caller makes to that list show
     * through getOperationIds.
     */
    private final List<String> _operationIds;

    public WsdlDetails(String baseUri, String targetNamespace, String serviceName, String portName,
                       String bindingName, String portTypeName, List<String> operationIds)
    {
        _baseUri = baseUri;
        _targetNamespace = targetNamespace;
        _serviceName = serviceName;
        _portName = portName;
        _bindingName = bindingName;
        _portTypeName = portTypeName;
        _operationIds = operationIds;
    }

    /**
     * @return the file name of the WSDL that defines the port
     */
    public String getBaseUri()
    {
        return _baseUri;
    }

    public String getTargetNamespace()
    {
        return _targetNamespace;
    }

    public String getServiceName()
    {
        return _serviceName;
    }

    public String getPortName()
    {
        return _portName;
    }

    public String getBindingName()
    {
        return _bindingName;
    }

    public String getPortTypeName()
    {
        return _portTypeName;
    }

    /**
     * @return the keys of the port type's operations, "{namespace}PortType/operation(input message)"
     */
    public List<String> getOperationIds()
    {
        return _operationIds;
    }
}
