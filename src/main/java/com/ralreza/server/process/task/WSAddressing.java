/*
 * Applies WS-Addressing to SOAP messages as a configurable process task with three modes. ADD
 * stamps Action, MessageID and To headers onto a message. ROUTE checks incoming addressing headers
 * against allowed-address patterns, can switch the remote policy to the To address, and, with
 * asynchronous messaging, rewrites ReplyTo/FaultTo to point back at this server while remembering
 * the caller's originals. ASYNC_RESPONSE finds those originals through RelatesTo and writes them
 * back into To. The originals live either in the static expiring ADDRESS_CACHE shared by all
 * instances or in a database store that a shared daemon timer cleans daily per policy. execute is
 * the entry point, and every rule violation leaves through headerRequired or invalidHeader as an
 * addressing fault wrapped in a ProcessException.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.groupremote.GroupProxy;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.wsa.CleanupTask;
import com.ralreza.server.process.wsa.WsaRecord;
import com.ralreza.server.process.wsa.WsaRecordStore;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.webservice.sts.WsTrustSupport;
import com.ralreza.server.process.wsdl.SoapMessage;
import com.ralreza.util.TimedCache;
import com.ralreza.util.DateHelper;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The link template is the same as LINK_URL; its two placeholders take the task list reference
 * name and the task's index.
 */
@TaskLink(url = "/showTaskWsa.do?taskListReferenceName=%s&index=%s")
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/wsAddressing.png")
public final class WSAddressing extends AbstractTask
{
    public static final String LINK_URL = "/showTaskWsa.do?taskListReferenceName=%s&index=%s"; //NOI18N
    /**
     * The current namespace is searched first when routing and selects the "Addressing" fault
     * codes; the 2004 namespace selects the "MessageInformation" codes.
     */
    public static final String WSA_04_NAMESPACE = Namespace.WSA_2004.getUri();
    public static final String WSA_NAMESPACE = Namespace.WSA.getUri();
    public static final String WSA_PREFIX = Namespace.WSA.getPrefix();
    public static final String WSA_TO = "To"; //NOI18N
    public static final String WSA_FROM = "From"; //NOI18N
    public static final String WSA_REPLY_TO = "ReplyTo"; //NOI18N
    public static final String WSA_FAULT_TO = "FaultTo"; //NOI18N
    public static final String WSA_MESSAGE_ID = "MessageID"; //NOI18N
    public static final String WSA_ACTION = "Action"; //NOI18N
    public static final String WSA_RELATES_TO = "RelatesTo"; //NOI18N
    public static final String WSA_ADDRESS = "Address"; //NOI18N
    /**
     * Used by isAnonymous only when the namespace in use is not WSA_NAMESPACE.
     */
    public static final String WSA_04_ANONYMOUS = Namespace.WSA_2004.getUri()
            + "/role/anonymous"; //NOI18N
    /**
     * Also the address getDestination returns for a message in the current namespace that has no
     * To header, which is why a missing To counts as anonymous there.
     */
    public static final String WSA_ANONYMOUS = Namespace.WSA.getUri()
            + "/anonymous"; //NOI18N
    /**
     * isNone recognises this value only together with WSA_NAMESPACE, so the same text under the
     * 2004 namespace is treated as an ordinary address.
     */
    public static final String WSA_NONE = Namespace.WSA.getUri()
            + "/none"; //NOI18N
    public static final String WSA_FAULT = "fault"; //NOI18N
    /**
     * Prefix joined to a random UUID by generateUuid to form new MessageID values.
     */
    private static final String UUID_PREFIX = "urn:uuid:"; //NOI18N
    /**
     * An empty quoted SOAPAction value; checkSoapAction accepts it as matching any Action, and
     * addWsa writes it whenever the existing SOAPAction disagrees with the configured Action.
     */
    public static final String EMPTY_ACTION = "\"\""; //NOI18N
    private static final int MAX_ENTRY_MEMORY = 1;
    private static final int MAX_ENTRIES = 100000;
    /**
     * checkLength faults any MessageID, ReplyTo or FaultTo text longer than this before it is
     * stored, so a 257-character MessageID is rejected.
     */
    private static final int MAX_TEXT_LENGTH = 256;
    /**
     * Shared by every WSAddressing instance and used only when no database policy is set; keys
     * come from makeKey(rewritten reply URL, MessageID) and values hold the caller's original
     * addresses.
     */
    private static final TimedCache<String, AddressEntry> ADDRESS_CACHE = new ExpiringCache<>(
            "wsa", MAX_ENTRIES, MAX_ENTRY_MEMORY); //NOI18N
    /**
     * One day, 86400 seconds, installed as the cache's expiration in the static initializer.
     */
    private static final int VALIDITY_PERIOD_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);
    /**
     * Reply protocol used when no listener policy supplies one; checkAddress also uses it as a
     * case-insensitive prefix test, which "https" addresses pass as well.
     */
    private static final String DEFAULT_PROTOCOL = "http"; //NOI18N
    private static final int DEFAULT_PORT = 80;
    /**
     * 120 seconds; it becomes the lifetime of a stored reply mapping unless changed.
     */
    public static final int DEFAULT_TIMEOUT_SECONDS = (int) TimeUnit.MINUTES.toSeconds(2);
    /**
     * Name given to the remote policies that getRemotePolicy creates for a routed destination.
     */
    public static final String DYNAMIC = "Dynamic"; //NOI18N
    private WsaMode _mode = WsaMode.ROUTE;
    /**
     * When true, a routed message with no Action in either namespace faults; when false, such a
     * message passes through with no addressing checks at all.
     */
    private boolean _requireWSAddressing = true;
    private boolean _enableAsynchronousMessaging;
    private boolean _allowAnonymous;
    /**
     * When true, a non-anonymous To replaces the remote policy; when false, checkAddress also
     * skips the HTTP-prefix test for To.
     */
    private boolean _routeToDestination = true;
    // Add
    private String _action = "";
    /**
     * Selects where the rewritten reply endpoint comes from: the named HTTP listener policy, or
     * _replyProtocol, _replyHost and _replyPort.
     */
    private boolean _useListenerPolicy = true;
    private String _listenerPolicy;
    private String _replyProtocol = DEFAULT_PROTOCOL; //NOI18N
    private String _replyHost;
    private int _replyPort = DEFAULT_PORT;
    /**
     * Zero means stored mappings never expire; the setter rejects negative values.
     */
    private int _asynchronousTimeoutSecs = DEFAULT_TIMEOUT_SECONDS;
    /**
     * Regular expressions that a whole address must match; an empty list allows nothing, and the
     * constructor's ".*" allows everything.
     */
    private List<String> _allowedDestinationAddresses;
    private List<String> _allowedReplyAddresses;
    /**
     * Compiled forms of the pattern texts, keyed by text; every read and write synchronises on the
     * map itself because instances may run on several threads.
     */
    private Map<String, Pattern> _patterns = new HashMap<>();
    /**
     * Chooses the database store over ADDRESS_CACHE for reply mappings, and the database lookup
     * when async responses come back.
     */
    private boolean _useDatabasePolicy;
    private String _databasePolicy;
    /**
     * One daemon timer shared by all instances, created lazily by scheduleCleanup and cleared by
     * shutdown; both this field and SCHEDULED_TASKS are guarded by TIMER_LOCK.
     */
    private static Timer _timer;
    private static final Object TIMER_LOCK = new Object();
    /**
     * At most one cleanup task per database policy name, so storing many records under one policy
     * schedules cleanup only once.
     */
    private static final Map<String, TimerTask> SCHEDULED_TASKS = new HashMap<>();

    /**
     * Runs once per class load, so the expiration applies to the shared cache however many tasks
     * are created.
     */
    static
    {
        ADDRESS_CACHE.setExpirationSeconds(VALIDITY_PERIOD_SECONDS);
    }

    /**
     * Both address lists start with a single ".*", so a new task accepts any destination and reply
     * address until configured.
     */
    public WSAddressing()
    {
        super();
        _allowedDestinationAddresses = new ArrayList<>();
        _allowedDestinationAddresses.add(".*");
        _allowedReplyAddresses = new ArrayList<>();
        _allowedReplyAddresses.add(".*");
    }

    public WsaMode getMode()
    {
        return _mode;
    }

    public void setMode(WsaMode mode)
    {
        _mode = mode;
    }

    public boolean isRequireWSAddressing()
    {
        return _requireWSAddressing;
    }

    public void setRequireWSAddressing(boolean requireWSAddressing)
    {
        _requireWSAddressing = requireWSAddressing;
    }

    public boolean isAllowAnonymous()
    {
        return _allowAnonymous;
    }

    public void setAllowAnonymous(boolean allowAnonymous)
    {
        _allowAnonymous = allowAnonymous;
    }

    public boolean isRouteToDestination()
    {
        return _routeToDestination;
    }

    public void setRouteToDestination(boolean routeToDestination)
    {
        _routeToDestination = routeToDestination;
    }

    public String getAction()
    {
        return _action;
    }

    public void setAction(String action)
    {
        _action = action;
    }

    public boolean isAsynchronousMessagingEnabled()
    {
        return _enableAsynchronousMessaging;
    }

    public void setAsynchronousMessagingEnabled(boolean routeAsynchronousRequests)
    {
        _enableAsynchronousMessaging = routeAsynchronousRequests;
    }

    public boolean isUseListenerPolicy()
    {
        return _useListenerPolicy;
    }

    public void setUseListenerPolicy(boolean useListenerPolicy)
    {
        _useListenerPolicy = useListenerPolicy;
    }

    @DependsOn(type = AbstractNetworkPolicy.class, methodName = "isRouteAsynchronousMode")
    public String getListenerPolicy()
    {
        return _listenerPolicy;
    }

    public void setListenerPolicy(String listenerPolicy)
    {
        _listenerPolicy = listenerPolicy;
    }

    public String getReplyProtocol()
    {
        return _replyProtocol;
    }

    public void setReplyProtocol(String replyProtocol)
    {
        _replyProtocol = replyProtocol;
    }

    public String getReplyHost()
    {
        return _replyHost;
    }

    public void setReplyHost(String replyHost)
    {
        _replyHost = replyHost;
    }

    public int getReplyPort()
    {
        return _replyPort;
    }

    public void setReplyPort(int replyPort)
    {
        _replyPort = replyPort;
    }

    public int getAsynchronousTimeoutSecs()
    {
        return _asynchronousTimeoutSecs;
    }

    /**
     * Zero is accepted and disables expiry both in the cache (putNoExpiry) and in database records
     * (expiry time 0); a negative value throws and leaves the old timeout in place.
     */
    public void setAsynchronousTimeoutSecs(int asynchronousTimeoutSecs) throws ValidationException
    {
        if (asynchronousTimeoutSecs >= 0)
        {
            _asynchronousTimeoutSecs = asynchronousTimeoutSecs;
        }
        else
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_INVALID_TIMEOUT",
                    asynchronousTimeoutSecs));
        }
    }

    public List<String> getAllowedDestinationAddresses()
    {
        return _allowedDestinationAddresses;
    }

    /**
     * The given list is kept by reference, so later changes by the caller alter what checkAddress
     * allows; clone copies it.
     */
    public void setAllowedDestinationAddresses(List<String> allowedDestinationAddresses)
    {
        _allowedDestinationAddresses = allowedDestinationAddresses;
    }

    public List<String> getAllowedReplyAddresses()
    {
        return _allowedReplyAddresses;
    }

    public void setAllowedReplyAddresses(List<String> allowedReplyAddresses)
    {
        _allowedReplyAddresses = allowedReplyAddresses;
    }

    public boolean isUseDatabasePolicy()
    {
        return _useDatabasePolicy;
    }

    public void setUseDatabasePolicy(boolean useDatabasePolicy)
    {
        _useDatabasePolicy = useDatabasePolicy;
    }

    public void setDatabasePolicy(String databasePolicy)
    {
        _databasePolicy = databasePolicy;
    }

    @DependsOn(type = DatabasePolicy.class, methodName = "isAddDatabaseMode")
    public String getDatabasePolicy()
    {
        return _databasePolicy;
    }

    /**
     * Every key is added whatever the mode, with blank values for settings the mode ignores, so
     * the display always shows the same rows; for example, ADD mode fills only the mode, action
     * and on-error rows.
     */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> parameters = super.getDisplayParameterMap();
        WsaMode mode = getMode();
        String action = "";
        String routeToDestination = "";
        String allowAnonymous = "";
        String asynchronousMessaging = "";
        String useListenerPolicy = "";
        String listenerPolicy = "";
        String replyProtocol = "";
        String replyHost = "";
        String replyPort = "";
        String asynchronousTimeout = "";
        String useDatabasePolicy = "";
        String databasePolicy = "";

        if (mode == WsaMode.ROUTE)
        {
            allowAnonymous = LogUtils.yesNo(isAllowAnonymous());
            asynchronousMessaging = LogUtils.yesNo(isAsynchronousMessagingEnabled());

            // Reply Address
            if (isAsynchronousMessagingEnabled())
            {
                useListenerPolicy = LogUtils.yesNo(isUseListenerPolicy());

                if (isUseListenerPolicy())
                {
                    listenerPolicy = getListenerPolicy();
                }
                else
                {
                    replyProtocol = getReplyProtocol();
                    replyHost = getReplyHost();
                    replyPort = Integer.toString(getReplyPort());
                }

                asynchronousTimeout = Integer.toString(getAsynchronousTimeoutSecs());
            }
        }
        else if (mode == WsaMode.ADD)
        {
            action = getAction();
        }

        // Covers both ROUTE and ASYNC_RESPONSE, the modes that reach processWsa and may route or
        // use the database.
        if (mode != WsaMode.ADD)
        {
            routeToDestination = LogUtils.yesNo(isRouteToDestination());
            useDatabasePolicy = LogUtils.yesNo(isUseDatabasePolicy());

            if (isUseDatabasePolicy())
            {
                // Shows the policy's display name rather than the stored reference name.
                DatabasePolicy db = DatabaseManager.getInstance().
                        getDatabasePolicy(getDatabasePolicy());
                databasePolicy = db.getDisplayName();
            }
        }

        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MODE"), mode.toString());
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ACTION"), action);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ROUTE_TO_DESTINATION"), routeToDestination);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ALLOW_ANONYMOUS"), allowAnonymous);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ASYNCHRONOUS_MESSAGING"), asynchronousMessaging);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_USE_LISTENER_POLICY"), useListenerPolicy);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_LISTENER_POLICY"), listenerPolicy);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_REPLY_PROTOCOL"), replyProtocol);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_REPLY_HOST"), replyHost);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_REPLY_PORT"), replyPort);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ASYNC_TIMEOUT"), asynchronousTimeout);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_USE_DATABASE_POLICY"), useDatabasePolicy);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_DATABASE_POLICY"), databasePolicy);

        // AllowedDestinationAddresses
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ALLOWED_DESTINATION_ADDRESSES"), ""); //NOI18N
        if (mode == WsaMode.ROUTE)
        {
            for (int i = 0; i < _allowedDestinationAddresses.size(); ++i)
            {
                String address = _allowedDestinationAddresses.get(i);
                // Numbering starts at 1, so the first pattern appears as "1. " followed by the
                // localised label.
                final String key = (i + 1) + ". "
                        + ResourceBundleWrapper.LOGGING.getString("TASK_WSA_DESTINATION_ADDRESS"); //NOI18N
                parameters.put(key, address);
            }
        }

        // AllowedReplyAddresses
        parameters.put(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ALLOWED_REPLY_ADDRESSES"), ""); //NOI18N
        // Reply patterns are only listed when asynchronous messaging is on, matching when
        // updateAsyncRequest consults them.
        if (mode == WsaMode.ROUTE && isAsynchronousMessagingEnabled())
        {
            for (int i = 0; i < _allowedReplyAddresses.size(); ++i)
            {
                String address = _allowedReplyAddresses.get(i);
                final String key = (i + 1)
                        + ". " + ResourceBundleWrapper.LOGGING.getString("TASK_WSA_REPLY_ADDRESS"); //NOI18N
                parameters.put(key, address);
            }
        }

        return parameters;
    }

    /**
     * Named by the DependsOn annotation on getDatabasePolicy, so the database policy setting only
     * matters in ROUTE or ASYNC_RESPONSE mode with the database option on.
     */
    public boolean isAddDatabaseMode()
    {
        return getMode() != WsaMode.ADD && isUseDatabasePolicy();
    }

    /**
     * Named by the DependsOn annotation on getListenerPolicy; these are exactly the conditions
     * under which updateAsyncRequest reads the listener policy.
     */
    public boolean isRouteAsynchronousMode()
    {
        return getMode() == WsaMode.ROUTE && isAsynchronousMessagingEnabled()
                && isUseListenerPolicy();
    }

    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_WS_ADDRESSING");
    }

    /**
     * The task builds and rewrites the whole SOAP document through SoapMessage and re-parses the
     * funnel, so it cannot work on a stream.
     */
    @Override
    public boolean supportsStreaming()
    {
        return false;
    }

    /**
     * ADD mode always rewrites the message; the other modes do nothing for asynchronous process
     * states. Action is looked up in the current namespace first and then in the 2004 one, and
     * wsVersion follows wherever it was found for all later header lookups.
     */
    @Override
    public void execute(DataFunnel dataFunnel, ProcessState state)
            throws ProcessException
    {
        try
        {
            if (getMode() == WsaMode.ADD)
            {
                addWsa(dataFunnel, state);
            }
            else if (!state.isAsync())
            {
                SoapMessage soap = new SoapMessage(dataFunnel, state);
                final String bodyNamespace = soap.getBody().getNamespaceURI();
                String wsVersion = WSA_NAMESPACE;
                Element action = getHeader(soap, WSA_NAMESPACE, WSA_ACTION);

                if (action == null)
                {
                    action = getHeader(soap, WSA_04_NAMESPACE, WSA_ACTION);
                    wsVersion = WSA_04_NAMESPACE;
                }

                // The fault reports the current namespace, because no version could be detected
                // when Action is absent in both.
                if (isRequireWSAddressing() && action == null)
                {
                    headerRequired(WSA_ACTION, WSA_NAMESPACE, bodyNamespace);
                }
                else if (action != null)
                {
                    checkSoapAction(action, bodyNamespace, state);
                    processWsa(soap, wsVersion, dataFunnel, state);
                }
            }

        }
        catch (ProcessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ProcessException(e);
        }
    }

    /**
     * For bodies in SoapMessage.soapNamespace, the HTTP SOAPAction header must be the empty quoted
     * string or the Action text in double quotes: Action urn:a matches "urn:a" but not a bare
     * urn:a, and a missing SOAPAction header fails. For other bodies, the action parameter of the
     * Content-Type is compared, and its absence counts as a match.
     */
    public static void checkSoapAction(Element actionElement,
            String bodyNamespace, ProcessState state) throws ProcessException
    {
        final String specifiedAction = actionElement.getTextContent();
        boolean matched = false;

        if (SoapMessage.soapNamespace.equals(bodyNamespace))
        {
            final String header = "SOAPAction"; //NOI18N
            Object value = Identify.getValueObject(IdentifyHeaderCondition.ValueType.HEADER, header,
                    header, null, state);

            if (value != null)
            {
                String soapAction = Identify.convertObjectToString(
                        IdentifyHeaderCondition.ValueType.HEADER::toString, value).trim();
                matched = EMPTY_ACTION.equals(soapAction)
                        || ('"' + specifiedAction + '"').equals(soapAction);
            }
        }
        else
        {
            try
            {
                // A Content-Type that cannot be parsed becomes a ProcessException rather than a
                // mismatch fault.
                ContentType contentType = new ContentType(state.getContentType());
                String action = contentType.getParameter("action"); //NOI18N
                matched = action == null || specifiedAction.equals(action);
            }
            catch (ParseException e)
            {
                throw new ProcessException(e);
            }
        }

        if (!matched)
        {
            actionMismatch(actionElement);
        }
    }

    /**
     * Lookup order here is the 2004 namespace and then the current one, the reverse of execute; a
     * new Action is created in the current namespace only when neither exists. An existing
     * MessageID is kept and a missing one gets a fresh UUID, then To is set from the remote policy
     * and the wsa prefix is declared on the Header.
     */
    private void addWsa(DataFunnel dataFunnel, ProcessState state)
            throws SOAPException, ProcessException, DataFunnelExportException,
            AbortException, LowMemoryException
    {
        SoapMessage soap = new SoapMessage(dataFunnel, state, true);
        Element body = soap.getBody();
        Document document = body.getOwnerDocument();
        String wsVersion = WSA_04_NAMESPACE;
        Element action = getHeader(soap, WSA_04_NAMESPACE, WSA_ACTION);

        if (action == null)
        {
            action = getHeader(soap, WSA_NAMESPACE, WSA_ACTION);
            wsVersion = WSA_NAMESPACE;

            if (action == null)
            {
                // Add the action.
                action = createWsaElement(document, wsVersion, WSA_ACTION);
                soap.appendHeaderEntry(action);
            }
        }

        // Overwrites any incoming Action text, so the configured value always wins.
        action.setTextContent(getAction());

        // Update SOAPAction header
        String bodyNamespace = body.getNamespaceURI();

        if (bodyNamespace.equals(SoapMessage.soapNamespace))
        {
            String soapAction = "SOAPAction"; //NOI18N
            String value = Identify.getValue(IdentifyHeaderCondition.ValueType.HEADER, soapAction, null, state);
            String expected = '"' + getAction() + '"';

            // If the SOAPAction header doesn't match the Action header, set it to empty.
            if (value == null || !value.equals(expected) && !value.equals(EMPTY_ACTION))
            {
                ProtocolHeaderMapper.setValue(IdentifyHeaderCondition.ValueType.CONSTANT::toString,
                        IdentifyHeaderCondition.ValueType.HEADER,
                        soapAction,
                        EMPTY_ACTION,
                        dataFunnel,
                        state);
            }
        }

        Element messageId = getHeader(soap, wsVersion, WSA_MESSAGE_ID);

        if (messageId == null)
        {
            messageId = createWsaElement(document, wsVersion, WSA_MESSAGE_ID);
            soap.appendHeaderEntry(messageId);
            setText(messageId, generateUuid());
        }

        updateToHeader(soap, wsVersion, dataFunnel, state);

        // If the xmlns:wsa is not declared, add it.
        Element header = soap.getHeader();
        WsTrustSupport.setNamespaceDeclaration(header, WSA_PREFIX, wsVersion);

        // The funnel is re-parsed and its document replaced after the header edits, so later
        // processing works on the rewritten message.
        Document newDocument = dataFunnel.parseDocument(state);
        dataFunnel.setDocument(newDocument);
    }

    /**
     * Acts only on requests. A group remote policy is first resolved to the member its active
     * GroupProxy would select, so To names the concrete endpoint. Only HTTP remote policies yield
     * a URL, and the existing To is created or overwritten with it. Returns that URL, or null when
     * To was left unchanged, including when the URL is malformed.
     */
    public static String updateToHeader(SoapMessage soap, String wsVersion,
            DataFunnel dataFunnel, ProcessState state) throws ProcessException,
            AbortException, LowMemoryException
    {
        Element toElement = getHeader(soap, wsVersion, WSA_TO);
        String remoteUrl = null;

        if (isRequest(state))
        {
            Document document = soap.getBody().getOwnerDocument();
            AbstractRemotePolicy remotePolicy = state.getRemotePolicy();
            String requestUri = state.getRequestUri();

            if (remotePolicy instanceof GroupRemotePolicy)
            {
                String name = remotePolicy.getReferenceName();
                ListenerPeer handler = CommunicationManager.getInstance().getActiveHandler(name);

                if (handler instanceof GroupProxy)
                {
                    remotePolicy = ((GroupProxy) handler).selectPolicy(state, dataFunnel);
                }
            }

            if (remotePolicy instanceof HttpRemotePolicy)
            {
                HttpRemotePolicy p = (HttpRemotePolicy) remotePolicy;

                try
                {
                    remoteUrl = p.getRemoteURL(requestUri, state).toString();
                }
                catch (MalformedURLException e)
                {
                }
            }

            if (remoteUrl != null)
            {
                if (toElement == null)
                {
                    toElement = createWsaElement(document, wsVersion, WSA_TO);
                    soap.appendHeaderEntry(toElement);
                }

                setText(toElement, remoteUrl);
            }
        }

        return remoteUrl;
    }

    /**
     * Yields "urn:uuid:" followed by a random version 4 UUID in the usual 8-4-4-4-12 hex form, so
     * each call gives a new value.
     */
    public static String generateUuid()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(UUID_PREFIX);
        sb.append(UUID.randomUUID());
        return sb.toString();
    }

    /**
     * Requests are checked and rewritten: anonymous rules, then either the async-response lookup
     * or the route checks, then the remote policy switch. For responses only ROUTE mode requires
     * RelatesTo, since a routed request's response must say which message it answers.
     */
    private void processWsa(SoapMessage soap, String wsVersion,
            DataFunnel dataFunnel, ProcessState state)
            throws ProcessException, MalformedURLException,
            DataFunnelExportException, PolicyNotFoundException,
            LowMemoryException, DatabaseException
    {
        String bodyNamespace = soap.getBody().getNamespaceURI();
        WsaMode mode = getMode();
        Element to = getHeader(soap, wsVersion, WSA_TO);
        Element relatesTo = getHeader(soap, wsVersion, WSA_RELATES_TO);
        // A missing To yields the anonymous address here and faults under the 2004 namespace, so
        // anonymous below can mean either "no To" or "explicit anonymous To".
        String destination = getDestination(to, wsVersion, bodyNamespace);
        boolean anonymous = isAnonymous(destination, wsVersion);
        checkForNone(destination, to, wsVersion);

        if (isRequest(state))
        {
            Element messageIdElement = getHeader(soap, wsVersion, WSA_MESSAGE_ID);

            if (messageIdElement != null)
            {
                // Exposes the MessageID element to later processing through the process state.
                state.putState(ProcessStateKey.WSA_MESSAGE_ID_KEY, messageIdElement);
            }

            // Validate the anonymous address if not supported.
            if (anonymous && (mode == WsaMode.ASYNC_RESPONSE || !isAllowAnonymous()))
            {
                if (to == null)
                {
                    // Require a To element.
                    headerRequired(WSA_TO, wsVersion, bodyNamespace);
                }
                else
                {
                    // Anonymous to element is not supported.
                    onlyNonAnonymousAddressSupported(to);
                }
            }

            if (mode == WsaMode.ASYNC_RESPONSE)
            {
                // Restore the caller's original To address.
                if (relatesTo == null)
                {
                    headerRequired(WSA_RELATES_TO,
                            wsVersion,
                            bodyNamespace);
                }

                destination = routeAsyncResponse(to, destination, relatesTo,
                        soap, dataFunnel, state);
            }
            else
            {
                if (relatesTo != null)
                {
                    // A routed request may not claim to answer another message; only
                    // ASYNC_RESPONSE accepts RelatesTo on a request.
                    invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_RELATES_TO_DISALLOWED"),
                            relatesTo);
                }

                // Anonymous destinations carry no address to route, so the destination pattern
                // check applies only to explicit ones.
                if (!anonymous)
                {
                    checkAddress(destination, to);
                }

                if (isAsynchronousMessagingEnabled())
                {
                    updateAsyncRequest(wsVersion, soap, dataFunnel, state);
                }
                else
                {
                    // Without asynchronous messaging, the ReplyTo and FaultTo
                    // addresses must be anonymous or none.
                    boolean isSyncSoapRequest = messageIdElement != null;
                    checkReplyAddress(soap, wsVersion, WSA_REPLY_TO, isSyncSoapRequest);
                    checkReplyAddress(soap, wsVersion, WSA_FAULT_TO, isSyncSoapRequest);
                }
            }

            // In ASYNC_RESPONSE mode the destination here is the restored caller address, so the
            // response is sent straight to the original client.
            if (!anonymous && isRouteToDestination())
            {
                updateRemotePolicy(destination, state);
            }
        }
        else if (mode == WsaMode.ROUTE && relatesTo == null)
        {
            headerRequired(WSA_RELATES_TO, wsVersion, bodyNamespace);
        }
    }

    private void updateAsyncRequest(String wsVersion, SoapMessage soap,
            DataFunnel dataFunnel, ProcessState state)
            throws MalformedURLException, ProcessException,
            LowMemoryException, PolicyNotFoundException, DataFunnelExportException,
            DatabaseException
    {
        Element replyToElement = getHeader(soap, wsVersion, WSA_REPLY_TO);
        Element faultToElement = getHeader(soap, wsVersion, WSA_FAULT_TO);
        String replyTo = getAddress(wsVersion, replyToElement);
        String faultTo = getAddress(wsVersion, faultToElement);

        if (replyTo != null || faultTo != null)
        {
            String key = null;
            String faultKey = null;
            String replyProtocol;
            String replyHost;
            int replyPort;

            // requirePolicyOfType fails when the named policy is missing or is not an HTTP
            // listener, which aborts the request.
            if (isUseListenerPolicy())
            {
                HttpListenerPolicy p = CommunicationManager.getInstance().
                        requirePolicyOfType(getListenerPolicy(), HttpListenerPolicy.class);
                replyProtocol = p.getListenerProtocolString();
                replyHost = p.getNormalizedListenerIp();
                replyPort = p.getListenerPort();
            }
            else
            {
                replyProtocol = getReplyProtocol();
                replyHost = getReplyHost();
                replyPort = getReplyPort();
            }

            // Anonymous and none addresses are left alone, so key stays null for them and nothing
            // is stored on their behalf.
            if (replyTo != null && !isAnonymous(replyTo, wsVersion)
                    && !isNone(replyTo, wsVersion))
            {
                checkAddress(replyTo, replyToElement);
                key = updateAddress(soap, wsVersion, WSA_REPLY_TO,
                        replyProtocol, replyHost, replyPort);
            }

            if (faultTo != null && !isAnonymous(faultTo, wsVersion)
                    && !isNone(faultTo, wsVersion))
            {
                checkAddress(faultTo, faultToElement);
                faultKey = updateAddress(soap, wsVersion, WSA_FAULT_TO,
                        replyProtocol, replyHost, replyPort);
            }

            if (key != null || faultKey != null)
            {
                Element messageIdElement = getHeader(soap, wsVersion, WSA_MESSAGE_ID);

                // headerRequired throws, so the MessageID element is non-null below; a MessageID
                // is required only once something was actually rewritten.
                if (messageIdElement == null)
                {
                    headerRequired(WSA_MESSAGE_ID, wsVersion, soap.getBody().getNamespaceURI());
                }

                String messageId = messageIdElement.getTextContent();
                // The entry records both the original addresses and the rewritten URLs, so
                // whichever reply arrives can find and clear its sibling key.
                AddressEntry previous = new AddressEntry(replyTo, faultTo, key,
                        faultKey);
                String replyToKey = null;
                checkLength(messageId, messageIdElement);
                checkLength(replyTo, replyToElement);
                checkLength(faultTo, faultToElement);

                if (isUseDatabasePolicy())
                {
                    // The database path keys the record by MessageID alone; the rewritten URLs
                    // travel inside the record for WsaRecordStore.find to match.
                    store(messageId, previous, state);
                }
                else
                {
                    if (key != null)
                    {
                        replyToKey = makeKey(key, messageId);
                        store(replyToKey, messageId, messageIdElement, previous);
                    }

                    // When ReplyTo and FaultTo rewrite to the same URL, the two cache keys are
                    // equal and a second store would report a duplicate, so only one entry is
                    // written.
                    storeFaultIfNeeded(faultKey, messageIdElement, messageId,
                            previous, replyToKey);
                }

                // Re-parsed so the funnel's document reflects the rewritten Address texts.
                dataFunnel.setDocument(dataFunnel.parseDocument(state));
            }
        }
    }

    /**
     * Stores a second cache entry under the FaultTo key unless it equals the ReplyTo key already
     * stored.
     */
    private void storeFaultIfNeeded(String faultKey, Element messageIdElement,
            String messageId, AddressEntry previous, String replyToKey)
            throws ProcessException, LowMemoryException
    {
        if (faultKey != null)
        {
            String faultMessageKey = makeKey(faultKey, messageId);

            if (!faultMessageKey.equals(replyToKey))
            {
                store(faultMessageKey, messageId, messageIdElement, previous);
            }
        }
    }

    /**
     * Saves the mapping through a new WsaRecordStore under the configured policy, then makes sure
     * that policy has a daily cleanup scheduled.
     */
    private void store(String messageId, AddressEntry entry, ProcessState state)
            throws DatabaseException
    {
        WsaRecordStore store = new WsaRecordStore();
        String policyName = getDatabasePolicy();
        WsaRecord record = createWsaDatabaseData(messageId, entry, store,
                policyName, getAsynchronousTimeoutSecs());
        store.save(record, state);
        scheduleCleanup(policyName);
    }

    /**
     * Expiry is an absolute time in milliseconds: with a 120-second timeout and now equal to
     * 1,000,000, it is 1,120,000; a zero or negative timeout stores 0. The session passed in is
     * recorded on the record so save can use it.
     */
    public static WsaRecord createWsaDatabaseData(String messageId,
            AddressEntry entry, DatabaseSession session, String policyName,
            int asynchronousTimeoutSecs)
    {
        WsaRecord record = new WsaRecord();
        record.setDatabaseSession(session);
        record.setDatabasePolicy(policyName);
        record.setKey(messageId);
        record.setReplyTo(entry.getReplyTo());
        record.setFaultTo(entry.getFaultTo());
        record.setReplyKey(entry.getReplyKey());
        record.setFaultKey(entry.getFaultKey());
        final long now = System.currentTimeMillis();
        record.setCreatedTime(now);
        record.setExpiryTime(asynchronousTimeoutSecs > 0 ? now + TimeUnit.SECONDS.toMillis(
                asynchronousTimeoutSecs) : 0L);
        return record;
    }

    /**
     * The timer is a daemon thread, so it never keeps the JVM alive. The first run is at
     * DateHelper.tomorrow() and then every 24 hours. The task is built with the instance that
     * first stores under a policy name, and later stores under the same name add no further task.
     */
    private void scheduleCleanup(String policyName)
    {
        synchronized (TIMER_LOCK)
        {
            if (_timer == null)
            {
                _timer = new Timer("WS-Addressing", true);
            }

            if (!SCHEDULED_TASKS.containsKey(policyName))
            {
                CleanupTask task = new CleanupTask(this);
                _timer.schedule(task, DateHelper.tomorrow(),
                        TimeUnit.DAYS.toMillis(1));
                SCHEDULED_TASKS.put(policyName, task);
            }
        }
    }

    /**
     * Cancelling the timer also stops every task scheduled on it; the field is cleared so the next
     * scheduleCleanup creates a fresh daemon timer.
     */
    public static void shutdown()
    {
        synchronized (TIMER_LOCK)
        {
            if (_timer != null)
            {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    /**
     * Removes and cancels the named policy's task only while a timer exists; other policies' tasks
     * keep running.
     */
    public static void unscheduleCleanup(String databasePolicyName)
    {
        synchronized (TIMER_LOCK)
        {
            if (_timer != null && SCHEDULED_TASKS.containsKey(databasePolicyName))
            {
                TimerTask task = SCHEDULED_TASKS.remove(databasePolicyName);
                task.cancel();
            }
        }
    }

    /**
     * A key already in the cache means the same MessageID is still pending for the same reply URL,
     * which faults. A positive timeout gives the entry its own expiry, and zero stores it with no
     * expiry.
     */
    private void store(String messageId, String result, Element messageIdElement,
            AddressEntry previous) throws ProcessException,
            LowMemoryException
    {
        int asynchronousTimeoutSecs = getAsynchronousTimeoutSecs();

        if (ADDRESS_CACHE.containsKey(messageId))
        {
            duplicateMessageID(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_DUPLICATE_MESSAGE_ID",
                    result), messageIdElement);
        }

        if (asynchronousTimeoutSecs > 0)
        {
            ADDRESS_CACHE.putWithExpiry(messageId, previous, asynchronousTimeoutSecs);
        }
        else
        {
            ADDRESS_CACHE.putNoExpiry(messageId, previous);
        }
    }

    /**
     * Without a listener policy in the state, To is used as it stands. Otherwise the mapping is
     * found by To and RelatesTo; a missing mapping faults, and the original FaultTo or ReplyTo is
     * written back into To. The returned address becomes the routing destination in processWsa.
     */
    private String routeAsyncResponse(Element to, String destination,
            Element relatesTo, SoapMessage soap,
            DataFunnel dataFunnel, ProcessState state)
            throws ProcessException, DataFunnelExportException, DatabaseException
    {
        String wsVersion = relatesTo.getNamespaceURI();
        String key = relatesTo.getTextContent();
        AbstractListenerPolicy listenerPolicy = state.getListenerPolicy();
        String address = null;

        // TODO: should we validate the action or anything else?
        if (listenerPolicy == null)
        {
            address = destination;
        }
        else
        {
            boolean database = isUseDatabasePolicy();
            boolean faulted = soap.hasFault();
            AddressEntry entry;

            if (database)
            {
                // The fault flag is passed so the database lookup can tell reply records from
                // fault records.
                entry = remove(destination, key, faulted, state);
            }
            else
            {
                entry = remove(makeKey(destination, key));
            }

            if (entry == null)
            {
                invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MESSAGE_ID_NOT_FOUND", key),
                        relatesTo);
            }

            String replyTo = entry.getReplyTo();
            String faultTo = entry.getFaultTo();
            String replyKey = entry.getReplyKey();
            String faultKey = entry.getFaultKey();

            // The cache holds up to two entries per request, under the reply and fault URLs; both
            // are removed here so a reply and a later fault cannot both be routed, whichever URL
            // was used.
            if (!database)
            {
                if (replyKey != null && !destination.equals(replyKey))
                {
                    remove(makeKey(replyKey, key));
                }

                if (faultKey != null && !destination.equals(faultKey))
                {
                    remove(makeKey(faultKey, key));
                }
            }

            // A fault goes to FaultTo when one was recorded, and otherwise falls back to ReplyTo,
            // like a normal reply.
            if (faulted && faultTo != null)
            {
                address = faultTo;
            }
            else if (replyTo != null)
            {
                address = replyTo;
            }

            // An anonymous or none original cannot be routed, and neither can an entry with no
            // usable address; the fault message is the same as for an unknown MessageID.
            if (address == null || isAnonymous(address, wsVersion)
                    || isNone(address, wsVersion))
            {
                invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MESSAGE_ID_NOT_FOUND", key),
                        relatesTo);
            }

            setText(to, address);
            // Re-parsed so the restored To is in the funnel's document.
            dataFunnel.setDocument(dataFunnel.parseDocument(state));
        }

        return address;
    }

    /**
     * Finds the record through WsaRecordStore.find under the configured database policy and copies
     * its four fields into an AddressEntry; returns null when no record is found.
     */
    private AddressEntry remove(String destination, String key, boolean faulted,
            ProcessState state) throws DatabaseException
    {
        WsaRecord record = WsaRecordStore.find(destination, key, faulted,
                DatabaseManager.getInstance().getDatabasePolicy(getDatabasePolicy()),
                state);
        AddressEntry entry;

        if (record == null)
        {
            entry = null;
        }
        else
        {
            entry = new AddressEntry(record.getReplyTo(), record.getFaultTo(),
                    record.getReplyKey(), record.getFaultKey());
        }

        return entry;
    }

    /**
     * Removes and returns the cached entry, or returns null when the key is absent.
     */
    private AddressEntry remove(String key)
    {
        AddressEntry entry;

        if (ADDRESS_CACHE.containsKey(key))
        {
            entry = ADDRESS_CACHE.remove(key);
        }
        else
        {
            entry = null;
        }

        return entry;
    }

    private void updateRemotePolicy(String destination, ProcessState state)
            throws MalformedURLException, ProcessException
    {
        URL url = new URL(destination);
        AbstractRemotePolicy policy = getRemotePolicy(url, state);

        if (policy != null)
        {
            state.setRemotePolicy(policy);
            // Set the context path from the destination and clear the
            // servlet path.
            state.setContextPath(url.getPath());
            state.setServletPath("");

            if (SYSTEM_LOG.isDebugEnabled())
            {
                SYSTEM_LOG.debug("TASK_WSA_UPDATED_REMOTE_POLICY", destination);
            }
        }
    }

    public static AbstractRemotePolicy getRemotePolicy(URL url,
            ProcessState state) throws ProcessException
    {
        HttpServletRequest request = state.getRequest();
        int port;

        if (url.getPort() == -1)
        {
            port = url.getDefaultPort();
        }
        else
        {
            port = url.getPort();
        }

        if (request != null && request.getLocalPort() == port
                && request.getServerName().equals(url.getHost())
                && url.getPath().startsWith(state.getVirtualDirectoryNode().getPath()))
        {
            // Possibly a loop: the HTTP host, port and path match this request.
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_LOOP"));
        }

        return HttpUtil.createRemotePolicy(state.getRemotePolicy(), DYNAMIC, url);
    }

    private void checkAddress(String address, Element element)
            throws ProcessException
    {
        List<String> allowed;
        // The element's local name picks the list: To is checked against destination patterns, and
        // ReplyTo and FaultTo against reply patterns.
        boolean to = element.getLocalName().equals(WSA_TO);

        if (to)
        {
            allowed = getAllowedDestinationAddresses();
        }
        else
        {
            allowed = getAllowedReplyAddresses();
        }

        if (!isAllowed(address, allowed))
        {
            invalidAddress(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ADDRESS_DISALLOWED", new Object[] {
                    element.getLocalName(), address}), element);
        }

        // The protocol test is skipped only for a To that will not be routed; every other address
        // must start with "http" in any case, so "mailto:x" as ReplyTo faults.
        if (!isRouteToDestination() && to
                || address.toLowerCase().startsWith(DEFAULT_PROTOCOL))
        {
            // Do nothing.
        }
        else
        {
            invalidAddress(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_HTTP_SUPPORTED"), element);
        }
    }

    /**
     * Returns true at the first pattern that matches the whole address; an empty pattern list
     * allows nothing. Patterns are compiled once per text and kept in _patterns for later calls.
     */
    private boolean isAllowed(String address, List<String> patterns)
    {
        boolean allowed = false;

        for (String patternTxt : patterns)
        {
            Pattern pattern;

            synchronized (_patterns)
            {
                pattern = _patterns.get(patternTxt);
            }

            if (pattern == null)
            {
                pattern = Pattern.compile(patternTxt, 0);
                synchronized (_patterns)
                {
                    _patterns.put(patternTxt, pattern);
                }
            }

            if (pattern.matcher(address).matches())
            {
                allowed = true;
                break;
            }
        }

        return allowed;
    }

    /**
     * A missing To defaults to the anonymous address only under the current namespace; the 2004
     * namespace requires To and faults here.
     */
    public static String getDestination(Element toElement, String wsVersion,
            String bodyNamespace) throws ProcessException
    {
        String address;

        if (toElement == null)
        {
            address = WSA_ANONYMOUS;

            if (!wsVersion.equals(WSA_NAMESPACE))
            {
                // Require the To element.
                headerRequired(WSA_TO, wsVersion, bodyNamespace);
            }
        }
        else
        {
            address = toElement.getTextContent();
        }

        return address;
    }

    /**
     * A null address counts as anonymous, so a missing ReplyTo or FaultTo is treated like the
     * anonymous endpoint.
     */
    public static boolean isAnonymous(String destination, String wsVersion)
    {
        boolean isAnonymous;

        if (destination == null)
        {
            isAnonymous = true;
        }
        else if (WSA_NAMESPACE.equals(wsVersion))
        {
            isAnonymous = WSA_ANONYMOUS.equals(destination);
        }
        else
        {
            isAnonymous = WSA_04_ANONYMOUS.equals(destination);
        }

        return isAnonymous;
    }

    /**
     * Rejects a To of none in the current namespace; the same text under the 2004 namespace
     * passes.
     */
    public static void checkForNone(String destination, Element toElement,
            String wsVersion) throws ProcessException
    {
        if (isNone(destination, wsVersion))
        {
            invalidAddress(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ADDRESS_DISALLOWED", new Object[] {
                    "To", WSA_NONE}), toElement);
        }
    }

    private static boolean isNone(String destination, String wsVersion)
    {
        return WSA_NONE.equals(destination) && WSA_NAMESPACE.equals(wsVersion);
    }

    /**
     * Returns null when the endpoint reference element itself is missing, faults when it has no
     * Address child, and faults through getChildElement when it has more than one.
     */
    public static String getAddress(String wsVersion, Element element)
            throws ProcessException
    {
        String address = null;

        if (element != null)
        {
            Element addressElement = getChildElement(element, wsVersion, element);

            if (addressElement == null)
            {
                // Missing address in EPR.
                missingAddressInEPR(element);
            }
            else
            {
                address = addressElement.getTextContent();
            }
        }

        return address;
    }

    private static String updateAddress(SoapMessage soap, String wsVersion,
            String headerName, String protocol, String host, int port)
            throws MalformedURLException
    {
        String hostname;

        if (host.equals("0.0.0.0"))
        {
            hostname = NetworkInterfacePolicy.getNetworkInterfacePolicy().
                    getDeviceIpWan();
        }
        else
        {
            hostname = host;
        }

        // The first header entry of that name is used; getHeader has already faulted if there were
        // several.
        Element address = XmlUtils.firstChildNamespaced((Node) soap.findHeaderEntry(wsVersion, headerName),
                wsVersion, WSA_ADDRESS);
        URL url = new URL(address.getTextContent());
        // Replace the address with the reply URL built from the given
        // protocol, host and port, keeping the existing path.
        url = new URL(protocol, hostname, port, url.getPath());
        String urlText = url.toString();
        setText(address, urlText);
        return urlText;
    }

    private static void setText(Element element, String value)
    {
        element.setTextContent(value);
    }

    /**
     * A null text, such as an absent ReplyTo, passes without a check.
     */
    private static void checkLength(String messageID, Element messageIdElement)
            throws ProcessException
    {
        if (messageID != null && messageID.length() > MAX_TEXT_LENGTH)
        {
            invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MAX_SIZE_EXCEEDED"),
                    messageIdElement);
        }
    }

    /**
     * Used when asynchronous messaging is off. A missing header gives a null address, which is not
     * none, so it still needs a MessageID and then passes as anonymous. An explicit non-anonymous
     * address always faults, and a none address needs nothing.
     */
    public static void checkReplyAddress(SoapMessage soap, String wsVersion,
            String headerName, boolean isSynchronousRequest) throws ProcessException
    {
        Element element = getHeader(soap, wsVersion, headerName);
        String address = WSAddressing.getAddress(wsVersion, element);

        if (!isNone(address, wsVersion))
        {
            if (!isSynchronousRequest)
            {
                // Require the WSA MessageID when it is not present.
                headerRequired(WSA_MESSAGE_ID, wsVersion, soap.getBody().getNamespaceURI());
            }

            if (!isAnonymous(address, wsVersion))
            {
                WSAddressing.onlyAnonymousAddressSupported(
                        ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ADDRESS_DISALLOWED", new Object[] {
                                headerName, address}),
                        element);
            }
        }
    }

    private static boolean isRequest(ProcessState state)
    {
        // Separates the request leg from the response leg of the same process.
        return state.getProcessAs() == ProcessState.ProcessAs.REQUEST;
    }

    private static String makeKey(String destination, String relatesTo)
    {
        return destination + '_' + relatesTo;
    }

    /**
     * Always throws; callers rely on this to treat the missing header as handled. The fault code
     * follows the namespace: WSA_NAMESPACE gives MessageAddressingHeaderRequired, and anything
     * else gives MessageInformationHeaderRequired.
     */
    public static void headerRequired(String headerName, String wsVersion,
            String bodyNamespace) throws ProcessException
    {
        String code = getHeaderRequired(wsVersion);
        ErrorInfo info = ErrorInfo.addressingFault(
                ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MISSING_HEADER", headerName), code,
                headerName, wsVersion, bodyNamespace);
        throw new ProcessException(new AbortException(info));
    }

    private static void invalidAddress(String message, Element element)
            throws ProcessException
    {
        invalidHeader(message, element);
    }

    private static void invalidCardinality(Element element)
            throws ProcessException
    {
        String name = element.getLocalName();
        invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_DUPLICATE_HEADER", name), element);
    }

    private static void missingAddressInEPR(Element element)
            throws ProcessException
    {
        invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MISSING_ELEMENT", WSA_ADDRESS), element);
    }

    private static void duplicateMessageID(String message, Element element)
            throws ProcessException
    {
        invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_DUPLICATE_MESSAGE_ID", message), element);
    }

    private static void actionMismatch(Element element) throws ProcessException
    {
        invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ACTION_MISMATCH"), element);
    }

    public static void onlyAnonymousAddressSupported(String message,
            Element element) throws ProcessException
    {
        invalidHeader(message, element);
    }

    private static void onlyNonAnonymousAddressSupported(Element element)
            throws ProcessException
    {
        invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_ANONYMOUS_DISALLOWED"), element);
    }

    /**
     * Always throws. The namespace and the reported header name come from the element, and the
     * body namespace comes from its parent, which for a header entry is the SOAP Header element.
     */
    public static void invalidHeader(String message, Element element)
            throws ProcessException
    {
        String wsVersion = element.getNamespaceURI();
        String bodyNamespace = element.getParentNode().getNamespaceURI();
        String code = getInvalidHeader(wsVersion);
        ErrorInfo info = ErrorInfo.addressingFault(message, code,
                element.getLocalName(), wsVersion, bodyNamespace);
        throw new ProcessException(new AbortException(info));
    }

    private static String getHeaderRequired(String wsVersion)
    {
        String code;

        if (wsVersion.equals(WSA_NAMESPACE))
        {
            code = "MessageAddressingHeaderRequired"; //NOI18N
        }
        else
        {
            code = "MessageInformationHeaderRequired"; //NOI18N
        }

        return code;
    }

    private static String getInvalidHeader(String wsVersion)
    {
        String code;

        if (wsVersion.equals(WSA_NAMESPACE))
        {
            code = "InvalidAddressingHeader"; //NOI18N
        }
        else
        {
            code = "InvalidMessageInformationHeader"; //NOI18N
        }

        return code;
    }

    /**
     * Returns null when the header is absent; two or more entries with the same name fault as a
     * duplicate header, reported against the first one.
     */
    public static Element getHeader(SoapMessage soap, String wsVersion,
            String headerName) throws ProcessException
    {
        List<?> actions = soap.findHeaderEntries(wsVersion, headerName);
        Element action = null;
        int entries = actions.size();

        if (entries >= 1)
        {
            action = (Element) actions.get(0);

            if (entries > 1)
            {
                invalidCardinality(action);
            }
        }

        return action;
    }

    /**
     * Gets the wsa:Address child of an endpoint reference element. If there
     * are multiple Address elements, an invalid header fault is raised.
     *
     * @param parentElement The endpoint reference element to search.
     * @param ns The WS-Addressing namespace of the Address element.
     * @param context The header element reported if the check fails.
     * @return The Address element or null if not found.
     * @throws ProcessException Thrown if there are multiple Address elements.
     */
    private static Element getChildElement(Element parentElement, String ns,
            Element context) throws ProcessException
    {
        Element addressElement = XmlUtils.firstChildNamespaced((Node) parentElement, ns, WSA_ADDRESS);

        if (XmlUtils.nextSiblingNamespaced(addressElement, ns, WSA_ADDRESS) != null)
        {
            invalidHeader(ResourceBundleWrapper.LOGGING.getString("TASK_WSA_DUPLICATE_ELEMENT", WSA_ADDRESS),
                    context);
        }

        return addressElement;
    }

    /**
     * The element always gets the wsa prefix, whichever namespace it belongs to; addWsa later
     * declares that prefix on the Header for the namespace in use.
     */
    public static Element createWsaElement(Document document, String wsVersion,
            String localName)
    {
        return document.createElementNS(wsVersion, WSA_PREFIX + ":" + localName);
    }

    /**
     * The address lists are copied, so editing a clone's patterns leaves the original task's lists
     * unchanged.
     */
    @Override
    public WSAddressing clone()
    {
        WSAddressing addressing = (WSAddressing) super.clone();

        if (_allowedDestinationAddresses != null)
        {
            addressing._allowedDestinationAddresses = new ArrayList<>(_allowedDestinationAddresses);
        }

        if (_allowedReplyAddresses != null)
        {
            addressing._allowedReplyAddresses = new ArrayList<>(_allowedReplyAddresses);
        }

        if (_patterns != null)
        {
            _patterns = new HashMap<>(_patterns);
        }

        return addressing;
    }

    /**
     * The numeric code only selects the localised label through TASK_WSA_MODE_CHOICE; the mode
     * logic compares enum constants directly.
     */
    public enum WsaMode
    {
        ROUTE(0), ASYNC_RESPONSE(1), ADD(2);
        private final int _mode;

        private WsaMode(int mode)
        {
            _mode = mode;
        }

        @Override
        public String toString()
        {
            return ResourceBundleWrapper.LOGGING.getString("TASK_WSA_MODE_CHOICE", _mode);
        }
    }

    /**
     * Immutable record of one pending asynchronous request. replyTo and faultTo are the caller's
     * original addresses, while replyKey and faultKey are the rewritten URLs used as key parts,
     * null when that header was not rewritten.
     */
    public static final class AddressEntry
    {
        private final String replyTo;
        private final String faultTo;
        private final String replyKey;
        private final String faultKey;

        public AddressEntry(String replyTo, String faultTo, String replyKey,
                String faultKey)
        {
            this.replyTo = replyTo;
            this.faultTo = faultTo;
            this.replyKey = replyKey;
            this.faultKey = faultKey;
        }

        public String getReplyTo()
        {
            return replyTo;
        }

        public String getFaultTo()
        {
            return faultTo;
        }

        public String getReplyKey()
        {
            return replyKey;
        }

        public String getFaultKey()
        {
            return faultKey;
        }
    }

}
