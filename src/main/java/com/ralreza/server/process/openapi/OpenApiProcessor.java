/*
 * Matches an incoming HTTP exchange to an OpenAPI operation, attaches the matching message to the
 * process state and validates it. process builds the path relative to the virtual directory and
 * resolves the operation. On a request the operation is matched and stored on the ProcessState; on
 * a response or error it is read back from there. process then picks the request message or the
 * response message for the status code and passes the funnel to the partner manager. Finally it
 * records IDP named values, evaluates the operation on requests, and checks access and content
 * type.
 */
package com.ralreza.server.process.openapi;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.openapi.Message;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.OpenApiPolicy;
import com.ralreza.server.openapi.Operation;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.OpenApiProjectNode;
import com.ralreza.server.process.wsdl.WsdlMessageProcessor;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class OpenApiProcessor {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    private static final PartnerManager partnerManager = PartnerManager.getInstance();

    private OpenApiProcessor() {
    }

    /**
     * Returns the selected message, or null when no operation matched or the operation has no
     * message for this phase. A LowMemoryException is logged as a warning and rethrown wrapped in
     * a ProcessException.
     */
    public static Node process(DataFunnel funnel, ProcessState processState) throws ConstraintException, ProcessException {
        IdpManager idpManager = IdpManager.getInstance();
        DocIdentificationManager docMgr = DocIdentificationManager.getInstance();

        String method = processState.getHttpMethod();
        String uri = getRelativePath(processState);
        OpenApiOperation openApiOperation = new OpenApiOperation(uri, method);
        ProcessState.ProcessAs processAs = processState.getProcessAs();

        Message message = null;
        Operation operation;
        try {
            operation = resolveOperation(openApiOperation, processState);
            if (null != operation) {
                // There is no default branch, so any ProcessAs value other than these three leaves
                // message null.
                switch (processAs) {
                    case REQUEST:
                        message = (Message) docMgr.getRequestMessage(operation);
                        break;
                    case RESPONSE:
                    case ERROR:
                        // ERROR shares the RESPONSE path, so the message is chosen by the HTTP
                        // status code in both cases.
                        message = (Message) docMgr.getResponseMessage(operation, processState.getStatusCode());
                        break;
                }
                if (null != message) {
                    processState.setNode(message);
                }

                // Runs whenever an operation was resolved, even if no message was found for it.
                partnerManager.processXml(funnel, processState);

            }

            // When nothing matched, the logged name is built from the raw relative path and method
            // instead of a node display name.
            String name = null == operation ? OpenApiOperation.formatName(uri, method) : getNodeDisplayName(operation);
            // An unmatched call is recorded as an IDP event only when the state does not allow
            // unmatched traffic.
            if ((null == operation) && !processState.isUnmatchedAllowed()) {
                String logMsg = ResourceBundleWrapper.LOGGING.getString("WS_NO_OPENAPI_MATCH", name);
                idpManager.recordNamedValue(IdpCriterion.EVT_NO_OPENAPI_MATCH.getId(), logMsg, "", processState);
            }
            // validateOperation reads the operation and message back from processState, so it runs
            // only when a message was found and stored at the setNode call above.
            if (null != message) {
                idpManager.recordNamedValue(IdpCriterion.NEW_OPERATION.getId(), name, "", processState);
                if (processAs == ProcessState.ProcessAs.REQUEST) {
                    idpManager.evaluateOperation(processState);
                }
                validateOperation(funnel, processState);
            }
        } catch (LowMemoryException ex) {
            logger.warning("WS_EXCEPTION_MESSAGE", ex);
            throw new ProcessException(ex);
        }

        return message;
    }

    private static String getRelativePath(ProcessState processState) {
        // Drops the virtual directory path by length. For example, a directory path "/api" and a
        // request path "/api/pets/1" give "/pets/1". A request path shorter than the directory
        // path makes substring throw.
        int contextPathLength = processState.getVirtualDirectoryNode().getPath().length();
        return processState.getRequestPath().substring(contextPathLength);
    }

    private static Map<String, String[]> getRequestParameters(ProcessState processState) {
        HttpServletRequest request = processState.getRequest();
        // Yields null when the state carries no servlet request, so matching then gets no query
        // parameters.
        return null == request ? null : request.getParameterMap();
    }

    private static String getNodeDisplayName(Node node) {
        return node.getDisplayName();
    }

    private static Operation resolveOperation(OpenApiOperation openApiOperation, ProcessState processState) throws ProcessException {

        Operation operation;

        if (processState.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
            // The match result is stored on the state even when it is null, and the response and
            // error phases later read that stored value.
            operation = OpenApiOperation.match(processState.getVirtualDirectoryNode(), openApiOperation, getRequestParameters(processState));
            processState.setOperationNode(operation);
            if (operation != null) {
                String name = getNodeDisplayName(operation);
                if (logger.isDebugEnabled()) {
                    logger.fine("WS_OPENAPI_OPERATION", name);
                }

                // A matched but disabled operation aborts processing with a ProcessException
                // before any message is selected.
                if (!operation.isEnabled()) {
                    if (logger.isDebugEnabled()) {
                        logger.fine("WS_OPENAPI_DISABLED_OPERATION", name);
                    }
                    String message = ResourceBundleWrapper.LOGGING.getString("WS_OPENAPI_DISABLED_OPERATION", name);
                    throw new ProcessException(message);
                }
            }
        } else {
            operation = (Operation)processState.getOperationNode();
        }

        return operation;
    }

    private static void validateOperation(DataFunnel strLoader, ProcessState processState) throws ProcessException, ConstraintException {
        try {
            boolean isLogHigh = logger.isDebugEnabled();

            Operation operation = (Operation) processState.getOperationNode();
            Message message = (Message) processState.getNode();

            if (isLogHigh) {
                logger.debug("WS_BEGIN_OPENAPI_VALIDATION");
            }


            // On failed authorization an authorization-error event is recorded before the
            // exception is thrown.
            if ( !WsdlMessageProcessor.checkAccess(processState.getAccessUser(), operation.getAclPolicyName(), operation.getDisplayName(), processState) ) {
                String errMsg = ResourceBundleWrapper.LOGGING.getString("WS_UNAUTHORIZED");
                IdpManager idpMgr = IdpManager.getInstance();
                idpMgr.recordNamedValue(IdpCriterion.EVT_AUTHORIZATION_ERROR.getId(), errMsg, "", processState);
                throw new ProcessException(errMsg);
            }

            if (isLogHigh) {
                logger.debug("WS_OPENAPI_MESSAGE_FOUND", message.getDisplayName());
            }

            validateContentType(processState);

            if (isLogHigh) {
                logger.debug("WS_END_OPENAPI_VALIDATION");
            }

        } catch (ProcessException | ConstraintException e) {
            throw e;
        } catch (Exception e) {
            logger.error("validation exception", e);
            throw new ProcessException(e);
        }
    }

    /**
     * Validate content-type according to OpenApi spec. Content type is determined from process (request/response) and operation consumes/produces
     */
    private static void validateContentType(ProcessState processState) throws ProcessException {
        String contentType = processState.getContentType();
        Operation operation = (Operation) processState.getOperationNode();
        OpenApiProjectNode projectNode = (OpenApiProjectNode) processState.getProjectNode();
        // The policy is looked up by the project's display name. When it is null, no project-level
        // default media types apply.
        OpenApiPolicy openApiPolicy = OpenApiManager.getInstance().getOpenApiPolicy(projectNode.getDisplayName());
        ProcessState.ProcessAs processAs = processState.getProcessAs();

        boolean mediaTypePresent = false;
        boolean allowed = false;
        Map<String,Boolean> consumesMap = null;
        if (processAs == ProcessState.ProcessAs.REQUEST) {
            // A request body is expected only for methods that HttpUtil does not treat as
            // body-less. The operation's own consumes map takes precedence over the policy
            // default.
            mediaTypePresent = ! HttpUtil.isNoBodyMethod(processState.getHttpMethod());
            consumesMap = operation.getConsumes();
            if(consumesMap == null && openApiPolicy != null) {
                    consumesMap = openApiPolicy.getConsumes(); // Apply default
            }
        }
        else if (processAs == ProcessState.ProcessAs.RESPONSE) {
            // A response always expects a media type. ERROR sets neither flag, so it skips the
            // content type check entirely.
            mediaTypePresent = true;
            consumesMap = operation.getProduces();
            if(consumesMap == null && openApiPolicy != null) {
                    consumesMap = openApiPolicy.getProduces(); // Apply default
            }
        }

        // If neither the operation nor the policy supplies a map, allowed stays false and an
        // expected body is rejected below.
        if (mediaTypePresent && consumesMap != null) {
            if (contentType == null) {
                // A missing Content-Type header is accepted only when the allowed set is empty.
                allowed = consumesMap.isEmpty();
            } else {
                // Ignore media type parameters
                String[] parts = contentType.split(";");
                String mediaType = parts[0].toLowerCase(); // <type>/<subtype>[+<suffix>]. Lowercase for a case-insensitive match
                // "Application/JSON; charset=utf-8" becomes "application/json" for the lookup.
                // Only an entry mapped to Boolean.TRUE accepts it; a false entry or a missing key
                // rejects it.
                allowed = Boolean.TRUE == consumesMap.get(mediaType);
            }
        }

        if (mediaTypePresent && !allowed) {
            String errMsg = ResourceBundleWrapper.LOGGING.getString("WS_OPEN_API_INVALID_CONTENT_TYPE", contentType);
            throw new ProcessException(errMsg);
        }

    }
}
