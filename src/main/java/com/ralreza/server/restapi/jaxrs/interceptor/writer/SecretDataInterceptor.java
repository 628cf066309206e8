/*
 * Masks secret values before an entity is serialized. aroundWriteTo walks the entity's XmlElement
 * bean properties; for each one whose getter or setter carries SecretData, it calls the setter
 * with a fixed mask string, and only then lets writing proceed. The entity object itself is
 * changed, not a copy. collectPropertyAnnotations and methodAnnotations gather the getter and
 * setter annotations that the check reads.
 */
package com.ralreza.server.restapi.jaxrs.interceptor.writer;

import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import com.ralreza.util.AnnotationUtils;
import com.ralreza.util.BeanIntrospector;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;
import javax.xml.bind.annotation.XmlElement;

/**
 * Writer interceptor to avoid returning secret data present within a model class.
 */
public class SecretDataInterceptor implements WriterInterceptor
{
    @Override
    public final void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException
    {
        final Object entity = context.getEntity();
        final Set<BeanIntrospector.BeanProperty> elementProperties =
            BeanIntrospector.collectProperties(entity.getClass(), XmlElement.class, false, false);
        for (BeanIntrospector.BeanProperty property : elementProperties)
        {
            if (hasSecretAnnotation(property))
            {
                Method writeMethod = property.getWriteMethod();
                if (writeMethod == null)
                {
                    // A secret property without a setter cannot be masked, so writing stops here
                    // instead of sending the real value.
                    throw new IllegalStateException("No write method provided for secret data property");
                }
                try
                {
                    // The mask is passed as a String, so the setter must take a String; any other
                    // parameter type raises IllegalArgumentException, which is wrapped below.
                    writeMethod.invoke(entity, "********");
                }
                catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                {
                    throw new WebApplicationException(e);
                }
            }
        }
        // This runs only after every secret property is masked, so later writers see only the
        // masked values.
        context.proceed();
    }

    private static final boolean hasSecretAnnotation(BeanIntrospector.BeanProperty property)
    {
        Set<Annotation> annotations = collectPropertyAnnotations(property);
        return AnnotationUtils.annotationTypesOf(annotations).contains(SecretData.class);
    }

    public static final Set<Annotation> collectPropertyAnnotations(BeanIntrospector.BeanProperty property)
    {
        // Insertion order puts getter annotations before setter ones; a missing getter or setter
        // simply adds nothing.
        Set<Annotation> result = new LinkedHashSet<>();
        result.addAll(methodAnnotations(property.getReadMethod()));
        result.addAll(methodAnnotations(property.getWriteMethod()));
        return result;
    }

    public static final Set<Annotation> methodAnnotations(Method elementMethod)
    {
        return elementMethod == null ? Collections.<Annotation>emptySet() :
            new LinkedHashSet<>(Arrays.asList(elementMethod.getAnnotations()));
    }

}
