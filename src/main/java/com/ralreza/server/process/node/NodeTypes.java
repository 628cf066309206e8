package com.ralreza.server.process.node;

import com.ralreza.util.ClasspathRoot;
import com.ralreza.util.ClassKeyedMap;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.HexCodec;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.ResultHandler;

import java.util.function.Predicate;

/**
 * Utilities for working with {@link NodeType NodeTypes} and the {@link BufferHolder} interface
 */
public final class NodeTypes {

    private NodeTypes() {
        // Inhibit instantiation
    }

    /**
     * lazy singleton for storing the cached {@link NodeType} map
     */
    public static final class NodeTypeRegistryHolder {

        /**
         * NodeType map
         */
        public static final ClassKeyedMap<Node, NodeType> registry = new ClassKeyedMap<>();

        static {
            final NodeTypeRegistrar nodeTypeRegistrar = new NodeTypeRegistrar();
            // Only classes whose path contains com/ralreza/server/ and ends in Node.class are
            // considered, so a node class named any other way is never registered. The REST API's
            // pseudo project nodes share the types of the real ones and are left out; lookup still
            // finds their type through their superclass.
            final Predicate<String> classNamePredicate = className -> className.contains("com/ralreza/server/")
                    && !className.contains("com/ralreza/server/restapi/");
            final Predicate<Class<?>> classPredicate = Node.class::isAssignableFrom;
            // concreteTypes keeps abstract types out, because each matching class is instantiated
            // to read its type.
            ClassScanner.scan(nodeTypeRegistrar, classNamePredicate.and(s -> s.endsWith("Node.class")),
                    classPredicate.and(ClassScanner.concreteTypes));
        }
    }

    /**
     * Retrieve buffer uncompressed
     *
     * @param holder target node
     * @return uncompressed node buffer
     */
    public static byte[] getPlainBuffer(final BufferHolder holder) {
        // An uncompressed buffer is returned as the holder's own reference, not as a copy.
        final byte[] buffer;
        if (holder.isCompressed()) {
            buffer = HexCodec.inflate(holder.getBuffer());
        }
        else {
            buffer = holder.getBuffer();
        }
        return buffer;
    }

    /**
     * Compresses the underlying buffer
     *
     * @param holder object holding the buffer to compress
     */
    public static void compress(final BufferHolder holder) {
        // Does not check isCompressed. On a holder that is already compressed, the deflated bytes
        // are deflated again and getPlainBuffer inflates only one layer.
        setCompressedBuffer(holder, holder.getBuffer());
    }

    /**
     * Compresses a raw buffer and sets a {@link BufferHolder}'s buffer reference to the compressed data
     *
     * @param holder object holding the buffer
     * @param buffer data buffer
     */
    public static void setCompressedBuffer(final BufferHolder holder, final byte[] buffer) {
        holder.setBuffer(HexCodec.deflate(buffer));
        holder.setCompressed(true);
    }

    /**
     * Reset the {@link BufferHolder}'s buffer reference
     *
     * @param holder {@link BufferHolder}
     */
    public static void clearBuffer(final BufferHolder holder) {
        // Uses an empty array rather than null and clears the flag, so getPlainBuffer returns it
        // as is without inflating.
        holder.setBuffer(new byte[0]);
        holder.setCompressed(false);
    }

    /**
     * Retrieve the {@link NodeType} for a {@code Node} {@link Class}
     *
     * @param nodeClass node class
     * @return node type
     */
    public static NodeType getNodeType(final Class<? extends Node> nodeClass) {
        return NodeTypeRegistryHolder.registry.lookup(nodeClass);
    }

    /**
     * Retrieve the {@code Node} {@link Class} that is mapped to a {@link NodeType}
     *
     * @param type node type
     * @return node class
     */
    public static Class<? extends Node> getNodeClass(final NodeType type) {
        // Linear scan over every registered class. Returns the first class whose type deep-equals
        // the argument, or null when none does.
        for (final Class<? extends Node> c : NodeTypeRegistryHolder.registry.keys()) {
            if (DeepObjects.deepEquals(type, NodeTypeRegistryHolder.registry.get(c))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Retrieve the display name for the {@link FSProjectNode} type associated with a {@link NodeType}
     *
     * @param type node type
     * @return project node name
     */
    public static String getProjectNodeName(final NodeType type) {
        final Class<? extends Node> clazz = getNodeClass(type);
        if (FSProjectNode.class.isAssignableFrom(clazz)) {
            return ManagedObjectUtil.getClassDisplayType(clazz.asSubclass(FSProjectNode.class));
        }
        else {
            throw new IllegalStateException("node type: " + type + " representing node class: " + clazz
                    + " is not a project node");
        }
    }

    /**
     * Loads all available {@link NodeType NodeTypes} into a cache map
     */
    private static class NodeTypeRegistrar implements ResultHandler<Node> {

        @Override
        public final void handle(final ClasspathRoot db, final Class<? extends Node> s) {
            try {
                // Each scanned class needs a no-arg constructor reachable through newInstance. The
                // instance exists only to read getType.
                final NodeType type = s.newInstance().getType();
                NodeTypeRegistryHolder.registry.put(s, type);
            }
            catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void handleException(Exception e, ClasspathRoot cpr, String units) {
            e.printStackTrace();
        }
    }
}
