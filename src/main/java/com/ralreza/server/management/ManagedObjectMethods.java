/*
 * Builds per-type method descriptions by reflecting over generic manager proxy classes.
 * describeMethod renames a proxy method for a concrete managed type and puts that type in place of
 * ManagedObject in the parameters and return type. listMethods applies describeMethod to every
 * public method of one of two proxy classes, chosen by the type's ObjectType singleton flag. It
 * drops RequiresMatch methods that the manager does not declare. The single-method helpers all go
 * through lookupMethod, which reads only from ManagedObjectManagerProxy. No state is kept, and
 * each call reflects afresh.
 */
package com.ralreza.server.management;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.util.Inflector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class ManagedObjectMethods {

    // private constructor
    private ManagedObjectMethods() {
    }

    /**
     * Removes every "Abstract" from the simple name and puts the result in place of the generic
     * name. The plural is replaced first, because replacing the singular first would turn
     * "getManagedObjects" into the singular name plus "s" and bypass Inflector. For
     * MonitoringConfig, getManagedObjectReferenceName becomes getMonitoringConfigReferenceName.
     */
    public static final <T extends ManagedObject> String resolveMethodName(Method oldMethod,
            Class<T> type) {
        String typePart = type.getSimpleName().replaceAll("Abstract", "");
        String pluralTypePart = Inflector.pluralize(typePart);
        String methodName = oldMethod.getName();
        methodName = methodName.replace("ManagedObjects", pluralTypePart);
        methodName = methodName.replace("ManagedObject", typePart);
        return methodName;
    }

    public static final <T extends ManagedObject> ManagedObjectConfig describeMethod(
            Method oldMethod, Class<T> managedType) {
        // create new method name by replacing old type with new one
        String methodName = resolveMethodName(oldMethod, managedType);
        // create new params list by replacing old type with new one
        ArrayList<Class<?>> params = new ArrayList<Class<?>>(
            Arrays.asList(oldMethod.getParameterTypes()));
        // Replaces every ManagedObject parameter in place with the concrete type; other parameter
        // types and the order stay unchanged, so addManagedObject(ManagedObject) becomes a config
        // taking (managedType).
        Collections.replaceAll(params, ManagedObject.class, managedType);
        // get return type, but replace old type with new one
        Class<?> returnType = oldMethod.getReturnType();
        // Only a return type of exactly ManagedObject is replaced; arrays or collections of it
        // keep their declared type.
        returnType = (returnType == ManagedObject.class ? managedType : returnType);
        // build list of possible exceptions
        List<Class<? extends Throwable>> possibleExceptions = new ArrayList<>();
        for (Class<?> e: oldMethod.getExceptionTypes()) {
            // Each declared exception type is narrowed to a Throwable subclass; a non-Throwable
            // entry aborts with IllegalStateException instead of producing a partial config.
            if (!Throwable.class.isAssignableFrom(e)) {
                throw new IllegalStateException("Class " + e.getName() + " is not a Throwable");
            }
            possibleExceptions.add(e.asSubclass(Throwable.class));
        }
        // build the new config object
        return new ManagedObjectConfig(methodName, params, returnType, false, possibleExceptions);
    }

    public static final ManagedObjectConfig getInstanceMethod(Class<?> managerType) {
        // Takes no parameters, declares no exceptions and returns the manager type itself; it
        // passes true where describeMethod passes false.
        return new ManagedObjectConfig("getInstance", Collections.<Class<?>> emptyList(), managerType, true, Collections.<Class<? extends Throwable>> emptySet());
    }

    public static final <T extends ManagedObject> List<ManagedObjectConfig> listMethods(
            Class<?> managerType, Class<T> managedType) {
        // list with all methods
        List<ManagedObjectConfig> allMethods = new ArrayList<ManagedObjectConfig>();
        // add singleton getInstance method
        allMethods.add(getInstanceMethod(managerType));
        // create a boolean for type of manager
        boolean isSingleton = false;
        // A type without ObjectType counts as non-singleton and gets the regular proxy.
        ObjectType objectType = managedType.getAnnotation(ObjectType.class);
        if (objectType != null) {
            isSingleton = objectType.isSingleton();
        }
        // if it is a singleton object, we need to use the singleton proxy,
        // otherwise, we should use the regular proxy
        Class<?> clazz = (isSingleton ? ManagedObjectManagerSingletonProxy.class : ManagedObjectManagerProxy.class);
        // get all methods
        Method[] methods = clazz.getMethods();
        // getMethods returns public methods, inherited ones included, in no guaranteed order, so
        // the order of entries after getInstance is not fixed.
        for (Method m : methods) {
            // create the config for the method
            ManagedObjectConfig config = describeMethod(m, managedType);
            // methods marked with the annotation are only added if the manager declares them
            boolean hasAnnotation = (m.getAnnotation(ManagedTypeAnnotation.RequiresMatch.class) != null);
            boolean hasMethod;
            try {
                // Only existence matters here: a public method on the manager, inherited ones
                // included, with the renamed name and substituted parameter types. The lookup runs
                // for every proxy method, so a SecurityException aborts the whole listing even for
                // unannotated methods.
                managerType.getMethod(config.getName(), config.getParameterArray());
                hasMethod = true;
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchMethodException e) {
                hasMethod = false;
            }
            // Unannotated methods are always kept; annotated ones are kept only when the lookup
            // above found a match.
            boolean addMethod = !hasAnnotation || hasMethod;

            // should we add the method config to our list or not?
            if (addMethod) {
                allMethods.add(config);
            }
        }
        return allMethods;
    }

    private static final ManagedObjectConfig lookupMethod(String methodName,
            Class<?>[] types, Class<? extends ManagedObject> managedType) {
        try {
            // Always reads the non-singleton proxy, even for singleton types. getMethod treats a
            // null types array as no parameters.
            Method proxyMethod = ManagedObjectManagerProxy.class.getMethod(methodName, types);
            return describeMethod(proxyMethod, managedType);
        } catch (SecurityException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchMethodException e) {
            // A missing proxy method surfaces as an unchecked IllegalStateException that wraps the
            // reflection exception.
            throw new IllegalStateException(e);
        }
    }

    public static final <T extends ManagedObject> ManagedObjectConfig createMethod(
            Class<T> managedType) {
        return lookupMethod("createManagedObject", null, managedType);
    }

    public static final <T extends ManagedObject> ManagedObjectConfig addMethod(
            Class<T> managedType) {
        // The lookup uses the generic ManagedObject parameter; describeMethod then puts
        // managedType in its place.
        return lookupMethod("addManagedObject", new Class<?>[] { ManagedObject.class }, managedType);
    }

    public static final <T extends ManagedObject> ManagedObjectConfig removeMethod(
            Class<T> managedType) {
        return lookupMethod("removeManagedObject", new Class<?>[] { String.class }, managedType);
    }

    public static final <T extends ManagedObject> ManagedObjectConfig getObjectMethod(
            Class<T> managedType) {
        return lookupMethod("getManagedObject", new Class<?>[] { String.class }, managedType);
    }

    public static final <T extends ManagedObject> ManagedObjectConfig getAllObjectsMethod(
            Class<T> managedType) {
        return lookupMethod("getManagedObjects", null, managedType);
    }

    public static final <T extends ManagedObject> ManagedObjectConfig getReferenceNameMethod(
            Class<T> managedType) {
        return lookupMethod("getManagedObjectReferenceName", new Class<?>[] { String.class },
            managedType);
    }
}
