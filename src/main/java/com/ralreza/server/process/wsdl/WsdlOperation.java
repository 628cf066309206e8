/*
 * Gives an operation an identity of service namespace, operation name and input message name so
 * that an operation read from imported WSDL nodes can match one expected by a service definition.
 * The node constructor walks the operation's child nodes for its first input message. Only the
 * namespace of the service name takes part in equality, hashing and printing.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.Node;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Identifies an operation of a web service: the namespace of its service, its name and the name
 * of its input message. Two operations are equal when all three match, so an operation read from
 * the nodes of an imported WSDL equals the one a web service definition expects.
 */
public final class WsdlOperation
{
    private final QName _serviceName;
    private final String _operationName;
    private final String _inputMessageName;

    /**
     * @param serviceName the QName of the service
     * @param operationName the name of the operation
     * @param inputMessageName the name of its input message
     */
    public WsdlOperation(QName serviceName, String operationName, String inputMessageName)
    {
        _serviceName = serviceName;
        _operationName = operationName;
        _inputMessageName = inputMessageName;
    }

    /**
     * Reads the operation of an operation node: its display name, and the display name and
     * namespace of its first input message node.
     *
     * @param node the operation node
     */
    public WsdlOperation(FSOperationNode node)
    {
        // Defaults kept when no input message is found or it has no QName: an empty namespace and
        // a null input message name.
        String namespace = "";
        String inputMessageName = null;
        try
        {
            for (Node child : NamespaceManager.getInstance().getChildNodes(node))
            {
                // Only input messages count; output and fault messages among the children are
                // skipped.
                if (child instanceof FSMessageNode && ((FSMessageNode) child).getMessageType() == FSMessageNode.TYPE_INPUT)
                {
                    FSMessageNode message = (FSMessageNode) child;
                    inputMessageName = message.getDisplayName();
                    if (message.getQName() != null)
                    {
                        namespace = message.getQName().getNamespaceURI();
                    }
                    // The first input message decides; any later one is ignored.
                    break;
                }
            }
        }
        catch (UnboundNodeException e)
        {
            // an operation without child nodes has no input message
        }
        // Only the namespace is known from the nodes, so the service name is built with an empty
        // local part.
        _serviceName = new QName(namespace, "");
        _operationName = node.getDisplayName();
        _inputMessageName = inputMessageName;
    }

    public QName getServiceName()
    {
        return _serviceName;
    }

    public String getOperationName()
    {
        return _operationName;
    }

    public String getInputMessageName()
    {
        return _inputMessageName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof WsdlOperation))
        {
            return false;
        }
        WsdlOperation other = (WsdlOperation) o;
        // For example an operation built from QName("urn:s", "Svc"), "getQuote" and
        // "GetQuoteRequest" equals one read from nodes with namespace "urn:s" and the same names,
        // though the local part of the service name differs.
        return Objects.equals(namespace(), other.namespace()) && Objects.equals(_operationName, other._operationName)
            && Objects.equals(_inputMessageName, other._inputMessageName);
    }

    @Override
    public int hashCode()
    {
        // Built from the same three values as equals, so equal operations hash alike.
        return Objects.hash(namespace(), _operationName, _inputMessageName);
    }

    private String namespace()
    {
        // A null service name gives a null namespace, which equals only another null namespace.
        return _serviceName == null ? null : _serviceName.getNamespaceURI();
    }

    @Override
    public String toString()
    {
        return "{" + namespace() + "}" + _operationName + "(" + _inputMessageName + ")";
    }
}
