/*
 * Builds an OpenAPI 3.1.0 document for a stored project node, and handles REST creation and update
 * of such nodes. A spec request loads the node by id and asks NamespaceManager for its ports. From
 * the ports it builds the server list and one path per port URL. Each path's operations come from
 * parsing the port's request-filter expressions for "method" and "Content-Type" values, and its
 * security comes from the port's auth parameters. Every distinct scheme used across the paths is
 * then declared once under components.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.http.AuthParams;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpProxyReceiver;
import com.ralreza.server.listener.http.filter.FilterExpressions;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.openapi.OpenApiOperationObject;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.restapi.FSPseudoJsonProjectNode;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Tuple;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.google.common.collect.ImmutableSet;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.Valid;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic over the handled node type; the spec builder reads only the node's id, display name and
 * description.
 */
@ManagedOperation
public class JsonProjectNodeHandler<T extends FSProjectNode> extends FSProjectNodeHandler<T> {
    /**
     * The eight operation keys an OpenAPI path item allows. Used as the default when a filter
     * names no method, and as a whitelist for method names a filter does name.
     */
    public static final Set<String> ALL_PATH_OPERATIONS = ImmutableSet.of("get", "put", "post", "delete", "options", "head", "patch", "trace");
    /**
     * Operations whose requestBody is always emitted and marked required, even when no content
     * type is known.
     */
    public static final Set<String> HTTP_METHODS_WITH_BODY = ImmutableSet.of("post", "put", "patch");
    /**
     * These three names key both the security requirements and components.securitySchemes;
     * getScheme maps each to its HTTP auth scheme.
     */
    public static final String BASIC_AUTH = "basic_auth";
    public static final String DIGEST_AUTH = "digest_auth";
    public static final String KERBEROS = "kerberos";

    public JsonProjectNodeHandler(final Class<T> domainClass) {
        super(domainClass);
    }

    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION")
    public Response createPolicy(@Context UriInfo ui, @Valid FSPseudoJsonProjectNode entity) throws Exception {
        // Creation goes through the pseudo node type; see createPolicyInternal for the 400 and 201
        // outcomes.
        return createPolicyInternal(ui, entity);
    }

    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_OR_UPDATE_POLICY_DESCRIPTION")
    @Override
    public Response createOrUpdatePolicy(@ApiParam(required = true) @PathParam("id") String id, @Valid T entity) throws Exception {
        // Wraps whatever createOrUpdatePolicyInternal returns in a 200 response.
        return Response.ok().entity(createOrUpdatePolicyInternal(id, entity)).build();
    }

    @ApiOperation(value = "REST_API_POLICY_HANDLER_GET_OPEN_API_DESCRIPTION")
    public Response getOpenApiSpec(@ApiParam(required = true) @PathParam("id") String id) throws JSONException, UnboundNodeException, MalformedURLException {
        // Serializes the spec to a JSON string. An unknown id, or a port URL that cannot be
        // parsed, surfaces as the declared exception.
        return Response.ok().type(MediaType.APPLICATION_JSON_TYPE).entity(createOpenApiSpec(getPolicyInternal(id)).toString()).build();
    }

    private JSONObject createOpenApiSpec(final T entity) throws JSONException, UnboundNodeException, MalformedURLException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("openapi", "3.1.0");
        createInfoObject(entity, jsonObject);
        // One port lookup feeds both servers and paths, so the two sections are built from the
        // same list.
        List<PortInfo> wsdlInfos = NamespaceManager.getInstance().getWsdlInfos(entity.getId());
        createServers(wsdlInfos, jsonObject);
        createPaths(entity, jsonObject, wsdlInfos);
        return jsonObject;
    }

    private void createPaths(T entity, JSONObject jsonObject, List<PortInfo> wsdlInfos) throws JSONException, MalformedURLException, UnboundNodeException {
        JSONObject pathsObject = new JSONObject();
        jsonObject.put("paths", pathsObject);
        // Collects scheme names from all ports, so each is declared once in components; a HashSet
        // gives no fixed order.
        Set<String> securitySchemes = new HashSet<>();
        final NamespaceManager namespaceManager = NamespaceManager.getInstance();
        for (PortInfo wsdlInfo : wsdlInfos) {
            // getPath needs a URL, so ports without one get no path.
            if (getUrl(wsdlInfo) == null) {
                continue;
            }
            FSVirtualDirectoryNode fsVirtualDirectoryNode = namespaceManager.getFSVirtualDirectoryNode(wsdlInfo.getNodeId());
            JSONArray securityRequirements = createSecurityRequirementObject(wsdlInfo, fsVirtualDirectoryNode);
            RequestFilter[] requestFilters = getRequestFilters(fsVirtualDirectoryNode);
            // Paths are keyed by the URL path. A later port with the same path replaces the
            // earlier entry. Every port with a URL gets a path, while servers list only enabled ports.
            pathsObject.put(getPath(wsdlInfo), createPathObject(securityRequirements, requestFilters));
            addSecuritySchemes(securityRequirements, securitySchemes);
        }
        // With no port requiring auth, the components key is omitted entirely.
        if (!securitySchemes.isEmpty()) {
            createComponent(jsonObject, securitySchemes);
        }
    }

    private void createComponent(JSONObject jsonObject, Set<String> securitySchemes) throws JSONException {
        JSONObject componentObject = new JSONObject();
        jsonObject.put("components", componentObject);
        JSONObject securitySchemesObject = new JSONObject();
        componentObject.put("securitySchemes", securitySchemesObject);
        for (String securityScheme : securitySchemes) {
            // Every scheme becomes an http-type scheme, e.g. digest_auth becomes
            // {"type":"http","scheme":"digest"}.
            securitySchemesObject.put(securityScheme, createBasicAuthScheme(getScheme(securityScheme)));
        }
    }

    /**
     * Throws for any other name. In this class the set passed in only holds names produced by
     * getSecuritySchemes.
     */
    public static String getScheme(String securityScheme) {
        switch (securityScheme) {
            case BASIC_AUTH: return "basic";
            case DIGEST_AUTH: return "digest";
            case KERBEROS: return "negotiate";
            default:
                throw new IllegalStateException("Unexpected value: " + securityScheme);
        }
    }

    private JSONObject createBasicAuthScheme(String scheme) throws JSONException {
        JSONObject securitySchemeObject = new JSONObject();
        securitySchemeObject.put("type", "http");
        securitySchemeObject.put("scheme", scheme);
        return securitySchemeObject;
    }


    private static void addSecuritySchemes(JSONArray securityRequirements, Set<String> securitySchemes) throws JSONException {
        for (int i = 0; i < securityRequirements.length(); i++) {
            // Each requirement is built by createSecurityRequirement with exactly one key, so the
            // first key is the scheme name.
            securitySchemes.add((String) securityRequirements.getJSONObject(i).keys().next());
        }
    }

    /**
     * Yields an empty path item when the policy has no filters. Each operation gets an optional
     * requestBody, a 200 response and, when auth applies, the port's shared security array.
     */
    private JSONObject createPathObject(JSONArray securityRequirements, RequestFilter[] requestFilters) throws JSONException {
        JSONObject pathObject = new JSONObject();
        if (requestFilters != null) {
            Map<String, OpenApiOperationObject> pathOperations = createOperationObjects(requestFilters);
            for (Map.Entry<String, OpenApiOperationObject> pathOperation : pathOperations.entrySet()) {
                String operation = pathOperation.getKey();
                OpenApiOperationObject operationObject = pathOperation.getValue();
                JSONObject operationObj = new JSONObject();
                pathObject.put(operation, operationObj);
                createRequestBody(operation, operationObj, operationObject);
                createResponseObject(operationObj, operationObject);
                // Leaving the key out keeps the operation open; an empty array would not add
                // anything.
                if (securityRequirements.length() > 0) {
                    operationObj.put("security", securityRequirements);
                }
            }
        }
        return pathObject;
    }

    private JSONArray createSecurityRequirementObject(PortInfo wsdlInfo, FSVirtualDirectoryNode fsVirtualDirectoryNode) throws JSONException {
        JSONArray securityRequirement = new JSONArray();
        final AbstractListenerPolicy policy = wsdlInfo.getListenerPolicy();
        HttpListenerPolicy httpPolicy = null;
        if (policy instanceof HttpListenerPolicy) {
            httpPolicy = (HttpListenerPolicy) policy;
        }
        // Listener policies that are not HTTP policies are passed as null.
        AuthParams authParams = HttpProxyReceiver.getAuthParams(null, null, fsVirtualDirectoryNode, httpPolicy);
        List<String> securitySchemes = getSecuritySchemes(authParams);

        // One requirement object per scheme. In an OpenAPI security array these are alternatives,
        // so any one scheme satisfies the operation.
        for (String securityScheme : securitySchemes) {
            securityRequirement.put(createSecurityRequirement(securityScheme));
        }

        return securityRequirement;
    }

    @Nonnull
    public static List<String> getSecuritySchemes(AuthParams authParams) {
        if (authParams.isAuthRequired()) {
            final List<String> schemes = new ArrayList<>();

            if (authParams.isBasicAuth()) {
                schemes.add(BASIC_AUTH);
            }

            if (authParams.isDigestAuth()) {
                schemes.add(DIGEST_AUTH);
            }

            if (authParams.isKerberos()) {
                schemes.add(KERBEROS);
            }

            if (schemes.isEmpty()) { // presume that they are all used
                schemes.add(BASIC_AUTH);
                schemes.add(DIGEST_AUTH);
                schemes.add(KERBEROS);
            }
            return schemes;
        }
        return Collections.emptyList();
    }

    private JSONObject createSecurityRequirement(String scheme) throws JSONException {
        JSONObject securityRequirement = new JSONObject();
        // The empty array is the scope list, which http schemes leave empty.
        securityRequirement.put(scheme, new JSONArray());
        return securityRequirement;
    }

    /**
     * Examples: post with no content types gives {"content":{},"required":true}. Get with no
     * content types gives no requestBody. Get with content types gives a requestBody without
     * required.
     */
    private void createRequestBody(String operation, JSONObject path, OpenApiOperationObject operationObject) throws JSONException {
        JSONObject requestBody = new JSONObject();
        JSONObject mediaTypeContent = createMediaTypeContent(operationObject);
        requestBody.put("content", mediaTypeContent);
        if (HTTP_METHODS_WITH_BODY.contains(operation)) {
            requestBody.put("required", true);
        }
        if (mediaTypeContent.length() > 0 || HTTP_METHODS_WITH_BODY.contains(operation)) {
            path.put("requestBody", requestBody);
        }
    }

    /**
     * Each filter content type becomes a media-type key with a generic object schema. Types that
     * convert to the same key collapse into one entry.
     */
    private static JSONObject createMediaTypeContent(OpenApiOperationObject operationObject) throws JSONException {
        JSONObject mediaTypeContent = new JSONObject();
        final Set<String> contentTypes = operationObject.getContentTypes();
        for (String contentType : contentTypes) {
            JSONObject mediaType = new JSONObject();
            JSONObject contentTypeSchema = new JSONObject();
            contentTypeSchema.put("type", "object");
            mediaType.put("schema", contentTypeSchema);
            mediaTypeContent.put(convertToMediaType(contentType), mediaType);
        }
        return mediaTypeContent;
    }

    public static String convertToMediaType(String c) {
        String contentType = c.replaceAll("\\\\", "");

        if (".*".equals(contentType)) {
            return "*/*";
        }
        if (contentType.startsWith("(?")) {
            // Drops exactly four characters, the length of a flag group such as "(?i)".
            contentType = contentType.substring(4);
        }
        if (contentType.endsWith(".*")) {
            contentType = contentType.substring(0, contentType.length() - 2);
        }
        if (contentType.contains(".*")) {
            int i = contentType.indexOf(".*");
            contentType = contentType.substring(0, i) + "*";
        }
        return contentType;
    }

    /**
     * Only a 200 response is described, advertising the same media types as the request.
     */
    private static void createResponseObject(JSONObject parent, OpenApiOperationObject operationObject) throws JSONException {
        JSONObject responseObject = new JSONObject();
        parent.put("responses", responseObject);
        JSONObject response200Object = new JSONObject();
        addDescription("Successful response", response200Object);
        response200Object.put("content", createMediaTypeContent(operationObject));
        responseObject.put("200", response200Object);
    }

    @Nullable
    private static RequestFilter[] getRequestFilters(FSVirtualDirectoryNode fsVirtualDirectoryNode) {
        String requestFilterPolicy = fsVirtualDirectoryNode.getRequestFilterPolicy();
        // The filter array may be null, and createPathObject then returns an empty path item.
        return RequestManager.getInstance().getRequestFilterPolicy(requestFilterPolicy).getRequestFilters();
    }

    /**
     * Merges all filters into one operation per method. A method named by several filters gets the
     * union of their content types. A filter naming no method adds its types to all eight
     * operations. LinkedHashMap keeps first-seen method order.
     */
    private Map<String, OpenApiOperationObject> createOperationObjects(RequestFilter[] requestFilters) {
        Map<String, OpenApiOperationObject> operations = new LinkedHashMap<>();
        for (RequestFilter requestFilter : requestFilters) {
            Tuple.Tuple2<Set<String>, Set<String>> httpMethodsAndContentTypes = getHttpMethodsAndContentTypes(requestFilter.getExpression());
            Set<String> pathOperations = getPathOperations(httpMethodsAndContentTypes.getFirst());
            Set<String> contentTypes = getContentTypes(httpMethodsAndContentTypes.getSecond());
            for (String pathOperation : pathOperations) {
                operations.computeIfAbsent(pathOperation, key -> new OpenApiOperationObject()).addContentTypes(contentTypes);
            }
        }
        return operations;
    }

    private Set<String> getContentTypes(Set<String> second) {
        // Passes the set through unchanged; conversion to media types happens later in
        // createMediaTypeContent.
        return second;
    }

    private String convertToOperation(String operation) {
        // Normalizes case and spacing, so "POST " matches "post".
        return operation.toLowerCase().trim();
    }

    private Set<String> getPathOperations(Set<String> methods) {
        if (methods.isEmpty()) { // all methods
            return ALL_PATH_OPERATIONS;
        }
        // Names outside the eight keys are dropped, e.g. {"GET","CONNECT"} becomes {"get"}. If
        // nothing survives, the filter contributes no operation.
        return methods.stream().map(this::convertToOperation).filter(ALL_PATH_OPERATIONS::contains).collect(Collectors.toSet());
    }

    /**
     * Parse failures are rethrown unchecked, so one unparsable filter makes the whole spec request
     * fail.
     */
    public static Tuple.Tuple2<Set<String>, Set<String>> getHttpMethodsAndContentTypes(String filter) {
        try {
            CommonAST ast = FilterExpressions.ExpressionParser.parse(filter);

            Set<String> values = extractValues(ast, "method");
            Set<String> types = extractValues(ast, "Content-Type");
            return Tuple.of(values, types);
        } catch (RecognitionException | TokenStreamException e) {
            throw new RuntimeException(e);
        }
    }

    public static Set<String> extractValues(CommonAST ast, String systemProp) {
        // LinkedHashSet keeps values in traversal order and drops duplicates.
        final Set<String> properties = new LinkedHashSet<>();
        traverse(ast, systemProp, properties);
        return properties;
    }

    // Collects the text of every node that directly follows a node matching the given name.
    private static void traverse(AST ast, String systemProp, Set<String> properties) {
        if (ast == null) {
            return;
        }

        AST sibling = ast.getNextSibling();
        // The name match ignores case, so "METHOD" also matches. A "method" node followed by a
        // "POST" node adds "POST".
        if (ast.getText().equalsIgnoreCase(systemProp) && sibling != null) {
            properties.add(sibling.getText());
        }

        traverse(ast.getFirstChild(), systemProp, properties);
        // Siblings are walked by recursion as well as children, so call depth grows with the
        // length of a sibling chain.
        traverse(sibling, systemProp, properties);
    }


    /**
     * The first URL the port listens on (a port may list several, one a line); null when its
     * listener policy is missing.
     */
    private static String getUrl(PortInfo wsdlInfo) {
        String urls = wsdlInfo.getVirtualUri();
        if (urls == null) {
            return null;
        }
        int end = urls.indexOf('\n');
        return (end < 0 ? urls : urls.substring(0, end)).trim();
    }

    private String getPath(PortInfo wsdlInfo) throws MalformedURLException {
        String url = getUrl(wsdlInfo);
        URL servicerUrl = new URL(url);
        return servicerUrl.getPath();
    }

    private void createServers(List<PortInfo> wsdlInfos, JSONObject jsonObject) throws JSONException, MalformedURLException {
        JSONArray servers = new JSONArray();
        Set<String> urls = new HashSet<>();
        for (PortInfo wsdlInfo : wsdlInfos) {
            JSONObject server = new JSONObject();
            if (wsdlInfo.isEnabled() && getUrl(wsdlInfo) != null) {
                String url = getUrl(wsdlInfo);
                String strippedPathUrl = stripPath(url);
                server.put("url", strippedPathUrl);
                addDescription(wsdlInfo.getDescription(), server);
                if (!urls.contains(strippedPathUrl)) {
                    urls.add(strippedPathUrl);
                    servers.put(server);
                }
            }
        }
        jsonObject.put("servers", servers);
    }

    private String stripPath(String url) throws MalformedURLException {
        URL u = new URL(url);
        return new URL(u.getProtocol(), u.getHost(), u.getPort(), "").toString();
    }

    private static void addDescription(String description, JSONObject server) throws JSONException {
        // The key is left out whenever isEmpty reports the description empty.
        if (!StringUtils.isEmpty(description)) {
            server.put("description", description);
        }
    }

    /**
     * The title is the node's display name, and the API version is always "1.0.0".
     */
    private static <T extends FSProjectNode> void createInfoObject(final T entity, JSONObject jsonObject) throws JSONException {
        JSONObject infoObject = new JSONObject();
        infoObject.put("title", entity.getDisplayName());
        infoObject.put("version", "1.0.0");
        addDescription(entity.getDescription(), infoObject);
        jsonObject.put("info", infoObject);
    }

    protected Response createPolicyInternal(UriInfo ui, FSPseudoJsonProjectNode entity) throws Exception {
        final String listenerPolicy = entity.getListenerPolicy();
        // The listener policy is read from the entity before the save and used afterwards. The
        // cast to T is unchecked.
        T projectNode = createOrUpdateProject((T)entity);
        if (projectNode == null) {
            // A null save result becomes a 400 with the localized invalid-request message.
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_REQUEST"), Response.Status.BAD_REQUEST);
        }

        // Binds the saved node to its listener and remote policies and its virtual and remote
        // paths. Then it answers 201 Created, with a location built from the display name and the
        // saved node as the body.
        updateVirtualDirectory(listenerPolicy, entity.getRemotePolicy(), entity.getVirtualPath(), entity.getRemotePath(), projectNode);
        return Response.created(getUri(ui, projectNode.getDisplayName())).entity(projectNode).build();
    }

}
