package com.ralreza.server.process.node;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base implementation of {@link Node}
 *
 */
@ObjectType(displayKey = "MO_DISPLAY_TYPE")
@ManagedOperation
@XmlTransient
public class BaseNode extends AbstractManagedObject implements Node {

    /**
     * default id if none supplied
     */
    public static final Integer DEFAULT_ID = -2;

    private final boolean _canHaveChildren;
    private Integer _id;
    private final NodeType _nodeType;
    private int _version;
    private boolean _readOnly;

    /**
     * No-arg constructor
     * <p>
     * <em>Strictly</em> for sub-classing
     */
    protected BaseNode() {
        // Uses DEFAULT_ID, so no id is drawn from NamespaceManager. The named constructors pass
        // isUnique true and do draw one.
        this("", true, false);
    }

    /**
     * Constructor that accepts a name
     * <p>
     * <em>Strictly</em> for sub-classing
     *
     * @param name node name
     */
    protected BaseNode(final String name) {
        this(name, true, true, NodeType.BASE_NODE);
    }


    /**
     * Constructor that accepts a name and sets the {@link NodeType}
     * <p>
     * <em>Strictly</em> for sub-classing
     *
     * @param name node name
     * @param type node type
     */
    protected BaseNode(final String name, final NodeType type) {
        this(name, true, true, type);
    }

    /**
     * Constructor for use by sub-classes
     * <p>
     * <em>Strictly</em> for sub-classing
     *
     * @param name           node name
     * @param canHaveChildren true if children are allowed
     * @param isUnique       true to assign a new id, false to use {@link #DEFAULT_ID}
     */
    protected BaseNode(final String name, final boolean canHaveChildren, final boolean isUnique) {
        this(name, canHaveChildren, isUnique, NodeType.BASE_NODE);
    }

    /**
     * Constructor
     * <p>
     * <em>Strictly</em> for sub-classing
     *
     * @param name           node name
     * @param canHaveChildren true if children are allowed
     * @param isUnique       true to assign a new id, false to use {@link #DEFAULT_ID}
     * @param type           node type
     */
    protected BaseNode(final String name, final boolean canHaveChildren, final boolean isUnique, final NodeType type) {
        _canHaveChildren = canHaveChildren;
        try {
            // Runs before _nodeType and _id are assigned, so anything reached from setDisplayName
            // sees them as null. A ValidationException is rethrown unchecked, carrying only its
            // message.
            setDisplayName(name);
        }
        catch (ValidationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        _nodeType = type;
        setDescription("");
        _version = 1;
        _readOnly = false;
        // Each unique node takes the next id from NamespaceManager, while all non-unique nodes
        // share DEFAULT_ID.
        _id = isUnique ? NamespaceManager.getInstance().nextNodeId() : DEFAULT_ID;

    }

    @XmlTransient
    public final int getVersion() {
        return _version;
    }

    public final void setVersion(final int version) {
        _version = version;
    }

    @Override
    public final boolean canHaveChildren() {
        return _canHaveChildren;
    }

    @Override
    @XmlTransient
    public final Integer getId() {
        return _id;
    }

    @Override
    public final void setId(final Integer id) {
        _id = id;
    }

    @Deprecated
    @Override
    @XmlTransient
    public final String getName() {
        return getDisplayName();
    }

    /**
     * Once a display name is set, calls here do nothing; renaming goes through setDisplayName.
     */
    @Deprecated
    @Override
    public final void setName(final String name) {
        // Only sets the name while none is set yet
        if (StringUtils.isEmpty(getDisplayName())) {
            try {
                setDisplayName(name);
            }
            catch (ValidationException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    @Override
    @XmlTransient
    public final boolean isReadOnly() {
        return _readOnly;
    }

    @Override
    public final void setReadOnly(final boolean readOnly) {
        _readOnly = readOnly;
    }

    @Override
    public final NodeType getType() {
        return _nodeType;
    }

    @Override
    public boolean equals(final Object object) {
        // Ids and node types are not compared directly. However, getReferenceName defaults to the
        // id string, so nodes with different ids differ unless isUseReferenceName is true.
        boolean sameAs = object instanceof BaseNode;
        if (sameAs) {
            final BaseNode that = (BaseNode) object;
            sameAs = DeepObjects.areEqual(that._canHaveChildren, this._canHaveChildren) &&
                    DeepObjects.deepEquals(that.getDescription(), this.getDescription()) &&
                    DeepObjects.deepEquals(that.getReferenceName(), this.getReferenceName()) &&
                    DeepObjects.deepEquals(that.getDisplayName(), this.getDisplayName()) &&
                    DeepObjects.areEqual(that._version, this._version) &&
                    DeepObjects.areEqual(that._readOnly, this._readOnly);
        }
        return sameAs;
    }

    @Override
    public int hashCode() {
        // Leaves out _version and _readOnly. Equals compares those as well, so equal nodes still
        // hash alike.
        return DeepObjects.hashAll(Boolean.valueOf(_canHaveChildren).hashCode(),
                getReferenceName().hashCode(), getDescription().hashCode(),
                getDisplayName().hashCode());
    }

    @Override
    public final String toString() {
        return getDisplayName();
    }

    @Override
    protected final void validateName(final String name) {
        // Node names are not validated
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        return super.getDisplayParameterMap();
    }

    @XmlTransient
    @Override
    public String getReferenceName() {
        // Without reference names the id serves as the name: id 42 gives "42", and every node
        // built with DEFAULT_ID gives "-2".
        return isUseReferenceName() ? super.getReferenceName() : _id.toString();
    }

    /**
     * Whether this node uses the reference name property instead of its id
     *
     * @return true if this node uses reference names
     */
    public boolean isUseReferenceName() {
        return false;
    }

    @ApiModelProperty(position = -2)
    @XmlElement(name = "name")
    @Required
    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @DependsOn(type = Node.class)
    public List<String> getChildren() {
        // Returns an empty list when the manager is not ready or the lookup throws. Children with
        // blank reference names are skipped, and the order follows getChildNodes.
        final List<String> children = new ArrayList<>();
        final NamespaceManager manager = NamespaceManager.getInstance();
        if (manager.isFinished()) {
            try {
                for (final Node node : manager.getChildNodes(this)) {
                    final String referenceName = node.getReferenceName();
                    if (!StringUtils.isBlank(referenceName)) {
                        children.add(referenceName);
                    }
                }
            }
            catch (Exception e) {
                // ignore
            }
        }
        return children;
    }
}
