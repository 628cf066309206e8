/*
 * Runs a Bean Validation check on a whole object, driven by annotations on its public getters,
 * which are visited in case-insensitive name order. For a DependsOn getter, each referenced name
 * is looked up as an existing managed object, and the value is checked against the controlling
 * boolean getter if one is named. For an EnumValuesReference getter, the values are checked
 * against a constant String array. Getters marked Required, UrlPath or Port go to the matching
 * parameter validator. Each failure is reported to the context under the property's XML name and
 * the walk continues; if any check fails, display names are filled in from references before false
 * is returned.
 */
package com.ralreza.util.validation.validators;

import com.ralreza.annotation.DependsOn;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.management.ManagerRegistry;
import com.ralreza.server.process.NodeStore;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.model.annotation.EnumValuesReference;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.CheckDependenciesExist;
import com.ralreza.util.validation.constraints.Port;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.util.validation.constraints.UrlPath;
import com.ralreza.util.xml.bind.DisplayNameAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Has no instance fields, and initialize ignores the annotation, so one instance can serve any
 * object.
 */
public final class CheckDependenciesExistValidator implements
        ConstraintValidator<CheckDependenciesExist, Object> {

    /**
     * This message template is reported when a reference is blank while its dependency is active;
     * the braces mark a resource key for message interpolation.
     */
    public static final String BLANK_MESSAGE = "{VALIDATION_CONSTRAINT_CHECK_DEPENDENCIES_EXIST_BLANK}";


    @Override
    public final void initialize(CheckDependenciesExist constraintAnnotation) {
    }

    @Override
    public final boolean isValid(final Object basicObject, ConstraintValidatorContext context)
    {
        // The object must be non-null, because its runtime class drives every reflective lookup
        // below.
        Class basicObjectClass = basicObject.getClass();
        boolean isValid = true;
        List<Method> methods = Arrays.asList(basicObjectClass.getMethods());
        // getMethods returns methods in no defined order, so sorting fixes the visiting order and
        // the order in which violations are reported.
        Collections.sort(methods, (m1, m2) -> (m1.getName().compareToIgnoreCase(m2.getName())));
        // These maps hold element-style and attribute-style properties keyed by XML name;
        // getParameterName uses them to name a getter in reports.
        Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName = BeanIntrospector.getPropertiesByXmlName(
                basicObjectClass, true);
        Map<String, BeanIntrospector.BeanProperty> attributesByXmlName = BeanIntrospector.getPropertiesByXmlName(
                basicObjectClass, false);

        // Raw assignment from the object's class; objectType is used only as the descriptor type
        // in violation messages.
        Class<? extends ManagedObject> objectType = basicObjectClass;
        for(Method method : methods) {
            if(method.isAnnotationPresent(DependsOn.class)) {
                DependsOn annotation = method.getAnnotation(DependsOn.class);
                // Both checks run before their results are combined, so each can report its own
                // violation.
                boolean typeIsValid = checkTypeDependency(basicObject, context, propertiesByXmlName,
                        attributesByXmlName, method, annotation);
                boolean methodIsValid = checkMethodDependency(basicObject, context, propertiesByXmlName,
                        attributesByXmlName, objectType, method, annotation);
                if(!typeIsValid || ! methodIsValid) {
                    isValid = false;
                }
            }
            //ALLOWED VALUES
            if(method.isAnnotationPresent(EnumValuesReference.class)){
                // This check runs even after an earlier failure so that its violations are still
                // reported; its result can only change isValid from true to false.
                boolean allowedValuesIsValid = checkAllowedValues(context, method, basicObject, propertiesByXmlName,
                        attributesByXmlName, objectType);
                if(isValid) {
                    isValid = allowedValuesIsValid;
                } //else keep it false
            }
            //REQUIRED
            if(method.isAnnotationPresent(Required.class) || method.isAnnotationPresent(UrlPath.class) ||
                    method.isAnnotationPresent(Port.class)) {
                boolean valid = true;
                // The default name comes from the XML maps, and a Required annotation may override
                // it below.
                String paramName = getParameterName(method, propertiesByXmlName, attributesByXmlName);
                ParameterValidator validator = null;
                Object value = null;
                String requiredMethodName = null;
                // If the getter cannot be invoked, value stays null and is validated as absent.
                try {
                    value = method.invoke(basicObject);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                if(method.isAnnotationPresent(Required.class)){
                    Required required = method.getAnnotation(Required.class);
                    // A non-empty propertyName on the annotation replaces the XML name.
                    paramName = ! StringUtils.isEmpty(required.propertyName()) ? required.propertyName() : paramName;
                    requiredMethodName = required.isRequiredMethod();
                    // With no isRequiredMethod the value is always required; otherwise the named
                    // boolean getter decides, and a getter returning false makes the property
                    // optional.
                    boolean isRequired = StringUtils.isBlank(requiredMethodName) ? true :
                            ManagedObjectUtil.invokeBooleanGetter(requiredMethodName, basicObject);
                    validator = new RequiredValidator(isRequired);
                } else if(method.isAnnotationPresent(UrlPath.class)){
                    validator = new UrlPathValidator();
                } else if(method.isAnnotationPresent(Port.class)) {
                    Port port = method.getAnnotation(Port.class);
                    // The port validator is chosen by the value's runtime type; a null value or
                    // any other type leaves validator null, so the property passes.
                    if(value instanceof CharSequence) {
                        validator = new StringPortValidator();
                    } else if(value instanceof Number) {
                        validator = new NumberPortValidator();
                    }
                    if(validator!= null) {
                        ((ConstraintValidator) validator).initialize(port);
                    }
                }
                // The branches above use at most one validator: Required takes precedence over
                // UrlPath, and UrlPath over Port.
                if(validator!= null) {
                    valid = validator.validate(value, context, null, paramName, false);
                }
                if(!valid){
                    isValid = false;
                }
            }
        }
        // Display names are filled in from references only when something failed.
        if(!isValid) RestApiHelper.fillDisplayNameFromReference(basicObject);
        return isValid;
    }

    /**
     * Checks the property against the boolean getter named in the annotation, and is skipped when
     * no name is given or the dependency is not enforced.
     */
    private boolean checkMethodDependency(final Object basicObject, ConstraintValidatorContext context,
                                          Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                          Map<String, BeanIntrospector.BeanProperty> attributesByXmlName,
                                          final Class<? extends ManagedObject> objectType, Method method,
                                          final DependsOn annotation) {
        String methodName = annotation.methodName();
        boolean methodDependenciesAreValid = true;
        if(!StringUtils.isEmpty(methodName) && annotation.isEnforced() )
        {
            methodDependenciesAreValid = checkDependentValue(basicObject, context,
                    propertiesByXmlName, attributesByXmlName, method, objectType, methodName);
        }
        //else vacuously true... unenforced or not a dependency method
        return methodDependenciesAreValid;
    }


    /**
     * Checks that each name produced by the getter refers to an existing managed object of the
     * annotation's type.
     */
    private boolean checkTypeDependency(final Object basicObject, ConstraintValidatorContext context,
                                        Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                        Map<String, BeanIntrospector.BeanProperty> attributesByXmlName, Method method,
                                        final DependsOn annotation) {
        //1 DEPENDENCY EXISTS
        boolean valid = true;
        // Skipped when the annotation keeps the default ManagedObject type, since nothing is
        // referenced.
        if (!annotation.type().equals(ManagedObject.class))
        {
            String[] references;
            try {
                Object value = method.invoke(basicObject);
                // A type adapter on the getter is applied before references are read, except a
                // DisplayNameAdapter, whose value is used as returned.
                if (method.isAnnotationPresent(XmlJavaTypeAdapter.class)) {
                    XmlAdapter adapter = method.getAnnotation(XmlJavaTypeAdapter.class).value()
                            .newInstance();
                    if (!(adapter instanceof DisplayNameAdapter)) {
                        value = adapter.marshal(value);
                    }
                }
                if (value == null) {
                    // A null value becomes one null reference, so the blank check below still runs
                    // and can report an active dependency.
                    references = new String[] { null };
                } else if (value instanceof String[]) {
                    references = (String[]) value;
                } else if (value instanceof List) {
                    // List elements and map values must be Strings; anything else makes toArray
                    // throw, and the catch below rethrows it.
                    references = (String[]) (((List) value).toArray(new String[0]));
                } else if (value instanceof Map) {
                    references = (String[]) (((Map) value).values().toArray(
                        new String[0]));
                } else {
                    final String text = value.toString();
                    if(text!= null && annotation.isSplit()) {
                        // The pieces of a split value are not trimmed, unlike the single value
                        // below, and the split regex comes from the annotation.
                        references = text.split(annotation.getSplitRegex());
                    } else if(text != null) {
                        references = new String[]{text.trim()};
                    } else {
                        references = new String[0];
                    }
                }
            }
            catch (final Exception e) {
                // Any reflective, adapter or conversion failure ends validation with
                // IllegalStateException instead of a reported violation.
                throw new IllegalStateException(e.getMessage(),e);
            }
            /**We iterate over all the parameters specified for the object that we are validating
             * and check for their validity */
            for (final String p : references) {
                //Allowing AclPolicy to be an empty string!
                if (annotation.type() == AclPolicy.class
                    && StringUtils.isEmpty(p)) {
                    /* we make an exception for permission types */
                } else  if(!checkDependencyValue(basicObject, context, method, annotation, p,
                        propertiesByXmlName, attributesByXmlName)) {
                    // The loop does not stop at the first failure, so each bad reference gets its
                    // own report.
                    valid = false;
                }
            }
        }
        //else vacuously true... type there exists no dependency
        return valid;
    }

    /**
     * Reports a value that is set although the method it depends on returns {@code false}.
     */
    private boolean checkDependentValue(final Object basicObject, ConstraintValidatorContext context,
                                        Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                        Map<String, BeanIntrospector.BeanProperty> attributesByXmlName, Method method,
                                        final Class<? extends ManagedObject> objectType, String methodName)
    {
        boolean isValid = true;
        Method dependencyMethod;
        Object value;
        try {
            // The dependency getter is resolved only so it can be named in the message; a missing
            // method or a failing getter raises IllegalStateException.
            dependencyMethod = basicObject.getClass().getMethod(methodName);
            value = method.invoke(basicObject);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(),e);
        }
        // Invalid only when the controlling getter returns false while the property is set,
        // meaning a non-empty String or Boolean true. For example, a false controlling getter with
        // the value "abc" fails, "" or false passes, and a true controlling getter passes any
        // value.
        if(!StringUtils.isEmpty(methodName) && !ManagedObjectUtil.invokeBooleanGetter(methodName, basicObject)
                && ( (value instanceof String && !StringUtils.isEmpty((String) value)) || //if the user put an invalid value
           (value instanceof Boolean && ((Boolean) value).booleanValue()))) {
            isValid = false;
            // The object's toString serves as the instance name in the reported descriptor.
            final String instanceName = basicObject.toString();
            final ManagedObjectDescriptor<?> mor = ManagedObjectDescriptor.create(objectType, instanceName);
            String propertyName = getParameterName(method, propertiesByXmlName, attributesByXmlName);
            ValidationReporter.addExpressionVariable(instanceName,
                ManagedObjectUtil.describeDescriptorAs(mor, propertyName), context);
            // The message names the controlling property first and this property second, and it is
            // reported against this property.
            ValidationReporter.report(ResourceBundleWrapper.LOGGING.getString(
                "REST_API_INVALID_PARAMETER_REQUEST", new Object[] {
                    getParameterName(dependencyMethod, propertiesByXmlName, attributesByXmlName),
                    propertyName }), propertyName, context);
        }
        return isValid;
    }

    private boolean checkAllowedValues(ConstraintValidatorContext context, Method method,
                                        Object basicObject,
                                        Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                        Map<String, BeanIntrospector.BeanProperty> attributesByXmlName,
                                        final Class<? extends ManagedObject> objectType) {
        boolean isValid = true;
        EnumValuesReference annotation = method.getAnnotation(EnumValuesReference.class);
        Field field;
        String[] values = null;
        Set<String> enumValues = null;
        try {
            // The allowed values come from a String array constant on the annotation's type, named
            // by the annotation and read with access checks lifted.
            field = annotation.type().getDeclaredField(annotation.constant());
            field.setAccessible(true);
            String[] allowedValues = (String[]) field.get(field.get(null));
            enumValues = new HashSet<String>(Arrays.asList(allowedValues));
            Object value = method.invoke(basicObject);
            // Only a string array or a non-blank string is checked. Any other value, a blank
            // string, or a failure above leaves values null, and the check passes.
            if(value instanceof String[]) {
                values = (String[]) value;
            } else if(value instanceof String && !StringUtils.isBlank((String)value)) {
                values = new String[] {(String)value};
            }
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            // Reflective failures are printed and leave values null, so the check passes.
            e.printStackTrace();
        }
        if(values!= null) {
            // Each value outside the allowed set gets its own report, with a descriptor built for
            // that value.
            for(String p : values) {
                // enumValues is set before values, so values is never non-null while enumValues is
                // null.
                if(!enumValues.contains(p)) {
                    // The expression variable name links the described value to the "${...}"
                    // placeholder in the message below.
                    String receiverChainMethod = method.getName() + "_displayName";
                    final ManagedObjectDescriptor<?> mor = ManagedObjectDescriptor.create(objectType, p);
                    String parameterName = getParameterName(method, propertiesByXmlName, attributesByXmlName);
                    ValidationReporter.addExpressionVariable(receiverChainMethod,
                            ManagedObjectUtil.describeDescriptorAs(mor, parameterName), context);
                    ValidationReporter.report("${" + receiverChainMethod + "} {VALIDATION_CONSTRAINT_CHECK_DEPENDENCIES_EXIST}",
                            parameterName, context);
                    isValid = false;
                }
            }
        }
        return isValid;
    }


    /**
     * <p>
     * Checks that a single referenced value names an existing object.
     * </p>
     *
     * @param basicObject
     *            the object being validated
     * @param annotation
     *            An annotation containing the type of the target object.
     * @param reference
     *            the parameter that needs to be checked if it is an existing
     *            reference to an object.
     */
    private final boolean checkDependencyValue(Object basicObject, ConstraintValidatorContext context,
                                               Method method, final DependsOn annotation, String reference,
                                               Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                               Map<String, BeanIntrospector.BeanProperty> attributesByXmlName)
    {
        boolean isValid = true;
        // Display names are filled in before any lookup or report, whatever the outcome.
        RestApiHelper.fillDisplayNameFromReference(basicObject);
        if (StringUtils.isBlank(reference)) {
            // A blank reference fails only while the dependency is active, as judged from the
            // annotation and the object.
            if(ManagedObjectUtil.isDependencyActive(annotation, basicObject)) {
                isValid = false;
                ValidationReporter.report(BLANK_MESSAGE,
                        getParameterName(method, propertiesByXmlName, attributesByXmlName), context);
            }//else vacuously true... dependency is inactive
            return isValid;
        } else {
            final Class<? extends ManagedObject> type = ManagedObjectUtil.resolveDependencyType(basicObject, annotation);
            // When no type can be resolved, validation stops with IllegalStateException instead of
            // reporting a violation.
            if(type == null) {
                throw new IllegalStateException("Type or methodDependency required with Dependency Annotation");
            }
            ManagedObject mo = null;
            try {
                mo = findManagedObject(reference, type);
            } catch (Exception e) {
                // A lookup error is logged as a warning and mo stays null, so the reference is
                // reported as missing.
                LogUtils.currentSink().warning(
                        "EXIST_VALIDATOR_ERROR", new String[] { reference, type.getSimpleName() }, e);
            }
            return checkObjectExists(context, method, reference, propertiesByXmlName, attributesByXmlName,
                    type, mo);
        }
    }

    /**
     * Reports a missing object under the property's XML name; a found object passes without a
     * report.
     */
    private boolean checkObjectExists(ConstraintValidatorContext context, Method method, String reference,
                                      Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                      Map<String, BeanIntrospector.BeanProperty> attributesByXmlName,
                                      final Class<? extends ManagedObject> type, ManagedObject mo) {
        boolean isValid;
        if (mo == null) {
            isValid = false;
            //If the ManagedObject doesn't exists return false.
            String methodName = method.getName() + "_displayName";
            // The descriptor built from the type and the reference is described into the
            // "_displayName" variable, which the placeholder in the message reads.
            final ManagedObjectDescriptor<?> mor = ManagedObjectDescriptor.create(type, reference);
            ValidationReporter.addExpressionVariable(methodName, ManagedObjectUtil.describeDescriptor(mor), context);
            String parameterName = getParameterName(method, propertiesByXmlName, attributesByXmlName);
            ValidationReporter.report("${" + methodName + "} {VALIDATION_CONSTRAINT_CHECK_DEPENDENCIES_EXIST}",
                    parameterName, context);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Public and static, so it needs no validator instance. Project node types are looked up in
     * the node store, and every other type through the manager the registry returns for it.
     */
    public static ManagedObject findManagedObject(String instanceName,
        Class<? extends ManagedObject> type)
    {
        final ManagedObject mo;
        if(FSProjectNode.class.isAssignableFrom(type)) {
            final Class<? extends FSProjectNode> projectNodeType =
                (Class<? extends FSProjectNode>)type;
            mo = NodeStore.findProjectNode(instanceName, projectNodeType);
        } else {
            mo = ManagerRegistry.getInstance().getManager(type).getManagedObject(instanceName);
        }
        return mo;
    }

    /**
     * Returns the XML name of the property whose read method is this getter, or null when none
     * matches.
     */
    private String getParameterName(Method method,
                                    Map<String, BeanIntrospector.BeanProperty> propertiesByXmlName,
                                    Map<String, BeanIntrospector.BeanProperty> attributesByXmlName) {
        String paramName = null;
        // A getter with both XmlElement and ApiModelProperty is looked up among element
        // properties; any other getter is looked up among attributes.
        if(method.isAnnotationPresent(XmlElement.class) && method.isAnnotationPresent(ApiModelProperty.class)) {
            //propertiesByXmlName
            for(Map.Entry<String, BeanIntrospector.BeanProperty> property: propertiesByXmlName.entrySet()) {
                if(property.getValue().getReadMethod().equals(method)) {
                    paramName = property.getKey();
                    break;
                }
            }
        } else {
            //attributesByXmlName
            for(Map.Entry<String, BeanIntrospector.BeanProperty> property: attributesByXmlName.entrySet()) {
                if(property.getValue().getReadMethod().equals(method)) {
                    paramName = property.getKey();
                    break;
                }
            }
        }
        return paramName;
    }

}
