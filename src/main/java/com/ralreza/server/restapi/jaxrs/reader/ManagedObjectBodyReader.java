/*
 * Turns a JSON, XML or form-encoded request body into the managed object a REST handler receives.
 * The result is either a fresh instance or a copy of the stored object the request targets.
 * readFrom first flattens the body into a string map, then works out the target id from the
 * request URI, the path parameters and the name field, and picks or builds the object. It then
 * copies each map entry into the matching bean property through its setter, converting the text to
 * that property's type. pseudoTypeMap links stored node classes to the pseudo types clients send,
 * so a pseudo body can update the node it stands for. Parse, type and naming problems surface as
 * FsRestException with status 400 or 404.
 */
package com.ralreza.server.restapi.jaxrs.reader;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.idp.IdpDefaults;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.process.NodeStore;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.HtmlProjectNode;
import com.ralreza.server.process.node.JsonProjectNode;
import com.ralreza.server.process.node.RestProjectNode;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.restapi.FSBasePseudoWsdlNode;
import com.ralreza.server.restapi.FSPortNode;
import com.ralreza.server.restapi.FSPseudoHtmlProjectNode;
import com.ralreza.server.restapi.FSPseudoJsonProjectNode;
import com.ralreza.server.restapi.FSPseudoProjectNode;
import com.ralreza.server.restapi.FSPseudoRestProjectNode;
import com.ralreza.server.restapi.FSPseudoWsdlUpgradeNode;
import com.ralreza.server.restapi.jaxrs.util.PathInfo;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.CaseInsensitiveMap;
import com.ralreza.util.EnumLookup;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.BeanIntrospector.BeanProperty;
import com.ralreza.util.StringUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyReader;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.io.IOUtils;
import com.ralreza.server.restapi.jaxrs.handler.policy.PolicyHandler;
import org.glassfish.jersey.message.MessageBodyWorkers;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static javax.ws.rs.core.MediaType.APPLICATION_XML_TYPE;

/**
 * Reads managed objects from form, JSON or XML request bodies.
 */
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
public final class ManagedObjectBodyReader<T extends ManagedObject> implements MessageBodyReader<T> {

    // Body or form field holding the object name; it feeds PathInfo during id resolution and is
    // filled from the request path for new project nodes.
    private static final String NAME_KEY = "name";
    // Property name that triggers the IdP group check in applyIdpGroup.
    private static final String IDP_GROUP_KEY = "idpGroup";
    // Maps a stored node class to the pseudo class REST clients use for it, e.g. FSProjectNode to
    // FSPseudoProjectNode; a class with no entry has no pseudo form.
    private static final Map<Class<?>,Class<?>> pseudoTypeMap;

    static {
        Map<Class<?>,Class<?>> map = new HashMap<>();
        map.put(FSVirtualDirectoryNode.class, FSPortNode.class);
        map.put(FSProjectNode.class, FSPseudoProjectNode.class);
        map.put(HtmlProjectNode.class, FSPseudoHtmlProjectNode.class);
        map.put(JsonProjectNode.class, FSPseudoJsonProjectNode.class);
        map.put(RestProjectNode.class, FSPseudoRestProjectNode.class);
        map.put(FSWsdlProjectNode.class, FSPseudoWsdlUpgradeNode.class);

        pseudoTypeMap = Collections.unmodifiableMap(map);
    }

    // Properties that applyParameters rejects like unknown keys, but only when skipRestricted is
    // true; the static block below fills the set once.
    private static final Set<String> restrictedKeys = new HashSet<>();

    static {
        restrictedKeys.add("listenerPolicy");
        restrictedKeys.add("remotePolicy");
        restrictedKeys.add("remotePath");
        restrictedKeys.add("virtualPath");
    }

    // Return types that applyParameters may set from text; membership is an exact class match, so
    // a getter returning ArrayList is not simple even though List is listed.
    private final static Set<Class<?>> simpleTypes;

    static {
        Set<Class<?>> set = new LinkedHashSet<>();
        set.add(String.class);
        set.add(Boolean.class);
        set.add(Byte.class);
        set.add(Short.class);
        set.add(Integer.class);
        set.add(Long.class);
        set.add(Float.class);
        set.add(Double.class);
        set.add(BigInteger.class);
        set.add(BigDecimal.class);
        set.add(Boolean.TYPE);
        set.add(Byte.TYPE);
        set.add(Short.TYPE);
        set.add(Integer.TYPE);
        set.add(Long.TYPE);
        set.add(Float.TYPE);
        set.add(Double.TYPE);
        set.add(List.class);
        set.add(String[].class);
        set.add(long[].class);

        simpleTypes = Collections.unmodifiableSet(set);
    }

    // Supplies the request URI that PathInfo parses for the policy, project type and virtual
    // directory names.
    @Context
    private HttpServletRequest request;

    // Gives the matched resources, used to find the concrete body class, and the operationId and
    // messageId path parameters.
    @Context
    private UriInfo uriInfo;

    // Fetched through a Provider so the Jersey workers are looked up at read time, when the form
    // reader is needed.
    @Inject
    private Provider<MessageBodyWorkers> workersProvider;

    // Compared by class name in isReadable, so Document bodies are never read here even though
    // Document is a ManagedObject type.
    static final Set<String> unreadableTypes = new HashSet<>();

    static {
        unreadableTypes.add(Document.class.getName());
    }

    // Accepts any ManagedObject type except those in unreadableTypes, for media types compatible
    // with form, JSON or XML; isCompatible also lets wildcard media types through.
    @Override
    public final boolean isReadable(Class<?> type, Type genericType,
                                    Annotation[] annotations, MediaType mediaType) {
        String mainType = mediaType.getType();
        String subtype = mediaType.getSubtype();

        return ManagedObject.class.isAssignableFrom(type)
                && !unreadableTypes.contains(type.getName())
                && (mediaType.isCompatible(APPLICATION_FORM_URLENCODED_TYPE)
                || mediaType.isCompatible(APPLICATION_JSON_TYPE)
                || mediaType.isCompatible(APPLICATION_XML_TYPE));

    }

    @Override
    public final T readFrom(Class<T> type, Type genericType,
                            Annotation[] annotations, MediaType mediaType,
                            MultivaluedMap<String, String> httpHeaders,
                            InputStream entityStream) throws IOException {
        // A handler's body parameter is its type variable, which Jersey gives as ManagedObject:
        // the handler that matched the request names the class it reads.
        if (type.isInterface()) {
            // The first PolicyHandler among the matched resources wins; if none matched, type
            // stays an interface and the new-object path below fails with
            // IllegalArgumentException.
            for (Object resource : uriInfo.getMatchedResources()) {
                if (resource instanceof PolicyHandler) {
                    type = ((PolicyHandler<T>) resource).getManagedObjectClass();
                    break;
                }
            }
        }
        // Stays null until one of the three branches below picks an existing object or creates
        // one.
        ManagedObject o = null;
        // Holds the flattened name-to-text pairs; it stays empty if the body yields nothing.
        Map<String, String> map = new HashMap<>();

        // XML bodies are converted to JSON first, so that they share the JSON flattening path.
        if (mediaType.isCompatible(APPLICATION_XML_TYPE)) {
            // The whole stream is consumed here; for XML, map keeps what this block puts in it and
            // the form parsing below does not replace it.
            String entityString = IOUtils.toString(entityStream);

            try {
                Map<String, String> argMap = new HashMap<>();
                JSONObject jsonObject = XML.toJSONObject(entityString);

                // Flattens only the top level, so a wrapper element becomes one key whose value is
                // the JSON text of everything inside it.
                putJsonEntries(argMap, jsonObject);

                JSONObject fsArgsObject = null;
                // Each non-empty top-level value is parsed as a JSON object and the last one in
                // HashMap order wins. For example, <args><name>a</name><port>80</port></args>
                // gives {args: {"name":"a","port":80}} and then map {name=a, port=80}.
                for (Map.Entry<String, String> stringStringEntry : argMap.entrySet()) {
                    if (!StringUtils.isEmpty(stringStringEntry.getValue())) {
                        fsArgsObject = new JSONObject(stringStringEntry.getValue());
                    }
                }

                if(fsArgsObject != null) {
                    putJsonEntries(map, fsArgsObject);
                }
            } catch (JSONException e) {
                // A body that is not well-formed, or whose top-level value is not a JSON object
                // text, becomes a 400 carrying the parser message.
                throw new FsRestException(e, e.getMessage(), Response.Status.BAD_REQUEST);
            }


        }

        // The form reader is obtained for every media type because JSON bodies are also decoded as
        // form data before parseFormParams reads them.
        MessageBodyWorkers messageBodyWorkers = workersProvider.get();

        // Only a media type deep-equal to the plain form type counts as a form submission; JSON
        // and XML bodies take the other branches.
        boolean fromForm = DeepObjects.deepEquals(MediaType.APPLICATION_FORM_URLENCODED_TYPE, mediaType);
        MessageBodyReader<MultivaluedMap> reader = messageBodyWorkers.getMessageBodyReader(MultivaluedMap.class, MultivaluedMap.class, new Annotation[]{}, MediaType.APPLICATION_FORM_URLENCODED_TYPE);
        // The real media type is passed on, while the reader itself was chosen for the form type.
        // Form decoding splits on '&' and '=', so a JSON body without them arrives as a single key
        // holding the whole text.
        MultivaluedMap<String, String> multiMap = reader.readFrom(MultivaluedMap.class, MultivaluedMap.class, new Annotation[]{}, mediaType, httpHeaders, entityStream);

        if (fromForm) {
            // Duplicate form fields collapse to their first value.
            map = toSingleValueMap(multiMap);
        } else if (!mediaType.isCompatible(APPLICATION_XML_TYPE)){
            try {
                // JSON path: the decoded single key is parsed back into a JSON object and
                // flattened; malformed JSON becomes a 400.
                map = parseFormParams(multiMap);
            } catch (JSONException e) {
                throw new FsRestException(e, e.getMessage(), Response.Status.BAD_REQUEST);
            }
        }

        // FSPortNode bodies look up nodes through a new NodeStore; every other type uses the store
        // registered for its class.
        @SuppressWarnings({"unchecked", "rawtypes"})
        ManagedObjectStore<? super T> manager = FSPortNode.class.isAssignableFrom(type) ? (ManagedObjectStore) new NodeStore() : getManager(type);

        // The id is a stored object id or a numeric node id as text, or null when the request
        // targets no existing object.
        String id = resolveNodeId(type, multiMap, manager, map, fromForm);

        // Set only for FSPortNode bodies that target an existing virtual directory; the port node
        // is then rebuilt from this copy.
        FSVirtualDirectoryNode copy = null;
        // True only when an existing project node is updated through its pseudo form, which makes
        // restrictedKeys count as invalid parameters.
        boolean skipRestricted = false;

        // checkNameConflict throws a 400 when an object with this id exists but has an unrelated
        // class, so reaching the branch body means the classes match.
        if (id != null && checkNameConflict(manager, id, type)) {
            try {
                if (FSPortNode.class.isAssignableFrom(type)) {
                    // For port and node types the id is the numeric node id produced by
                    // resolveNodeId, so parseInt holds for those paths.
                    copy = (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy(Integer.parseInt(id), false);
                } else if (FSPseudoWsdlUpgradeNode.class.isAssignableFrom(type)) {
                    FSProjectNode pseudoWs = (FSProjectNode) NamespaceManager.getNodeCopy(Integer.parseInt(id), false);
                    // An upgrade body wraps only the reference name of the stored WSDL project
                    // copy; the other project fields are not carried over.
                    o = new FSPseudoWsdlUpgradeNode(pseudoWs.getReferenceName());
                } else if (BaseNode.class.isAssignableFrom(type)) {
                    // Node types are edited on a copy from NamespaceManager, fetched with the same
                    // false flag as the other node lookups above.
                    o = NamespaceManager.getNodeCopy(Integer.parseInt(id), false);
                } else {
                    o = manager.get(id);
                }
            } catch (ManagerException e) {
                e.printStackTrace();
            }
        } else if (id != null && isExistingOfType(manager, id, type)) {
            try {
                o = manager.get(id);
                skipRestricted = FSProjectNode.class.isAssignableFrom(type);
            } catch (ManagerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // New objects need a public no-argument constructor; a failure here surfaces as
                // IllegalArgumentException instead of a 400.
                o = type.newInstance();

                if (o instanceof FSProjectNode) {
                    // A new project node takes its name from the URL when the body gives none, so
                    // later code sees a name.
                    fillNameFromRequest(map);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }

        }

        if (copy != null) {
            // Bean property names are used here instead of XML names, and every map key must exist
            // on the directory node or a 400 is thrown before the port node is built.
            applyParameters(copy, map, false, false);
            try {
                // The port node copies only the virtual host settings and the display name; the
                // same map is then applied to it again below using XML names.
                o = new FSPortNode();

                FSPortNode portNode = (FSPortNode) o;
                portNode.setEnableVirtualHostRegExp(copy.isEnableVirtualHostRegExp());
                portNode.setVirtualHost(copy.getVirtualHost());
                o.setReferenceName(copy.getDisplayName());
            } catch (ValidationException e) {
                e.printStackTrace();
            }
        } else if (o instanceof SslInitiationPolicy) {
            String signerGroup = map.get("signerGroup");
            // An explicitly empty signerGroup switches backend authentication off and enables
            // ignoring hostname verification; a missing key changes nothing.
            if (map.containsKey("signerGroup") && StringUtils.isEmpty(signerGroup)) {
                SslInitiationPolicy sslInitiationPolicy = (SslInitiationPolicy) o;
                sslInitiationPolicy.setAuthenticateBackend(false);
                sslInitiationPolicy.setSignerGroup("");
                sslInitiationPolicy.setIgnoreHostnameVerification(true);
            }
        }

        // Runs for every path, so body values always override what was copied or defaulted above.
        applyParameters(o, map, skipRestricted);

        return (T) o;
    }

    // Returns true when pseudoClazz is the pseudo type mapped for clazz or a subclass of it. For
    // example, (FSVirtualDirectoryNode, FSPortNode) gives true, and any unmapped clazz gives
    // false.
    public boolean isPseudoAssignable(Class<?> clazz, Class<?> pseudoClazz) {
        Class<?> assignableClass = pseudoTypeMap.get(clazz);

        return assignableClass != null && assignableClass.isAssignableFrom(pseudoClazz);
    }

    // Returns true when an object exists under id and has exactly the requested class, or when the
    // requested class is the pseudo form of the stored class. Returns false when nothing is
    // stored; any other stored class throws a 400 name conflict.
    private boolean checkNameConflict(ManagedObjectStore<? super T> manager, String id, Class<T> type){
        ManagedObject nodeToBeModified = ManagedObjectUtil.findObject(manager, id);

        if (nodeToBeModified != null){
            Class<?> nodeClass = nodeToBeModified.getClass();

            if (nodeClass.equals(type) || isPseudoAssignable(nodeClass, type)) {
                return true;
            } else
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_NAME_CONFLICT", id),
                        Response.Status.BAD_REQUEST);
        }else {
            return false;
        }
    }

    // The reverse check: the stored object must be of the pseudo class mapped for the requested
    // type, e.g. requested FSProjectNode with a stored FSPseudoProjectNode. Any other stored class
    // throws a 400, and no stored object gives false.
    private boolean isExistingOfType(ManagedObjectStore<? super T> manager, String id, Class<T> type) {
        ManagedObject nodeToBeModified = ManagedObjectUtil.findObject(manager, id);

        if (nodeToBeModified != null) {
            if (isPseudoAssignable(type, nodeToBeModified.getClass())) {
                return true;
            } else
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("ABSMGR_NAME_CONFLICT", id),
                        Response.Status.BAD_REQUEST);
        } else {
            return false;
        }
    }

    private void fillNameFromRequest(Map<String, String> map) {
        // A name already in the body always wins; if both path names are empty, map is left
        // without a name.
        if (!map.containsKey(NAME_KEY)) {
            PathInfo pathInfo = new PathInfo(request.getRequestURI(), new ArrayList<String>());

            // Prefer the virtual directory name from the request path, then the policy name.
            String name = pathInfo.getVirtualDirectoryName();
            if (!StringUtils.isEmpty(name)) {
                map.put(NAME_KEY, name);
            } else {
                name = pathInfo.getPolicyName();
                if (!StringUtils.isEmpty(name)) {
                    map.put(NAME_KEY, name);
                }
            }
        }
    }

    // Takes the key of the last entry only, which for a JSON body is the whole decoded text. An
    // empty map yields an empty result, and text that is not a JSON object throws JSONException.
    public Map<String, String> parseFormParams(MultivaluedMap<String, String> multiMap) throws JSONException {
        String paramsAsString = "";

        for (Map.Entry<String, List<String>> stringListEntry : multiMap.entrySet()) {
            paramsAsString = stringListEntry.getKey();
        }

        Map<String, String> map = new HashMap<>();
        if(!StringUtils.isEmpty(paramsAsString)) {
            putJsonEntries(map, new JSONObject(paramsAsString));
        }
        return map;
    }

    // Values are stored via toString. So 80 becomes "80", a nested array becomes its JSON text
    // like ["a","b"] for the list conversion in applyParameters, and JSON null becomes "null".
    private void putJsonEntries(Map<String, String> map, JSONObject jsonObject) throws JSONException {
        Iterator<String> propertiesIt = jsonObject.keys();
        while (propertiesIt.hasNext()) {
            String propertyKey = propertiesIt.next();
            String propertyValue = jsonObject.get(propertyKey).toString();

            map.put(propertyKey, propertyValue);
        }
    }

    // The resolution depends on the path. When the URI names a virtual directory, the id is that
    // directory's, or a message or operation below it; otherwise it is the policy name. Project
    // and pseudo WSDL types then have that name turned into a numeric project node id, and null
    // means nothing stored matches.
    private final String resolveNodeId(Class<T> clazz, MultivaluedMap<String, String> multiMap, ManagedObjectStore<? super T> manager, Map<String, String> map, boolean fromForm) {
        String id = null;
        PathInfo pathInfo = createPathInfo(multiMap, map, fromForm);
        String policyName = pathInfo.getPolicyName();
        String vdName = pathInfo.getVirtualDirectoryName();
        String operationName = uriInfo.getPathParameters().getFirst("operationId");
        String returnId = null;

        final NamespaceManager nsManager = NamespaceManager.getInstance();
        if (!StringUtils.isEmpty(vdName)) {
            try {
                // The policy must exist under the project type from the path, otherwise the
                // request fails with 404 before any directory lookup.
                Integer projectId = NodeStore.findProjectNodeId(pathInfo.getProjectType(), policyName);

                if (projectId == null) {
                    throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", policyName),
                            Response.Status.NOT_FOUND);
                }

                // The project is fetched through the store chosen in readFrom and searched for a
                // virtual directory with the given name; a missing directory is only fatal for
                // message and operation bodies.
                FSVirtualDirectoryNode virtualDirectoryNode = nsManager.findVirtualDirectoryByName(((FSProjectNode) manager.get(projectId.toString())).getId(),
                        vdName);

                // The test is reversed (clazz is FSMessageNode or a supertype), and it needs an
                // operationId path parameter; the messageId parameter then selects the message
                // within that operation.
                if (clazz.isAssignableFrom(FSMessageNode.class) && !StringUtils.isEmpty(operationName)) {

                    if (null == virtualDirectoryNode) {
                        throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", vdName),
                                Response.Status.NOT_FOUND);
                    }

                    String messageName = uriInfo.getPathParameters().getFirst("messageId");
                    FSMessageNode messageNode = nsManager.findMessage(virtualDirectoryNode.getId(), operationName, messageName);
                    if (messageNode != null) {
                        id = messageNode.getId().toString();
                    }
                } else if (clazz.isAssignableFrom(FSOperationNode.class) && !StringUtils.isEmpty(operationName)) {

                    if (null == virtualDirectoryNode) {
                        throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", vdName),
                                Response.Status.NOT_FOUND);
                    }

                    FSOperationNode operationNode = nsManager.findOperation(virtualDirectoryNode.getId(), operationName);
                    if (null != operationNode) {
                        id = operationNode.getId().toString();
                    }
                } else if (virtualDirectoryNode != null) {
                    id = virtualDirectoryNode.getId().toString();
                }

            } catch (ManagerException | UnboundNodeException e) {
                e.printStackTrace();
            }
        } else if (pathInfo.getProjectType() == null || !FSVirtualDirectoryNode.class.isAssignableFrom(clazz)) {
            if (!StringUtils.isEmpty(policyName)) {
                id = policyName;
            }
        }

        // Pseudo WSDL bodies are looked up as FSWsdlProjectNode, and project subclasses as their
        // own class; FSVirtualDirectoryNode itself is left out and keeps the id found above.
        if ((FSProjectNode.class.isAssignableFrom(clazz)
                || FSPseudoWsdlUpgradeNode.class.isAssignableFrom(clazz)
                || FSBasePseudoWsdlNode.class.isAssignableFrom(clazz))
                && !clazz.equals(FSVirtualDirectoryNode.class)) {
            // The pseudo WSDL bodies describe WSDL policies.
            Class<? extends FSProjectNode> checkedClass = FSProjectNode.class.isAssignableFrom(clazz) ?
                    clazz.asSubclass(FSProjectNode.class) : FSWsdlProjectNode.class;

            Integer i = NodeStore.findProjectNodeId(checkedClass, id);
            // When the name matches no project node, returnId stays null, so readFrom falls
            // through to creating a new instance.
            returnId = (i == null) ? returnId : i.toString();
        } else {
            returnId = id;
        }

        return returnId;
    }

    // Form bodies pass every submitted name value. Other bodies pass a one-element list holding
    // the map's name, which is null when the body has none.
    private PathInfo createPathInfo(MultivaluedMap<String, String> values, Map<String, String> map, boolean fromForm) {
        List<String> nameValues;
        if (fromForm) {
            nameValues = values.get(NAME_KEY);
        } else {
            String nameValue = map.get(NAME_KEY);
            nameValues = new ArrayList<>();
            nameValues.add(nameValue);
        }

        String uriPath = request.getRequestURI();
        return new PathInfo(uriPath, nameValues);
    }

    private final ManagedObjectStore<? super T> getManager(Class<T> type) {
        // The registry picks the store by the body's class; it is only consulted for non-port
        // types.
        return ManagedObjectRegistry.getInstance().getStore(type);
    }

    // A getter counts as simple when its exact return type is listed, when it returns an enum, or
    // when it carries an XmlJavaTypeAdapter whose declared type() is listed. An adapter with the
    // default type() does not count.
    public final static boolean isSimpleType(Method m) {
        Class<?> type = m.getReturnType();
        if (simpleTypes.contains(type)) {
            return true;
        }
        if (Enum.class.isAssignableFrom(type)) {
            return true;
        }
        if (m.isAnnotationPresent(XmlJavaTypeAdapter.class)) {
            Class<?> t = m.getAnnotation(XmlJavaTypeAdapter.class).type();
            if (t != XmlJavaTypeAdapter.DEFAULT.class) {
                return simpleTypes.contains(t);
            }
        }
        return false;
    }

    private final void applyParameters(Object o, Map<String, String> map, boolean skipRestricted) {
        // Keys are matched against XML property names; only the virtual directory copy in readFrom
        // uses bean names.
        applyParameters(o, map, skipRestricted, true);
    }

    private final void applyParameters(Object o, Map<String, String> map, boolean skipRestricted, boolean useXmlName) {
        // Property lookup ignores case, so keys "Name" and "name" both reach the same property.
        Map<String, BeanProperty> properties = new CaseInsensitiveMap<>(new LinkedHashMap<>(BeanIntrospector.getPropertiesByXmlName(o.getClass(),
                useXmlName)));

        // Unknown or restricted keys are collected so that one error can list them all.
        List<String> invalidFormParams = new ArrayList<>();
        // Only the first conversion or setter failure is kept; the loop still visits every
        // remaining entry.
        FsRestException firstBadRequest = null;

        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            String name = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();

            BeanProperty prop = properties.get(name);
            if (prop == null || (restrictedKeys.contains(name) && skipRestricted)) {
                invalidFormParams.add(name);
            } else {
                Class<?> type = prop.getType();
                Object obj;

                Method getter = prop.getReadMethod();
                // Properties with complex return types are skipped without error, unlike unknown
                // keys.
                if (!isSimpleType(getter)) {
                    continue;
                }

                try {
                    boolean hasXmlJavaTypeAdapter = false;
                    if (type == null) {
                        continue;
                    } else if (type.isAssignableFrom(String.class)) {
                        obj = value;
                    } else if (Enum.class.isAssignableFrom(type)) {
                        try {
                            // EnumLookup is tried first on the getter's return type; a null result
                            // falls back to the exact constant name, and an unknown name gives a
                            // 400 naming the field and value.
                            obj = convertValue(value, prop.getReadMethod());
                            if (obj == null) {
                                @SuppressWarnings({"unchecked"}) Enum<?> e = enumValueOf(type, value);
                                obj = e;
                            }
                        } catch (IllegalArgumentException e) {
                            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_RESOURCE_INVALID_VALUE", new Object[]{name,
                                    value}), Response.Status.BAD_REQUEST);
                        }
                    } else if (type.isAssignableFrom(Boolean.TYPE) || type.isAssignableFrom(Boolean.class)) {
                        //Only a "true" or "false" string values should be accepted
                        if (value == null || !FSXSDUtils.isBoolean(value.trim())) {
                            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_RESOURCE_INVALID_VALUE", new Object[]{name,
                                    value}), Response.Status.BAD_REQUEST);
                        }
                        // The value is trimmed again here so that " true " is accepted and parsed
                        // the same as "true".
                        obj = Boolean.valueOf(value.trim());
                    } else if (type.isAssignableFrom(Byte.TYPE) || type.isAssignableFrom(Byte.class)) {
                        // Numeric parsing errors such as NumberFormatException for "abc" or an
                        // overflowing value are caught below and reported as invalid values.
                        obj = Byte.valueOf(value);
                    } else if (type.isAssignableFrom(Character.TYPE) || type.isAssignableFrom(Character.class)) {
                        obj = value.charAt(0);
                    } else if (type.isAssignableFrom(Short.TYPE) || type.isAssignableFrom(Short.class)) {
                        obj = Short.valueOf(value);
                    } else if (type.isAssignableFrom(Integer.TYPE) || type.isAssignableFrom(Integer.class)) {
                        obj = Integer.valueOf(value);
                    } else if (type.isAssignableFrom(Long.TYPE) || type.isAssignableFrom(Long.class)) {
                        obj = Long.valueOf(value);
                    } else if (type.isAssignableFrom(Float.TYPE) || type.isAssignableFrom(Float.class)) {
                        obj = Float.valueOf(value);
                    } else if (type.isAssignableFrom(Double.TYPE) || type.isAssignableFrom(Double.class)) {
                        obj = Double.valueOf(value);
                    } else if (type.isAssignableFrom(BigInteger.class)) {
                        obj = new BigInteger(value);
                    } else if (type.isAssignableFrom(BigDecimal.class)) {
                        obj = new BigDecimal(value);
                    } else {

                        // Brackets and double quotes are removed so that both JSON arrays and
                        // plain comma lists work, e.g. ["a","b"] becomes a,b.
                        String listValue = value.replace("[", "");
                        listValue = listValue.replace("]", "");
                        listValue = listValue.replaceAll("\"", "");

                        if (type.isAssignableFrom(List.class)) {
                            // Produces a fixed-size list that keeps any spaces, e.g. "a, b" gives
                            // "a" and " b".
                            obj = Arrays.asList(listValue.split(","));
                        } else if (type.isAssignableFrom(String[].class)) {
                            obj = RestApiHelper.splitCommaList(listValue);
                        } else if (type.isAssignableFrom(long[].class)) {
                            // Spaces around commas are dropped, e.g. "[1, 2,3]" gives {1, 2, 3};
                            // an empty value leaves one empty token and fails parsing, which gives
                            // a 400.
                            String[] token = listValue.trim().split("\\s*,\\s*");
                            long[] idArray = new long[token.length];
                            for (int j = 0; j < idArray.length; j++) {
                                idArray[j] = Long.parseLong(token[j]);
                            }
                            obj = idArray;
                        } else if (getter.isAnnotationPresent(XmlJavaTypeAdapter.class)) {
                            // The adapter has already converted the value here, so the flag below
                            // stops it from being applied a second time.
                            obj = adaptValue(value, getter);
                            hasXmlJavaTypeAdapter = true;
                        } else {
                            // Caught by the generic handler below and reported as an invalid value
                            // for this field.
                            throw new IllegalArgumentException("Unsupported property type: " + type);
                        }
                    }

                    if (!hasXmlJavaTypeAdapter) {
                        final EnumValue annotation = getter.getAnnotation(EnumValue.class);
                        // Values pass through the getter's XmlJavaTypeAdapter unless the getter
                        // has an EnumValue annotation with a blank displayMethodName; adaptValue
                        // changes nothing when there is no adapter.
                        if (annotation == null || !StringUtils.isBlank(annotation.displayMethodName())) {
                            obj = adaptValue(obj, getter);
                        }
                    }

                    // The IdP group rules are checked before the setter runs, so a rejected group
                    // never reaches the object.
                    applyIdpGroup(o, name, obj);

                    Method method = prop.getWriteMethod();
                    // Read-only properties are accepted silently without being set.
                    if (method != null) {
                        method.invoke(o, obj);
                    }
                } catch (FsRestException e) {
                    if (firstBadRequest == null) {
                        // The FsRestException is wrapped again so that the reported status is
                        // always 400.
                        firstBadRequest = new FsRestException(e, Response.Status.BAD_REQUEST);
                    }
                } catch (Exception e) {
                    if (firstBadRequest == null) {
                        // A ValidationException thrown by a setter keeps its own message; every
                        // other failure gets the generic invalid-value message with the field name
                        // and value.
                        Throwable cause = getTargetCause(e);
                        if (cause instanceof ValidationException) {
                            firstBadRequest = new FsRestException(cause, cause.getMessage(), Response.Status.BAD_REQUEST);
                        } else {
                            firstBadRequest = new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_RESOURCE_INVALID_VALUE", new Object[]{name,
                                    value}), Response.Status.BAD_REQUEST);
                        }
                    }
                }
            }
        }

        // Value errors take priority over unknown keys. By the time either is thrown, setters for
        // the other valid entries have already run on o.
        if (firstBadRequest != null) {
            throw firstBadRequest;
        }

        if (!invalidFormParams.isEmpty()) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_PARAMETER", StringUtils.join(invalidFormParams, ", ")),
                    Response.Status.BAD_REQUEST);
        }
    }

    private Throwable getTargetCause(Exception e) {
        // Returns null for anything but InvocationTargetException, which sends such failures to
        // the generic message.
        return e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : null;
    }

    /**
     * Enforces rules using {@link IdpDefaults#validateGroupChange}
     * when updating the <code>idpGroup</code>. The default IdP group is determined for the type of the
     * target node.
     * 
     * @param target object the node object that will be updated
     * @param fieldName the name of the property being updated
     * @param idpGroupName the name of the new IdP group
     * @throws ManagerException if there is a problem getting the IdP group objects
     */
    private static void applyIdpGroup(Object target, String fieldName, Object idpGroupName) throws ManagerException
    {
        if (target instanceof FSProjectNode && IDP_GROUP_KEY.equals(fieldName))
        {
            IdpManager mgr = IdpManager.getInstance();
            IdpGroup defaultGroup = mgr.getIdpGroup(IdpDefaults.getGroupNameForNodeType(((FSProjectNode) target).getType()));
            // Non-String values and names with no matching group skip the check; a
            // ManagerException raised here is caught by applyParameters and reported as an invalid
            // value.
            if (idpGroupName instanceof String)
            {
                IdpGroup idpGroup = mgr.getIdpGroup((String) idpGroupName);
                if (idpGroup != null)
                    IdpDefaults.validateGroupChange(mgr, idpGroup, defaultGroup);
            }
        }
    }

    // A new adapter is created via its no-argument constructor on every call, and its unmarshal
    // receives the raw value. A null result keeps the input, and any exception propagates to the
    // caller.
    public static Object adaptValue(Object v, Method getter) throws Exception {
        Object obj = v;
        if (getter.isAnnotationPresent(XmlJavaTypeAdapter.class)) {
            Class<? extends XmlAdapter> adapterClass = getter.getAnnotation(XmlJavaTypeAdapter.class).value();
            XmlAdapter<Object, ?> adapter = (XmlAdapter) adapterClass.newInstance();
            Object o2 = adapter.unmarshal(v);
            if (o2 != null) {
                obj = o2;
            }
        }
        return obj;
    }

    // Uses the getter's return type as the enum class; the value must be a String, and a null
    // result tells applyParameters to try the exact constant name.
    private Object convertValue(Object v, Method getter) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Enum<?> e = (Enum<?>) EnumLookup.findEnum((Class) getter.getReturnType(), (String) v);
        return e;
    }

    // Needs the exact constant name, e.g. "ON" but not "on"; an unknown name throws
    // IllegalArgumentException, which applyParameters turns into a 400.
    public static final Enum<?> enumValueOf(Class<?> type, String value) {
        @SuppressWarnings({"rawtypes"})
        final Class t = type;
        @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
        Enum<?> e = Enum.valueOf(t, value);
        return e;
    }

    // Keeps the first value of each key in key order, e.g. a=1&a=2&b=3 gives {a=1, b=3}.
    private final Map<String, String> toSingleValueMap(MultivaluedMap<String, String> multiMap) {
        final Set<String> keys = multiMap.keySet();
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String key : keys) {
            String value = multiMap.getFirst(key);
            map.put(key, value);
        }
        return map;
    }
}
