/*
 * Holds the state of one multi-step command: the node now waiting for input and a map of values
 * that nodes store under string keys for later steps. setCurrentNode notifies a BaseCliState node
 * when it becomes current, so its entry logic runs once per change of node.
 */
package com.ralreza.server.cli;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one command in progress: the node that waits for input and the values that the
 * nodes collected so far.
 */
public class CliSession
{
    /**
     * The node that ends a command: no more input is asked for.
     */
    public static final CliCommandNode COMMAND_MODE_END = null;

    /**
     * Keys are shared by all nodes of the command; a later set under the same key replaces the
     * earlier value.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private CliCommandNode currentNode;

    public CliCommandNode getCurrentNode()
    {
        return currentNode;
    }

    /**
     * Makes the node current; a node other than the current one is told that it is entered.
     */
    public void setCurrentNode(CliCommandNode node)
    {
        // Compared by identity before the field changes; setting the same node again does not fire
        // onEnter, and COMMAND_MODE_END, being null, never does.
        boolean entered = node != currentNode;
        currentNode = node;
        if (entered && node instanceof BaseCliState)
        {
            ((BaseCliState) node).onEnter(this);
        }
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }

    public boolean hasAttribute(String key)
    {
        return attributes.containsKey(key);
    }
}
