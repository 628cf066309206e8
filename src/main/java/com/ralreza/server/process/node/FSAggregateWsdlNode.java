/*
 * A project node that holds a byte buffer and a flag saying whether that buffer is compressed. The
 * constructor leaves the buffer empty and uncompressed. Equality and hashing add the flag and
 * buffer contents to the superclass checks. Cloning gives the copy its own buffer array. The
 * process getters are overridden only to mark them transient, so these properties stay out of this
 * element's XML.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.util.DeepObjects;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Aggregate {@code WSDL} policy {@link Node}
 *
 */
@TaskLink(url = FSAggregateWsdlNode.LINK_URL)
@ListLink(url = FSAggregateWsdlNode.LIST_LINK_URL)
@ObjectType(displayKey = "FSAWPR_TYPE")
@XmlRootElement(name = "wsdlLibrary")
@XmlType(name = "")
@PolicyAccess(
        resourceName = "wsdlLibraries",
        operations = {PolicyOperation.GET_POLICY_LIST, PolicyOperation.GET_POLICY, PolicyOperation.CREATE_POLICY,
                PolicyOperation.REMOVE_POLICY}
)
@XmlAccessorType(XmlAccessType.NONE)
public class FSAggregateWsdlNode extends FSProjectNode implements BufferHolder {

    /**
     * link url
     */
    public static final String LINK_URL = "/showWsdlAggregate.do?id=%s";
    /**
     * list link url
     */
    public static final String LIST_LINK_URL = "/showWsdlAggregateList.do";

    // Keep the buffer and flag in step: NodeTypes.getPlainBuffer inflates the buffer only when
    // _compressed is true.
    private byte[] _buffer;
    private boolean _compressed;

    /**
     * Default constructor
     */
    public FSAggregateWsdlNode() {
        // NodeTypeRegistrar creates each concrete node class through its no-arg constructor and
        // reads getType, so the type passed here is the one registered for this class.
        this("", NodeType.FS_AGGREGATE_WSDL_NODE);
    }

    /**
     * Constructor that sets the node name and {@link NodeType}
     *
     * @param name node name
     * @param type node type
     */
    public FSAggregateWsdlNode(final String name, final NodeType type) {
        super(name, type);
        // Sets an empty array and compressed to false, so getBuffer does not return null right
        // after construction.
        NodeTypes.clearBuffer(this);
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
    public String getIdpGroup() {
        // Returns null whatever the node's state.
        return null;
    }

    // The body only delegates; the override exists to add @XmlTransient under XmlAccessType.NONE.
    @XmlTransient
    @Override
    public String getRequestProcessName() {
        return super.getRequestProcessName();
    }

    @XmlTransient
    @Override
    public ProcessType getRequestProcessType() {
        return super.getRequestProcessType();
    }

    @XmlTransient
    @Override
    public ProcessType getResponseProcessType() {
        return super.getResponseProcessType();
    }

    @XmlTransient
    @Override
    public String getResponseProcessName() {
        return super.getResponseProcessName();
    }

    @Override
    public boolean equals(final Object object) {
        boolean sameAs = super.equals(object);
        // The cast below needs the other object to be this class too, not just pass the superclass
        // check.
        sameAs = sameAs && object instanceof FSAggregateWsdlNode;
        if (sameAs) {
            final FSAggregateWsdlNode that = (FSAggregateWsdlNode) object;
            sameAs = DeepObjects.areEqual(that.isCompressed(), this.isCompressed()) &&
                    DeepObjects.areEqual(that.getBuffer(), this.getBuffer());
        }
        return sameAs;
    }

    @Override
    public int hashCode() {
        final int result = Objects.hash(super.hashCode(), _compressed);
        // Arrays.hashCode works on buffer contents and returns 0 for a null buffer. Equal byte
        // arrays held in different instances therefore hash the same.
        return 31 * result + Arrays.hashCode(_buffer);
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        return super.getDisplayParameterMap();
    }

    @Override
    public FSAggregateWsdlNode clone()  {
        final FSAggregateWsdlNode that = (FSAggregateWsdlNode) super.clone();
        // A null buffer stays as super.clone leaves it. Otherwise the bytes go into a new array,
        // so writing to the clone's buffer does not change the original.
        if (this._buffer != null) {
            that._buffer = new byte[this._buffer.length];
            System.arraycopy(this._buffer, 0, that._buffer, 0, this._buffer.length);
        }
        return that;
    }
}
