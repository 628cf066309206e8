/*
 * Turns a set of Jersey Resource objects into Swagger 1.2 documents, using a map of documentation
 * per resource and a map from each resource method to its model class, and serves those documents
 * as extra Jersey resources. createApiDocs groups the documented resources by a derived path and
 * builds one ApiListing per group. Each resource method becomes an Operation with parameters, and
 * any models it references are collected recursively. The listings are then sorted, and the index
 * and each listing are wrapped in a GET resource under /api-docs. Model and parameter details come
 * from reflection over JAXB, JAX-RS, Swagger and validation annotations on handler methods and
 * bean accessors, with text localized through the WEBADMIN bundle. A build stores its listings and
 * its set of models under construction in the instance, while a separate static method serves the
 * bundled Swagger UI files with the API URL and title filled into index.html.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.XmlServer;
import com.ralreza.server.restapi.FSBasePseudoWsdlNode;
import com.ralreza.server.restapi.jaxrs.builder.ApiListingBuilder;
import com.ralreza.server.restapi.jaxrs.builder.ModelBuilder;
import com.ralreza.server.restapi.jaxrs.builder.OperationBuilder;
import com.ralreza.server.restapi.jaxrs.builder.ParameterBuilder;
import com.ralreza.server.restapi.jaxrs.model.annotation.EnumValuesReference;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyModel;
import com.ralreza.server.restapi.jaxrs.reader.ManagedObjectBodyReader;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.util.AnnotationUtils;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.BeanIntrospector.BeanProperty;
import com.ralreza.util.CollectionUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.EnumLookup;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.PatternFileFilter;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.config.SwaggerConfig;
import com.wordnik.swagger.model.AllowableValues;
import com.wordnik.swagger.model.AnyAllowableValues$;
import com.wordnik.swagger.model.ApiDescription;
import com.wordnik.swagger.model.ApiListing;
import com.wordnik.swagger.model.ApiListingReference;
import com.wordnik.swagger.model.Authorization;
import com.wordnik.swagger.model.AuthorizationScope;
import com.wordnik.swagger.model.Model;
import com.wordnik.swagger.model.ModelProperty;
import com.wordnik.swagger.model.ModelRef;
import com.wordnik.swagger.model.Operation;
import com.wordnik.swagger.model.Parameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.BeanParam;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.hibernate.validator.constraints.Range;

/**
 * Generate Swagger documentation from {@link Resource} objects and their
 * corresponding {@link AdminResource} documentation objects.
 * <p>
 * Resources are grouped by their {@link Resource#getPath() path} into
 * {@link ApiListing} objects, each of which is served below the Swagger
 * documentation path, together with an index document.
 * <p>
 * The {@link #createApiDocs} method is the primary API method of this class.
 * <p>
 * Swagger elements are built using {@link ApiListingBuilder},
 * {@link OperationBuilder}, {@link ModelBuilder}, {@link ParameterBuilder} and
 * the factory methods on {@code SwaggerFactory}.
 */
public final class SwaggerApiDocsBuilder
{
    private static final String keyImportType = "keyImportInformation";
    private static final String portType = "portInformation";

    /**
     * The path prefix used for the Swagger-generated output.
     */
    private static final String API_DOCS_PATH = "/api-docs";

    /**
     * The version of the Swagger-generated documentation.
     */
    private static final String SWAGGER_VERSION = "1.2";

    /**
     * The set of operation identifiers (i.e. the name of the handling Java
     * method) which get a separate model entry and required property flags.
     */
    private static final Set<String> specialOperations;
    static
    {
        // Filled once at class load and only read afterwards; addModel and isRequired compare it
        // with javaMethod.getName(), so renaming one of these Java methods drops its special
        // handling.
        specialOperations = new HashSet<>();
        specialOperations.add("createPolicy");
        specialOperations.add("createPolicyForm");
        specialOperations.add("addWsdlPolicy");
    }

    /**
     * Path names for which the values entirely define the Swagger generation
     * group.
     */
    private static final Set<String> exactPaths = new HashSet<>(Arrays.asList("/diagnostics/wsMonitoring",
        "/policies/loggingConfigurations"));

    /**
     * Path names which should not be used when grouping Swagger documentation.
     */
    private static final Set<String> nonGroupingPaths = new HashSet<>(
        Arrays.asList("/policies", "/configuration/export", "/diagnostics/dataSources"));

    /**
     * The generated Swagger documentation.
     */
    private List<ApiListing> listings;

    /**
     * The generated Swagger documentation references.
     */
    private List<ApiListingReference> listingReferences;

    /**
     * Developer documentation obtained from the REST API model source.
     */
    private final Map<Resource, AdminResource> resourceDocs;
    /**
     * Model class registered for each endpoint; getHandlerClass looks it up with a key made from
     * the parent resource path and the ResourceMethod, and createOperation needs an entry for
     * every method it documents because getModelName calls isAssignableFrom on the result.
     */
    private final Map<ResourceMethodKey, Class<?>> methodModelClasses;

    /**
     * Model classes whose properties are currently being built.
     */
    private final Set<Class<?>> modelsInProgress = new HashSet<>();

    /**
     * Maps the {@link Annotation} classes which define REST API parameters to
     * their corresponding Swagger names.
     */
    private static final Map<Class<?>, String> paramAnnotationNames;
    static
    {
        // Insertion order is kept; getParamTypeName looks keys up by the exact annotation
        // interface returned from annotationType().
        Map<Class<?>, String> map = new LinkedHashMap<>();
        map.put(CookieParam.class, "cookie");
        map.put(FormParam.class, "form");
        map.put(HeaderParam.class, "header");
        map.put(MatrixParam.class, "matrix");
        map.put(PathParam.class, "path");
        map.put(QueryParam.class, "query");
        // Multipart fields share the "form" type with @FormParam fields, so both sort together in
        // createParameters.
        map.put(FormDataParam.class, "form");
        paramAnnotationNames = Collections.unmodifiableMap(map);
    }

    /**
     * Initialize with the given developer documentation objects.
     * 
     * @param docs
     *        A map which associates developer documentation with the JAX-RS
     *        {@link Resource} for which it provides documentation.
     * @param classes
     *        A map which associates each JAX-RS
     *        {@link ResourceMethodKey endpoint} with its documentation
     *        {@link Class model class}.
     */
    public SwaggerApiDocsBuilder(final Map<Resource, AdminResource> docs,
        final Map<ResourceMethodKey, Class<?>> classes)
    {
        // Both maps are stored as given rather than copied, so later changes to them are visible
        // to every lookup.
        this.resourceDocs = docs;
        this.methodModelClasses = classes;
    }

    /**
     * This builds the Swagger documentation from the JAX-RS
     * {@link Resource}s. The input resource set is grouped into listings based
     * on their path, and an index of these listings is created. The resulting
     * listings and references are available using {@link #getListings()} and
     * {@link #getListingReferences()}.
     * 
     * @param resources
     *        The set of {@link Resource}s to be documented in Swagger.
     * @return Resource array that contains the index of nodes as well as the
     *         listing documents. The first element in the array is always the
     *         index document, followed by documents for each listing.
     */
    public final Resource[] createApiDocs(final String apiVersion, final String basePath,
        final Set<Resource> resources)
    {
        // The config only carries the API version, base path and fixed Swagger version into every
        // listing and into the index.
        SwaggerConfig config = createConfig(apiVersion, basePath);

        // Listings must exist before references, since reference positions follow the sorted
        // listing order; both fields stay null until this method has run.
        this.listings = createListings(config, resources);
        this.listingReferences = createListingReferences(listings);

        List<Resource> result = new ArrayList<>();
        // The index goes first so callers can rely on element 0; listing resources then follow in
        // the same sorted order as listingReferences.
        result.add(createIndexResource(config, listingReferences));

        for (ApiListing apiListing : listings)
        {
            result.add(createListingResource(apiListing));
        }

        return result.toArray(new Resource[0]);
    }

    /**
     * Wraps one listing in a GET resource at /api-docs plus the listing's resource path, e.g.
     * /api-docs/diagnostics for resource path /diagnostics. The handler returns the same prebuilt
     * ApiListing on every request, so the document shows the resources as they were when
     * createApiDocs ran.
     */
    private static final Resource createListingResource(final ApiListing apiListing)
    {
        Resource.Builder builder = Resource.builder();
        builder.path(API_DOCS_PATH + apiListing.resourcePath());
        builder.addMethod("GET").produces(MediaType.APPLICATION_JSON_TYPE).handledBy(context -> apiListing);
        return builder.build();
    }

    /**
     * Serves the index at /api-docs itself. Unlike the listing resources, the resource listing
     * object is created anew on each GET from the captured config and reference list.
     */
    private static final Resource createIndexResource(final SwaggerConfig config,
        final List<ApiListingReference> listingReferences)
    {
        // The index advertises an empty authorization list.
        List<AuthorizationScope> authorizations = new ArrayList<>();

        Resource.Builder builder = Resource.builder();
        builder.path(API_DOCS_PATH);
        builder.addMethod("GET").produces(MediaType.APPLICATION_JSON_TYPE).handledBy(
            context -> SwaggerFactory.createResourceListing(config.apiVersion(), config.swaggerVersion(),
                listingReferences, authorizations, null));
        return builder.build();
    }

    /**
     * Create the {@link SwaggerConfig} to be used for the Swagger
     * documentation.
     */
    public static final SwaggerConfig createConfig(final String apiVersion, final String basePath)
    {
        // Only these three settings are filled; every listing takes its version and base path from
        // here.
        SwaggerConfig result = new SwaggerConfig();
        result.setBasePath(basePath);
        result.setApiVersion(apiVersion);
        result.setSwaggerVersion(SWAGGER_VERSION);
        return result;
    }

    /**
     * Create {@link ApiListingReference}s for the given
     * {@link ApiListing}s.
     */
    private static final List<ApiListingReference> createListingReferences(final List<ApiListing> listings)
    {
        List<ApiListingReference> result = new ArrayList<>();
        for (int i = 0; i < listings.size(); i++)
        {
            ApiListing listing = listings.get(i);
            // description() is a Scala Option, and a listing built without a description gives a
            // null description here. Positions follow the sorted listing order.
            result.add(SwaggerFactory.createApiListingReference(listing.resourcePath(),
                listing.description().isDefined() ? listing.description().get() : null, i));
        }
        return result;
    }

    /**
     * Create the {@link ApiListing}s which represent the full Swagger
     * model generated from the given JAX-RS {@link Resource}s.
     */
    private final List<ApiListing> createListings(final SwaggerConfig config, final Set<Resource> resources)
    {
        // Group the resources according to path
        Map<String, Set<Resource>> pathMap = groupByPath(resources);

        // Turn the map into a list of listings.
        List<ApiListing> listings = createListingsByPath(config, pathMap);

        // Sort the listings so they appear in the desired order
        List<ApiListing> result = new ArrayList<>(listings);
        // ListingComparator applies PathComparator to base path plus resource path, so the final
        // order is decided mainly by the last path segment, as with the group keys.
        result.sort(ListingComparator.INSTANCE);
        return result;
    }

    /**
     * Create {@link ApiListing}s for the given path mappings.
     */
    private final List<ApiListing> createListingsByPath(final SwaggerConfig config,
        final Map<String, Set<Resource>> pathMap)
    {
        // One listing is produced per group key in pathMap's key order; each group gets its own
        // API and model collections, so a model used by two groups appears in both listings.
        List<ApiListing> result = new ArrayList<>();

        for (Map.Entry<String, Set<Resource>> groupEntry : pathMap.entrySet())
        {
            List<ApiDescription> resultApis = new ArrayList<>();
            Map<String, Model> models = new LinkedHashMap<>();
            // collectOperations fills resultApis and models as side effects and returns the first
            // non-null description found among the group's documented resources.
            String apiDescription = collectOperations(groupEntry.getValue(), resultApis, models);
            // Every listing shares the versions and base path from config; only resource path,
            // APIs, models and description differ.
            ApiListing listing = new ApiListingBuilder().apiVersion(config.apiVersion())
                .swaggerVersion(config.swaggerVersion()).basePath(config.basePath())
                .resourcePath(groupEntry.getKey()).apis(resultApis).models(models)
                .description(apiDescription).build();
            result.add(listing);
        }

        return result;
    }

    private String collectOperations(final Set<Resource> resources, final List<ApiDescription> apis,
        final Map<String, Model> models)
    {
        String description = null;
        for (Resource r : resources)
        {
            AdminResource doc = getResourceDoc(r);
            if (doc != null)
            {
                // Because description is only replaced while it is null, the first documented
                // resource with a description supplies the group's text; resources arrive in the
                // natural path order set up by the TreeSet in groupByPath.
                if (description == null)
                {
                    description = doc.getDescription();
                }
                // Models from every resource in the group collect in one map keyed by model name,
                // so a model seen again replaces the earlier value but keeps its original
                // insertion position.
                apis.add(createApiDescription(r, models));
            }
        }

        // Models need to be sorted in reverse order
        reverseEntries(models);

        return description;
    }

    /**
     * Reverses the iteration order of an insertion-ordered map in place. addModel stores nested
     * models before the model that contains them, so reversing puts containing models first: if A
     * holds a list of B, the map fills as B, A and ends as A, B.
     */
    private static final <K, V> void reverseEntries(final Map<K, V> map)
    {
        // The entries are copied before clear() because the entry set is a live view of the map
        // and would be emptied with it.
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        map.clear();
        Collections.reverse(entries);
        for (Map.Entry<K, V> entry : entries)
        {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Partition a collection of {@link Resource}s by their JAX-RS path.
     */
    private final Map<String, Set<Resource>> groupByPath(final Set<Resource> resources)
    {
        // Maps the path of resources so they can be partitioned into groups
        Map<String, Set<Resource>> pathMap = new TreeMap<>(PathComparator.INSTANCE);

        // Keys are group paths from toGroupPath ordered by PathComparator; resources without an
        // AdminResource are skipped here and never reach a listing.
        for (Resource r : resources)
        {
            AdminResource doc = getResourceDoc(r);
            if (doc != null)
            {
                String groupPath = toGroupPath(r.getPath());
                if (!pathMap.containsKey(groupPath))
                {
                    // Within a group, resources are kept in natural path order; two resources
                    // whose paths compare as equal count as one, and the TreeSet keeps only the
                    // first one added.
                    pathMap.put(groupPath, new TreeSet<Resource>(ResourcePathComparator.INSTANCE));
                }
                pathMap.get(groupPath).add(r);
            }
        }

        return pathMap;
    }

    /**
     * Convert a JAX-RS resource path into a Swagger listing path so that
     * listings can be generated.
     * 
     * @return The path of the group to which the resource path belongs.
     */
    protected static String toGroupPath(final String path)
    {
        // Check the special cases
        if (exactPaths.contains(path))
        {
            // Listed exact paths form their own group; otherwise /diagnostics/wsMonitoring would
            // be reduced to /diagnostics by the steps below.
            return path;
        }

        // Cut the path at an id or name placeholder
        final int idIndex = indexOfIdPlaceholder(path);
        // Only a placeholder after the first character cuts the path, so /policies/{id}/rules
        // groups under /policies; this result is returned before the non-grouping check, even for
        // a prefix listed there.
        if (idIndex > 0)
        {
            return path.substring(0, idIndex);
        }

        // Check for a sub-resource
        final int paramIndex = path.indexOf("/{");
        // result is the path up to the first other placeholder, e.g. /users/{userId}/roles gives
        // /users; the segment reduction below starts from this prefix.
        String result = path;
        if (paramIndex > 0)
        {
            result = path.substring(0, paramIndex);
        }

        // Check for a path relative to an imported item
        final int importIndex = path.indexOf("/import");
        // The import check runs on the full path, so /keys/import/file groups under /keys
        // regardless of any placeholder found above.
        if (importIndex > 0)
        {
            return path.substring(0, importIndex);
        }

        // Reduce the resolved path
        int sep = result.lastIndexOf('/');
        // A path without any slash is returned unchanged.
        if (sep == -1)
        {
            return path;
        }
        // Walks up one segment at a time from the end of result, skipping empty prefixes and
        // non-grouping paths, and returns the full original path if no usable prefix remains. /a/b
        // gives /a, and /diagnostics/dataSources/status skips /diagnostics/dataSources to give
        // /diagnostics. /certificates, /policies/x and /users/{userId}/roles keep their full
        // paths.
        for (;;)
        {
            // The prefix is cut from path rather than result; result is always a prefix of path,
            // so sep points at the same slash in both.
            String p = path.substring(0, sep);
            if (!(nonGroupingPaths.contains(p) || p.isEmpty()))
            {
                return p;
            }

            sep = p.lastIndexOf('/');
            if (sep == -1)
            {
                return path;
            }
        }
    }

    /**
     * The index of "/{id}" or "/{name}"
     */
    private static int indexOfIdPlaceholder(final String path)
    {
        // A match at index 0 is ignored here, so a path starting with /{id} falls through to the
        // /{name} search; callers treat any result not above 0 as no match.
        final int result = path.indexOf("/{id}");
        if (result > 0)
        {
            return result;
        }
        return path.indexOf("/{name}");
    }

    /**
     * Create a Swagger {@link ApiDescription} for the given
     * {@link Resource}.
     */
    private final ApiDescription createApiDescription(final Resource resource, final Map<String, Model> models)
    {
        String path = resource.getPath();
        String description = describeResource(resource);

        // Construct an ordered list of Swagger operations based on the resource
        int opIndex = 0;
        // Operation positions count up from 0 in the order the resource lists its methods.
        List<Operation> ops = new ArrayList<>();
        for (ResourceMethod m : resource.getResourceMethods())
        {
            ops.add(createOperation(m, opIndex, models));
            opIndex++;
        }

        return SwaggerFactory.createApiDescription(path, description, ops);
    }

    /**
     * Pull out any developer documentation which is attached to a given
     * {@link Resource}.
     */
    private final String describeResource(final Resource resource)
    {
        String result = null;
        final AdminResource doc = getResourceDoc(resource);
        if (doc != null)
        {
            result = doc.getDescription();
        }
        return result;
    }

    /**
     * Build a Swagger {@link Operation} for the given HTTP operation on
     * a (sub-) resource.
     */
    private final Operation createOperation(final ResourceMethod method, final int opIndex,
        final Map<String, Model> models)
    {
        // The Java method which handles the request
        Method javaMethod = method.getInvocable().getHandlingMethod();

        // Obtain the ApiOperation annotation content
        ApiOperation opAnn = javaMethod.getAnnotation(ApiOperation.class);
        // Each annotation attribute becomes null when empty, so the builder below can fall back to
        // values from the JAX-RS method; without @ApiOperation every field uses its fallback.
        String httpMethod = opAnn == null ? null : emptyToNull(opAnn.httpMethod());
        String summary = opAnn == null ? null : emptyToNull(opAnn.value());
        String notes = opAnn == null ? null : emptyToNull(opAnn.notes());
        String nickname = opAnn == null ? null : emptyToNull(opAnn.nickname());
        String producedTypes = opAnn == null ? null : emptyToNull(opAnn.produces());
        String consumedTypes = opAnn == null ? null : emptyToNull(opAnn.consumes());
        String protocols = opAnn == null ? null : emptyToNull(opAnn.protocols());
        // The handler class must be registered in methodModelClasses for this method, because
        // getModelName calls isAssignableFrom on it.
        Class<?> handlerClass = getHandlerClass(method);
        // The model name is passed with the summary and notes keys to the WEBADMIN bundle when
        // they are localized.
        String modelName = getModelName(handlerClass);

        // Only JAXB root element classes get a model definition; other classes still appear as the
        // response class name.
        if (hasXmlRootElement(handlerClass))
        {
            // Add the model for this method.
            addModel(handlerClass, models, method, javaMethod);
        }

        // Each field uses the annotation value first, else JAX-RS data: the HTTP method, the Java
        // method name as nickname, and the method's media types for produces and consumes.
        // Annotation lists are split on commas, so "a,b" gives two entries. Protocols default to
        // an empty list, and response messages are always empty.
        return new OperationBuilder().method(httpMethod == null ? method.getHttpMethod() : httpMethod)
            .summary(summary == null ? null
                : ResourceBundleWrapper.WEBADMIN.getString(summary, modelName))
            .notes(notes == null ? null
                : ResourceBundleWrapper.WEBADMIN.getString(notes, modelName))
            .responseClass(getTypeName(handlerClass)).nickname(nickname == null ? javaMethod.getName() : nickname)
            .position(opIndex).produces(
                producedTypes == null ? getMediaTypeNames(method.getProducedTypes()) : splitCommaSeparated(producedTypes))
            .consumes(
                consumedTypes == null ? getMediaTypeNames(method.getConsumedTypes()) : splitCommaSeparated(consumedTypes))
            .protocols(protocols == null ? new ArrayList<String>() : splitCommaSeparated(protocols))
            .authorizations(createAuthorizations()).parameters(createParameters(method, javaMethod))
            .responseMessages(new ArrayList<>())
            .build();
    }

    private static final String getModelName(Class<?> handlerClass)
    {
        String modelName;
        if (PolicyModel.class.isAssignableFrom(handlerClass))
        {
            try
            {
                @SuppressWarnings("unchecked")
                final Class<? extends ManagedObject> type = (Class<? extends ManagedObject>) ((PolicyModel) handlerClass
                    .newInstance()).getManagedObjectClass();
                modelName = getManagedObjectName(type);
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        else if (ManagedObject.class.isAssignableFrom(handlerClass))
        {
            @SuppressWarnings("unchecked")
            final Class<? extends ManagedObject> type = (Class<? extends ManagedObject>) handlerClass;
            modelName = getManagedObjectName(type);
        }
        else
        {
            final XmlRootElement rootElement = handlerClass.getAnnotation(XmlRootElement.class);
            if (rootElement == null)
            {
                modelName = handlerClass.getSimpleName();
            }
            else
            {
                modelName = rootElement.name();
            }
        }
        return modelName;
    }

    /**
     * The Swagger model name of a managed object class: the name of its XML root element, or its
     * simple class name when it has none.
     */
    private static String getManagedObjectName(final Class<? extends ManagedObject> type)
    {
        final XmlRootElement rootElement = type.getAnnotation(XmlRootElement.class);
        // JAXB uses "##default" when @XmlRootElement sets no name, so that value is handled like a
        // missing annotation.
        return (rootElement == null || "##default".equals(rootElement.name())) ? type.getSimpleName() : rootElement.name();
    }

    /**
     * Create a placeholder authorization list with empty names.
     */
    private static final List<Authorization> createAuthorizations()
    {
        // Every operation gets a fresh list holding one authorization with a single scope, both
        // built from the empty strings below.
        List<Authorization> result = new ArrayList<>();

        String authorizationName = "";
        String scopeDescription = "";
        String scopeName = "";
        AuthorizationScope scope = SwaggerFactory.createAuthorizationScope(scopeDescription, scopeName);
        String type = "";

        result.add(SwaggerFactory.createAuthorization(authorizationName, new AuthorizationScope[] { scope }));
        return result;
    }

    /**
     * Create a {@link Model} for the given JAX-RS and Java types.
     */
    private final void addModel(final Class<?> clazz, final Map<String, Model> models, final ResourceMethod method,
        final Method javaMethod)
    {
        // modelsInProgress guards against recursion: when a model refers back to a class still
        // being built, e.g. A holds B and B holds A, the inner call for A returns at once instead
        // of looping. The class is removed in the finally block, so a later, separate reference
        // builds the model again and overwrites its entry.
        if (!modelsInProgress.add(clazz))
        {
            return;
        }
        ApiModel apiModel = clazz.getAnnotation(ApiModel.class);
        String apiDescription = apiModel == null ? null : emptyToNull(apiModel.description());
        String apiDiscriminator = apiModel == null ? null : emptyToNull(apiModel.discriminator());
        String apiValue = apiModel == null ? null : emptyToNull(apiModel.value());
        Class<?> apiParent = apiModel == null ? null : apiModel.parent();
        Class<?>[] apiSubTypes = apiModel == null ? null : apiModel.subTypes();
        // For a root element class this is the @XmlRootElement name; it serves as the model id and
        // map key, while an @ApiModel value, when set, becomes the model name.
        String modelName = getTypeName(clazz);
        String modelId = apiValue == null ? modelName : apiValue;
        String contentType = clazz.getName();
        Map<String, ModelProperty> properties;
        try
        {
            // Nested models are added during this call, so they land in the map before this model.
            properties = createModelProperties(clazz, models, method, javaMethod);
        }
        finally
        {
            // Removal sits in finally so an exception while reading properties does not leave the
            // class marked as in progress for later calls.
            modelsInProgress.remove(clazz);
        }
        String modelDescription = apiDescription == null ? null
            : ResourceBundleWrapper.WEBADMIN.getString(apiDescription);
        String modelBaseModel = apiParent == null ? null : getTypeName(apiParent);
        // Without @ApiModel the subtype list is empty; subtypes are listed by fully qualified
        // class name.
        List<String> modelSubTypes = apiSubTypes == null ? Collections.emptyList() : getClassNames(apiSubTypes);

        Model model = new com.ralreza.server.restapi.jaxrs.builder.ModelBuilder().id(modelName).name(modelId)
            .qualifiedType(contentType).properties(properties).description(modelDescription)
            .baseModel(modelBaseModel).discriminator(apiDiscriminator)
            .subTypes(modelSubTypes).build();
        String name = javaMethod.getName();
        // For the special operations the key gets the character 1 appended, e.g. a model named
        // policy is stored as policy1, while the model's own id stays policy.
        if (specialOperations.contains(name))
        {
            models.put(modelName + 1, model);
        }
        else
        {
            models.put(modelName, model);
        }
    }

    /**
     * Get fully-qualified class names.
     */
    private static final List<String> getClassNames(final Class<?>[] classes)
    {
        List<String> result = new ArrayList<>();
        for (Class<?> cls : classes)
        {
            result.add(cls.getName());
        }
        return result;
    }

    /**
     * Determine whether the given {@link Class} is to be documented
     * in Swagger. This is based on the presence of the JAXB
     * {@link XmlRootElement} annotation.
     */
    private static final boolean hasXmlRootElement(final Class<?> clazz)
    {
        return clazz.getAnnotation(XmlRootElement.class) != null;
    }

    /**
     * Build a Swagger model element for the attributes of the given
     * (possibly transient) JAX-RS object representing the incoming request
     * body.
     */
    private final Map<String, ModelProperty> createModelProperties(final Class<?> clazz,
        final Map<String, Model> models, final ResourceMethod method, final Method javaMethod)
    {
        // Use LinkedHashMap so order is remembered.
        Map<String, ModelProperty> result = new LinkedHashMap<>();

        // Only properties with @XmlElement on getter or setter are returned, in reverse of the
        // introspector's order.
        List<BeanProperty> modelProps = SwaggerApiDocsBuilder.getXmlElementProperties(clazz);

        // Perform the lookups and construct a param info list
        int index = 0;
        for (BeanProperty prop : modelProps)
        {
            // Skip properties marked with @Context
            Annotation[] annotations = getAllAnnotations(prop);
            // A @Context annotation on getter or setter excludes the property and leaves the
            // position counter untouched.
            if (CollectionUtils.containsNone(AnnotationUtils.annotationTypesOf(annotations),
                Collections.singletonList(Context.class)))
            {

                XmlElement element = findAnnotation(XmlElement.class, annotations);
                ApiModelProperty elementExt = findAnnotation(ApiModelProperty.class, annotations);
                XmlJavaTypeAdapter adapter = findAnnotation(XmlJavaTypeAdapter.class, annotations);
                // Fall back to the property name
                String defaultName = prop.getName();
                // The element name is the result key, so two properties with the same XML name
                // leave only the later one in the map.
                String elementName = (element == null ? defaultName : getXmlName(element, defaultName));
                // A non-zero @ApiModelProperty position resets the running counter and the
                // following properties continue from it: p0, then p1 with position 10, then p2 get
                // positions 0, 10 and 11.
                if (elementExt != null && elementExt.position() != 0)
                {
                    index = elementExt.position();
                }
                Type type = prop.getGenericType();
                // When @XmlJavaTypeAdapter names a type, that type is documented instead of the
                // declared property type.
                Class<?> ptype = resolveAdapterType(adapter, prop.getType());

                // A property whose type cannot be resolved is left out but still advances the
                // counter.
                if (ptype != null)
                {

                    // For arrays and typed collections the element class is also reported, and a
                    // root element class found there gets its own model, recursively.
                    Class<?> elementType = getElementType(type, ptype);
                    // isRequired is checked against the handling Java method, so the same class
                    // can have required properties in a special operation's model and none
                    // elsewhere.
                    result.put(elementName,
                        createModelProperty(ptype, elementType, index, annotations,
                            isRequired(javaMethod.getName(), prop.getReadMethod(), clazz), elementName));
                    if (elementType != null && hasXmlRootElement(elementType))
                    {
                        addModel(elementType, models, method, javaMethod);
                    }
                }
                index++;
            }
        }

        return result;
    }

    /**
     * Returns the adapter's declared type unless it is JAXB's DEFAULT marker for an unset type, in
     * which case the property type stays.
     */
    private static final Class<?> resolveAdapterType(final XmlJavaTypeAdapter adapter, final Class<?> ptype)
    {
        if (adapter == null)
        {
            return ptype;
        }
        Class<?> result = adapter.type();
        if (result == XmlJavaTypeAdapter.DEFAULT.class)
        {
            result = ptype;
        }
        return result;
    }

    private Boolean isRequired(final String methodName, final Method readMethod, final Class<?> declaringClass)
    {
        final Boolean isRequiredMethod = readMethod.isAnnotationPresent(Required.class)
            && StringUtils.isEmpty(readMethod.getAnnotation(Required.class).isRequiredMethod());
        // The equals check keeps FSBasePseudoWsdlNode itself out, so only its subclasses lose the
        // requirement on getWsdlUrl.
        final Boolean isFSBasePseudoWsdlNimpl = !FSBasePseudoWsdlNode.class.equals(declaringClass)
            && FSBasePseudoWsdlNode.class.isAssignableFrom(declaringClass)
            && readMethod.getName().equals("getWsdlUrl");

        final Boolean isRequiredPostRequest = isRequiredMethod && !isFSBasePseudoWsdlNimpl
            && specialOperations.contains(methodName);

        Boolean isRequired;
        if (isRequiredPostRequest)
        {
            isRequired = true;
        }
        else
        {
            isRequired = false;
        }
        return isRequired;
    }

    /**
     * Returns the element class of arrays and parameterized collections, so String[] and
     * List<String> both give String. Raw collections, wildcard or type-variable arguments and
     * non-collection types give null, and then no element model is built.
     */
    private static final Class<?> getElementType(Type type, Class<?> pType)
    {
        Class<?> result = null;
        if (pType.isArray())
        {
            result = pType.getComponentType();
        }
        else if (Collection.class.isAssignableFrom(pType))
        {
            if (type instanceof ParameterizedType)
            {
                ParameterizedType ptype = (ParameterizedType) type;
                Type[] targs = ptype.getActualTypeArguments();
                if (targs.length > 0)
                {
                    Type arg = targs[0];
                    if (arg instanceof Class)
                    {
                        result = (Class<?>) arg;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Build a Swagger model element for the given JAX-RS-annotated Java
     * attribute.
     */
    private ModelProperty createModelProperty(final Class<?> ptype, final Class<?> elementType, final int position,
        final Annotation[] annotations, final Boolean isRequired, final String elementName)
    {
        ApiModelProperty elementExt = SwaggerApiDocsBuilder.findAnnotation(ApiModelProperty.class, annotations);
        String documentation = elementExt == null ? null : emptyToNull(elementExt.notes());
        Boolean required = elementExt == null ? null : elementExt.required();
        String dataType = elementExt == null ? null : emptyToNull(elementExt.dataType());
        String allowedValues = elementExt == null ? null : emptyToNull(elementExt.allowableValues());
        EnumValuesReference enumValuesReference = findAnnotation(EnumValuesReference.class, annotations);

        // Without @EnumValuesReference, allowable values from @ApiModelProperty are treated as a
        // WEBADMIN bundle key and replaced by the localized text.
        if (enumValuesReference == null)
        {
            // Localize the allowable values.
            allowedValues = allowedValues == null ? null
                : ResourceBundleWrapper.WEBADMIN.getString(allowedValues);
        }
        else
        {
            // Resolve the static reference.
            try
            {
                // The reference names a static String[] field by class and field name;
                // setAccessible lets a private field be read. The array is joined into one string,
                // and an empty join becomes null.
                Field staticRef = enumValuesReference.type().getDeclaredField(enumValuesReference.constant());
                staticRef.setAccessible(true);
                String[] enumValues = (String[]) (String[]) staticRef.get(staticRef.get(null));
                allowedValues = emptyToNull(StringUtils.join((Collection) Arrays.asList(enumValues)));
            }
            catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
            {
                // On a reflection failure the stack trace is printed and the unlocalized
                // @ApiModelProperty value, if any, stays in allowedValues.
                e.printStackTrace();
            }
        }

        // After the special name, an explicit @ApiModelProperty data type wins over the one
        // derived from the Java type.
        if (portType.equals(elementName))
        {
            dataType = "JSONArray";
        }
        else if (dataType == null)
        {
            // Use the Java type to get the Swagger type
            dataType = getSwaggerType(ptype);
        }

        String javaTypeName = ptype.getName();
        // Callers in this class always pass a non-null isRequired, so isReq takes it directly; the
        // annotation's own required value is still what createAllowableValues receives.
        boolean isReq = isRequired != null
            ? isRequired
            : required != null ? required : false;
        String modelDescription = documentation == null ? null
            : ResourceBundleWrapper.WEBADMIN.getString(documentation);
        // Constraint annotations are searched in the combined getter and setter annotations.
        AllowableValues values = createAllowableValues(ptype, required, allowedValues,
            SwaggerApiDocsBuilder.findAnnotation(EnumValue.class, annotations),
            SwaggerApiDocsBuilder.findAnnotation(Range.class, annotations));

        // A model reference is attached only when there is an element type, i.e. for arrays and
        // typed collections.
        return SwaggerFactory.createModelProperty(dataType, javaTypeName, position, isReq, modelDescription,
            values, elementType == null ? null : createModelRef(elementType));
    }

    private AllowableValues createAllowableValues(final Class<?> ptype, final Boolean required,
        String allowedValues, EnumValue valueDesc, Range valueLimit)
    {
        // The first source that applies is used, in this order: an explicit comma-separated list,
        // @EnumValue, an enum property type, @Range, a required flag meaning any value, otherwise
        // null. For @Range(min = 1, max = 65535) the range is "1" to "65535".
        AllowableValues values;
        if (allowedValues != null)
        {
            values = createListValues(allowedValues);
        }
        else if (valueDesc != null)
        {
            String[] filter = valueDesc.legalValues();
            List<String> allowables;
            Enum<?>[] constants = (Enum<?>[]) valueDesc.value().getEnumConstants();
            // A single sentinel entry means every constant; any other legal-value list is matched
            // against constant names, not localized names.
            if (filter.length == 1 && "#!EnumValue.ALL_VALUES!#".equals(filter[0]))
            {
                // Collect all possible values
                allowables = getEnumNames(constants);
            }
            else
            {
                // Filter out the allowable values specified
                final HashSet<String> filterSet = new HashSet<>(Arrays.asList(filter));
                // Kept constants follow declaration order, not the order of legalValues: constants
                // A, B, C with legal values {C, A} give the localized names of A, then C.
                allowables = Arrays.stream(constants).filter(e -> filterSet.contains(e.name()))
                    .map(EnumLookup::localizedName).collect(Collectors.toList());
            }
            values = createListAllowableValues(allowables);
        }
        else if (ptype.isEnum())
        {
            // Enum property types list all their constants by localized name.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            final Class<? extends Enum<?>> clazz = (Class<? extends Enum<?>>) ptype;
            values = createEnumAllowableValues(clazz);
        }
        else if (valueLimit != null)
        {
            values = SwaggerFactory.createRangeValues(Long.toString(valueLimit.min()),
                Long.toString(valueLimit.max()));
        }
        else if (required != null && required)
        {
            // A required value with no other constraint is documented as accepting any value.
            values = AnyAllowableValues$.MODULE$;
        }
        else
        {
            values = null;
        }
        return values;
    }

    private static final AllowableValues createListValues(final String value)
    {
        return createListAllowableValues(splitCommaSeparated(value));
    }

    /**
     * Split a comma separated String into a list.
     */
    private static final List<String> splitCommaSeparated(final String value)
    {
        // String.split drops trailing empty entries and keeps spaces, so "a,b," gives a and b,
        // while "a, b" gives a and " b".
        return Arrays.asList(value.split(","));
    }

    private static final AllowableValues createListAllowableValues(final List<String> allowableValues)
    {
        // Every list of allowable values is tagged with the LIST value type.
        return SwaggerFactory.createValueList(allowableValues, "LIST");
    }

    private static final AllowableValues createEnumAllowableValues(final Class<? extends Enum<?>> ptype)
    {
        Enum<?>[] constants = ptype.getEnumConstants();
        return createListAllowableValues(getEnumNames(constants));
    }

    /**
     * Get the localized names of the given {@link Enum} constants.
     */
    @Nonnull
    private static List<String> getEnumNames(final Enum<?>[] constants)
    {
        // Each constant is localized through EnumLookup, keeping declaration order.
        return Arrays.stream(constants).map(EnumLookup::localizedName).collect(Collectors.toList());
    }

    /**
     * Create a {@link ModelRef} from the given Java {@link Class}.
     */
    private ModelRef createModelRef(final Class<?> elementType)
    {
        // For a root element class the reference goes into format and type stays null; other
        // classes go into type. A List<String> property yields type "string", while a list of a
        // class annotated @XmlRootElement(name = "b") yields format "b".
        String swaggerType = getSwaggerType(elementType);

        final String type;
        final String format;
        if (hasXmlRootElement(elementType))
        {
            type = null;
            format = swaggerType;
        }
        else
        {
            type = swaggerType;
            format = null;
        }

        // The qualified class name is always passed as the third value.
        return SwaggerFactory.createModelRef(type, format, elementType.getName());
    }

    /**
     * Build an array of all annotations available upon the given
     * {@link BeanProperty}.
     */
    private static final Annotation[] getAllAnnotations(final BeanProperty prop)
    {
        // Getter annotations come first, so when getter and setter carry the same annotation type,
        // findAnnotation sees the getter's copy. A property without a setter contributes only
        // getter annotations.
        Annotation[] annotations = prop.getReadMethod().getAnnotations();
        Method write = prop.getWriteMethod();
        Annotation[] wannotations = write == null ? new Annotation[0] : write.getAnnotations();
        return ArrayUtils.concat(annotations, wannotations);
    }

    /**
     * Build a list of Swagger {@link Parameter} descriptions from the
     * given JAX-RS method and its corresponding Java method {@link Method}.
     */
    private final List<Parameter> createParameters(final ResourceMethod method, final Method javaMethod)
    {
        List<Parameter> result = new ArrayList<>();
        // Indexes of this array match the Java parameter positions used in the loop below.
        Annotation[][] annotations = javaMethod.getParameterAnnotations();

        // First add the implicit parameters
        for (ApiImplicitParam impl : getImplicitParams(javaMethod.getAnnotations()))
        {
            // Implicit parameters are added first, whatever else the method declares; their
            // description is a bundle key, and a required one without listed values allows any
            // value.
            String paramDescription = StringUtils.isEmpty(impl.value()) ? null
                : ResourceBundleWrapper.WEBADMIN.getString(impl.value());
            String allowableValuesImpl = emptyToNull(impl.allowableValues());
            AllowableValues values = allowableValuesImpl != null ? createListValues(allowableValuesImpl)
                : impl.required() ? AnyAllowableValues$.MODULE$ : null;

            result.add(new ParameterBuilder().name(emptyToNull(impl.name()))
                .description(paramDescription).defaultValue(emptyToNull(impl.defaultValue()))
                .required(impl.required()).allowMultiple(impl.allowMultiple())
                .dataType(emptyToNull(impl.dataType())).allowableValues(values)
                .paramType(emptyToNull(impl.paramType())).paramAccess(emptyToNull(impl.access())).build());
        }

        // Only one parameter, the first one without a binding annotation, can be treated as the
        // body.
        int bodyParamIndex = findParamIndex(annotations);

        // Then add the method parameters
        Class<?>[] methodParameterTypes = javaMethod.getParameterTypes();
        for (int i = 0; i < methodParameterTypes.length; i++)
        {
            Class<?> pType = methodParameterTypes[i];
            Class<?> type = pType;
            final boolean isInvocable;
            // A managed object parameter is documented with the endpoint's registered model class
            // instead of its declared type, and only then can its properties be marked required.
            if (ManagedObject.class.isAssignableFrom(pType))
            {
                isInvocable = true;
                type = getHandlerClass(method);
            }
            else
            {
                isInvocable = false;
            }
            Annotation[] pannotations = annotations[i];
            Set<Class<? extends Annotation>> pannotationTypes = AnnotationUtils.annotationTypesOf(pannotations);
            // Parameters annotated @Context are injected by JAX-RS and are left out of the
            // documentation.
            if (CollectionUtils.containsNone(pannotationTypes, Collections.singletonList(Context.class)))
            {
                List<MediaType> consumedTypes = method.getConsumedTypes();
                // Form posts are expanded: when this is the body parameter and the method consumes
                // url-encoded or multipart data, each XML element property of the body type
                // becomes its own parameter instead of one body parameter.
                if (bodyParamIndex == i
                    && CollectionUtils.containsAny(consumedTypes,
                        Arrays.asList(MediaType.APPLICATION_FORM_URLENCODED_TYPE, MediaType.MULTIPART_FORM_DATA_TYPE)))
                {
                    Collection<BeanProperty> props = getXmlElementProperties(type);
                    for (BeanProperty prop : props)
                    {
                        if (CollectionUtils.containsNone(pannotationTypes,
                            Collections.singletonList(Context.class)))
                        {
                            Annotation[] pa = getAllAnnotations(prop);

                            Method readMethod = prop.getReadMethod();
                            // The required flag passed here is never null, so it overrides
                            // @ApiParam and @ApiModelProperty; for bodies that are not managed
                            // objects it is always false.
                            Parameter param = createParameter(readMethod.getReturnType(), pa,
                                prop.getName(), isInvocable && isRequired(javaMethod.getName(), readMethod, type));
                            ApiModelProperty elementExt = SwaggerApiDocsBuilder
                                .findAnnotation(ApiModelProperty.class, pa);
                            // Only properties the body reader treats as simple types, and not
                            // hidden through @ApiModelProperty, are listed; the rest are built and
                            // dropped.
                            boolean simpleCheck = ManagedObjectBodyReader.isSimpleType(readMethod)
                                && (elementExt == null || !elementExt.hidden());
                            final boolean skip = !simpleCheck;
                            if (!skip)
                            {
                                result.add(param);
                            }
                        }
                    }
                }
                else
                {
                    // The name "param" plus the index is only the XML name fallback, so an
                    // unannotated body parameter at index 2 is named "body" with type "body".
                    result.add(createParameter(type, pannotations, "param" + i, null));
                }
            }
        }

        // Sort the parameters according to cookie, header, path, matrix, query,
        // form, then body
        result.sort((Parameter o1, Parameter o2) ->
        {
            // Compare by parameter type
            List<String> order = Arrays.asList("cookie", "header", "path", "matrix", "query", "form", "body");
            // Types missing from the list get index -1 and sort before cookie parameters. Within a
            // type, required parameters come first, then names in natural order: a path id, a
            // required query b and an optional query a sort as id, b, a.
            int i = Integer.compare(order.indexOf(o1.paramType()), order.indexOf(o2.paramType()));
            if (i != 0)
            {
                return i;
            }

            // Compare by required flag
            i = Boolean.compare(!o1.required(), !o2.required());
            if (i != 0)
            {
                return i;
            }

            // Compare by name
            i = NaturalOrderComparator.NATURAL.compare((String) o1.name(), (String) o2.name());
            return i != 0 ? i
                : NaturalOrderComparator.NATURAL.compare((String) o1.name(), (String) o2.name());
        });

        return result;
    }

    private static final List<ApiImplicitParam> getImplicitParams(final Annotation[] annotations)
    {
        List<ApiImplicitParam> result = new ArrayList<>();
        for (Annotation ann : annotations)
        {
            if (ann instanceof ApiImplicitParam)
            {
                result.add((ApiImplicitParam) ann);
            }
            else if (ann instanceof ApiImplicitParams)
            {
                result.addAll(Arrays.asList(((ApiImplicitParams) ann).value()));
            }
        }
        return result;
    }

    /**
     * Get the properties of the given {@link Class} which carry an
     * {@code @XmlElement} annotation on their getter or setter, in reverse
     * order.
     */
    public static final List<BeanProperty> getXmlElementProperties(final Class<?> clazz)
    {
        Set<BeanProperty> props = BeanIntrospector.collectProperties(clazz, XmlElement.class, false, true);
        List<BeanProperty> result = new ArrayList<>(props);

        // Ensure that at least one method of each property has an @XmlElement annotation,
        // since providing the annotation on either the setter or getter means the property
        // is a valid part of the request body.
        for (Iterator<BeanProperty> iter = result.iterator(); iter.hasNext();)
        {
            BeanProperty prop = iter.next();
            Method read = prop.getReadMethod();
            Method write = prop.getWriteMethod();
            Annotation r = read.getAnnotation(XmlElement.class);
            if (r == null && write.getAnnotation(XmlElement.class) == null)
            {
                iter.remove();
            }
        }

        // The reversed order is what createModelProperties and the form expansion in
        // createParameters walk through, so position counting follows it.
        Collections.reverse(result);
        return result;
    }

    /**
     * Search the array of annotation lists looking for a body parameter.
     */
    private static final int findParamIndex(final Annotation[][] annotations)
    {
        int result = -1;
        for (int i = 0; i < annotations.length; i++)
        {
            Annotation[] pannotations = annotations[i];
            Set<Class<? extends Annotation>> pannotationTypes = AnnotationUtils.annotationTypesOf(pannotations);

            // The body parameter has none of the parameter annotations
            if (CollectionUtils.containsNone(pannotationTypes,
                Arrays.asList(Context.class, BeanParam.class, CookieParam.class, HeaderParam.class,
                    MatrixParam.class, PathParam.class, QueryParam.class, FormParam.class, FormDataParam.class)))
            {
                // Returns the first parameter with none of the listed annotations, or -1 when
                // every parameter has one; for (@PathParam id, @Context request, entity) the
                // result is 2, since @Context counts as annotated.
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Get the name of the given {@link Class} used for a Swagger type.
     * <p>
     * Returns void when {@code clazz} is {@code null}.
     */
    private static final String getTypeName(final Class<?> clazz)
    {
        // Checks run in this order and the first match wins, so a root element name beats every
        // other rule, even for a List subclass. String gives "string", String[] gives "Array",
        // byte[] gives java.io.OutputStream and enums give "string". Any other class, primitives
        // included, gives getName(), e.g. "int" or "java.util.UUID".
        String result;
        if (clazz == null)
        {
            result = "void";
        }
        else
        {
            XmlRootElement rootElement = clazz.getAnnotation(XmlRootElement.class);
            if (rootElement != null)
            {
                result = rootElement.name();
            }
            else if (CharSequence.class.isAssignableFrom(clazz))
            {
                result = "string";
            }
            else if (Date.class.isAssignableFrom(clazz))
            {
                result = "Date";
            }
            else if (Void.class.isAssignableFrom(clazz))
            {
                result = "void";
            }
            else if (List.class.isAssignableFrom(clazz))
            {
                result = "List";
            }
            else if (clazz.isArray())
            {
                if (byte[].class.isAssignableFrom(clazz))
                {
                    result = OutputStream.class.getName();
                }
                else
                {
                    result = "Array";
                }
            }
            else if (clazz.isEnum())
            {
                result = "string";
            }
            else if (Set.class.isAssignableFrom(clazz))
            {
                result = "Set";
            }
            else
            {
                result = clazz.getName();
            }
        }
        return result;
    }

    /**
     * Use the primitives, boxed primitives and other classes to get the
     * Swagger type mappings for Java types.
     */
    private static final String getSwaggerType(final Class<?> clazz)
    {
        // isAssignableFrom on a primitive class is true only for that primitive, so each pair
        // matches the primitive and its wrapper. short maps to "int" like int, any InputStream
        // becomes "file", and everything else goes through getTypeName.
        String result;
        if (clazz == null)
        {
            result = "void";
        }
        else if (boolean.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz))
        {
            result = "boolean";
        }
        else if (byte.class.isAssignableFrom(clazz) || Byte.class.isAssignableFrom(clazz))
        {
            result = "byte";
        }
        else if (short.class.isAssignableFrom(clazz) || Short.class.isAssignableFrom(clazz))
        {
            result = "int";
        }
        else if (int.class.isAssignableFrom(clazz) || Integer.class.isAssignableFrom(clazz))
        {
            result = "int";
        }
        else if (long.class.isAssignableFrom(clazz) || Long.class.isAssignableFrom(clazz))
        {
            result = "long";
        }
        else if (float.class.isAssignableFrom(clazz) || Float.class.isAssignableFrom(clazz))
        {
            result = "float";
        }
        else if (double.class.isAssignableFrom(clazz) || Double.class.isAssignableFrom(clazz))
        {
            result = "double";
        }
        else if (InputStream.class.isAssignableFrom(clazz))
        {
            result = "file";
        }
        else
        {
            result = getTypeName(clazz);
        }
        return result;
    }

    /**
     * Construct a {@link Parameter} for the given {@link Class}
     * and its {@link Annotation}s.
     */
    private final Parameter createParameter(final Class<?> ptype, final Annotation[] annotations,
        final String defaultName, final Boolean isRequired)
    {

        // Throughout this method @ApiParam values take priority over @ApiModelProperty values.
        ApiParam paramExt = SwaggerApiDocsBuilder.findAnnotation(ApiParam.class, annotations);
        String paramNameExt = paramExt == null ? null : emptyToNull(paramExt.name());
        String paramValueExt = paramExt == null ? null : emptyToNull(paramExt.value());
        String paramDefaultExt = paramExt == null ? null : emptyToNull(paramExt.defaultValue());
        Boolean paramRequiredExt = paramExt == null ? null : paramExt.required();
        Boolean paramAllowMultipleExt = paramExt == null ? null : paramExt.allowMultiple();
        String paramAllowableValuesExt = paramExt == null ? null : emptyToNull(paramExt.allowableValues());
        String paramAccessExt = paramExt == null ? null : emptyToNull(paramExt.access());

        ApiModelProperty elementExt = SwaggerApiDocsBuilder.findAnnotation(ApiModelProperty.class, annotations);
        String elementValue = elementExt == null ? null : emptyToNull(elementExt.value());
        String elementNotes = elementExt == null ? null : emptyToNull(elementExt.notes());
        Boolean elementRequired = elementExt == null ? null : elementExt.required();
        String dataTypeExt = elementExt == null ? null : emptyToNull(elementExt.dataType());
        String allowableValuesExt = elementExt == null ? null : emptyToNull(elementExt.allowableValues());
        String accessExt = elementExt == null ? null : emptyToNull(elementExt.access());

        EnumValue enumValuesAnnotation = findAnnotation(EnumValue.class, annotations);
        Range valueLimit = SwaggerApiDocsBuilder.findAnnotation(Range.class, annotations);
        Annotation paramAnnotation = findParamAnnotation(annotations);

        DefaultValue defaultValue = SwaggerApiDocsBuilder.findAnnotation(DefaultValue.class, annotations);
        XmlElement xmlElement = SwaggerApiDocsBuilder.findAnnotation(XmlElement.class, annotations);

        // Name order: @ApiParam name, @ApiModelProperty value, the binding annotation's value, the
        // @XmlElement name or the given default, else "body"; a @QueryParam("limit") without
        // Swagger annotations is named limit.
        String paramName = paramNameExt != null ? paramNameExt : elementValue != null ? elementValue
            : paramAnnotation != null ? getParamValue(paramAnnotation)
                : xmlElement != null ? getXmlName(xmlElement, defaultName) : "body";
        // The type comes from the binding annotation, else "form" for an @XmlElement property,
        // else "body"; the file check below can still change it.
        String paramType = paramAnnotation != null
            ? getParamTypeName(paramAnnotation.annotationType())
            : xmlElement != null ? "form" : "body";
        String paramDescription = paramValueExt != null
            ? ResourceBundleWrapper.WEBADMIN.getString(paramValueExt)
            : elementNotes == null ? null
                : ResourceBundleWrapper.WEBADMIN.getString(elementNotes);
        String defaultValuex = paramDefaultExt != null
            ? paramDefaultExt
            : defaultValue == null ? null : defaultValue.value();
        // @ApiParam.required is a primitive boolean, so with @ApiParam present its value always
        // decides, and @ApiModelProperty's required is read only without @ApiParam; a non-null
        // flag from the caller beats both.
        boolean required = isRequired != null ? isRequired
            : paramRequiredExt != null ? paramRequiredExt
                : elementRequired != null ? elementRequired
                    : false;
        boolean allowMultiple = paramAllowMultipleExt != null ? paramAllowMultipleExt : false;
        String dataType;
        // An explicit data type wins, the two special names get JSONArray, and all other names are
        // derived from the Java type.
        if (dataTypeExt != null)
        {
            dataType = dataTypeExt;
        }
        else if (!keyImportType.equals(paramName) && !portType.equals(paramName))
        {
            dataType = getSwaggerType(ptype);
            // File parameters use the body param type
            if ("file".equals(dataType))
            {
                // A type mapped to "file", i.e. an InputStream, is always documented as the body,
                // even when a binding annotation set another type.
                paramType = "body";
            }
        }
        else
        {
            dataType = "JSONArray";
        }

        String allowableValues = paramAllowableValuesExt == null ? null
            : ResourceBundleWrapper.WEBADMIN.getString(paramAllowableValuesExt);
        // Localized @ApiParam allowable values are preferred; otherwise the raw @ApiModelProperty
        // value is used without localization.
        allowableValues = firstNonNull(Arrays.asList(allowableValues, allowableValuesExt));
        AllowableValues values = createAllowableValues(ptype, required, allowableValues, enumValuesAnnotation,
            valueLimit);
        String access = paramAccessExt != null
            ? paramAccessExt
            : accessExt;

        return new ParameterBuilder().name(paramName).description(paramDescription)
            .defaultValue(defaultValuex).required(required).allowMultiple(allowMultiple)
            .dataType(dataType).allowableValues(values).paramType(paramType).paramAccess(access).build();
    }

    /**
     * Returns the first non-null element, or null when all are null or the list is empty.
     */
    private final <T> T firstNonNull(List<T> elements)
    {
        T result = null;
        for (T elem : elements)
        {
            if (elem != null)
            {
                result = elem;
                break;
            }
        }
        return result;
    }

    private static final String getXmlName(final XmlElement xmlElement, final String defaultName)
    {
        return ("##default".equals(xmlElement.name())
            ? defaultName
            : xmlElement.name());
    }

    /**
     * Unlike findAnnotation, the loop does not stop at a match, so with two binding annotations
     * the last one in the array wins.
     */
    private static final Annotation findParamAnnotation(final Annotation[] annotations)
    {
        Set<Class<?>> paramAnnotations = new LinkedHashSet<>(Arrays.asList(CookieParam.class, FormParam.class,
            HeaderParam.class, MatrixParam.class, PathParam.class, QueryParam.class, FormDataParam.class));
        Annotation paramAnnotation = null;
        for (Annotation annotation : annotations)
        {
            if (paramAnnotations.contains(annotation.annotationType()))
            {
                paramAnnotation = annotation;
            }
        }
        return paramAnnotation;
    }

    private static final String getParamTypeName(final Class<? extends Annotation> annotationType)
    {
        // Returns null for any annotation type outside paramAnnotationNames.
        return paramAnnotationNames.get(annotationType);
    }

    /**
     * Get the value from the {@link Annotation} from one of the Param
     * annotation types.
     */
    private static String getParamValue(final Annotation anno)
    {
        // createParameter calls this only with an annotation picked by findParamAnnotation, which
        // accepts exactly these seven types.
        String result;
        if (anno instanceof CookieParam)
        {
            result = ((CookieParam) anno).value();
        }
        else if (anno instanceof FormParam)
        {
            result = ((FormParam) anno).value();
        }
        else if (anno instanceof HeaderParam)
        {
            result = ((HeaderParam) anno).value();
        }
        else if (anno instanceof MatrixParam)
        {
            result = ((MatrixParam) anno).value();
        }
        else if (anno instanceof PathParam)
        {
            result = ((PathParam) anno).value();
        }
        else if (anno instanceof QueryParam)
        {
            result = ((QueryParam) anno).value();
        }
        else if (anno instanceof FormDataParam)
        {
            result = ((FormDataParam) anno).value();
        }
        else
        {
            throw new IllegalArgumentException("Unrecognized param annotation type: " + anno.getClass());
        }
        return result;
    }

    /**
     * Find the first {@link Annotation} matching the given {@link Class} in the
     * given {@link Annotation} array.
     */
    private static final <T extends Annotation> T findAnnotation(final Class<T> annotationType,
        final Annotation[] annotations)
    {
        // Types are compared by identity, so only the exact annotation type matches and the first
        // occurrence wins.
        T result = null;
        for (Annotation a : annotations)
        {
            if (annotationType == a.annotationType())
            {
                result = annotationType.cast(a);
                break;
            }
        }
        return result;
    }

    /**
     * Given a list of {@link MediaType}, get a list of the names of the
     * MIME types as {@link String} objects.
     */
    private static final List<String> getMediaTypeNames(final List<MediaType> consumedTypes)
    {
        // An empty list stays empty, so the operation then lists no media types.
        List<String> result = new ArrayList<>();
        for (MediaType type : consumedTypes)
        {
            result.add(type.toString());
        }
        return result;
    }

    /**
     * Looks up the documentation source for the given {@link Resource}.
     */
    public final AdminResource getResourceDoc(final Resource r)
    {
        // Returns null for resources without documentation; groupByPath and collectOperations use
        // that to leave them out.
        return resourceDocs.get(r);
    }

    /**
     * This looks up the model class for the JAX-RS API model by mapping the
     * {@link ResourceMethod} to a key built from its parent's path and the
     * method itself.
     */
    public final Class<?> getHandlerClass(final ResourceMethod m)
    {
        // The key combines the parent resource's path with the method; a method without a
        // registered class yields null.
        String path = m.getParent().getPath();
        ResourceMethodKey key = new ResourceMethodKey(path, m);
        return methodModelClasses.get(key);
    }

    /**
     * Create JAX-RS {@link Resource} objects to render the Swagger UI.
     */
    public static final Resource[] createSwaggerUiResources(final String baseRestApiUrl, final String restApiTitle)
    {
        List<Resource> result = new ArrayList<>();

        // UI files are read from a fixed folder below the server base directory.
        File baseDir = new File(new File(XmlServer.getBaseDirectory()), "resources/rest/rest-api/swagger-ui");
        // Only files whose names match the pattern are listed, including those in subfolders.
        List<File> resources = Arrays.asList(FileUtils2
            .listFilesRecursive(baseDir,
                new PatternFileFilter("^.+\\.(html|htm|js|css|png|gif|jpg|jpeg)$")));
        for (File file : resources)
        {
            Resource.Builder builder = Resource.builder();
            // The resource path is the file's location relative to the base folder, e.g.
            // css/screen.css for a file in its css subfolder.
            String path = baseDir.toURI().relativize(file.toURI()).getPath();

            builder.path(path);

            // Any file named index.html, in any subfolder, is read once here with its markers
            // filled in; later changes on disk are not seen until the resources are built again.
            if (DeepObjects.deepEquals(file.getName(), "index.html"))
            {
                // Read the data and replace the template markers
                byte[] data;
                try
                {
                    data = FileUtils2.readBytes(file);
                }
                catch (IOException ex)
                {
                    // A read failure aborts creation of all UI resources.
                    throw new IllegalStateException(ex);
                }
                // Bytes are decoded as UTF-8 before the literal placeholders are replaced.
                String dataString = StringUtils.newStringUtf8(data);
                dataString = dataString.replace("@REST_API_URL@", baseRestApiUrl);
                dataString = dataString.replace("@REST_API_TITLE@", restApiTitle);

                // dataString is reassigned above, so this effectively final copy is what the
                // lambda can capture.
                String stringOut = dataString;
                builder.addMethod("GET").produces("text/html").handledBy(context -> stringOut);
            }
            else
            {
                // Other files are handed to JAX-RS as File objects, so their content is read when
                // each request is answered.
                builder.addMethod("GET").produces(getContentType(path)).handledBy(context -> file);
            }

            result.add(builder.build());
        }

        return result.toArray(new Resource[0]);
    }

    @Nonnull
    private static String getContentType(final String path)
    {
        String result;
        // Maps the extensions allowed by the UI file filter to content types; JavaScript is served
        // as text/plain.
        if (path.endsWith(".html") || path.endsWith(".htm"))
        {
            result = "text/html";
        }
        else if (path.endsWith(".js"))
        {
            result = "text/plain";
        }
        else if (path.endsWith(".css"))
        {
            result = "text/css";
        }
        else if (path.endsWith(".png"))
        {
            result = "image/png";
        }
        else if (path.endsWith(".gif"))
        {
            result = "image/gif";
        }
        else if (path.endsWith(".jpg") || path.endsWith(".jpeg"))
        {
            result = "image/jpeg";
        }
        else
        {
            result = "application/octet-stream";
        }
        return result;
    }

    /**
     * Annotation attributes default to the empty string, so this turns unset attributes into null
     * and lets the ?: fallbacks apply.
     */
    private static final String emptyToNull(final String documentation)
    {
        return StringUtils.isEmpty(documentation) ? null : documentation;
    }

    /**
     * Null until createApiDocs has run; afterwards holds the sorted listings from the last call.
     */
    public List<ApiListing> getListings()
    {
        return listings;
    }

    /**
     * Null until createApiDocs has run; positions match the order of getListings().
     */
    public List<ApiListingReference> getListingReferences()
    {
        return listingReferences;
    }

    /**
     * Orders paths by their last segment, slash included, then by the whole path. /certificates
     * sorts before /diagnostics/wsMonitoring because /certificates comes before /wsMonitoring,
     * while /a/logs and /b/logs tie on /logs and fall back to the full path.
     */
    private static final class PathComparator implements Comparator<String>
    {
        public static final PathComparator INSTANCE = new PathComparator();

        @Override
        public final int compare(final String o1, final String o2)
        {
            // Order on final path segment first
            String path1 = o1.substring(Math.max(o1.lastIndexOf("/"), 0));
            // Without a slash lastIndexOf gives -1, clamped to 0, so the whole string counts as
            // its last segment.
            String path2 = o2.substring(Math.max(o2.lastIndexOf("/"), 0));
            int result = NaturalOrderComparator.NATURAL.compare(path1, path2);
            if (result != 0)
            {
                return result;
            }

            // Order on whole path
            return NaturalOrderComparator.NATURAL.compare(o1, o2);
        }
    }

    /**
     * Natural order of resource paths; used for the TreeSet in each group, where equal paths
     * collapse into one entry.
     */
    private static final class ResourcePathComparator implements Comparator<Resource>
    {
        public static final ResourcePathComparator INSTANCE = new ResourcePathComparator();

        @Override
        public final int compare(final Resource o1, final Resource o2)
        {
            String p1 = o1.getPath();
            String p2 = o2.getPath();
            return NaturalOrderComparator.NATURAL.compare(p1, p2);
        }
    }

    private static final class ListingComparator implements Comparator<ApiListing>
    {
        public static final ListingComparator INSTANCE = new ListingComparator();

        @Override
        public final int compare(final ApiListing listing1, final ApiListing listing2)
        {
            // Calculate the full path
            String p1 = listing1.basePath() + listing1.resourcePath();
            // Every listing from one createApiDocs call has the same base path, so the order
            // follows the resource paths.
            String p2 = listing2.basePath() + listing2.resourcePath();

            return PathComparator.INSTANCE.compare(p1, p2);
        }
    }
}
