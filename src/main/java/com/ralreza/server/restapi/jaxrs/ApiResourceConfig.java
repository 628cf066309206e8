/*
 * Builds the Jersey application. It registers a fixed set of resources, filters, exception
 * mappers, entity readers and writers, and features, then sets Jersey and JAXB properties. Two
 * classpath scans follow and share one pair of insertion-ordered maps: Resource to AdminResource
 * handler, and method key to response class. The scanned Resources are registered next. Swagger
 * documentation is then built from the maps and from the resources registered so far, so the order
 * of these steps matters. The maps stay in place for later lookups through getHandler and
 * getResponseType.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.server.restapi.jaxrs.filter.MenuAccessFilter;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.reader.ManagedObjectBodyReader;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.server.restapi.jaxrs.resource.RootResource;
import com.ralreza.server.restapi.jaxrs.support.binding.ApiResourceBinder;
import com.ralreza.server.restapi.jaxrs.interceptor.writer.SecretDataInterceptor;
import com.ralreza.server.restapi.jaxrs.writer.JsonEntityWriter;
import com.ralreza.util.AnnotationUtils;
import com.ralreza.util.ClassScanner;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.BeanValidationSupport;
import com.wordnik.swagger.jersey.listing.JerseyApiDeclarationProvider;
import com.wordnik.swagger.jersey.listing.JerseyResourceListingProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.moxy.json.MoxyJsonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.validation.ValidationFeature;

public class ApiResourceConfig extends ResourceConfig
{
    /**
     * The test is a substring match on slash-separated paths, so it matches path-style class names
     * and not dotted names.
     */
    public static final Predicate<String> APP_CLASS_FILTER =
        s -> (s.contains("com/ralreza/server/") || s.contains("com/ralreza/auth/"));

    /**
     * Accepts AdminResource and all of its subtypes, which is what lets ApiDeclarationScanner
     * safely cast new instances to AdminResource.
     */
    public static final Predicate<Class<?>> RESOURCE_TYPE_FILTER = AdminResource.class::isAssignableFrom;

    private final Map<Resource, AdminResource>  resourceHandlers;
    private final Map<ResourceMethodKey, Class<?>> responseTypes;
    private final SwaggerApiDocsBuilder listing;

    public ApiResourceConfig(final String basePath, final String apiVersion, final boolean disableMetaInfServiceLookup)
    {
        BeanValidationSupport.setLogLevel(Level.OFF);

        register(RootResource.class);
        register(MenuAccessFilter.class);
        register(MultiPartFeature.class);
        register(ThrowableMapper.class);
        register(ConstraintViolationExceptionMapper.class);
        register(ManagedObjectBodyReader.class);
        register(JsonEntityWriter.class);
        register(JerseyApiDeclarationProvider.class);
        register(JerseyResourceListingProvider.class);
        register(MoxyJsonFeature.class);
        register(ValidationFeature.class);
        register(RequestLoggingFilter.class);
        register(new ApiResourceBinder(this));
        register(SecretDataInterceptor.class);
        property("jersey.config.disableMetainfServicesLookup", !disableMetaInfServiceLookup);
        property("jersey.config.disableAutoDiscovery", true);
        property("jersey.config.server.provider.scanning.recursive", true);
        property("jersey.config.server.wadl.disableWadl", true);
        property("jersey.config.beanValidation.disable.server", false);
        property("jersey.config.beanValidation.disable.validateOnExecutableCheck.server", false);
        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", false);
        property("jersey.config.xml.formatOutput", true);
        property("jaxb.formatted.output", true);



        // LinkedHashMap keeps discovery order, so the scanned resources are registered in the
        // order the scans found them.
        this.resourceHandlers = new LinkedHashMap<Resource, AdminResource>();
        this.responseTypes    = new LinkedHashMap<ResourceMethodKey, Class<?>>();

        // Policy-annotated managed objects are scanned first and resource classes second; both
        // scans write into the same two maps, so a later put with an equal key replaces an earlier
        // one.
        scanAnnotatedResources(resourceHandlers, responseTypes);
        scanResourceHandlers(resourceHandlers, responseTypes);

        // Only the keys are registered; the handler instances stay in resourceHandlers for
        // getHandler.
        registerResources(resourceHandlers.keySet());

        // precompute the API documentation
        this.listing = new SwaggerApiDocsBuilder(resourceHandlers, responseTypes);

        // getResources() returns only the programmatic resources registered up to this point,
        // which includes the scanned ones, so the documentation resources built here are not part
        // of their own input.
        Resource[] docsResources = listing.createApiDocs(apiVersion, basePath, getResources());
        registerResources(docsResources);

        // The Swagger UI resources come last and take their title from the logging resource
        // bundle.
        registerResources(SwaggerApiDocsBuilder.createSwaggerUiResources(basePath, ResourceBundleWrapper.LOGGING.getString("REST_API_TITLE")));
    }

    public final AdminResource getHandler(Resource resource)
    {
        return resourceHandlers.get(resource);
    }

    /**
     * Rebuilds the key from the parent resource's path and the method, which mirrors how the
     * scanners stored it; a method with no stored entry yields null.
     */
    public final Class<?> getResponseType(ResourceMethod method)
    {
        String path = method.getParent().getPath();

        ResourceMethodKey rmk = new ResourceMethodKey(path, method);

        return responseTypes.get(rmk);
    }

    /**
     * Scan the managed object classes of the application annotated with @PolicyAccess
     */
    public static final void scanAnnotatedResources(final Map<Resource, AdminResource> resourceHandlers, final Map<ResourceMethodKey, Class<?>> responseTypes)
    {
        ClassScanner.scan(new PolicyResourceRegistrar(resourceHandlers, responseTypes), APP_CLASS_FILTER,
                           ClassScanner.managedObjectTypes.and(AnnotationUtils.hasAnnotation(PolicyAccess.class)));
    }

    /**
     * Scan the JAX-RS resources from the resource package
     */
    public static final void scanResourceHandlers(final Map<Resource, AdminResource> resourceHandlers, final Map<ResourceMethodKey, Class<?>> responseTypes)
    {
        // Only classes whose path contains restapi/jaxrs/resource/ and that are AdminResource
        // types reach ApiDeclarationScanner.
        ClassScanner.scan(new ApiDeclarationScanner(resourceHandlers, responseTypes),
                            s -> s.contains("restapi/jaxrs/resource/"),
                            RESOURCE_TYPE_FILTER);
    }

    public SwaggerApiDocsBuilder getListing()
    {
        return listing;
    }

}
