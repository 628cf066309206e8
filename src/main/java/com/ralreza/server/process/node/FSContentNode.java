package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.util.DeepObjects;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Leaf node holding a byte buffer. It is built with canHaveChildren false and takes a fresh id
 * from NamespaceManager, even through the no-arg constructor.
 */
@ObjectType(displayKey = "FSCN_TYPE")
public class FSContentNode extends BaseNode implements BufferHolder {

    private byte[] _buffer;
    private boolean _compressed;

    /**
     * Default constructor
     */
    public FSContentNode() {
        this("");
    }

    /**
     * Constructor that sets the node name and sets an empty buffer
     *
     * @param name node name
     */
    public FSContentNode(final String name) {
        this(name, new byte[0], false);
    }

    /**
     * Constructor that sets the node name, the buffer and whether the buffer is compressed
     *
     * @param name       node name
     * @param buffer     content
     * @param compressed true if the supplied buffer is compressed
     */
    public FSContentNode(final String name, final byte[] buffer, final boolean compressed) {
        this(name, buffer, compressed, NodeType.FS_CONTENT_NODE);
    }

    /**
     * Constructor that sets the node name, the buffer, whether the buffer is compressed and the {@link NodeType}
     *
     * @param name       node name
     * @param buffer     content
     * @param compressed true if the supplied buffer is compressed
     * @param type       node type
     */
    public FSContentNode(final String name, final byte[] buffer, final boolean compressed, final NodeType type) {
        super(name, false, true, type);
        // The array is stored as given, not copied, and the compressed flag is taken as given. The
        // flag must match the bytes or getPlainBuffer reads them wrongly.
        setBuffer(buffer);
        setCompressed(compressed);
    }


    @Override
    public byte[] getBuffer() {
        return _buffer;
    }

    @Override
    public void setBuffer(final byte[] buffer) {
        _buffer = buffer;
    }

    @Override
    public final boolean isCompressed() {
        return _compressed;
    }

    @Override
    public final void setCompressed(final boolean compressed) {
        _compressed = compressed;
    }

    @Override
    public boolean equals(final Object object) {
        boolean sameAs = super.equals(object);
        sameAs = sameAs && object instanceof FSContentNode;
        if (sameAs) {
            final FSContentNode that = (FSContentNode) object;
            sameAs = DeepObjects.areEqual(that._compressed, this._compressed) &&
                    DeepObjects.areEqual(that._buffer, this._buffer);
        }
        return sameAs;
    }

    @Override
    public int hashCode() {
        // Buffer content enters the hash through Arrays.hashCode, with a null buffer giving 0.
        final int result = Objects.hash(super.hashCode(), _compressed);
        return 31 * result + Arrays.hashCode(_buffer);
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        return super.getDisplayParameterMap();
    }

    @Override
    public FSContentNode clone() {
        final FSContentNode that = (FSContentNode) super.clone();
        // Copies the buffer so the clone's array is independent. A null buffer stays null.
        if (this._buffer != null) {
            that._buffer = new byte[this._buffer.length];
            System.arraycopy(this._buffer, 0, that._buffer, 0, this._buffer.length);
        }
        return that;
    }
}
