/*
 * Checks whether the managed object named by a ManagedObjectDescriptor is present, through two
 * fixed instances that differ only in which outcome counts as a violation. Both instances pass the
 * descriptor to findObject. It sends project nodes to the namespace manager and every other type
 * to the store registered for its class, and it turns a lookup error into "not found". Text input
 * is parsed into a descriptor by the converter field before it is checked. The description is read
 * from the common resource bundle under each instance's message key.
 */
package com.ralreza.util.validation;

import com.ralreza.resources.CommonRB;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Locale;

/**
 * The constructor is private, so only code inside this class can subclass it; the two anonymous
 * instances below are the subclasses in this code.
 */
public abstract class ManagedObjectDescriptorValidator extends AbstractValidator<ManagedObjectDescriptor<?>> implements
    ConvertingValidator<ManagedObjectDescriptor<?>>
{
    /**
     * Used only to log failed store lookups at finer level.
     */
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /*
     * MATCHER SUB-CLASSES *
     */

    /**
     * Matches if ManagedObject exists
     *
     */
    public static final ManagedObjectDescriptorValidator EXISTS_VALIDATOR = new ManagedObjectDescriptorValidator(
        "VALIDATION_MANAGED_OBJECT_DESCRIPTOR_VALIDATOR_EXISTS")
    {

        // The general message is null; the outcome of a check is carried by getMessageFor.
        @Override
        public String getMessage(Locale locale)
        {
            return null;
        }

        @Override
        public final String getMessageFor(ManagedObjectDescriptor<?> descriptor, Locale locale)
        {
            final ManagedObject mo = this.findObject(descriptor);
            // A null result means the check passes, so a found object passes and a missing one
            // yields "not found".
            return ((mo == null) ? "not found" : null);
        }

    };

    /**
     * Matches if ManagedObject does not exist
     *
     */
    public static final ManagedObjectDescriptorValidator NOT_EXISTS_VALIDATOR = new ManagedObjectDescriptorValidator(
        "VALIDATION_MANAGED_OBJECT_DESCRIPTOR_VALIDATOR_NOT_EXISTS")
    {

        @Override
        public String getMessage(Locale locale)
        {
            return null;
        }

        @Override
        public final String getMessageFor(ManagedObjectDescriptor<?> descriptor, Locale locale)
        {
            final ManagedObject mo = this.findObject(descriptor);
            // This is the reverse of EXISTS_VALIDATOR: a missing object passes and a found one
            // yields "already exists".
            return ((mo == null) ? null : "already exists");
        }

    };

    /*
     * INSTANCE VARIABLES *
     */

    /** The value converter */
    private final StringConvertingValidator<ManagedObjectDescriptor<?>> descriptorConverter = new StringConvertingValidator<ManagedObjectDescriptor<?>>(
        this,
        (String text) -> {
            // Text is checked before it is parsed, so malformed input ends with
            // IllegalArgumentException and never reaches fromSerializedString.
            if (!ManagedObjectDescriptor.isValidSerializedString(text)) {
                throw new IllegalArgumentException("not a valid descriptor");
            }
            return ManagedObjectDescriptor.fromSerializedString(text);
        });

    /** The localized message key. */
    private final String messageKey;

    /*
     * CONSTRUCTORS *
     */

    /**
     * Constructor.
     *
     * @param messageKey the message key that describes the exact matching condition
     */
    private ManagedObjectDescriptorValidator(String messageKey)
    {
        // The descriptor class comes from a helper because a class literal cannot carry the
        // wildcard type argument that the superclass parameter expects.
        super(getDescriptorClass(), null, ResourceBundleWrapper.LOGGING, null, true);
        this.messageKey = messageKey;
    }

    private static final Class<ManagedObjectDescriptor<?>> getDescriptorClass()
    {
        // Going through Class<?> lets the raw class literal be relabelled; the cast is unchecked
        // and does nothing at run time.
        return (Class<ManagedObjectDescriptor<?>>)(Class<?>) ManagedObjectDescriptor.class;
    }

    /*
     * ACCESSOR METHODS *
     */

    @Override
    public StringConvertingValidator<ManagedObjectDescriptor<?>> getConverter()
    {
        return this.descriptorConverter;
    }

    @Override
    public String getDescription(Locale locale)
    {
        // Each instance resolves its own key, so the two share this method but describe different
        // conditions.
        return CommonRB.getInstance(locale).getString(this.messageKey);
    }

    /**
     * Do the work of finding the ManagedObject.
     *
     * @param descriptor the ManagedObjectDescriptor specifying the object
     * @return the ManagedObject referenced; {@code null} if not found
     */
    protected final <T extends ManagedObject> T findObject(ManagedObjectDescriptor<T> descriptor)
    {
        ManagedObject mo = null;
        // The class and the reference name both come from the descriptor, and the class picks the
        // lookup path below.
        Class<? extends T> type = descriptor.getManagedObjectClass();
        String refName = descriptor.getManagedObjectReferenceName();
        if(Node.class.isAssignableFrom(type)) {
            Class<? extends Node> nodeType = (Class<? extends Node>) type;
            // Project nodes are looked up through the namespace manager, together with the node
            // type mapped from their class.
            if(FSProjectNode.class.isAssignableFrom(type)) {
                mo = NamespaceManager.getInstance().findProjectNode(refName, this.getNodeType(nodeType));
            } else {
                // Other node types come from the store for their class. The result is kept only if
                // it is an instance of the requested type, so a same-named object of another type
                // counts as not found.
                ManagedObjectStore<Node> store = getManager(nodeType);
                try {
                    ManagedObject temp = store.get(refName);
                    if(type.isInstance(temp)) {
                        mo = type.cast(temp);
                    } else {
                        mo = null;
                    }
                } catch (ManagerException e) {
                    // A lookup failure is logged and treated as absent, so EXISTS reports "not
                    // found" and NOT_EXISTS passes.
                    LOGGER.finer(e.getMessage(),e);
                    mo = null;
                }
            }
        } else {
            ManagedObjectStore<T> store = getManager(type);
            try {
                mo = store.get(refName);
            } catch (ManagerException e) {
                LOGGER.finer(e.getMessage(),e);
                mo =  null;
            }
        }
        // This is an unchecked cast of the found object, or of null, to the caller's type.
        return (T) mo;
    }

    private final NodeType getNodeType(Class<? extends Node> type) {
        final NodeType nodeType;
        // A node type is returned only for project node classes; findObject calls this only on
        // that path.
        if(FSProjectNode.class.isAssignableFrom(type)) {
            nodeType = NodeTypes.getNodeType(type);
        } else {
            nodeType = null;
        }
        return nodeType;
    }

    private final <T extends ManagedObject> ManagedObjectStore<T> getManager(
        Class<? extends T> type)
    {
        // The store is looked up by class in the registry, and findObject uses the result without
        // a null check.
        return ManagedObjectRegistry.getInstance().getStore(type);
    }


}
