package com.ralreza.web.uiobjects;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.ClassKeyedMap;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.ClasspathRoot;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.Filter;
import com.ralreza.util.ManagedObjectComparator;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.ResultHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class UiManagedObjectFactory
{
    /**
     * Prefix of all UI classes
     */
    static final String UI_MANAGED_OBJECT_PREFIX = "Ui";

    /**
     * Number of parameters in the constructor of a UiManagedObject
     */
    private static final int UI_MANAGED_OBJECT_PARAM_COUNT = 1;

    /**
     * Index of the parameter in UI object constructor that represents a ManagedObject
     */
    private static final int MANAGED_OBJECT_PARAM_INDEX = UI_MANAGED_OBJECT_PARAM_COUNT - 1;

    /**
     * Logger
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Map of constructor parameter types for those classes that don't
     * follow the normal "Ui..." naming convention.
     */
    private static final Map<Class<?>,Class<?>> CONSTRUCTOR_PARAM_TYPES = new HashMap<Class<?>,Class<?>>();

    /**
     * Map of all UI classes
     */
    private static final ClassKeyedMap<ManagedObject, Class<UiManagedObject>> TYPE_MAP = new ClassKeyedMap<ManagedObject, Class<UiManagedObject>>();

    /**
     * This is keyed by the runtime class of the wrapped object, not the registered key, so
     * subclasses get their own entries. The map is synchronized because lookups happen from many
     * callers. Two concurrent misses just compute and store the same constructor.
     */
    private static final Map<Class<?>,Constructor<UiManagedObject>> CONSTRUCTOR_CACHE = Collections.synchronizedMap(new HashMap<Class<?>,Constructor<UiManagedObject>>());

    /**
     * List of all UI classes
     */
    private static Class<UiManagedObject>[] _uiManagedObjectClasses;


    /**
     * Populate the forward map at startup
     */
    static
    {
        try
        {
            // The exceptions must be registered before the scan below. getConstructor consults
            // this map, and classes listed here are matched by exact parameter type instead of by
            // name.
            CONSTRUCTOR_PARAM_TYPES.put(UiAbstractManagedObject.class,ManagedObject.class);

            CONSTRUCTOR_PARAM_TYPES.put(UiBaseNode.class,Node.class);

            // initialize the Class[] field ...

            _uiManagedObjectClasses = loadUiManagedObjectClasses();

            Class<UiManagedObject>[] classes = getUiManagedObjectClasses();

            for(Class<UiManagedObject> cls : classes)
            {
                Constructor<UiManagedObject> ctor = UiManagedObjectFactory.getConstructor(cls);

                if(ctor == null)
                    logger.warning("UI_MOF_NO_ACCEPTABLE_CONSTRUCTOR", cls.getName());
                else
                    put((Class<ManagedObject>)ctor.getParameterTypes()[MANAGED_OBJECT_PARAM_INDEX],cls);
            }
        }
        catch(Exception ex)
        {
            logger.severe("UI_MOF_COULD_NOT_POPULATE_MAP",ex);
        }
    }


    private UiManagedObjectFactory()
    {

        super();

    }


    public static final <T extends ManagedObject, U extends UiManagedObject> U[] createUiManagedObjects(
            T[] managedObjects, Filter<? super T> filter, Comparator<? super T> comparator, U[] targetArray
        )
    {
        // first, filter the given array just in case it needs to be ...

        T[] filtered = null;

        if(filter == null)
            filtered = managedObjects;
        else
            filtered = ManagedObjectUtil.filterObjects(managedObjects, filter);

        // now sort the filtered array ...

        if(comparator == null)
            Arrays.sort(filtered,Comparator.nullsLast((Comparator<T>)ManagedObjectDefaultsFirstDisplayNameComparator.COMPARATOR));
        else
            Arrays.sort(filtered,comparator);

        // now loop over the filtered and sorted array and create a list of UI objects out of
        // them to return. if one cannot be created, log it ... otherwise return a reference
        // to an array.

        List<UiManagedObject> uiObjects = new ArrayList<UiManagedObject>();

        for(T mo : filtered)
        {
            // Null entries and objects whose UI wrapper cannot be built are logged and dropped.
            // The result can therefore be shorter than the input.
            if(mo == null)
                logger.warning("UI_MOF_COULD_NOT_CREATE", new String[]{null});
            else
            {
                try
                {
                    uiObjects.add(UiManagedObjectFactory.createUiManagedObject(mo));
                }
                catch(Exception ex)
                {
                    logger.warning("UI_MOF_COULD_NOT_CREATE", new String[]{ManagedObjectUtil.describeWithName(mo)},ex);
                }
            }
        }

        U[] uiObjectArray = null;

        int resultSize = uiObjects.size();

        // targetArray must be non-null. If it is large enough it is filled and returned, and per
        // List.toArray the slot after the last element is set to null. Otherwise a new array of
        // exactly resultSize with the same component type is used.
        if(targetArray.length >= resultSize)
            uiObjectArray = targetArray;
        else
        {
            Object newArray = ClassScanner.newArray(targetArray.getClass().getComponentType(), uiObjects.size());
            uiObjectArray = (U[])newArray;
        }

        // cast it to a UI managed object's array

        return (U[])uiObjects.toArray(uiObjectArray);
    }

    /**
     * Create a UI managed object
     *
     * @param mo The ManagedObject to wrap
     * @return The UI ManagedObject that wraps the given ManagedObject
     */
    public static final <U extends UiManagedObject> U createUiManagedObject(ManagedObject mo)
    {
        Constructor<UiManagedObject> ctor = getUiManagedObjectConstructor(mo);

        try
        {
            // Any constructor failure, including an exception thrown inside the UI constructor,
            // surfaces as IllegalStateException with the cause attached.
            return (U)ctor.newInstance(mo);
        }
        catch(Exception ex)
        {
            throw new IllegalStateException("Could not instantiate UI object", ex);
        }
    }

    private static final void put(Class<ManagedObject> managedObjectClass, Class<UiManagedObject> uiManagedObjectClass)
    {
        if(!ManagedObject.class.isAssignableFrom(managedObjectClass))
            throw new IllegalArgumentException("Specified class \"" +
                                               managedObjectClass.getName() + "\" is not assignable from \"" +
                                               ManagedObject.class.getName() + "\"");

        if(!UiManagedObject.class.isAssignableFrom(uiManagedObjectClass))
            throw new IllegalArgumentException("Specified class \"" +
                                               uiManagedObjectClass.getName() + "\" is not assignable from \"" +
                                               UiManagedObject.class.getName() + "\"");

        // get a constructor's instance ... if that fails, the ui object does not have the
        // required constructor that takes mo object of the proper type as its parameter

        Constructor<UiManagedObject> ctor = getConstructor(uiManagedObjectClass);

        if(ctor == null)
            throw new IllegalArgumentException("Specified class \"" +
                                               uiManagedObjectClass.getName() +
                                               "\" does not have a constructor which takes a single argument of type \"" +
                                               managedObjectClass.getName() + "\"");

        TYPE_MAP.put(managedObjectClass, uiManagedObjectClass);
    }

    private static final Class<UiManagedObject> get(Class<ManagedObject> managedObjectClass)
    {
        return TYPE_MAP.lookup(managedObjectClass);
    }


    private static final Constructor<UiManagedObject> getUiManagedObjectConstructor(ManagedObject mo)
    {
        Class<?> moClass = mo.getClass();

        Constructor<UiManagedObject> ctor = CONSTRUCTOR_CACHE.get(moClass);

        if(ctor == null)
        {
            ctor = getConstructor(get((Class<ManagedObject>)mo.getClass()));
            CONSTRUCTOR_CACHE.put(moClass, ctor);
        }

        return ctor;
    }

    /**
     * Get the UI managed object classes.
     *
     * @return A clone of the listing of UI managed object classes.
     */
    protected static final Class<UiManagedObject>[] getUiManagedObjectClasses()
    {
        // A clone is returned so callers cannot alter the registered list.
        return (Class<UiManagedObject>[])_uiManagedObjectClasses.clone();
    }

    protected static final Constructor<UiManagedObject> getConstructor(Class<UiManagedObject> cls)
    {
        // get the set of constructors proper to the given class; if any are public or
        // protected, then analyze the parameter list ... if it meets our specs, return it

        for(Constructor<UiManagedObject> ctor : (Constructor<UiManagedObject>[])cls.getDeclaredConstructors())
        {
            int mod = ctor.getModifiers();

            // Only public or protected constructors taking exactly one ManagedObject-typed
            // argument that passes the name or exception rule qualify. The first such constructor
            // found is used.
            if(Modifier.isPublic(mod) || Modifier.isProtected(mod))
            {
                Class<?>[] args = ctor.getParameterTypes();

                if(args.length == UI_MANAGED_OBJECT_PARAM_COUNT && getConstructor(cls,args[MANAGED_OBJECT_PARAM_INDEX]))
                    return ctor;
            }
        }

        return null;
    }

    private static boolean getConstructor(Class<UiManagedObject> cls, Class<?> param)
    {
        boolean match = false;

        // make sure we are dealing with a ManagedObject

        if(ManagedObject.class.isAssignableFrom(param))
        {
            if(CONSTRUCTOR_PARAM_TYPES.containsKey(cls))
                match = DeepObjects.sameClass(CONSTRUCTOR_PARAM_TYPES.get(cls), param);
            else
            {
                String paramName = param.getSimpleName();

                // if the classname of our UI class matches "Ui" + the name of the param class, we're cool

                String clsName = cls.getSimpleName();

                // The naming rule: a UI class named "Ui" plus the parameter's simple name matches,
                // e.g. UiGroupListenerPolicy with GroupListenerPolicy. Packages are ignored.
                match = DeepObjects.deepEquals(UI_MANAGED_OBJECT_PREFIX + paramName, clsName);
            }
        }

        return match;
    }


    private static final Class<UiManagedObject>[] loadUiManagedObjectClasses()
    {
        // Only concrete classes whose resource path contains "/uiobjects/" and that implement
        // UiManagedObject are collected. Classes that fail to load are logged and skipped.
        Predicate<String> classNameExtFilter =  name -> name.contains("/uiobjects/");
        Predicate<Class<? extends UiManagedObject>> methodSigFilter = UiManagedObject.class::isAssignableFrom;

        final List<Class<UiManagedObject>> uiManagedObjectClassList = new ArrayList<>();

        ResultHandler<UiManagedObject> handler = new ResultHandler<UiManagedObject>()
        {
            @Override
            public void handle(ClasspathRoot root, Class<? extends UiManagedObject> cls)
            {
                uiManagedObjectClassList.add((Class<UiManagedObject>)cls);
            }

            @Override
            public void handleException(Exception e, ClasspathRoot root, String cls)
            {
                logger.warning("UI_MOF_ERROR_LOADING_UI_CLASS", cls, e);
            }
        };

        ClassScanner.scan(handler, classNameExtFilter, methodSigFilter.and( cls -> ClassScanner.isConcreteClass(cls, false)));

        return  uiManagedObjectClassList.toArray(new Class[0]);
    }

    /**
     * Compares two <b><code>ManagedObject</code></b>s based on their "system default" state, placing
     * system defaults first. If both are system defaults or if neither one is a system default, then
     * comparison is passed to <b><code>ManagedObjectComparator</code></b>.
     */
    private static class ManagedObjectDefaultsFirstDisplayNameComparator
        implements Comparator<ManagedObject>
    {

        public static final ManagedObjectDefaultsFirstDisplayNameComparator COMPARATOR = new ManagedObjectDefaultsFirstDisplayNameComparator();

        /**
         * Compares two managed objects based on
         * their "system default" state to force system
         * defaults objects to the top of any collection
         * that is sorted using this comparator
         *
         * @param o1 First object
         * @param o2 Second object
         * @return -1 if only the first object is a system default, 1 if only the second one is,
         *         otherwise the result of the display name comparison
         */
        @Override
        public final int compare(ManagedObject o1, ManagedObject o2)
        {
            // System defaults sort before all others. Within each group, order falls to
            // ManagedObjectComparator. For example, defaults X and Z with non-default Y give X and
            // Z in display order, then Y.
            if(o1.isSystemDefault())
            {
                if(o2.isSystemDefault())
                    return ManagedObjectComparator.INSTANCE.compare(o1, o2);
                else
                    return -1;
            }

            if(o2.isSystemDefault())
                return 1;

            return ManagedObjectComparator.INSTANCE.compare(o1, o2);
        }
    }

}
