/*
 * Turns classpath classes that carry a class-level @Path into Jersey resources, one for each
 * declared method marked @ApiOperation. handle reads each method's HTTP verb and media types
 * through getHttpMethod and getMediaTypes, then passes them to registerMethod. registerMethod
 * fills two maps owned by the caller. One maps the operation's response class, keyed by full path
 * and built method. The other maps each built Resource to a newly created handler instance. Errors
 * passed to handleException are rethrown as IllegalStateException.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.util.ClasspathRoot;
import com.ralreza.util.ResultHandler;
import com.ralreza.util.StringUtils;
import com.wordnik.swagger.annotations.ApiOperation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;

public class ApiDeclarationScanner implements ResultHandler<Object> {

    private final Map<Resource, AdminResource> handlers;
    private final Map<ResourceMethodKey, Class<?>> responseTypes;

    public ApiDeclarationScanner(
            final Map<Resource, AdminResource> handlers, final Map<ResourceMethodKey,
            Class<?>> responseTypes) {
        this.handlers = handlers;
        this.responseTypes = responseTypes;
    }

    @Override
    public void handle(ClasspathRoot root, Class<?> type) {
        Path pathAnnotation = type.getAnnotation(Path.class);
        if (pathAnnotation != null) {
            String basePath = pathAnnotation.value();

            // getDeclaredMethods returns this class's own methods, private ones included, but not
            // inherited ones, so operations declared only in a superclass are not registered.
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(ApiOperation.class)) {
                    // getHttpMethod throws IllegalArgumentException when an @ApiOperation method
                    // lacks GET, POST, PUT or DELETE, which ends the loop for the rest of this
                    // class's methods.
                    registerMethod(type, basePath, method, getHttpMethod(method), getMediaTypes(Produces.class, method),
                            getMediaTypes(Consumes.class, method));
                }
            }
        }
    }

    /**
     * Returns the value array only when type is Produces or Consumes and that annotation is
     * present, otherwise null; registerMethod reads null as leave the media types unset.
     */
    public static String[] getMediaTypes(Class<? extends Annotation> type, Method method) {
        Annotation annotation = method.getAnnotation(type);
        if (annotation != null) {
            if (annotation instanceof Produces) {
                return ((Produces) annotation).value();
            } else if (annotation instanceof Consumes) {
                return ((Consumes) annotation).value();
            }
        }
        return null;
    }

    public static String getHttpMethod(Method method) {

        String httpMethod;

        // The checks run in the order GET, POST, PUT, DELETE, so a method with several verb
        // annotations gets the first match; verbs such as HEAD or OPTIONS reach the exception.
        if (method.isAnnotationPresent(GET.class)) {
            httpMethod = "GET";

        } else if (method.isAnnotationPresent(POST.class)) {
            httpMethod = "POST";

        } else if (method.isAnnotationPresent(PUT.class)) {
            httpMethod = "PUT";

        } else if (method.isAnnotationPresent(DELETE.class)) {
            httpMethod = "DELETE";

        } else {
            throw new IllegalArgumentException("No httpMethod annotation was added to method: " + method.getName());
        }

        return httpMethod;
    }

    public final void registerMethod(Class<?> type, String basePath, Method method, String httpMethod,
                                     String[] produces, String[] consumes) {
        String fullPath;
        Path pathAnnotation = method.getAnnotation(Path.class);
        // The two paths are joined without adding a separator; for example, base "/users" plus
        // method "/{id}" gives "/users/{id}". An empty method path keeps only the base path.
        if ((pathAnnotation != null) && !StringUtils.isEmpty(pathAnnotation.value())) {
            String methodPath = pathAnnotation.value();
            fullPath = basePath + methodPath;
        } else {
            fullPath = basePath;
        }

        // Each operation gets a Resource of its own, so a class with three operations yields three
        // keys in handlers, each with its own handler instance.
        Resource.Builder rb = Resource.builder(fullPath);
        rb.name(type.getSimpleName());

        ResourceMethod.Builder methodBuilder = rb.addMethod(httpMethod);

        if (produces != null) {
            methodBuilder.produces(produces);
        }

        if (consumes != null) {
            methodBuilder.consumes(consumes);
        }

        ApiOperation apiOperation = method.getAnnotation(ApiOperation.class);

        methodBuilder.handledBy(type, method);
        ResourceMethod rmethod = methodBuilder.build();
        // track the produced type class for future reference
        ResourceMethodKey rmk = new ResourceMethodKey(fullPath, rmethod);
        // This key is built from fullPath and the built method; ApiResourceConfig.getResponseType
        // rebuilds it from the method's parent path, so a lookup matches only when the two paths
        // agree.
        responseTypes.put(rmk, apiOperation.response());

        Resource resource = rb.build();

        try {
            // newInstance needs an accessible no-argument constructor; when it fails, the stack
            // trace is printed and the Resource stays out of handlers, although its response type
            // has already been stored.
            AdminResource handler = (AdminResource) type.newInstance();
            handlers.put(resource, handler);

        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleException(Exception e, ClasspathRoot root, String t) {
        // t goes in front of the cause's message, so the IllegalStateException names the item that
        // failed and keeps the original exception as its cause.
        throw new IllegalStateException(t + ": " + e.getMessage(), e);
    }
}
