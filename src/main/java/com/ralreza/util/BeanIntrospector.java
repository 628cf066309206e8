/*
 * Discovers JavaBean properties of a class through java.beans introspection, then builds value
 * maps, copies, comparisons and a type graph on top of them. getPublicMethods supplies the public
 * methods minus reserved names, and indexByName groups them by name. collectProperties walks them,
 * pairing each get or is method with a set method of matching type through findMatchingMethod and
 * areCounterparts. toMap, copyProperties, diffProperties and getPropertiesByXmlName all start from
 * that property set and call the read methods reflectively. getTypeGraph follows property return
 * types, array components, type arguments and bounds recursively, sharing one visited set so that
 * each Type is expanded once and cycles end.
 */
package com.ralreza.util;

import com.ralreza.annotation.DependsOn;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

public final class BeanIntrospector {


  public static final String GET_PREFIX = "get";
  public static final String IS_PREFIX = "is";
  public static final String SET_PREFIX = "set";
  public static final int GET_PREFIX_LENGTH = GET_PREFIX.length();
  public static final int IS_PREFIX_LENGTH = IS_PREFIX.length();
  private static final int SET_PREFIX_LENGTH = SET_PREFIX.length();

  /**
   * Method names that getPublicMethods drops before any pairing; the static block below fills it
   * with the Object methods plus one markedToBeSaved getter and setter pair.
   */
  private static final Set<String> RESERVED_METHOD_NAMES = new HashSet<String>();

  /**
   * Shared argument array for every zero-argument read-method call.
   */
  private static final Object[] EMPTY_ARGS = new Object[0];

  /**
   * One bean property: a non-null name plus the getter and setter that back it, either of which
   * may be null depending on how collectProperties found it.
   */
  public final static class BeanProperty {
    private final String _name;
    private final Method _readMethod;
    private final Method _writeMethod ;
    /**
     * The method name with its get, is or set prefix removed, keeping its capitalization; for
     * getFooBar the name is fooBar and this key is FooBar.
     */
    private final String _preferencesKey;

    public BeanProperty(String name, Method readMethod, Method writeMethod, String preferencesKey) {

      if (name == null) {
         throw new NullPointerException();
      }
      _name = name;
      _readMethod = readMethod;
      _writeMethod = writeMethod;
      _preferencesKey = preferencesKey;
    }


    public final String getName() {
      return _name;
    }

    public final Method getReadMethod() {
      return _readMethod;
    }

    /**
     * Both type accessors answer null for a property that has only a setter.
     */
    public final Type getGenericType() {
      return _readMethod == null ? null : _readMethod.getGenericReturnType();
    }
    
    public final Class<?> getType() {
        return _readMethod == null ? null : _readMethod.getReturnType();
    }

    public String getPreferencesKey() {
      return _preferencesKey;
    }

    public final Method getWriteMethod() {
      return _writeMethod;
    }

    @Override
    public final int hashCode() {
      // Hashes only the methods that are present, so a property with one side missing still gets a
      // hash; the preferences key takes no part, which matches equals.
      if ((_readMethod != null) && (_writeMethod != null)) {
        return DeepObjects.hashAll(_name.hashCode(), _readMethod.hashCode(), _writeMethod.hashCode());
      } else if (_readMethod == null) {
        return DeepObjects.hashAll(_name.hashCode(), _writeMethod.hashCode());
      } else {
        return DeepObjects.hashAll(_name.hashCode(), _readMethod.hashCode());
      }
    }

    @Override
    public final boolean equals(Object obj) {
      if (obj instanceof BeanProperty) {
        BeanProperty other = (BeanProperty) obj;
        // Name and both methods must match; the preferences key is ignored.
        return (DeepObjects.deepEquals(_name, other._name) && DeepObjects.deepEquals(_readMethod,
            other._readMethod) && DeepObjects.deepEquals(_writeMethod, other._writeMethod));
      }
      return false;
    }

    @Override
    public String toString() {
      return "PropertyDescriptor{" + "_name='" + _name + '\'' + ", _readMethod=" + _readMethod + ", _writeMethod=" + _writeMethod + ", _preferencesKey='" + _preferencesKey + '\'' + '}';
    }

    public Annotation getAnnotation(Class<? extends Annotation> annoClass) {
      // The getter's annotation wins; if the getter lacks it the setter is asked, and null comes
      // back when neither carries it.
      if ((_readMethod != null) && _readMethod.isAnnotationPresent(annoClass)) {
        return _readMethod.getAnnotation(annoClass);
      }
      if (_writeMethod != null) {
        return _writeMethod.getAnnotation(annoClass);
      }
      return null;
    }


  }

    private BeanIntrospector() {
    }

  /**
   * Read-write properties only: there is no annotation filter, setters don't start a property, and
   * getters without a matching setter are dropped.
   */
  public final static Set<BeanProperty> getProperties(Class<?> beanClass) {
    return collectProperties(beanClass, null, false, false);
  }

  /**
   * annoClass keeps only methods carrying that annotation and also makes getPublicMethods ignore
   * BeanInfo classes; writeOnly lets set methods start a property; readOnly keeps getters that
   * have no matching setter. Result order follows the order of the introspected methods.
   */
  public final static Set<BeanProperty> collectProperties(Class<?> beanClass, Class<? extends Annotation> annoClass, boolean writeOnly, boolean readOnly) {
    boolean filterByAnno = annoClass != null;

    Set<BeanProperty> result = new LinkedHashSet<BeanProperty>();
    Set<Method> beanMethods = getPublicMethods(beanClass, filterByAnno);
    // Names already claimed: the first method to produce a name wins, so an isActive met after
    // getActive is skipped.
    Set<String> bannedNames = new HashSet<String>();
    Map<String, List<Method>> beanMethodsByName = indexByName(beanMethods);

    for (Method method : beanMethods) {
      // Static methods are never properties.
      if ((filterByAnno && !AnnotationUtils.annotationTypesOf(method.getAnnotations()).contains(annoClass)) || Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      String methodName = method.getName();
      String suffix;
      boolean getter = true;
      // get is tested before is; any other name is skipped unless writeOnly admits set methods.
      if (methodName.startsWith(GET_PREFIX)) {
        suffix = methodName.substring(GET_PREFIX_LENGTH);
      } else if (methodName.startsWith(IS_PREFIX)) {
        suffix = methodName.substring(IS_PREFIX_LENGTH);
      } else if (writeOnly && methodName.startsWith(SET_PREFIX)) {
        getter = false;
        suffix = methodName.substring(SET_PREFIX_LENGTH);
      } else {
        continue;
      }
      // Follows the JavaBeans rule: Count becomes count, but URL stays URL because its first two
      // letters are upper case.
      String name = Introspector.decapitalize(suffix);
      if (bannedNames.contains(name)) {
        continue;
      }
      Method readMethod;
      Method writeMethod;
      Class<?>[] argTypes = method.getParameterTypes();
      BeanProperty property;
      if (getter) {
        // A get or is method that takes parameters is not a getter.
        if (argTypes.length != 0) {
          continue;
        }
        readMethod = method;
        // we need a write method for a full read-write bean
        writeMethod = findMatchingMethod(beanMethodsByName, SET_PREFIX + suffix, readMethod);
        // A getter without a setter survives only when the filter annotation is DependsOn or
        // readOnly is set; otherwise only read-write properties come out.
        if ((writeMethod == null) && (annoClass != DependsOn.class) && !readOnly) {
          continue;
        }
        property = new BeanProperty(name, readMethod, writeMethod, suffix);
      } else {
        if (argTypes.length != 1) {
          continue;
        }
        writeMethod = method;
        // A setter-started property looks for a get counterpart first, then an is one, and is kept
        // even if both are missing.
        readMethod = findMatchingMethod(beanMethodsByName, GET_PREFIX + suffix, writeMethod);
        if (readMethod == null) {
          readMethod = findMatchingMethod(beanMethodsByName, IS_PREFIX + suffix, writeMethod);
        }
        property = new BeanProperty(name, readMethod, writeMethod, suffix);
      }
      // If we have more than one method with the given name on the bean,
      // require that both one getter and one setter exists
      if (beanMethodsByName.containsKey(methodName) && (beanMethodsByName.get(methodName).size() > 1) && ((property.getReadMethod() == null) || (property.getWriteMethod() == null))) {
        continue;
      }
      // The name is claimed only after every check passes, so a rejected method leaves it free for
      // a later candidate.
      bannedNames.add(name);
      result.add(property);
    }
    return result;
  }

  /**
   * Returns the first method under the given name that pairs with method by type, or null when the
   * name is absent or no overload fits.
   */
  private static Method findMatchingMethod(Map<String, List<Method>> beanMethodsByName, String name, Method method) {
    if (beanMethodsByName.containsKey(name)) {
      for (Method matchCandidate : beanMethodsByName.get(name)) {
        if (areCounterparts(matchCandidate, method)) {
          return matchCandidate;
        }
      }
    }
    return null;
  }

  /**
   * Accepts its arguments in either order: the roles are decided by whether the first one has a
   * get or is name. The getter must take no arguments and return exactly the setter's single
   * parameter type, and the setter must return void; int getCount() pairs with void setCount(int),
   * but not with setCount(long).
   */
  private static boolean areCounterparts(Method getterCandidate, Method setterCandidate) {    
    if (isGetterName(getterCandidate)) {
      return isGetterFor(getterCandidate, setterCandidate.getParameterTypes()) && isSetterFor(setterCandidate, getterCandidate.getReturnType());
    } else {
      return isGetterFor(setterCandidate, getterCandidate.getParameterTypes()) && isSetterFor(getterCandidate, setterCandidate.getReturnType());
    }
  }

  private static boolean isSetterFor(Method setterCandidate, Class<?> expectedReturnType) {
    Class<?>[] parameterTypes = setterCandidate.getParameterTypes();
    return setterCandidate.getReturnType().equals(void.class) && (parameterTypes.length == 1) && parameterTypes[0].equals(expectedReturnType);
  }

  private static boolean isGetterFor(Method getterCandidate, Class<?>[] expectedParameterTypes) {
    // Also false unless exactly one expected type is given, which rejects a partner that is not a
    // one-argument method.
    return ((expectedParameterTypes.length == 1) && getterCandidate.getReturnType().equals(expectedParameterTypes[0]) && (getterCandidate.getParameterTypes().length == 0));
  }

  private static boolean isGetterName(Method readMethod) {
    String name = readMethod.getName();
    return name.startsWith(GET_PREFIX) || name.startsWith(IS_PREFIX);
  }

  private static Map<String, List<Method>> indexByName(Set<Method> methods) {
    Map<String, List<Method>> result = new HashMap<String, List<Method>>();
    for (Method method : methods) {
      // Makes each method callable reflectively before storing it; the property helpers later
      // invoke these same Method objects.
      method.setAccessible(true);
      String name = method.getName();
      List<Method> namedMethods;
      // Overloads share one list, in the iteration order of the input set.
      if (result.containsKey(name)) {
        namedMethods = result.get(name);
      } else {
        namedMethods = new LinkedList<Method>();
        result.put(name, namedMethods);
      }
      namedMethods.add(method);
    }
    return result;
  }

  public final static Map<String, BeanProperty> getPropertiesByXmlName(Class<?> valueVoClass, boolean isBigEndian) {
    // With isBigEndian only XmlElement-annotated methods are considered; either way setters don't
    // start properties, so every property here has a read method.
    Set<BeanProperty> beanProperties = collectProperties(valueVoClass, isBigEndian ? XmlElement.class : null, false, false);
    Map<String, BeanProperty> result = new LinkedHashMap<String, BeanProperty>();
    for (BeanProperty property : beanProperties) {
      XmlElement xmlElementAnnotation = property.getReadMethod().getAnnotation(XmlElement.class);
      String xmlName = xmlNameOf(xmlElementAnnotation);
      // JAXB uses ##default for an unset name, so both that and an empty name fall back to the
      // bean property name; a repeated XML name overwrites the earlier entry.
      if (StringUtils.isEmpty(xmlName) || "##default".equals(xmlName)) {
        xmlName = property.getName();
      }
      result.put(xmlName, property);
    }
    return result;
  }

  public final static Map<String, Object> toMap(Object bean) {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    // Only read-write properties are read, as getProperties returns them.
    Set<BeanProperty> propertyDescriptors = BeanIntrospector.getProperties(bean.getClass());
    for (BeanProperty pd : propertyDescriptors) {
      Method writeMethod = pd.getReadMethod();
      String propName = pd.getName();
      try {
        // A failing getter is reported on standard error and its key left out, so the map can hold
        // fewer entries than there are properties.
        Object value = writeMethod.invoke(bean, EMPTY_ARGS);
        result.put(propName, value);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        System.err.println("Exception while retrieving: " + propName + ": " + e);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        System.err.println("Exception while retrieving: " + propName + ": " + e);
      } catch (InvocationTargetException e) {
        e.printStackTrace();
        System.err.println("Exception while retrieving: " + propName + ": " + e);
      }
    }
    return result;
  }

  public static String xmlNameOf(XmlElement xmlElement) {
    // Empty when no annotation is given, which getPropertiesByXmlName treats like an unset name.
    String xmlName = "";
    if (xmlElement != null) {
      xmlName = xmlElement.name();
    }
    return xmlName;
  }

  static {
    RESERVED_METHOD_NAMES.add("getClass");
    RESERVED_METHOD_NAMES.add("notify");
    RESERVED_METHOD_NAMES.add("equals");
    RESERVED_METHOD_NAMES.add("toString");
    RESERVED_METHOD_NAMES.add("notifyAll");
    RESERVED_METHOD_NAMES.add("hashCode");
    RESERVED_METHOD_NAMES.add("clone");
    RESERVED_METHOD_NAMES.add("wait");
    RESERVED_METHOD_NAMES.add("finalize");

    RESERVED_METHOD_NAMES.add("setMarkedToBeSaved");
    RESERVED_METHOD_NAMES.add("isMarkedToBeSaved");
  }

  public final static Set<Method> getPublicMethods(Class<?> beanClass, boolean filterByAnno) {
    try {
      // When filtering by annotation, explicit BeanInfo classes are ignored so that the class's
      // own methods and their annotations are seen.
      BeanInfo beanInfo = Introspector.getBeanInfo(beanClass, filterByAnno ? Introspector.IGNORE_ALL_BEANINFO : Introspector.USE_ALL_BEANINFO);
      MethodDescriptor[] methodDescriptors = beanInfo.getMethodDescriptors();
      if (methodDescriptors == null) {
        return Collections.emptySet();
      }
      Set<Method> result = new LinkedHashSet<Method>();
      for (MethodDescriptor methodDescriptor : methodDescriptors) {
        Method method = methodDescriptor.getMethod();
        if (!RESERVED_METHOD_NAMES.contains(method.getName())) {
          methodDescriptor.getMethod().setAccessible(true);
          result.add(method);
        }
      }
      return result;
    }
    catch (IntrospectionException e) {
      // An introspection failure counts as having no methods, which yields no properties
      // downstream.
      return Collections.emptySet();
    }
  }

  public final static <S, T extends S> void copyProperties(S source, T target, Set<String> skipThese) {
    // Properties come from the source's runtime class; each is read from source and written to
    // target through invokeMethod, so a failing call stops the copy with an
    // IllegalArgumentException after earlier properties were already written.
    Set<BeanProperty> propertyDescriptors = getProperties(source.getClass());
    for (BeanProperty property : propertyDescriptors) {
      String name = property.getName();
      if ((skipThese != null) && skipThese.contains(name)) {
        continue;
      }
      Method readMethod = property.getReadMethod();
      Method writeMethod = property.getWriteMethod();
      Object value = invokeMethod(source, readMethod, EMPTY_ARGS);
      if (writeMethod != null) {
        invokeMethod(target, writeMethod, new Object[] { value });
      }
    }
  }

  private static Object invokeMethod(Object source, Method method, Object[] args) {
    Object result;
    try {
      // Any exception from the call, including a getter's own exception wrapped in
      // InvocationTargetException, is rethrown as IllegalArgumentException carrying the original
      // as its cause.
      result = method.invoke(source, args);
    }
    catch (Exception e) {
      IllegalArgumentException newEx = new IllegalArgumentException("Unable to invoke '" + method.getName() + "' property value: " + e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
    return result;
  }

  public final static <T, U extends T> boolean isEqualBean(T bean1, U bean2, Set<String> excludes) {
    // The same reference, two nulls included, is equal; a single null is not.
    if (bean1 == bean2) {
      return true;
    }
    if (bean1 == null) {
      return false;
    }
    if (bean2 == null) {
      return false;
    }
    if (!DeepObjects.sameClass(bean1.getClass(), bean2.getClass())) {
      return false;
    }
    // Equal when no non-excluded property differs; a bean with no read-write properties is
    // therefore equal to any other bean that passes the class check.
    return diffProperties(bean1, bean2, excludes).isEmpty();
  }

  public final static <T, U extends T> Set<BeanProperty> diffProperties(T bean1, U bean2, Set<String> excludes) {
    Class<?> beanClass = bean1.getClass();
    // Beans that fail DeepObjects.sameClass make this throw instead of reporting a difference.
    if (!DeepObjects.sameClass(beanClass, bean2.getClass())) {
      throw new IllegalArgumentException("The bean objects are not of the same type (" + bean1.getClass().getName() + " vs. " + bean2.getClass().getName() + ")");
    }
    Set<BeanProperty> propsThatDiffer = new LinkedHashSet<BeanProperty>();
    for (BeanProperty property : getProperties(beanClass)) {
      String name = property.getName();
      if ((excludes != null) && excludes.contains(name)) {
        continue;
      }
      Method readMethod = property.getReadMethod();
      Object value1 = invokeMethod(bean1, readMethod, EMPTY_ARGS);
      Object value2 = invokeMethod(bean2, readMethod, EMPTY_ARGS);
      // Both values come from the same read method, and a property counts as differing when
      // DeepObjects.deepEquals rejects the pair.
      if (!DeepObjects.deepEquals(value1, value2)) {
        propsThatDiffer.add(property);
      }
    }
    return propsThatDiffer;
  }

  /**
   * Get all classes reachable from the specified class through array component types, type arguments, bounds and the
   * return types of its bean properties.
   *
   * @param beanClass
   *          the class to check for dependencies.
   * @return The Set of class dependencies.
   */
  public final static Set<Class<?>> getReferencedClasses(Class<?> beanClass) {
    // The root class is itself a key, because visitClass records every class it reaches, the first
    // one included.
    Map<Class<?>, TypeInfo> typeGraph = getTypeGraph(beanClass);
    return typeGraph.keySet();
  }

  /**
   * Keys appear in discovery order, and each value lists every path that reached that class.
   */
  public final static Map<Class<?>, TypeInfo> getTypeGraph(Type type) {
    TypePath rootPath = new TypePath();
    Set<Type> visited = new LinkedHashSet<Type>();
    Map<Class<?>, TypeInfo> result = new LinkedHashMap<Class<?>, TypeInfo>();
    visitType(type, rootPath, visited, result);
    return result;
  }

  private final static void visitType(Type type, TypePath path, Set<Type> visited, Map<Class<?>, TypeInfo> result) {
    // A Type already seen is not expanded again, which ends recursion on self-referencing types
    // such as a class whose getter returns its own type.
    if (visited.contains(type)) {
      return;
    }
    visited.add(type);
    if (type instanceof Class<?>) {
      visitClass(type, path, visited, result);
    }

    if (type instanceof GenericArrayType) {
      Type componentType = ((GenericArrayType) type).getGenericComponentType();
      // Each branch extends its own copy of the path, so sibling branches never share steps.
      TypePath currentPath = new TypePath(path);
      currentPath.addStep("<Generic Array Component Type>");
      visitType(componentType, currentPath, visited, result);
    }

    if (type instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) type;
      // The raw class is recorded without the visited check, so it can gather one more path when
      // it is also reached as a plain class.
      visitClass(parameterizedType.getRawType(), path, visited, result);
      int argIdx = 0;
      for (Type actualTypeArgument : parameterizedType.getActualTypeArguments()) {
        TypePath currentPath = new TypePath(path);
        currentPath.addStep("<Parameterized Type - type argument " + argIdx++ + ">");
        visitType(actualTypeArgument, currentPath, visited, result);
      }
    }
    if (type instanceof TypeVariable<?>) {
      int boundIdx = 0;
      TypeVariable<?> typeVariable = (TypeVariable<?>) type;
      // Bounds are followed so that a variable T extends Foo, or a wildcard such as ? extends Foo,
      // still reaches Foo.
      for (Type bound : typeVariable.getBounds()) {
        TypePath currentPath = new TypePath(path);
        currentPath.addStep("<Type Variable - bound " + boundIdx++ + ">");
        visitType(bound, currentPath, visited, result);
      }
    }

    if (type instanceof WildcardType) {
      WildcardType wildcardType = (WildcardType) type;

      int lbIdx = 0;
      for (Type bound : wildcardType.getLowerBounds()) {
        TypePath currentPath = new TypePath(path);
        currentPath.addStep("<Wildcard Type - lower bound " + lbIdx++ + ">");
        visitType(bound, currentPath, visited, result);
      }
      int ubIdx = 0;
      for (Type bound : wildcardType.getUpperBounds()) {
        TypePath currentPath = new TypePath(path);
        currentPath.addStep("<Wildcard Type - upper bound " + ubIdx++ + ">");
        visitType(bound, currentPath, visited, result);
      }
    }
  }

  private final static void visitClass(Type type, TypePath path, Set<Type> visited, Map<Class<?>, TypeInfo> result) {
    Class<?> clientKeyClassInfo = (Class<?>) type;
    TypeInfo classInfo;
    // A class already in the map keeps its entry and just gains another path.
    if (result.containsKey(clientKeyClassInfo)) {
      classInfo = result.get(clientKeyClassInfo);
    } else {
      classInfo = new TypeInfo();
      result.put(clientKeyClassInfo, classInfo);
    }

    classInfo.addPath(path);

    if (clientKeyClassInfo.isArray()) {
      Class<?> componentType = clientKeyClassInfo.getComponentType();
      TypePath currentPath = new TypePath(path);
      currentPath.addStep("<Array Component Type>");
      visitType(componentType, currentPath, visited, result);
    }

    // For classes that RestApiHelper.isExcludedType accepts, only XmlElement-annotated properties
    // are followed; other classes use all read-write properties.
    for (BeanProperty property : collectProperties(clientKeyClassInfo, RestApiHelper.isExcludedType(clientKeyClassInfo) ? XmlElement.class : null, false, false)) {
      Method readMethod = property.getReadMethod();
      Type propertyReturnType = readMethod.getGenericReturnType();
      TypePath currentPath = new TypePath(path);
      // The step is the getter's generic signature, so a class C reached through public List<C>
      // getItems() on A gets that signature followed by the type argument 0 step.
      currentPath.addStep(readMethod.toGenericString());
      visitType(propertyReturnType, currentPath, visited, result);
    }
  }

  /**
   * Ordered step labels from the root type to a reached type; toString prints them as a list.
   */
  public final static class TypePath {
    private final List<String> steps = new ArrayList<String>();

    public TypePath() {
    }

    /**
     * Copy constructor used before each addStep, so a parent path is never changed by its
     * children.
     */
    public TypePath(TypePath path) {
      steps.addAll(path.steps);
    }

    public final void addStep(String step) {
      steps.add(step);
    }

    @Override
    public final String toString() {
      return steps.toString();
    }
  }

  /**
   * All paths that reached one class, in the order they were found.
   */
  public final static class TypeInfo {
    private final List<TypePath> paths = new ArrayList<TypePath>();

    public final void addPath(TypePath path) {
      paths.add(path);
    }

    @Override
    public final String toString() {
      return paths.toString();
    }
  }
}
