package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.util.BeanIntrospector.BeanProperty;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.QueryMap;
import com.ralreza.util.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes a Managed Object by its class, reference name and display information; it can be serialized to and
 * restored from a string.
 */
@ManagedOperation
public final class ManagedObjectDescriptor<T extends ManagedObject> implements Serializable
{
    /**
     * Change only when the serialized field layout changes; Java serialization rejects streams
     * whose class has a different value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These short keys name the fields inside the serialized string. Renaming any of them makes
     * strings produced earlier fail isValidSerializedString.
     */
    private static final String CLASS_KEY = "c";
    private static final String REFERENCE_NAME_KEY = "rn";
    private static final String DISPLAY_TYPE_KEY = "dt";
    private static final String DISPLAY_NAME_KEY = "dn";

    /**
     * Only the class and the reference name are required. Display type and display name may be
     * null, and the property descriptor list is null for descriptors rebuilt from a string.
     */
    private final Class<? extends T> _managedObjectClass;
    private final String _managedObjectReferenceName;
    private final String _managedObjectDisplayType;
    private final String _managedObjectDisplayName;
    private final List<BeanProperty> _propertyDescriptors;

    /**
     * Creates a new descriptor from the given parameters; instances are created through the factory methods.
     * @param  managedObjectClass  reference to current managed object class
     * @param  referenceName       managed object name
     * @param displayType displayed managed object type
     * @param displayName displayed managed object name
     * @param  propertyDescriptors reference to descriptor list for properties on the current managed object; these are
     *                             null if the descriptor has been deserialized
     * @throws IllegalArgumentException if the class is null or the reference name is blank
     */
    private ManagedObjectDescriptor(Class<? extends T> managedObjectClass, String referenceName, String displayType, String displayName,
                                    List<BeanProperty> propertyDescriptors)
    {
        // Class and reference name are the identity used by equals and hashCode, so only these two
        // are checked; display values are stored as given.
        if (managedObjectClass == null) throw new IllegalArgumentException("Managed Object class cannot be null");
        if (StringUtils.isBlank(referenceName)) throw new IllegalArgumentException("Reference name cannot be blank");
        _managedObjectClass = managedObjectClass;
        _managedObjectReferenceName = referenceName;
        _managedObjectDisplayType = displayType;
        _managedObjectDisplayName = displayName;
        _propertyDescriptors = propertyDescriptors;
    }
    
    /**
     * Creates a new descriptor for the given managed object, without property descriptors.
     * @param object reference to a managed object instance
     */
    public static final <X extends ManagedObject> ManagedObjectDescriptor<X> create(X object)
    {
        // With no source descriptor, the property descriptor list stays null.
        return create(object, null);
    }

    /**
     * Creates a new descriptor from the given parameters.
     * @param managedObject reference to a managed object instance
     * @param propertyMap    descriptor whose property descriptors are reused; may be null
     */
    public static final <X extends ManagedObject> ManagedObjectDescriptor<X> create(ManagedObject managedObject, ManagedObjectDescriptor<? extends ManagedObject> propertyMap)
    {
        // The property descriptor list is shared with the source descriptor by reference, not
        // copied. The cast takes the runtime class of the object, which may be a subclass of the
        // declared type.
        return create((Class<X>)managedObject.getClass(), managedObject.getReferenceName(), managedObject.getDisplayType(), managedObject.getDisplayName(), (propertyMap == null ? null : propertyMap._propertyDescriptors));
    }

    /**
     * Creates a new descriptor from the given parameters.
     * @param  managedObjectClass  reference to current managed object class
     * @param  referenceName       managed object name
     */
    public static final <X extends ManagedObject> ManagedObjectDescriptor<X> create(Class<X> managedObjectClass, String referenceName)
    {
        return create(managedObjectClass, referenceName, null);
    }

    /**
     * Creates a new descriptor from the given parameters.
     * @param  managedObjectClass  reference to current managed object class
     * @param  referenceName       managed object name
     * @param  propertyDescriptors reference to descriptor list for properties on the current managed object; these are
     *                             null if the descriptor has been deserialized
     */
    public static final <X extends ManagedObject> ManagedObjectDescriptor<X> create(Class<X> managedObjectClass, String referenceName, 
                                                                                    List<BeanProperty> propertyDescriptors)
    {
        // The display type is derived from the class, and the display name is always null on this
        // path.
        return create(managedObjectClass, referenceName, ManagedObjectUtil.getClassDisplayType(managedObjectClass), null, propertyDescriptors);
    }

    /**
     * Creates a new descriptor from the given parameters.
     * @param  managedObjectClass  reference to current managed object class
     * @param  referenceName       managed object name
     * @param displayType displayed managed object type
     * @param displayName displayed managed object name
     * @param  propertyDescriptors reference to descriptor list for properties on the current managed object; these are
     *                             null if the descriptor has been deserialized
     */
    private static final <X extends ManagedObject> ManagedObjectDescriptor<X> create(Class<X> managedObjectClass, String referenceName, 
                                                                                    String displayType, String displayName,
                                                                                    List<BeanProperty> propertyDescriptors)
    {
        return new ManagedObjectDescriptor<X>(managedObjectClass, referenceName, displayType, displayName, propertyDescriptors);
    }
    
    /**
     * Creates a descriptor based on the given serialized string.
     * @throws  IllegalArgumentException
     *          if the string does not contain the right name/value pairs or if the class named inside the
     *          string is not a registered managed object class.
     * @param  prepackaged  packaged string representation of the descriptor
     * @return  descriptor created from the given string representation
     */
    public static final ManagedObjectDescriptor<?> fromSerializedString(String prepackaged)
    {
        // Rejects strings that lack any of the four keys, name an unregistered class or have a
        // blank reference name, so the constructor checks below do not fail for accepted strings.
        if (!isValidSerializedString(prepackaged)) throw new IllegalArgumentException("Invalid serialized string: " + prepackaged);
        Map<String, String> properties = QueryMap.parseQuery(prepackaged);
        String className = properties.get(CLASS_KEY);
        Class<? extends ManagedObject> managedObjectClass = (Class<? extends ManagedObject>)ManagedObjectRegistry.getInstance().findClass(className);
        String referenceName = properties.get(REFERENCE_NAME_KEY);
        String displayType = properties.get(DISPLAY_TYPE_KEY);
        String displayName = properties.get(DISPLAY_NAME_KEY);
        // Property descriptors are not part of the string, so a deserialized descriptor always has
        // a null list.
        return create(managedObjectClass, referenceName, displayType, displayName, null);
    }
    
    /**
     * Returns true if the given source string can be parsed by this class.
     * @param possiblePrepackagedString candidate serialized string to be tested
     * @return true if the string should be deserializable
     */
    public static final boolean isValidSerializedString(String possiblePrepackagedString)
    {
        boolean valid;
        Map<String, String> properties = null;
        try 
        {
            // Any parse failure counts as invalid instead of propagating.
            properties = QueryMap.parseQuery(possiblePrepackagedString);
            // All four keys must be present, even though the display values themselves may be
            // empty.
            valid = properties.containsKey(CLASS_KEY) && properties.containsKey(REFERENCE_NAME_KEY) &&
                    properties.containsKey(DISPLAY_TYPE_KEY) && properties.containsKey(DISPLAY_NAME_KEY);
        } 
        catch (Exception ignored) 
        {
            valid = false;
        }
        Class<? extends ManagedObject> foundClass = null;
        String referenceName = null;
        // The registry lookup runs only after a successful parse, since properties is null when
        // parsing threw.
        if (valid) 
        {
            String className = properties.get(CLASS_KEY);
            foundClass = (Class<? extends ManagedObject>)ManagedObjectRegistry.getInstance().findClass(className);
            referenceName = properties.get(REFERENCE_NAME_KEY);
        }
        // An unregistered class name gives a null lookup result and makes the string invalid.
        return (valid && foundClass != null && !StringUtils.isBlank(referenceName));
    }
    
    /**
     * Builds the serialized string form from the class name, reference name, display type and display name.
     * @param  managedObjectClass  reference to the class of the managed object (whose string representation is needed)
     * @param  referenceName managed object name
     * @return  string representation of the parameters given to this method
     */
    private static final String createSerializedString(Class<? extends ManagedObject> managedObjectClass, String referenceName, String displayType, String displayName)
    {
        // LinkedHashMap keeps the output in class, reference name, display type, display name
        // order.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put(CLASS_KEY, managedObjectClass.getName());
        properties.put(REFERENCE_NAME_KEY, referenceName);
        properties.put(DISPLAY_TYPE_KEY, displayType);
        properties.put(DISPLAY_NAME_KEY, displayName);
        return QueryMap.toQueryString(properties);
    }

    /**
     * Returns the managed object class.
     */
    public final Class<? extends T> getManagedObjectClass()
    {
        return _managedObjectClass;
    }

    /**
     * Returns the managed object reference name
     */
    public final String getManagedObjectReferenceName()
    {
        return _managedObjectReferenceName;
    }

    /**
     * Returns the managed object display type
     */
    public final String getManagedObjectDisplayType()
    {
        return _managedObjectDisplayType;
    }

    /**
     * Returns the managed object display name
     */
    public final String getManagedObjectDisplayName()
    {
        return _managedObjectDisplayName;
    }

    /**
     * Returns the display string associated with this descriptor
     */
    public final String getDisplayString()
    {
        return ManagedObjectUtil.describeDescriptor(this);
    }

    /**
     * Returns the managed object property descriptors list (if any)
     */
    public List<BeanProperty> getPropertyDescriptors()
    {
        // Returns the stored list itself, which is null for descriptors created without one.
        return _propertyDescriptors;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object o)
    {
        boolean yes = false;
        if (o instanceof ManagedObjectDescriptor)
        {
            ManagedObjectDescriptor<?> desc = (ManagedObjectDescriptor<?>)o;
            // Equality uses only class and reference name. Descriptors that differ only in display
            // type, display name or property descriptors are equal.
            yes = (DeepObjects.sameClass(this.getManagedObjectClass(), desc.getManagedObjectClass()) &&
                   DeepObjects.deepEquals(this.getManagedObjectReferenceName(), desc.getManagedObjectReferenceName()));
        }
        return yes;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Must hash the same two fields that equals compares; adding a field to one without the
        // other breaks hash-based sets of descriptors.
        return DeepObjects.hashAll(getManagedObjectClass(), getManagedObjectReferenceName());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        Class<? extends ManagedObject> foundClass = getManagedObjectClass();
        String referenceName = getManagedObjectReferenceName();
        String displayType = getManagedObjectDisplayType();
        String displayName = getManagedObjectDisplayName();

        // The display part is omitted only when both display type and display name are empty.
        return "ManagedObjectDescriptor: " + foundClass + ": '" + referenceName + "'" +
            (StringUtils.isEmpty((CharSequence)displayType) && StringUtils.isEmpty((CharSequence)displayName) ? "" : 
                ", " + displayType + ": '" + displayName + "'");
    }

    /**
     * Returns the serialized string form of this object
     */
    public final String toSerializedString()
    {
        // The result can be passed back to fromSerializedString, but property descriptors are lost
        // in the round trip.
        return createSerializedString(getManagedObjectClass(), getManagedObjectReferenceName(), getManagedObjectDisplayType(), getManagedObjectDisplayName());
    }
}
