/*
 * Holds one RPC message met during a WSDL import. The namespace, name and part list are fixed at
 * construction, while the message node and the one-way flag start unset and are filled in later
 * through the setters, once the node exists.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.process.node.FSMessageNode;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Part;

/**
 * One RPC message met during a WSDL import: the namespace and name of the runtime operation, its
 * parts in order, and, once created, its message node and whether its operation is one-way.
 */
public class MessageEntry
{
    private final String _namespace;
    private final String _name;
    private final List<Part> _parts;
    private FSMessageNode _messageNode;
    private boolean _oneWay;

    public MessageEntry(String namespace, String name, List<Part> parts)
    {
        _namespace = namespace;
        _name = name;
        // A null part list becomes an empty list, so getParts never returns null; a given list is
        // kept as the same object and is not copied.
        _parts = parts == null ? new ArrayList<>() : parts;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    public String getName()
    {
        return _name;
    }

    public List<Part> getParts()
    {
        return _parts;
    }

    public FSMessageNode getMessageNode()
    {
        return _messageNode;
    }

    public void setMessageNode(FSMessageNode messageNode)
    {
        _messageNode = messageNode;
    }

    public boolean isOneWay()
    {
        return _oneWay;
    }

    public void setOneWay(boolean oneWay)
    {
        _oneWay = oneWay;
    }
}
