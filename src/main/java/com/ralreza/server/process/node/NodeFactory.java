/*
 * Looks up the class registered for a node type and builds an instance by reflection, so every
 * registered node class must keep an accessible no-argument constructor.
 */
package com.ralreza.server.process.node;

/**
 * Creates empty nodes of a {@link NodeType}, using the node class {@link NodeTypes} has registered
 * for it.
 */
public final class NodeFactory {

    private NodeFactory() {
        // Inhibit instantiation
    }

    /**
     * Creates a node of the given type through the no-argument constructor of its class.
     *
     * @param type node type
     * @return the new node, or null when no node class has that type
     * @throws IllegalStateException if the node class cannot be instantiated
     */
    public static Node create(final NodeType type) {
        final Class<? extends Node> nodeClass = NodeTypes.getNodeClass(type);
        if (nodeClass == null) {
            return null;
        }
        try {
            // A constructor that is missing, not accessible, or that throws surfaces as a
            // ReflectiveOperationException, which is wrapped here together with the type.
            return nodeClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create node of type " + type, e);
        }
    }
}
