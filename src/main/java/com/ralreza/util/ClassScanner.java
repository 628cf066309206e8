package com.ralreza.util;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarFile;

/**
 * Reflection and classpath helpers; the private constructor keeps the class from being
 * instantiated.
 *
 * Provides methods for scanning for classes at runtime.
 *
 * The class resources of the classpath root found for a class loader are filtered by name,
 * loaded without being initialized, filtered by class, and passed to a handler.
 * Failures are reported to the handler.
 */
public final class ClassScanner
{
// =-=-=-=-=- PREDICATES        =-=-=-=-=-
// =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-
    /**
     * Returns {@code true} iff the given class not abstract and is not an interface.
     * Unlike the {@link #instantiableTypes} filter, there is no check for a default public constructor.
     */
    public static final Predicate<Class<?>> concreteTypes = c -> isConcreteClass(c, false);

    /**
     * Returns {@code true} iff the given class not abstract, is not an interface,
     * and has a default public constructor.
     */
    public static final Predicate<Class<?>> instantiableTypes = c -> isConcreteClass(c, true);

    /**
     * Returns {@code true} iff the given class extends. or implements, the {@link ManagedObject} interface.
     */
    public static final Predicate<Class<?>> managedObjectTypes = ManagedObject.class::isAssignableFrom;

    /**
     * Returns {@code false} iff the given name ends with the word, "Test",
     * before the extension, ".class".
     */
    public static final Predicate<String> notTestClass = s -> !s.endsWith("Test.class");

    /**
     * @return {@code true} iff the given name represents a top-level name
     */
    public static final Predicate<String> topLevelNameFilter = ClassScanner::isTopLevelName;

    /**
     * Returns {@code true} iff the given value contains the project package substring.
     */
    public static final Predicate<String> inProjectPackage = s -> s.contains("com/ralreza/");

// =-=-=-=-=- UTILITIES         =-=-=-=-=-
// =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-
    /**
     * Supplies the default class loader.
     */
    private static final ClassScanner loaderAnchor = new ClassScanner();

    private ClassScanner()
    {
    }

    /**
     * Returns the part of a fully-qualified class name after the last '.'.
     *
     * @return The unqualified Java class name.
     */
    public static final String simpleName(String fullyQualifiedClassName)
    {
        return fullyQualifiedClassName.substring(fullyQualifiedClassName.lastIndexOf(".") + 1);
    }

    /**
     * Returns the first {@link ClasspathRoot} instance for the given class loader
     * or {@code null} if not found.
     */
    public static final ClasspathRoot findFirstJar(ClassLoader loader)
    {
        List<ClasspathRoot> jars = findJars(true, loader);
        return jars.isEmpty() ? null : jars.get(0);
    }

    /**
     * Returns the first {@link JarFile} instance for the default class loader
     * or {@code null} if not found.
     */
    public static final JarFile findJarFile()
    {
        ClasspathRoot db = findFirstJar(null);
        return db == null ? null : db.getJarFile();
    }

    /**
     * Returns a list of {@link ClasspathRoot} instances for the given class loader
     * that represent JAR file roots in the VM classpath or an empty list if not found.
     */
    public static final List<ClasspathRoot> findJars(boolean stopFirst, ClassLoader loader)
    {
        // A null loader means the loader of this class. A loader that is not a URLClassLoader (the
        // application loader since Java 9) gives the root that holds this class.
        ClassLoader cl = (loader == null)? loaderAnchor.getClass().getClassLoader() : loader;
        List<ClasspathRoot> result = new ArrayList<>();
        for (URL url : (cl instanceof URLClassLoader) ? ((URLClassLoader) cl).getURLs()
                : new URL[] { ClassScanner.class.getProtectionDomain().getCodeSource().getLocation() })
        {
            ClasspathRoot db = new ClasspathRoot(url, cl);
            // Only roots that contain class files are kept, in the order returned by getURLs.
            if (db.hasClassFile())
            {
                if (stopFirst)
                {
                    result.add(db);
                    break;
                }
                result.add(db);
            }
        }
        return result;
    }

    /**
     * Returns {@code true} iff the given class is neither abstract nor an interface and,
     * when {@code checkInstantiable} is set, has a public no-argument constructor.
     */
    public static final <T> boolean isConcreteClass(Class<T> clazz, boolean checkInstantiable)
    {
        boolean isAbstract = isAbstractType(clazz);
        boolean isInterface = clazz.isInterface();
        boolean hasDefaultConstructor = true;
        if (checkInstantiable)
        {
            try
            {
                // getConstructor finds only a public no-argument constructor.
                clazz.getConstructor();
            }
            catch (SecurityException | NoSuchMethodException ex)
            {
                hasDefaultConstructor = false;
            }
        }
        return !isAbstract && !isInterface && hasDefaultConstructor;
    }

    /**
     * Returns {@code true} iff the fully qualified class name starts with the package name and a '.';
     * unless {@code excludeSubs} is set, it must also have no further '.' past the package name.
     */
    public static final boolean isInPackage(Package pckg, boolean excludeSubs, String fullyQualifiedClassName)
    {
        String packageName = pckg.getName();
        // The search for a further '.' starts past the separator dot and the first char of the
        // class name. For package "a.b", "a.b.C" passes, but "a.b.c.D" is rejected because of its
        // dot at index 5. With excludeSubs set, only the prefix is checked.
        return fullyQualifiedClassName.startsWith(packageName + ".")
                && (excludeSubs || fullyQualifiedClassName.indexOf(".", packageName.length() + 2) < 0);
    }

    /**
     * @return {@code true} iff the given class declares native methods
     */
    public static final boolean hasNativeMethod(Class<?> clazz)
    {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods)
        {
            if (Modifier.isNative(m.getModifiers()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the set of supertypes shared by the given classes.
     * The returned set preserves insertion order.
     *
     * @return The set of supertypes for the input collection
     *         or the empty set if no common types exist.
     */
    public static final Set<Class<?>> commonSupertypes(Collection<Class<?>> classes)
    {
        // The first class seeds the set and later classes narrow it, so the result keeps the order
        // of the first class's supertypes. An empty collection gives an empty set.
        Set<Class<?>> joins = new LinkedHashSet<>();
        for (Class<?> c : classes)
        {
            Set<? extends Class<?>> supers = allSupertypes(c);
            if (joins.isEmpty())
            {
                joins.addAll(supers);
            }
            else
            {
                joins.retainAll(supers);
            }
        }
        return joins;
    }

    /**
     * Returns the complete set of supertypes for the given class.
     * The set keeps a consistent iteration order and is cached.
     *
     * @param clazz
     * @return The class argument, its base types and implemented interfaces, with
     *         {@code Cloneable}, {@code Serializable} and {@code java.lang.Object}
     *         moved to the end when present.
     */
    public static final <T> Set<Class<? super T>> allSupertypes(Class<T> clazz)
    {
        // The check and the read are separate locked calls. Concurrent callers may both compute
        // the set and store it, and both get equal results.
        if (hierarchyCache.hasEntry(clazz) == true)
        {   //  Return existing set.
            return hierarchyCache.getCached(clazz);
        }
        Set supers = new LinkedHashSet<>();
        Class c = clazz;
        do
        {   //  Visit type, its interfaces and its base types.
            // Order: the class, then its interfaces with their own supertypes, then the same for
            // each superclass.
            supers.add(c);
            // An array class's superclass is Object, so the loop then ends with Object.
            if (c.isArray() == true)
            {
                ArrayInfo info = arrayInfo(c);
                supers.addAll(arraySupertypes(c, info.getComponentType()));
            }
            else
            {
                ArrayList<Class> children = new ArrayList<>();
                children.addAll(Arrays.asList((Class[]) c.getInterfaces()));
                supers.addAll(children);
                for (Class iClass : children)
                {
                    // This goes through the cache, so interfaces shared by many classes are
                    // resolved once. An interface's set also ends with Object.
                    Set<Class<?>> allSupers = allSupertypes(iClass);
                    supers.addAll(allSupers);
                }
            }
            c = c.getSuperclass();
        } while (c != null);
        // The three moves run in this order, so any set that holds them ends with Cloneable,
        // Serializable, Object.
        if (supers.contains(Cloneable.class))
        {   //  Ensure this element is last if present.
            c = Cloneable.class;
            supers.remove(c);
            supers.add(c);
        }
        if (supers.contains(Serializable.class))
        {   //  Ensure this element is last if present.
            c = Serializable.class;
            supers.remove(c);
            supers.add(c);
        }
        // Object's own set is just {Object}, so there is nothing to move.
        if (Object.class.isAssignableFrom(Objects.requireNonNull(clazz))
                && !DeepObjects.sameClass(clazz, Object.class))
        {   //  Ensure this element is last if present.
            supers.remove(Object.class);
            supers.add(Object.class);
        }
        // The set is unmodifiable because the cached instance is handed to every caller.
        Set<Class<? super T>> result = Collections.unmodifiableSet(supers);
        hierarchyCache.store(clazz, result);
        return result;
    }

    /**
     * @param array - an array class.
     * @return The complete set of supertypes for the given array component type.
     */
    private static final <T, C> Set<Class<? super T>> arraySupertypes(Class<T> array, Class<C> component)
    {
        // For String[][], this gives String[][], the other component supertypes as two-dimensional
        // arrays, and Object[][], followed by Cloneable, Serializable and Object.
        if (array.isArray() == false) throw new IllegalStateException(array.getName() + " is not an array type");
        ArrayInfo info = arrayInfo(array);
        Class<?> actual = info.getComponentType();
        if (DeepObjects.sameClass(actual, component) == false)
        {
            throw new IllegalArgumentException(
                    "Computed component type does not match asserted one: "
                            + actual + "!=" + component);
        }
        // All sizes are zero: the arrays are created only to obtain their classes.
        int[] dimensionSizes = new int[info.getDimensions()];
        Set<Class<? super C>> componentSupers = allSupertypes(component);
        Set supers = new LinkedHashSet<>();
        for (Class c : componentSupers)
        {   //  Array class of each component supertype with the same dimensions.
            Class newArrayClass = Array.newInstance(c, dimensionSizes).getClass();
            supers.add(newArrayClass);
        }
        supers.add(Cloneable.class);
        supers.add(Serializable.class);
        supers.add(Object.class);
        return supers;
    }

    private static ArrayInfo arrayInfo(Class<?> array)
    {
        Class component = array.getComponentType();
        int dimensions = 1; // Since array is an array in the first place...
        while (component.isArray())
        {
            dimensions++;
            component = component.getComponentType();
        }
        return new ArrayInfo(component, dimensions);
    }

    private static final class ArrayInfo
    {
        private final Class<?> componentType;
        private final int dimensions;

        public ArrayInfo(Class<?> componentType, int dimensions)
        {
            this.componentType = componentType;
            this.dimensions = dimensions;
        }

        public final Class<?> getComponentType()
        {
            return componentType;
        }

        public final int getDimensions()
        {
            return dimensions;
        }
    }

    /**
     * componentType must not be primitive, because an int array cannot be cast to Object[].
     */
    public static final Object[] newArray(Class<?> componentType, int length)
    {
        return (Object[]) Array.newInstance(componentType, length);
    }

    /**
     * @param clazz
     * @return All the fields declared for {@code clazz} as well as those
     * inherited from its base types. This will never be {@code null}
     * but may be empty.
     */
    public static final Field[] allFields(Class<?> clazz)
    {
        // Walks the class and then each superclass, so declared fields come before inherited ones.
        // Private and static fields are included; fields declared in interfaces are not.
        List<Field> fields = new ArrayList<>();
        Class<?> c = clazz;
        while (c != null)
        {
            Field[] array;
            try
            {
                array = c.getDeclaredFields();
            }
            catch (SecurityException se)
            {
                //  Skip classes whose fields cannot be read.
                array = new Field[0];
            }
            List<Field> temp = Arrays.asList(array);
            fields.addAll(temp);
            c = c.getSuperclass();
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * Cache of supertype sets by class.
     */
    private static final HierarchyCache hierarchyCache = new HierarchyCache();

    /**
     * Map of classes to their complete supertype sets.
     */
    private static final class HierarchyCache
    {
        /**
         * Every method locks this instance. cachedClasses returns the map's own key view, so it
         * reflects later stores and evictions.
         */
        private final Map<Class<?>, Set<Class<?>>> cache;

        public HierarchyCache()
        {
            cache = new HashMap<>();
        }

        public final synchronized void clear()
        {
            cache.clear();
        }

        public final synchronized boolean hasEntry(Class<?> clazz)
        {
            return cache.containsKey(clazz);
        }

        public final synchronized boolean containsSupertypes(Set<Class<?>> supers)
        {
            return cache.containsValue(supers);
        }

        public final synchronized <T> Set<Class<? super T>> getCached(Class<T> clazz)
        {
            // The cast through a raw Set only changes the generic type of the stored set.
            return (Set<Class<? super T>>) (Set) cache.get(clazz);
        }

        public final synchronized boolean isCacheEmpty()
        {
            return cache.isEmpty();
        }

        public final synchronized Set<Class<?>> cachedClasses()
        {
            return cache.keySet();
        }

        public final synchronized <T> Set<Class<? super T>> store(Class<T> clazz, Set<Class<? super T>> supers)
        {
            return (Set<Class<? super T>>) (Set) cache.put(clazz, (Set) supers);
        }

        public final synchronized <T> Set<Class<? super T>> evict(Class<T> clazz)
        {
            return (Set<Class<? super T>>) (Set) cache.remove(clazz);
        }

        public final synchronized int cacheSize()
        {
            return cache.size();
        }
    }

    /**
     * Returns the first class with a non-empty simple name, starting at the given
     * class if {@code deep} is set, otherwise at its superclass.
     */
    public static final <T> Class<? super T> nonAnonymousType(Class<T> noAnon, boolean deep)
    {
        Class named;
        if (deep)
        {
            named = noAnon;
        }
        else
        {
            // Without deep, the search starts at the superclass even if noAnon itself has a name.
            named = noAnon.getSuperclass();
        }
        while (StringUtils.isEmpty(named.getSimpleName()))
        {
            named = named.getSuperclass();
        }
        return named;
    }

    /**
     * Return a boolean indicator if the given name is top level or contained by an enclosing class.
     */
    public static final boolean isTopLevelName(String fullName)
    {
        // Nested, inner and anonymous class names contain '$': "a.B$C" and "a/B$1.class" are not
        // top level.
        return !fullName.contains("$");
    }

    /**
     * Interfaces carry the abstract modifier as well, so this is also true for them.
     */
    public static final boolean isAbstractType(Class<?> clazz)
    {
        return Modifier.isAbstract(clazz.getModifiers());
    }

  public static final <T> void scan(ResultHandler<T> handler,
                                    Predicate<String> namePredicate,
                                    final Predicate<? super Class<? extends T>> classPredicate) {
    scan(handler, namePredicate, classPredicate, null);
  }

  public static final <T> void scan(ResultHandler<T> handler,
                                    Predicate<String> namePredicate,
                                    final Predicate<? super Class<? extends T>> classPredicate,
                                    ClassLoader parent) {
    // Null from the three-argument overload is passed straight to findFirstJar.
    final ClassLoader resourceListing = parent;

    final ClasspathRoot root = ClassScanner.findFirstJar(resourceListing);
    // A missing root ends in NullPointerException before any class is loaded. Only ".class"
    // resources that also pass namePredicate are kept.
    final List<String> classes = Objects.requireNonNull(root).listClassNames(((Predicate<String>) ((String test) -> test.endsWith(".class"))).and(namePredicate));
    final ClassLoader scratchClassLoader = root.getLoader();

    classes.stream()
      .map(ResourceConverter.CLASS::convert)
      .<Class<? extends T>>map((className) -> {
          try {
            // false keeps static initializers from running during the scan, so loading has no side
            // effects beyond linking.
            // The class is only known to be a T once classPredicate has accepted it.
            @SuppressWarnings("unchecked")
            final Class<? extends T> loaded = (Class<? extends T>) Class.forName(className, false, scratchClassLoader);
            return loaded;
          } catch (Exception e) {
            // Reported failures map to null, which the filter below drops, so one bad class does
            // not end the scan.
            handler.handleException(e, root, className);
          } catch (InternalError ie) {
            // Only this exact headless-display message is skipped silently. Any other
            // InternalError is reported.
            if ("Can't connect to X11 window server using ':0.0' as the value of the DISPLAY variable.".equals(ie.getMessage())) {
              // The X display is not there, skip the class
              System.err.println("No X display, skipping class: " + className);
            } else {
              handler.handleException(new RuntimeException(ie), root, className);
            }
          } catch (Error e) {
            // internal errors, etc
            handler.handleException(new RuntimeException(e), root, className);
            System.err.println("Can't instantiate: " + className + ": " + e);
          }
          return null;
        }
      ).filter(Objects::nonNull).filter(classPredicate).forEach((clazz) -> {
          try {
            handler.handle(root, clazz);
          } catch (ValidationException ve) {
            handler.handleException(ve, root, Objects.requireNonNull(clazz).getName());
          }
        }
      );
  }
}
