package com.ralreza.server;

import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.rbac.RoleBasedManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.AccessRecord;
import com.ralreza.util.BeanIntrospector.BeanProperty;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper operations for managed objects: registration, name generation, admin domains, permission checks and
 * updating dependent objects after a rename.
 */
public final class ManagedObjectSupport 
{ 
    /** Simple, non-constructible class */
    private ManagedObjectSupport()
    {
    }
    
    /**
     * Classes without a store are left unregistered.
     */
    static <T extends ManagedObject> void registerObject(ConfigurationParameter<T> param)
    {
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
        if (param.getStore() != null)
        {
            registry.register(param.getObjectClass(), param.getStore());
        }
    }
    
    /**
     * Generates a name for a given ManagedObject class by obtaining its display type and appending a number to it
     * to ensure uniqueness. This functionality is useful, for example, when cloning an existing object into a new
     * managed object.
     * @param clazz managed object class to use for unique name generation
     * @throws ManagerException if the name cannot be generated
     */
    public static <T extends ManagedObject> String generateName(Class<T> clazz) throws ManagerException
    {
        return generateNameFrom(clazz, "");
    }
    
    /**
     * Generates a name for a given ManagedObject class by using a base name and appending a number to it.
     * The base name can be empty, and if it is, the class display type is used. Note that the base name is 
     * suffixed as opposed to prefixed.
     * <p>NOTE: This method also sanitizes the string such that spaces are replaced with underscores.
     * @param clazz reference to a representative class
     * @param base  base string to use in creating the generated string
     * @throws ManagerException if the name cannot be generated
     * @return  unique name for the type of managed object supplied to the method
     */
    public static <T extends ManagedObject> String generateNameFrom(Class<T> clazz, String base) throws ManagerException
    {
        return generateUniqueName(clazz, base, false);
    }

    /**
     * Generates a name for a given ManagedObject class using a base name and appending a number to it, optionally
     * checking for collisions with the display names of all objects in the associated store. Similar to
     * {@link #generateNameFrom(Class, String)}, note that the base name is suffixed as opposed to prefixed.
     * @param clazz reference to a representative class
     * @param base  base string to use in creating the generated string
     * @param ensureUnique if true, objects must be non-colliding in display names
     * @throws ManagerException if the name cannot be generated
     * @return  unique name for the type of managed object supplied to the method
     */
    public static <T extends ManagedObject> String generateUniqueName(Class<T> clazz, String base, boolean ensureUnique) throws ManagerException
    {
        if (clazz == null) throw new NullPointerException();
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
        // When ensureUnique is false, a null store is accepted, and the first attempt is returned
        // without any collision check.
        ManagedObjectStore<T> store = registry.getStore(clazz);
        List<String> names;
        // Display names are collected only when uniqueness against them is requested; otherwise
        // the list is empty and only reference names are checked.
        if (ensureUnique) 
        {
            names = new ArrayList<String>();
            for (ManagedObject t : store.getAll()) names.add(t.getDisplayName());
        }
        else 
        {
            names = Collections.emptyList();
        }
        // A null or empty base falls back to the class display type.
        if (StringUtils.isEmpty((CharSequence)base))
        {
            base = ManagedObjectUtil.getClassDisplayType(clazz);
        }
        // Spaces become underscores in every generated name.
        base = base.replace(' ', '_');
        String genName = base;
        String name = genName;
        // The first attempt is the base unchanged. Later attempts use the base with any "-N"
        // suffix of one to three digits removed, numbered from 2. For example, "Web Server-7"
        // tries "Web_Server-7", then "Web_Server-2", "Web_Server-3" and so on.
        for (int i = 1; i < Integer.MAX_VALUE; i++)
        {
            String attempt;
            if (i == 1) 
            {
                attempt = genName;
                // Strip a numeric suffix left by a previous generation step before numbering again.
                Pattern p = Pattern.compile("^(.+)(-[0-9]{1,3})$");
                Matcher m = p.matcher(genName);
                if (m.matches()) genName = m.group(1);
            }
            else attempt = genName + "-" + i;
            // Attempts longer than 80 characters restart with an empty base, that is, from the
            // class display type.
            if (attempt.length() > 80) 
            {
                // Too long: start over from the class display type
                return generateNameFrom(clazz, "");
            }
            else
            {
                if (store == null)
                {
                    name = attempt;
                    break;
                }
                else  
                {
                    // An attempt is accepted only if no object uses it as reference name and, when
                    // requested, none uses it as display name.
                    ManagedObject collision = store.get(attempt);
                    if (collision == null && !names.contains(attempt))
                    {
                        name = attempt;
                        break;
                    }
                }
            }
        }
        // If the loop never finds a free name, the sanitized base is returned.
        return name;
    }

    /**
     * Adds the object to the collection appropriately. This method handles only {@link Collection} and {@link Map}
     * instances; maps are keyed by reference name.
     */
    static void addToCollection(Object elem, ManagedObject obj)
    {
        // Null objects are ignored, and targets that are neither a Map nor a Collection are left
        // unchanged.
        if (obj != null)
        {
            // Maps are keyed by reference name, so an object with the same reference name replaces
            // the earlier entry.
            if (elem instanceof Map)
            {
                ((Map<String, ManagedObject>)elem).put(obj.getReferenceName(), obj);
            }
            else if (elem instanceof Collection)
            {
                ((Collection)elem).add(obj);
            }
        }
    }

    /**
     * Assign the admin domain of the given managed object if no pattern name was given and the object is not newly created.
     * @param mgdObject The Managed Object
     * @param patName name of the pattern that may correspond to this object
     * @param created true if object was newly created
     */
    static void assignAdminDomain(ManagedObject mgdObject, String patName, boolean created)
    {
        // Skipped when a pattern name is given or the object was just created.
        if (!StringUtils.isEmpty((CharSequence)patName) || created) return;
        RoleBasedManager rbacManager = RoleBasedManager.getInstance();
        // With role-based management disabled, the object is left untouched.
        if (rbacManager.isEnabled())
        {
            // The ACL name found for the object becomes its admin domain, the object is marked to
            // be saved, and it is then removed from the ACL.
            String aclName = rbacManager.findAclName(mgdObject.getClass(), mgdObject.getReferenceName());
            mgdObject.setAdminDomain(aclName);
            mgdObject.setMarkedToBeSaved(true);
            rbacManager.removeFromAcl(mgdObject);
        }
    }

    /**
     * Ensure that the new managed object can be added in the context of the current global system.
     * @param newManagedObj New Object
     * @param ignoreCheck If true, then ignore the check to determine whether user's role has the permission to add this object.
     * @throws ManagerException if current user lacks the necessary permission
     */
    static <T extends ManagedObject> void checkAddPermission(T newManagedObj, boolean ignoreCheck) throws ManagerException
    {
        AccessManager am = AccessManager.getInstance();
        SessionContext sc = am.getCurrentSession();
        // When ignoreCheck is true, the check is skipped entirely. Otherwise a session that cannot
        // be managed fails the add, naming the user and the object.
        if (!ignoreCheck && !am.canManageCurrentSession())
        {
            AccessUser currentUser = sc.getUser();
            String desc = ManagedObjectUtil.describeWithName(newManagedObj);
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_ADD_FAILED_NO_PERMISSION",
                    new Object[]{currentUser.getUsername(), desc}));
        }
    }

    /**
     * Ensure that there is at least one access record attached. If not, add one.
     * @param mgdObject The managed object
     */
    static <T extends ManagedObject> void ensureAccessRecords(T mgdObject)
    {
        AccessRecord[] records = mgdObject.getAccessRecords();
        // A null array and an empty array both get a creation record.
        if (records == null || records.length == 0)
        {
            ManagedObjectUtil.addCreationRecord(mgdObject);
        }
    }

    /**
     * Replaces all references to a managed object if it is renamed. The references are handled automatically for direct String-based properties 
     * as well as all contained values inside maps, lists, and arrays; other elements of lists, iterables and arrays are processed recursively.
     * @throws IllegalAccessException if a property accessor cannot be invoked
     * @throws InvocationTargetException if an underlying exception takes place while executing a method triggered by the reflection layer
     */
    static void replaceReferences(String newValue, String oldValue, Object o, List<BeanProperty> properties) throws IllegalAccessException, InvocationTargetException
    {
        // The same property list is also applied to nested elements; the declaring-class check
        // skips properties that do not belong to the current object's class.
        for (BeanProperty bp : properties)
        {
            Method readMethod = bp.getReadMethod();
            if (!readMethod.getDeclaringClass().isAssignableFrom(o.getClass())) continue;
            Object obj = readMethod.invoke(o);
            if (obj == null) continue;
            // Properties without a setter are never changed, even when they hold mutable
            // containers.
            Method writeMethod = bp.getWriteMethod();
            if (writeMethod == null) continue;
            if (obj instanceof String)
            {
                // Only exact, case-sensitive matches are replaced.
                if (oldValue.equals(obj)) writeMethod.invoke(o, newValue);
                continue;
            }
            else if (obj instanceof String[])
            {
                // The array is changed in place and then passed back to the setter.
                String[] values = (String[])obj;
                for (int idx = 0 ; idx < values.length; idx++)
                {
                    if (oldValue.equals(values[idx]))
                    {
                        values[idx] = newValue;
                    }
                }
                writeMethod.invoke(o, obj);
                continue;
            }
            else if (obj instanceof Map)
            {
                // Only map values are replaced; keys equal to the old value stay. Putting under
                // existing keys leaves the key set unchanged, so iterating it meanwhile is
                // allowed.
                Map<Object, Object> map = (Map<Object, Object>)obj;
                for (Object key : map.keySet())
                {
                    Object v = map.get(key);
                    if (v instanceof String && oldValue.equals(v))
                    {
                        map.put(key, newValue);
                    }
                }
                writeMethod.invoke(o, map);
                continue;
            }
            else if (obj instanceof List)
            {
                List<?> objList = (List<?>)obj;
                // The setter receives a fresh ArrayList in the original order; non-String elements
                // are processed recursively and kept.
                List<Object> newList = new ArrayList<Object>();
                for (Object elem : objList)
                {
                    if (elem instanceof String)
                    {
                        if (oldValue.equals(elem))
                        {
                            newList.add(newValue);
                        }
                        else
                        {
                            newList.add(elem);
                        }
                    }
                    else
                    {
                        replaceReferences(newValue, oldValue, elem, properties);
                        newList.add(elem);
                    }
                }
                writeMethod.invoke(o, newList);
                continue;
            }
            else if (obj instanceof Iterable)
            {
                // Iterables and arrays are only traversed; String elements directly inside them
                // are not replaced.
                Iterable<?> itr = (Iterable<?>)obj;
                for (Object elem : itr)
                {
                    replaceReferences(newValue, oldValue, elem, properties);
                }
            }
            else if (obj instanceof Object[])
            {
                Object[] objs = (Object[])obj;
                for (Object elem : objs)
                {
                    replaceReferences(newValue, oldValue, elem, properties);
                }
            }
            // Reached for iterables, arrays and any other value type, writing back the value that
            // was read.
            writeMethod.invoke(o, obj);
        }
    }
    
    /**
     * Internal helper method for {@link DependencyManager}, as it traverses the set of dependent objects. 
     * References to the old value held by the described object are replaced by the new one and the object is saved.
     * @param descriptor managed object descriptor that has a dependency on the object which is being updated
     * @throws ManagerException if the described managed object cannot be obtained
     */
    static void updateDependency(ManagedObjectDescriptor<?> descriptor, String newValue, String oldValue) throws ManagerException
    {
        ManagedObject mo;
        ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
        // The lookup sits outside the try, so only a lookup failure propagates as
        // ManagerException. Failures while replacing or saving are logged and swallowed.
        mo = registry.getObject(descriptor);
        List<BeanProperty> props = descriptor.getPropertyDescriptors();
        try 
        {
            replaceReferences(newValue, oldValue, mo, props);
            ManagedObjectStore msto = registry.getStore(descriptor.getManagedObjectClass());
            msto.save(mo);
        }
        catch (Exception e)
        {
            ManagerBase.auditLogger.severe("ABSMGR_CANNOT_UPDATE_DEPENDENCY", ManagedObjectUtil.describeWithName(mo), e);
        }
    }
    
    /**
     * Updates the objects that depend on the given object so that they reference the new object's reference name.
     * @param obj object before the change
     * @param newValue object whose reference name replaces the old one
     */
    public static void updateDependents(ManagedObject obj, ManagedObject newValue)
    {
        DependencyManager dm = DependencyManager.getInstance();
        Set<ManagedObjectDescriptor<?>> dependents = dm.getDependents(obj);
        String oldReferenceName = obj.getReferenceName();
        String newReferenceName = newValue.getReferenceName();
        // Each dependent is updated on its own; a failure is logged and the loop continues with
        // the rest.
        for (ManagedObjectDescriptor<?> dependent : dependents)
        {
            try
            {
                updateDependency(dependent, newReferenceName, oldReferenceName);
            }
            catch (ManagerException ex)
            {
                // Log that the dependency could not be updated.
                ManagerBase.auditLogger.severe("ABSMGR_CANNOT_UPDATE_DEPENDENCY", dependent.getDisplayString(), ex);
            }
        }
    }
                
}
