/*
 * Describes a managed-object class to java.beans introspection only through its method
 * descriptors; every other BeanInfo query returns null or -1. getMethodDescriptors gathers the
 * declared methods of the bean class and every superclass, most-derived first. It then removes
 * later methods with the same name and parameter types, drops excluded names, and filters by
 * modifier and by getter/setter shape. The bean class, the exclusion list and the allow flags are
 * set through protected setters. Those fields are read on each call, so they must be set before
 * descriptors are requested.
 */
package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;

@ManagedOperation
class ManagedObjectBeanInfo implements BeanInfo {

    /**
     * Defaults to ManagedObject itself until setBeanClass replaces it.
     */
    private Class<? extends ManagedObject> _beanClass;
    /**
     * All four allow flags start false, so only public, non-static methods survive filtering
     * unless a setter changes that.
     */
    private boolean _allowPackageProtectedMethods;
    private boolean _allowPrivateMethods;
    private boolean _allowProtectedMethods;
    private boolean _allowStaticMethods;
    /**
     * Names excluded whatever their parameters, so every overload of a listed name is dropped.
     */
    private final ArrayList<String> _excludedMethodNames = new ArrayList<>();

    public ManagedObjectBeanInfo() {
        _beanClass = ManagedObject.class;
        _allowPackageProtectedMethods = false;
        _allowPrivateMethods = false;
        _allowProtectedMethods = false;
        _allowStaticMethods = false;
        _excludedMethodNames.add("getClass");
        _excludedMethodNames.add("isMarkedToBeSaved");
        _excludedMethodNames.add("setMarkedToBeSaved");
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public BeanDescriptor getBeanDescriptor() {
        return null;
    }

    public int getDefaultEventIndex() {
        return -1;
    }

    public int getDefaultPropertyIndex() {
        return -1;
    }

    public EventSetDescriptor[] getEventSetDescriptors() {
        return null;
    }

    public Image getIcon(final int iconKind) {
        return null;
    }

    @SuppressWarnings ("rawtypes")
    public MethodDescriptor[] getMethodDescriptors() {

        // Declared methods of the class come before those of its superclasses, so the duplicate
        // pass below keeps the most-derived version.
        ArrayList<Method> allMethods = getAllMethods(_beanClass);

        // Remove methods that overridden.
        for(int i = 0; i < allMethods.size(); i++) {
            Method method1 = allMethods.get(i);
            String name1 = method1.getName();
            Class[] parms1 = method1.getParameterTypes();

            for(int j = i + 1; j < allMethods.size(); j++) {
                Method method2 = allMethods.get(j);
                String name2 = method2.getName();

                Class[] parms2 = method2.getParameterTypes();

                // Methods are duplicates only when both name and parameter count match. Return
                // types are never compared.
                if(!name1.equals(name2) || (parms1.length != parms2.length))
                    continue;

                boolean same = true;

                for(int k = 0; k < parms1.length; k++) {
                    // Each parameter position is compared with DeepObjects.sameClass, and the
                    // first mismatch ends the check.
                    if(!DeepObjects.sameClass(parms1[k], parms2[k])) {
                        same = false;
                        break;
                    }
                }

                if(same) {
                    // The later, less-derived copy is removed. For [Sub.getName(),
                    // Base.getName()], Base.getName() goes. j is stepped back because removal
                    // shifts the next element into slot j.
                    allMethods.remove(j);
                    j--;
                }
            }
        }

        // Remove methods that should not be exposed.
        for(int i = 0; i < allMethods.size(); i++) {
            // Matches exact names against the exclusion list. The break stops after one removal so
            // the same index is not removed twice.
            Method method = allMethods.get(i);
            String name = method.getName();

            for(String s : _excludedMethodNames) {
                if(name.equals(s)) {
                    allMethods.remove(i);
                    i--;
                    break;
                }
            }
        }

        // Remove certain unwanted methods.
        for(int i = 0; i < allMethods.size(); i++) {
            Method method = allMethods.get(i);
            int modifiers = method.getModifiers();
            String name = method.getName();
            Class[] parms = method.getParameterTypes();

            // Abstract methods are always dropped, whatever the allow flags say.
            if(Modifier.isAbstract(modifiers)) {
                allMethods.remove(i);
                i--;
            }
            else if(Modifier.isStatic(modifiers) && !_allowStaticMethods) {
                allMethods.remove(i);
                i--;
            }
            // Don't forget that package protected methods have none of the scope modifiers.
            else if(!(Modifier.isPrivate(modifiers) || Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
                    && !_allowPackageProtectedMethods) {
                allMethods.remove(i);
                i--;
            }
            else if(Modifier.isPrivate(modifiers) && !_allowPrivateMethods) {
                allMethods.remove(i);
                i--;
            }
            else if(Modifier.isProtected(modifiers) && !_allowProtectedMethods) {
                allMethods.remove(i);
                i--;
            }
            else if(name.startsWith("get") || name.startsWith("is") || name.startsWith("set")) {
                if(name.startsWith("get") && (parms.length > 0)) {
                    allMethods.remove(i);
                    i--;
                }
                else if(name.startsWith("is") && (parms.length > 0)) {
                    allMethods.remove(i);
                    i--;
                }
                else if(name.startsWith("set") && (parms.length != 1)) {
                    allMethods.remove(i);
                    i--;
                }
            }
            else {
                // Any method without one of the three prefixes is dropped. Object's toString,
                // hashCode and equals end up here.
                allMethods.remove(i);
                i--;
            }
        }

        ArrayList<MyMethodDescriptor> methodDescriptors = new ArrayList<>();
        for(Method m : allMethods) {
            methodDescriptors.add(new MyMethodDescriptor(m));
        }

        return methodDescriptors.toArray(new MethodDescriptor[0]);
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        return null;
    }

    @SuppressWarnings ("resource")
    protected static ArrayList<Method> getAllMethods(final Class<?> clazz) {
        if(clazz == null)
            return new ArrayList<>();

        ArrayList<Method> methodsList = new ArrayList<>();
        Collections.addAll(methodsList, clazz.getDeclaredMethods());
        // Recursive.
        methodsList.addAll(getAllMethods(clazz.getSuperclass()));
        return methodsList;
    }

    protected void setBeanClass(final Class<? extends ManagedObject> beanClass) {
        _beanClass = beanClass;
    }

    protected void excludeMethod(final String methodName) {
        _excludedMethodNames.add(methodName);
    }

    protected void setAllowPackageProtectedMethods(final boolean arg) {
        this._allowPackageProtectedMethods = arg;
    }

    protected void setAllowPrivateMethods(final boolean arg) {
        this._allowPrivateMethods = arg;
    }

    protected void setAllowProtectedMethods(final boolean arg) {
        this._allowProtectedMethods = arg;
    }

    /**
     * Can only turn static methods on. There is no way to switch them back off.
     */
    protected void setAllowStaticMethods() {
        this._allowStaticMethods = true;
    }

    @SuppressWarnings ("rawtypes")
    private static class MyMethodDescriptor extends MethodDescriptor {
        private final Method _method;

        public MyMethodDescriptor(final Method method) {
            super(method);
            _method = method;
        }

        public Method getMethod() {
            return _method;
        }
    }

}
