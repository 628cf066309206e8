package com.ralreza.server.idp;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Contains static methods for interacting with the IDP Enforcer.
 *
 */
public final class IdpEngine {
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private IdpEngine() {
    }

    /**
     * Wire names differ from the IdpRequest getters. Node type name becomes projectType, namespace
     * becomes name, label becomes user, description becomes group, title becomes ip, timestamp
     * becomes length and isActive becomes request; buildRequest fills the fields that way. The
     * type must be set, since toString() is called on it.
     */
    public static String requestToXml(IdpRequest request) {
        StringBuilder buffer = new StringBuilder();

        XmlUtils.appendOpenTag(buffer, "idp");

        XmlUtils.appendTextElement("type", request.getType().toString(), buffer);

        String projectType = request.getNodeTypeName();
        // Optional fields are left out when StringUtils.isEmpty reports them empty, so a reader
        // must treat a missing element as unset.
        if (!StringUtils.isEmpty(projectType)) {
            XmlUtils.appendTextElement("projectType", projectType, buffer);
        }

        String name = request.getNamespace();
        if (!StringUtils.isEmpty(name)) {
            XmlUtils.appendTextElement("name", name, buffer);
        }

        String opName = request.getObjectName();
        if (!StringUtils.isEmpty(opName)) {
            XmlUtils.appendTextElement("opName", opName, buffer);
        }

        String userName = request.getLabel();
        if (!StringUtils.isEmpty(userName)) {
            XmlUtils.appendTextElement("user", userName, buffer);
        }

        String groupName = request.getDescription();
        if (!StringUtils.isEmpty(groupName)) {
            XmlUtils.appendTextElement("group", groupName, buffer);
        }

        String ip = request.getTitle();
        // empty is technically valid
        if (ip != null) {
            XmlUtils.appendTextElement("ip", ip, buffer);
        }

        // length and request are always written, even when zero or false.
        long length = request.getTimestamp();
        XmlUtils.appendTextElement("length", Long.toString(length), buffer);

        boolean active = request.isActive();
        XmlUtils.appendTextElement("request", Boolean.toString(active), buffer);

        XmlUtils.appendEndTag(buffer, "idp");

        return buffer.toString();
    }

    /**
     * Build an XML request that matches the supplied parameters.
     *
     * @param length   The length of the data that will be PUT, in bytes.
     * @param ps       The current request/response state.
     * @param idpType  The type of IDP request that was intercepted
     * @return An XML string that contains the request: which user, group,
     *         source IP address and project issued the operation,
     *         and other pertinent details.
     */
    private static String buildRequest(long length, ProcessState ps, IdpRequest.IdpType idpType) {
        // The timestamp field carries the byte length, not a time. For a 2048-byte PUT, timestamp
        // is 2048 and the XML carries 2048 as length.
        IdpRequest request = new IdpRequest();

        request.setTimestamp(length);
        request.setType(idpType);

        // A project node is required here. The user, group and operation node are optional and
        // left unset when absent.
        Node projectNode = ps.getProjectNode();
        // name() yields the enum constant name, not a display name.
        String projectType = projectNode.getType().name();
        request.setNodeTypeName(projectType);

        request.setNamespace(projectNode.getDisplayName());

        AccessUser user = ps.getAccessUser();
        if (user != null) {
            request.setLabel(user.getUsername());

            GroupPolicy group = user.getGroupPolicy();
            if (group != null) {
                request.setDescription(group.getReferenceName());
            }
        }

        // Set even when null; requestToXml then leaves the ip element out.
        request.setTitle(ps.getClientHost());
        request.setActive(ps.isRequestOrNone());

        Node opNode = ps.getOperationNode();
        if (opNode != null) {
            request.setObjectName(opNode.getDisplayName());
        }

        return requestToXml(request);
    }

    /**
     * Helper method that sends the IDP XML request to the remote policy
     * named in the configuration.
     *
     * @param xml          The XML request.
     * @param idpConfig    The IdpConfig object that contains configuration details for how to interact with the
     *                     IDP Enforcer.
     * @return The response from the remote policy.
     */
    public static ProcessState sendRequest(byte[] xml, IdpConfig idpConfig)
            throws AbortException, PolicyNotFoundException, ConstraintException,LowMemoryException {
        // put the XML in the body.
        MultiMap headers = new MultiMap();
        // Declares UTF-8, matching StringUtils.getUtf8Bytes in queryIdp. Change both together or
        // the body will be misread.
        headers.add("Content-Type", "text/xml; charset=\"utf-8\"");

        // Goes to the configured remote policy at path "/idp" with policy logging off. It uses a
        // fresh ProcessState so the caller's state is not touched.
        return RequestProcessor.getInstance().processRequest(new ListenerSettings.Builder()
                .setRemotePolicyName(idpConfig.getRemotePolicyName())
                .setName("/idp")
                .setFunnel(new DataFunnel(xml, null))
                .setParameters(headers)
                .setRequestState(new ProcessState())
                .setLogConfig(PolicyLogConfig.OFF_LOGGING)
                .build());
    }

    /**
     * Query the IDP Enforcer for information about how much data the specified user can transfer.
     *
     * @param length       The number of bytes in the final PUT.
     * @param ps        The current request/response state.
     * @param idpType      The type of IDP request that was intercepted.
     * @param idpConfig    The configuration settings object.
     * @return The parsed response that was supplied by the remote policy &mdash; the IDP Enforcer.
     *         This response includes details for all of the settings that were violated.
     */
    public static IdpResponses queryIdp(long length, ProcessState ps, IdpRequest.IdpType idpType, IdpConfig idpConfig)
            throws LowMemoryException, ConstraintException, ProcessException {

        // The full request is built before anything is sent, so a missing project node fails here
        // without contacting the enforcer.
        String requestXml = buildRequest(length, ps, idpType);

        try {
            ProcessState requestState = sendRequest(StringUtils.getUtf8Bytes(requestXml), idpConfig);

            // An error-phase reply is not parsed; it is reported as a ProcessException.
            if (requestState.isErrorPhase()) {
                logger.warning("IDP_ENG_ERROR_RESPONSE");
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_ERROR_RESPONSE"));
            }

            byte[] response = requestState.getResponseBytes();

            DataFunnel funnel = new DataFunnel(response, null);
            return parseResponses(funnel);
        } catch (AbortException ae) {
            throw new ProcessException(ae);
        } catch (PolicyNotFoundException pnfe) {
            throw new ProcessException(pnfe);
        }
    }

    /**
     * Parse the responses into a set of maps, categorized by type, for quick and easy access.
     *
     * @param funnel The funnel
     * @return The map with all of the criteria
     * @throws ProcessException Wraps any exception thrown when parsing responses
     */
    public static IdpResponses parseResponses(DataFunnel funnel)
            throws ProcessException {

        IdpResponses responses = null;

        try {
            IdpResponseHandler handler = new IdpResponseHandler();
            // Parse, conversion and I/O failures each log and wrap the cause under a distinct
            // message key.
            XmlParserPool.parseStream(funnel.getStream(), handler);
            responses = handler.getResponses();

        } catch (SAXException se) {
            logger.warning("IDP_ENG_PARSE_FAILED", se);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_PARSE_FAILED"), se);
        } catch (DataFunnelExportException defe) {
            logger.warning("IDP_ENG_CONV_FAILED", defe);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_CONV_FAILED"), defe);
        } catch (IOException ie) {
            logger.warning("IDP_ENG_IO_FAILED", ie);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_IO_FAILED"), ie);
        }

        // A document that parses but yields no responses object is also treated as a parse
        // failure, so this method never returns null.
        if (responses == null) {
            logger.warning("IDP_ENG_PARSE_FAILED");
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_PARSE_FAILED"));
        }

        return responses;
    }

    /**
     * Encode all of the responses into an XML document that can be consumed by
     * the gateway.
     *
     * @param idpResponses a map of all the breached criteria, by type
     * @return The encoded XML response
     */
    public static String responsesToXml(IdpResponses idpResponses) {
        StringBuilder buffer = new StringBuilder();

        List<IdpResponseCriteria> responses;

        // Layout: one idpResponse per criterion, holding type, criterion and name. After that come
        // flag elements, each only when true and followed by its value. The order is trigger, then
        // blocked, then throttled, each for everyone, IP and user. Responses appear in the order
        // getAll() returns.
        XmlUtils.appendOpenTag(buffer, "idpResponses");

        responses = idpResponses.getAll();
        for (IdpResponseCriteria response : responses) {

            XmlUtils.appendOpenTag(buffer, "idpResponse");

            XmlUtils.appendTextElement("type", response.getType().toString(), buffer);

            // The criterion ID must be set, since toString() is called on it.
            XmlUtils.appendTextElement("criterion", response.getCriterionId().toString(), buffer);
            XmlUtils.appendTextElement("name", response.getName(), buffer);

            // A low-memory response carries only type, criterion, name and lowMemory; all trigger,
            // block and throttle data is skipped.
            if (response.isLowMemory()) {
                XmlUtils.appendTextElement("lowMemory", Boolean.toString(true), buffer);
                XmlUtils.appendEndTag(buffer, "idpResponse");
                continue;
            }

            // Trigger values are long; block and throttle values are int.
            boolean everyoneTrigger = response.isEveryoneTrigger();
            if (everyoneTrigger) {
                XmlUtils.appendTextElement("everyoneTrigger", Boolean.toString(true), buffer);
                long everyoneTriggerValue = response.getEveryoneTriggerValue();
                XmlUtils.appendTextElement("everyoneTriggerValue", Long.toString(everyoneTriggerValue),
                        buffer);
            }

            boolean ipTrigger = response.isIpTrigger();
            if (ipTrigger) {
                XmlUtils.appendTextElement("ipTrigger", Boolean.toString(true), buffer);
                long ipTriggerValue = response.getIpTriggerValue();
                XmlUtils.appendTextElement("ipTriggerValue", Long.toString(ipTriggerValue), buffer);
            }

            boolean userTrigger = response.isUserTrigger();
            if (userTrigger) {
                XmlUtils.appendTextElement("userTrigger", Boolean.toString(true), buffer);
                long userTriggerValue = response.getUserTriggerValue();
                XmlUtils.appendTextElement("userTriggerValue", Long.toString(userTriggerValue), buffer);
            }

            boolean everyoneBlocked = response.isEveryoneBlocked();
            if (everyoneBlocked) {
                XmlUtils.appendTextElement("everyoneBlocked", Boolean.toString(true), buffer);
                int everyoneBlockedValue = response.getEveryoneBlockedValue();
                XmlUtils.appendTextElement("everyoneBlockedValue", Integer.toString(everyoneBlockedValue),
                        buffer);
            }

            boolean ipBlocked = response.isIpBlocked();
            if (ipBlocked) {
                XmlUtils.appendTextElement("ipBlocked", Boolean.toString(true), buffer);
                int ipBlockedValue = response.getIpBlockedValue();
                XmlUtils.appendTextElement("ipBlockedValue", Integer.toString(ipBlockedValue), buffer);
            }

            boolean userBlocked = response.isUserBlocked();
            if (userBlocked) {
                XmlUtils.appendTextElement("userBlocked", Boolean.toString(true), buffer);
                int userBlockedValue = response.getUserBlockedValue();
                XmlUtils.appendTextElement("userBlockedValue", Integer.toString(userBlockedValue), buffer);
            }

            boolean everyoneThrottled = response.isEveryoneThrottled();
            if (everyoneThrottled) {
                XmlUtils.appendTextElement("everyoneThrottled", Boolean.toString(true), buffer);
                int everyoneThrottledValue = response.getEveryoneThrottledValue();
                XmlUtils.appendTextElement("everyoneThrottledValue", Integer.toString(everyoneThrottledValue),
                        buffer);
            }

            boolean ipThrottled = response.isIpThrottled();
            if (ipThrottled) {
                XmlUtils.appendTextElement("ipThrottled", Boolean.toString(true), buffer);
                int ipThrottledValue = response.getIpThrottledValue();
                XmlUtils.appendTextElement("ipThrottledValue", Integer.toString(ipThrottledValue), buffer);
            }

            boolean userThrottled = response.isUserThrottled();
            if (userThrottled) {
                XmlUtils.appendTextElement("userThrottled", Boolean.toString(true), buffer);
                int userThrottledValue = response.getUserThrottledValue();
                XmlUtils.appendTextElement("userThrottledValue", Integer.toString(userThrottledValue), buffer);
            }

            XmlUtils.appendEndTag(buffer, "idpResponse");
        }
        XmlUtils.appendEndTag(buffer, "idpResponses");

        return buffer.toString();
    }

    /**
     * Parse an XML document into an IdpRequest object.
     *
     * @param funnel The funnel
     * @return The IdpRequest object
     * @throws ProcessException Wraps any exception thrown when parsing.
     */
    public static IdpRequest parseRequest(DataFunnel funnel)
            throws ProcessException {

        try {
            IdpRequestHandler handler = new IdpRequestHandler();
            XmlParserPool.parseStream(funnel.getStream(), handler);
            // The handler's request object is returned as is.
            return handler.getRequest();

        } catch (SAXException se) {
            logger.warning("IDP_ENG_PARSE_FAILED", se);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_PARSE_FAILED"), se);
        } catch (DataFunnelExportException defe) {
            logger.warning("IDP_ENG_CONV_FAILED", defe);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_CONV_FAILED"), defe);
        } catch (IOException ie) {
            logger.warning("IDP_ENG_IO_FAILED", ie);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("IDP_ENG_IO_FAILED"), ie);
        }
    }

    /**
     * Evaluate an intercepted request. The request must be in XML format.
     *
     * @param funnel A data funnel containing the request
     * @throws ProcessException when the content cannot be properly handled
     */
    public static void handleRequest(DataFunnel funnel)
            throws ProcessException {

        // Stays empty for read-only requests, which are answered with an empty body.
        String responseXml = "";
        IdpRequest idpRequest = parseRequest(funnel);

        // exit early, if necessary
        if (idpRequest.isReadOnly()) {
            // Read-only requests are never evaluated against any criterion.
            funnel.setBytes(StringUtils.getUtf8Bytes(responseXml));
            return;
        }

        IdpManager idpManager = IdpManager.getInstance();
        IdpResponseMap idpResponses = new IdpResponseMap();
        // Each request is evaluated twice into the same response map: once for bytes, using the
        // length carried in the timestamp, and once counting one document. A 2048-byte write is
        // evaluated with 2048 for MAX_BYTE_COUNT and 1 for MAX_DOCUMENT_COUNT.
        Integer criterion = IdpCriterion.MAX_BYTE_COUNT.getId();

        idpManager.evaluateRequest(idpRequest, idpRequest.getTimestamp(), criterion, idpResponses);

        criterion = IdpCriterion.MAX_DOCUMENT_COUNT.getId();
        idpManager.evaluateRequest(idpRequest, 1, criterion, idpResponses);

        responseXml = responsesToXml(idpResponses);

        // The funnel's content is replaced by the response XML, which IdpPolicyProcessor relies
        // on.
        funnel.setBytes(StringUtils.getUtf8Bytes(responseXml));
    }

    /**
     * Method that wraps the call for queryIdp and safely handles how ProcessExceptions and LowMemoryExceptions
     * are handled
     *
     * @param length The number of bytes in the final PUT, or the number of documents.
     * @param ps  The current request/response state.
     * @param idpType The type of IDP request that was intercepted
     * @param idpConfig The idp configuration object
     * @return IdpResponses
     *
     * @throws ProcessException If there was any problem connecting to the IDP and processing responses.
     * If the configuration object is set to ignore failures, this method consumes this exception.
     */
    static IdpResponses queryIdpSafely(long length, ProcessState ps, IdpRequest.IdpType idpType,
                                       IdpConfig idpConfig)
            throws ProcessException, ConstraintException, LowMemoryException {

        IdpResponses idpResponses = null;

        try {
            // The result is null if the query fails and failures are ignored, so callers must
            // handle null.
            idpResponses = IdpEngine.queryIdp(length, ps, idpType, idpConfig);
        }  catch (ProcessException | LowMemoryException | ConstraintException ex) {
            logger.warning("IDPM_FAILED_CONTACTING_IDP_ENFORCER", ex);
            // With ignore-failures set, the error is only logged. Otherwise the same exception is
            // rethrown with its original type.
            if (!idpConfig.isIgnoreFailures()) {
                throw ex;
            }
        }

        return idpResponses;
    }
}
