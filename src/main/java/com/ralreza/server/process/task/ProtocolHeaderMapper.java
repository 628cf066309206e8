/*
 * Copies values from configured sources into places in the request/response processing state, such
 * as headers, attributes, cookies, the URI, the status line, the document bytes or the access
 * user. execute walks the enabled entries in list order, resolves variables in each target name,
 * fetches the source value through Identify.getValueObject and decides whether to turn it into a
 * String. It then hands the value to setValue, which dispatches on the target ValueType to one
 * private setter. Template targets split a value by a pattern with {name} placeholders and store
 * each captured piece as an attribute. Debug logging runs through the log overloads, which shorten
 * long values and mask password positions.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpProcessor;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestHandlerType;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.listener.mime.MimeBodyPartEditor;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.servlet.http.Cookie;

import org.w3c.dom.Node;

/**
 * Protocol header mapping task implementation.
 */
@TaskLink(
    url = ProtocolHeaderMapper.LINK_URL
)
@ObjectType(displayKey = "TL_TYPE")
public final class ProtocolHeaderMapper extends AbstractTask
{
    /**
     * Values longer than this are logged in shortened form by truncate, which keeps only the first
     * and last HALF_MAX_VALUE_LENGTH characters.
     */
    private static final int MAX_VALUE_LENGTH = 80;
    private static final int HALF_MAX_VALUE_LENGTH = MAX_VALUE_LENGTH / 2;

    /**
     * URL format for the TaskLink annotation; its two %s slots take the task list reference name
     * and the index, as the query parameter names show.
     */
    public static final String LINK_URL = "/showHeaderMapper.do?taskListReferenceName=%s&index=%s";

    /**
     * Held in _mappingDirection and exposed through a getter and setter; execute never reads it,
     * because each entry's target type alone decides where a value goes.
     */
    public enum MappingDirection
    {
        TO_HEADER, FROM_HEADER
    }

    /**
     * Held in _attributeType with a getter and setter; like the direction, execute does not
     * consult it.
     */
    public enum AttributeType
    {
        USER_ATTRIBUTE,
        X509_ATTRIBUTE,
        CONSTANT
    }

    private MappingDirection _mappingDirection;
    private AttributeType _attributeType;

    /**
     * Kept alongside the entries; clone gives the copy a new list that holds the same element
     * objects.
     */
    private List<MapHeaderElement> _mapHeaderElements;
    /**
     * Mapping rules that execute applies in list order; clone deep-copies each one.
     */
    private List<ProtocolHeaderMapperEntry> _entries;

    /**
     * Both lists start empty rather than null, so execute and getDisplayParameterMap can iterate a
     * freshly built task straight away.
     */
    public ProtocolHeaderMapper()
    {
        _mappingDirection = MappingDirection.TO_HEADER;
        _attributeType = AttributeType.USER_ATTRIBUTE;
        _mapHeaderElements = new ArrayList<MapHeaderElement>();
        setEntries(new ArrayList<ProtocolHeaderMapperEntry>());
    }

    public MappingDirection getMappingDirection()
    {
        return _mappingDirection;
    }

    public void setMappingDirection(MappingDirection mappingDirection)
    {
        _mappingDirection = mappingDirection;
    }

    public AttributeType getAttributeType()
    {
        return _attributeType;
    }

    public void setAttributeType(AttributeType attributeType)
    {
        _attributeType = attributeType;
    }

    public List<MapHeaderElement> getMapHeaderElements()
    {
        return _mapHeaderElements;
    }

    public void setMapHeaderElements(List<MapHeaderElement> mapHeaderElements)
    {
        _mapHeaderElements = mapHeaderElements;
    }

    public List<ProtocolHeaderMapperEntry> getEntries()
    {
        return _entries;
    }

    public void setEntries(List<ProtocolHeaderMapperEntry> entries)
    {
        // The given list is stored as is, not copied, so later changes the caller makes to it are
        // seen by execute and by clone.
        _entries = entries;
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Starts from the base task's display lines and adds the error choice, a heading and one
        // group of lines per entry.
        Map<String, String> map = super.getDisplayParameterMap();

        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));

        // Heading line with an empty value; the entries' own lines follow it.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_MAP_HDR_ENTRIES"), "");

        // Entries are numbered from one: the entry at index 2 gets the prefix "3. " for its
        // display keys.
        for (int x = 0; x < _entries.size(); x++)
        {
            map.putAll(_entries.get(x).getDisplayParameterMap(x + 1 + ". "));
        }

        return map;
    }

    @Override
    public void execute(DataFunnel dataFunnel, ProcessState state)
        throws ProcessException
    {
        try
        {
            // Entries run strictly in list order, and disabled entries are skipped without
            // fetching their source value.
            for (ProtocolHeaderMapperEntry entry : getEntries())
            {
                if (entry.isEnabled())
                {
                    ValueType sourceType = entry.getSourceType();
                    String sourceName = entry.getSourceName();
                    String targetName = entry.getTargetName();
                    // The resolved target name is used twice: to fetch the source value and to
                    // name the place that setValue writes to.
                    String targetResolved = GlobalVariables.resolveVariables(targetName);
                    ValueType targetType = entry.getTargetType();

                    Object value = Identify.getValueObject(sourceType, sourceName, targetResolved, dataFunnel, state);

                    boolean convertValue = true;
                    // A Supplier defers building the source description until a log line or an
                    // error message needs it; for password source types the source name is
                    // replaced with asterisks.
                    Supplier<String> logString = () ->
                    {
                        String name = sourceType.isPassword() ? "********" : sourceName;
                        return getLogString(entry.getSourceType(), name);
                    };
                    // A String[] stays an array so headers can get several values and URI segments
                    // stay separate; byte[] stays raw only for DOCUMENT; attribute and identity
                    // attribute targets keep the object's own type. Every other value is turned
                    // into a String, so an Integer 5 mapped to a header arrives as "5".
                    if (value instanceof String[])
                    {
                        convertValue = false;
                    }
                    else if ((value instanceof byte[]) && (targetType == ValueType.DOCUMENT))
                    {
                        convertValue = false;
                    }
                    else if ((targetType == ValueType.ATTRIBUTE)
                         || (targetType == ValueType.IDENTITY_ATTRIBUTE))
                    {
                        convertValue = false;
                    }

                    if (convertValue)
                    {
                        value = Identify.convertObjectToString(logString, value);
                    }

                    setValue(logString, targetType, targetResolved, value, dataFunnel, state);
                }
            }
        }
        catch (ProcessException pe)
        {
            // A ProcessException thrown by a setter passes out unchanged, keeping its message.
            throw pe;
        }
        catch (Exception e)
        {
            // Any other failure, such as NumberFormatException from an indexed attribute name or
            // an exception from ZipEntry, is wrapped so callers only see ProcessException.
            throw new ProcessException(e);
        }
    }

    /**
     * Public entry point that picks the setter for targetType and passes on the already resolved
     * name and the value. A null state makes the whole call a no-op. A target type with no case
     * here throws a ProcessException that names the type.
     */
    public static void setValue(Supplier<String> logString,
                                ValueType targetType,
                                String targetResolved,
                                Object value,
                                DataFunnel dataFunnel,
                                ProcessState state)
        throws ProcessException
    {
        if (state != null)
        {
            switch (targetType)
            {
                case HEADER:
                case REQUEST_HEADER:
                case RESPONSE_HEADER:
                    setHeaderValue(logString, targetType, targetResolved, value, dataFunnel, state);
                    break;
                case ATTRIBUTE:
                    setAttributeValue(logString, targetResolved, value, state);
                    break;
                case QUERY_PARAMETER:
                    setParameterValue(logString, targetResolved, value, state);
                    break;
                case HTTP_METHOD:
                    setHttpMethod(logString, value, state);
                    break;
                case REQUEST_URI:
                    setRequestUri(logString, value, state);
                    break;
                case COOKIE:
                    setCookie(logString, targetResolved, value, state);
                    break;
                case HTTP_STATUS_CODE:
                    setHttpStatusCode(logString, value, state);
                    break;
                case TEMPLATE:
                    setTemplate(logString, targetResolved, value, state);
                    break;
                case IDENTITY_ATTRIBUTE:
                    setIdentityAttributeValue(logString, targetResolved, value, state);
                    break;
                case DOCUMENT:
                    setDocument(logString, targetResolved, value, dataFunnel, state);
                    break;
                case REQUEST_URI_SEGMENTS:
                    setRequestUriSegments(logString, value, state);
                    break;
                case AGGREGATE_ATTRIBUTE:
                    setAggregateAttributeValue(logString, targetResolved, value, state);
                    break;
                case ZIP_ENTRY_NAME:
                    setZipEntryName(logString, value, state);
                    break;
                case HTTP_STATUS_MESSAGE:
                    setHttpStatusMessage(logString, value, state);
                    break;
                case PASSWORD:
                    // Password targets are stored as ordinary attributes, but wrapped in
                    // ProtectedString from the value's toString form.
                    setAttributeValue(logString, targetResolved, new ProtectedString(value.toString()), state);
                    break;
                case DATE_TIME:
                    setDateTime(logString, targetResolved, value, state);
                    break;
                default:
                    throw new ProcessException(
                         ResourceBundleWrapper.LOGGING.getString("FSP_MAPPING_SET_VALUE_FAILED",
                                                                  targetType.toString()));
            }
        }
    }

    /**
     * Stores a RawValue through setAttributeValue, so the indexed name[n] syntax works for date
     * and time targets too.
     */
    private static void setDateTime(Supplier<String> logString, String targetResolved,
                                    Object value, ProcessState state)
    {
        // The source value is the pattern of the date and time stored under the target name.
        RawValue dateTime = new RawValue(value.toString());
        setAttributeValue(logString, targetResolved, dateTime, state);
    }

    /**
     * Set the specified HTTP header from the specified source.
     *
     * @param logString A supplier that generates a log string.
     * @param targetType The ValueType enum of the target.
     * @param targetName The name of the target.
     * @param value The value to set the header to.
     * @param dataFunnel The data funnel containing the request/response.
     * @param state The process state.
     */
    private static void setHeaderValue(Supplier<String> logString,
                                       ValueType targetType,
                                       String targetName,
                                       Object value,
                                       DataFunnel dataFunnel,
                                       ProcessState state)
    {
        MultiMap headerList;
        boolean request;
        // proxyRequest is true only when a virtual directory node exists and reports proxy mode.
        FSVirtualDirectoryNode directoryNode = state.getVirtualDirectoryNode();
        boolean proxyRequest = (directoryNode != null) && (directoryNode.isProxyMode());

        if (targetType == ValueType.REQUEST_HEADER)
        {
            request = true;
        }
        else
        if (targetType == ValueType.RESPONSE_HEADER)
        {
            request = false;
        }
        else
        {
            // A generic header goes to the request only while a request is processed in proxy mode.
            request = (state.isRequestOrNone() && proxyRequest);
        }

        // Creates the header multimap on first use, so a mapping never finds a null header list.
        headerList = (request) ? state.getRequestHeadersOrCreate() : state.getResponseHeadersOrCreate();

        // For {"a","b","c"}, the first value replaces any old values and the rest are added, which
        // leaves three values under one name. Only the first value goes through setHeader, so only
        // it triggers the Host, Content-Type or Authorization side effects.
        if (value instanceof String[])
        {
            String[] values = (String[]) value;

            for (int x = 0; x < values.length; x++)
            {
                String next = values[x];

                if (x == 0)
                {
                    // Replace any existing header value with the first value.
                    setHeader(headerList, targetName, next, dataFunnel, state, request);
                }
                else
                {
                    // Add the remaining values as additional headers with the same name.
                    headerList.add(targetName, next);
                }

                // Each array value gets its own debug line.
                if (SYSTEM_LOG.isDebugEnabled())
                {
                    log(logString.get(), targetType, targetName, next);
                }
            }
        }
        else
        {
            // Usually already a String when called from execute; conversion here covers callers of
            // setValue that pass other objects.
            String headerValue = Identify.convertObjectToString(logString, value);

            setHeader(headerList, targetName, headerValue, dataFunnel, state, request);

            if (SYSTEM_LOG.isDebugEnabled())
            {
                log(logString.get(), targetType, targetName, headerValue);
            }
        }
    }

    /**
     * Replaces every existing value of the header, then mirrors three header names, matched
     * case-insensitively, into the state. Host goes to setOriginalUri, Content-Type to the content
     * type header and the request handler, and Authorization to the route key. Other names touch
     * only the header list.
     */
    private static void setHeader(MultiMap headerList,
                                  String targetName,
                                  String headerValue,
                                  DataFunnel dataFunnel,
                                  ProcessState state,
                                  boolean request)
    {
        headerList.replace(targetName, headerValue);

        if ("Host".equalsIgnoreCase(targetName))
        {
            state.setOriginalUri(headerValue);
        }
        else
        if ("Content-Type".equalsIgnoreCase(targetName))
        {
            state.setContentTypeHeader(headerValue);
            updateRequestHandler(dataFunnel, state, request, headerValue);
        }
        else
        if ("Authorization".equalsIgnoreCase(targetName))
        {
            state.setRouteKey(headerValue);
        }
    }

    /**
     * Picks the request filter when request is true or when the node exists and is not in proxy
     * mode; otherwise it picks the response filter. A missing filter counts as SIMPLE, which
     * matches neither branch, so nothing changes. A FORM handler meeting an XML content type is
     * dropped, while an SWA handler meeting multipart/form-data has its MIME parts rewritten.
     */
    private static void updateRequestHandler(DataFunnel dataFunnel,
                                             ProcessState state,
                                             boolean request,
                                             String headerValue)
    {
        CodecPool pool = CodecPool.getInstance();
        FSVirtualDirectoryNode directoryNode = state.getVirtualDirectoryNode();
        boolean proxyRequest = (directoryNode != null) && (!directoryNode.isProxyMode());
        RequestHandler rf = ((request) || (proxyRequest)) ? state.getRequestFilter() : state.getResponseFilter();
        RequestHandlerType rht = (rf == null) ? RequestHandlerType.SIMPLE : rf.getType();

        if ((rht == RequestHandlerType.FORM) && (ContentTypeUtils.isXmlType(headerValue)))
        {
            // The handler goes back to CodecPool before the state drops its reference, so the pool
            // gets it back.
            pool.release(rf);

            if ((request) || (proxyRequest))
            {
                state.setRequestFilter((RequestHandler) null);
            }
            else
            {
                state.setResponseFilter((RequestHandler) null);
            }
       }
       else
       if ((rht == RequestHandlerType.SWA) && (ContentTypeUtils.isMultipartFormData(headerValue)))
       {
           // The header list and the state's content type are already updated at this point; only
           // the MIME rewrite can stop part way if parsing fails.
           try
           {
               convertMultiPartToFormData(dataFunnel, state, headerValue);
           }
           catch (MessagingException e)
           {
               // Ignore exception
           }
       }
    }

    /**
     * Rewrites SWA MIME content so it reads as multipart/form-data: it ensures a boundary, pushes
     * the content type into the state and the parser, and renames each part's disposition. For
     * example, a part with the disposition attachment; name="a.xml" becomes form-data;
     * name="attachment"; filename="a.xml".
     */
    private static void convertMultiPartToFormData(DataFunnel dataFunnel,
                                                   ProcessState state,
                                                   String contentType)
        throws MessagingException
    {
        String mutatedContentType = contentType;
        ContentType ct = new ContentType(contentType);

        // A boundary is added only when the header has none; the random UUID keeps it unique per
        // call. The state and the MIME parser both get the same mutated string, so they agree on
        // the boundary.
        if (ct.getParameter("boundary") == null)
        {
            ct.setParameter("boundary","--MimeBoundary_urn_uuid_" + UUID.randomUUID());
            mutatedContentType = ct.toString();
        }

        state.setContentTypeHeader(mutatedContentType);

        AttachmentList mime = dataFunnel.getMimeContent();

        // Only MIME content that also parses content types is told the new value.
        if (mime instanceof ContentTypeParser)
            ((ContentTypeParser)mime).setContentType(mutatedContentType);

        MimeBodyPartEditor editor = mime.getBody();

        // The body part, when present, is always named "text"; with no body, only the attachments
        // are rewritten.
        if (editor != null)
            editor.setHeader("Content-Disposition", "form-data; name=\"text\"");

        for (MimePart part : mime.getParts())
        {
            String dispositionHeader = part.getDispositionHeader();
            String newDisposition = "form-data; name=\"attachment\"";

            // Parts with no disposition header, or with an empty name parameter, get form-data;
            // name="attachment" with no filename.
            if (dispositionHeader != null)
            {
                ContentDisposition disposition = new ContentDisposition(dispositionHeader);
                String name = disposition.getParameter("name");

                if (!StringUtils.isEmpty(name))
                    newDisposition += "; filename=\"" + name + '"';
            }

            part.setHeader("Content-Disposition", newDisposition);
        }
    }

    /**
     * Set the specified attribute from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The full name of the target.
     * @param value The value to set the attribute to.
     * @param state The process state.
     */
    private static void setAttributeValue(Supplier<String> logString, String targetResolved,
                                          Object value, ProcessState state)
    {
        // Supports name[n] targets, where '[' is not the first character and the name ends with
        // ']'. With roles = {"a","b","c"}, the target roles[2] sets element 1 to the value's
        // string form, changing the stored array in place. An index of 0 or 4, or an existing
        // value that is not a String[], stores the whole value under the literal name roles[2]
        // instead.
        boolean set = false;
        int start = targetResolved.indexOf("[");

        if ((start > 0) && (targetResolved.endsWith("]")))
        {
            // If user attribute array indexing syntax is used, set the specified index value with value.
            // Since the index is 1 based, a check is made here to ensure that it is in valid range.
            String name = targetResolved.substring(0, start);
            // A non-numeric index such as roles[x] throws NumberFormatException here, which
            // execute turns into a ProcessException.
            int index = Integer.parseInt(targetResolved.substring(start + 1, targetResolved.length() - 1));
            Object array = state.getAttributeValue(name);

            if ((array instanceof String[]) && (index > 0) && (index <= ((String[])array).length))
            {
                ((String[])array)[index - 1] = Identify.convertObjectToString(logString, value);
                set = true;
            }
        }

        if (!set)
        {
            // Plain names, and indexed names that could not be applied, store the value object
            // unchanged.
            state.setAttribute(targetResolved, value);
        }

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), value, ValueType.ATTRIBUTE, targetResolved);
        }
    }

    /**
     * Writes the value onto the current access user. With no user the value is dropped, and the
     * warning appears only when debug logging is on.
     */
    private static void setIdentityAttributeValue(Supplier<String> logString,
                                                  String targetResolved,
                                                  Object value, ProcessState state)
    {
        AccessUser user = state.getAccessUser();

        if (user == null)
        {
            if (SYSTEM_LOG.isDebugEnabled())
            {
                SYSTEM_LOG.warning("FSP_MAPPING_NO_USER", targetResolved);
            }
        }
        else
        {
            user.setAttribute(targetResolved, value);

            if (SYSTEM_LOG.isDebugEnabled())
            {
                log(logString.get(), value, ValueType.IDENTITY_ATTRIBUTE, targetResolved);
            }
        }
    }

    /**
     * Append the value to the specified attribute.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The full name of the target.
     * @param value The value to append to the attribute.
     * @param state The process state.
     */
    static void setAggregateAttributeValue(Supplier<String> logString, String targetResolved,
                                           Object value, ProcessState state)
    {
        // Builds a comma-joined list across mappings: an existing "a" plus a value "b" gives
        // "a,b". A missing or non-String existing value is replaced by "b" alone. The result is
        // always stored as a String.
        Object existingValue = state.getAttributeValue(targetResolved);
        String newValue = Identify.convertObjectToString(logString, value);

        if (existingValue instanceof String)
        {
            newValue = existingValue + "," + newValue;
        }

        state.setAttribute(targetResolved, (Object) newValue);

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), newValue, ValueType.AGGREGATE_ATTRIBUTE, targetResolved);
        }
    }

    /**
     * Log the object.
     *
     * @param position The position name.
     * @param valueObject The value to log.
     * @param targetType The type of the data.
     * @param name The full name qualifier.
     */
    static void log(String position, Object valueObject, ValueType targetType, String name)
    {
        // Chooses a printable form per type: XML nodes are serialized, arrays are logged one line
        // per element, and ProtectedString uses its own toString. Other objects are converted and
        // then passed through sanitizeForLog; Strings are logged as they are.
        if (valueObject instanceof String)
        {
            log(position, targetType, name, (String)valueObject);
        }
        else
        if (valueObject instanceof Node)
        {
            log(position, targetType, name, XmlUtils.nodeToString((Node)valueObject));
        }
        else
        if (valueObject instanceof Object[])
        {
            logArray(position, targetType, name, valueObject);
        }
        else
        if (valueObject instanceof ProtectedString)
        {
            log(position, targetType, name, valueObject.toString());
        }
        else
        {
            log(position, targetType, name,
                HttpUtil.sanitizeForLog(Identify.convertObjectToString(() -> position, valueObject), false));
        }
    }

    /**
     * Log the object array.
     *
     * @param position The position name.
     * @param targetType The type of the data.
     * @param name The full name qualifier.
     * @param valueObject The value to log.
     */
    private static void logArray(String position, ValueType targetType, String name, Object valueObject)
    {
        // Each element gets its own debug line under the same position and name; null elements
        // print as an empty string.
        Object[] values = (Object[])valueObject;

        for (Object value : values)
        {
            String attr;

            if (value instanceof String)
            {
                attr = (String) value;
            }
            else
            if (value instanceof Node)
            {
                attr = XmlUtils.nodeToString((Node)value);
            }
            else
            {
                attr = Objects.toString(value, "");
            }

            log(position, targetType, name, attr);
        }
    }

    /**
     * Set the specified parameter from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The full name of the target.
     * @param value The value to set the parameter to.
     * @param state The process state.
     */
    private static void setParameterValue(Supplier<String> logString,
                                          String targetResolved,
                                          Object value, ProcessState state)
    {
        // The value is passed through sanitizeForLog before being stored with
        // state.setHeaderValue, so the stored value is the sanitized form, not only the logged
        // one.
        String paramValue = Identify.convertObjectToString(logString, value);
        paramValue = HttpUtil.sanitizeForLog(paramValue, false);

        state.setHeaderValue(targetResolved, paramValue);

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), ValueType.QUERY_PARAMETER, targetResolved, paramValue);
        }
    }

    /**
     * An empty method after sanitizing leaves the state untouched. A method that HttpUtil treats
     * as bodiless also marks the state ready.
     */
    private static void setHttpMethod(Supplier<String> logString, Object value, ProcessState state)
    {
        String method = Identify.convertObjectToString(logString, value);
        method = HttpUtil.sanitizeForLog(method, false);

        if (!StringUtils.isEmpty(method))
        {
            state.setHttpMethod(method);

            if (HttpUtil.isNoBodyMethod(method))
                state.setReady(true);

            if (SYSTEM_LOG.isDebugEnabled())
            {
                log(logString.get(), ValueType.HTTP_METHOD, method);
            }
        }
    }

    private static void setZipEntryName(Supplier<String> logString, Object value, ProcessState state)
    {
        String path = Identify.convertObjectToString(logString, value);
        new ZipEntry(path); // Fails on names that ZipEntry does not accept.
        // Only reached when ZipEntry accepted the name; its NullPointerException or
        // IllegalArgumentException otherwise ends the mapping.
        state.setOutputTarget(path);

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), ValueType.ZIP_ENTRY_NAME, path);
        }
    }

    /**
     * Replaces the path but keeps the current query string. A current URI of /old/path?x=1 with
     * the value /new sets the context path to /new and the servlet path to ?x=1; with no '?', the
     * servlet path becomes "".
     */
    private static void setRequestUri(Supplier<String> logString, Object value, ProcessState state)
    {
        String query = "";
        String originalUri = state.getRequestUri();
        int qs = originalUri.indexOf('?');

        if (qs >= 0)
            query = originalUri.substring(qs);

        String requestUri = Identify.convertObjectToString(logString, value);
        requestUri = HttpUtil.sanitizeForLog(requestUri, false);
        state.setContextPath(requestUri);
        state.setServletPath(query);

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), ValueType.REQUEST_URI, requestUri);
        }
    }

    /**
     * Joins segments with a leading slash each: {"a","b"} gives /a/b, a single value v gives /v,
     * and an empty array gives "". Segments are appended as given, then handled as a full request
     * URI.
     */
    private static void setRequestUriSegments(Supplier<String> logString, Object value, ProcessState state)
    {
        String[] values;

        if (value instanceof String[])
        {
            values = ((String[]) value);
        }
        else
        {
            values = new String[] { Identify.convertObjectToString(logString, value) };
        }

        StringBuilder uri = new StringBuilder();

        for (String next : values)
            uri.append('/').append(next);

        setRequestUri(logString, uri.toString(), state);
    }

    /**
     * Set the specified cookie from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The full name of the target.
     * @param value The value to set the cookie to.
     * @param state The process state.
     */
    private static void setCookie(Supplier<String> logString,
                                  String targetResolved,
                                  Object value,
                                  ProcessState state)
    {
        // Finds a cookie by case-insensitive name in the state's list and updates its value in
        // place. Otherwise it creates a cookie and registers it through HttpProcessor.addCookie.
        // The value is sanitized before either path.
        Cookie cookieObj = null;
        String cookieValue = Identify.convertObjectToString(logString, value);
        List<Cookie> cookieList = state.getCookies();

        cookieValue = HttpUtil.sanitizeForLog(cookieValue, false);

        if (cookieList != null)
        {
            for (Cookie next : cookieList)
            {
                if (next.getName().equalsIgnoreCase(targetResolved))
                {
                    cookieObj = next;
                    break;
                }
            }
        }

        if (cookieObj == null)
        {
            cookieObj = new Cookie(targetResolved, cookieValue);

            HttpProcessor.addCookie(state, state.getProjectNode(), cookieObj, false);
        }
        else
        {
            cookieObj.setValue(cookieValue);
        }

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), ValueType.COOKIE, targetResolved, cookieValue);
        }
    }

    /**
     * Set the HTTP response status code from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param value The value to set the HTTP status code to.
     * @param state The process state.
     */
    private static void setHttpStatusCode(Supplier<String> logString, Object value, ProcessState state)
        throws ProcessException
    {
        // Integer.parseInt accepts only a plain signed integer, so "abc", "" or " 200" with a
        // space fail. That failure becomes a ProcessException built from FSP_MAPPING_FAILED, with
        // the source description, the target description and the rejected text.
        String statusCode = Identify.convertObjectToString(logString, value);
        ValueType targetType = ValueType.HTTP_STATUS_CODE;

        try
        {
            state.setHttpStatus(Integer.parseInt(statusCode));

            if (SYSTEM_LOG.isDebugEnabled())
            {
                log(logString.get(), targetType, statusCode);
            }
        }
        catch (NumberFormatException nfe)
        {
            String targetString = getLogString(targetType, null);

            Object[] args = new Object[] { logString.get(), targetString, statusCode };

            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_MAPPING_FAILED", args));
        }
    }

    /**
     * Set the HTTP response status message from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param value The value to set the HTTP status message to.
     * @param state The process state.
     */
    private static void setHttpStatusMessage(Supplier<String> logString, Object value, ProcessState state)
    {
        // The message text is stored through state.setMappedPath.
        String statusMessage = Identify.convertObjectToString(logString, value);
        state.setMappedPath(statusMessage);

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), ValueType.HTTP_STATUS_MESSAGE, statusMessage);
        }
    }

    /**
     * Set the specified document from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The full name of the target.
     * @param value The value to set the document to.
     * @param dataFunnel The data funnel to write the document to.
     * @param state The process state.
     */
    private static void setDocument(Supplier<String> logString,
                                    String targetResolved,
                                    Object value,
                                    DataFunnel dataFunnel,
                                    ProcessState state)
    {
        // A byte[] is used directly and anything else is written as its UTF-8 string form; either
        // way it replaces the funnel's bytes. The debug line logs the original value object, so
        // raw bytes go through the generic conversion in log.
        byte[] fromBytes;

        if (value instanceof byte[])
        {
            fromBytes = (byte[]) value;
        }
        else
        {
            String docString = Identify.convertObjectToString(logString, value);
            fromBytes = StringUtils.getUtf8Bytes(docString);
        }

        dataFunnel.setBytes(fromBytes);

        // The state is marked ready only when the document is empty.
        state.setReady(fromBytes.length == 0);

        if (SYSTEM_LOG.isDebugEnabled())
        {
            log(logString.get(), value, ValueType.DOCUMENT, targetResolved);
        }
    }

    /**
     * Holds one captured placeholder from matchTemplate: name holds the log description, pattern
     * the template, input the whole matched value and value the captured text.
     */
    public static class TemplateValue
    {
        private final String name;
        private final String pattern;
        private final String input;
        private final String value;

        public TemplateValue(String name, String pattern, String input, String value)
        {
            this.name = name;
            this.pattern = pattern;
            this.input = input;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public String getPattern()
        {
            return pattern;
        }

        public String getInput()
        {
            return input;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Set the specified template from the specified field.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The full name of the target.
     * @param value The value to set the template to.
     * @param state The process state.
     */
    private static void setTemplate(Supplier<String> logString,
                                    String targetResolved,
                                    Object value,
                                    ProcessState state)
    {
        // Uses a fresh map per call, so attributes are written only when the whole value matches.
        // Non-String values never match.
        Map<String, TemplateValue> templateMap = new HashMap<>();

        if (value instanceof String && matchTemplate(logString, targetResolved, (String)value, templateMap, false))
        {
            applyTemplate(templateMap, state);
        }
    }

    /**
     * Match the specified template.
     *
     * @param logString A supplier that generates a log string.
     * @param targetResolved The template.
     * @param value The value to match against the template.
     * @param templateMap Map of template input.
     * @param ignoreCase If true, match template ignoring case.
     * @return TRUE if matched.
     */
    static boolean matchTemplate(Supplier<String> logString,
                                 String targetResolved,
                                 String value,
                                 Map<String, TemplateValue> templateMap,
                                 boolean ignoreCase)
    {
        // Walks the template and the value side by side. Literal text before each placeholder must
        // match exactly, and the placeholder captures up to the next occurrence of the character
        // after its closing brace, or to the end when the placeholder ends the template. For
        // "/users/{id}/items/{item}" and "/users/42/items/7", it captures id=42 at offsets 7..9
        // and item=7 from offset 16, and returns true. Captures already put in the map stay there
        // even when the match fails.
        boolean matched = false;
        int templateLength = targetResolved.length();
        int valueLength = value.length();
        int valueOffset = 0;
        int templateOffset = 0;
        int startOffset = targetResolved.indexOf("{");

        while ((startOffset >= 0))
        {
            int difference = startOffset - templateOffset;
            int endOffset = targetResolved.indexOf("}", startOffset);
            int nextOffset = valueOffset + difference;

            // An unclosed brace, or literal text that would run past the end of the value, stops
            // the walk with a placeholder still pending, so the result is false.
            if ((nextOffset > valueLength) || (endOffset < 0))
                break;

            if ((difference > 0))
            {
                String targetString = targetResolved.substring(templateOffset, startOffset);
                String valueString = value.substring(valueOffset, valueOffset + difference);

                if (!equals(targetString, valueString, ignoreCase))
                    break;
            }

            // The post-increment moves endOffset past '}', so it then points at the character
            // after the placeholder.
            String name = targetResolved.substring(startOffset + 1, endOffset++).trim();

            // An empty or blank placeholder such as {} or { } ends the match.
            if (name.isEmpty())
                break;

            String valueString;

            if (endOffset >= templateLength)
            {
                nextOffset = valueLength;
                valueString = value.substring(valueOffset + difference);
            }
            else
            {
                char next = targetResolved.charAt(endOffset);

                // The value runs up to the next occurrence of the character following the placeholder.
                nextOffset = value.indexOf(next, valueOffset + difference);

                // The capture is the shortest one: "{a}-{b}" against "x-y-z" gives a=x and b=y-z.
                // Two adjacent placeholders, or a delimiter not found in the rest of the value,
                // fail the match.
                if ((nextOffset < 0) || (next == '{'))
                    break;

                valueString = value.substring(valueOffset + difference, nextOffset);
            }

            // A placeholder name that occurs twice ends the match.
            if (templateMap.put(name, new TemplateValue(logString.get(), targetResolved, value, valueString)) != null)
                break;

            valueOffset = nextOffset;
            templateOffset = endOffset;
            startOffset = targetResolved.indexOf("{", templateOffset);
        }

        // Succeeds only after every placeholder is consumed; a template without braces simply
        // compares the whole template with the whole value.
        if (startOffset < 0)
        {
            if ((templateLength - templateOffset) > 0)
            {
                // Ensure remaining template matches remaining value.
                if (equals(targetResolved.substring(templateOffset), value.substring(valueOffset), ignoreCase))
                {
                    matched = true;
                }
            }
            else
            {
                // When the template ends right after a placeholder, the value must be used up too;
                // an empty template matches only an empty value.
                if (valueLength == valueOffset)
                {
                    matched = true;
                }
            }
        }

        return matched;
    }

    private static boolean equals(String expected, String actual, boolean ignoreCase)
    {
        return ignoreCase ? expected.equalsIgnoreCase(actual) : expected.equals(actual);
    }

    /**
     * Stores each capture as an attribute named by its placeholder through setAttributeValue, so a
     * placeholder like {roles[2]} writes into an array element. HashMap order decides the order of
     * the writes.
     */
    static void applyTemplate(Map<String, TemplateValue> templateMap, ProcessState state)
    {
        TemplateValue previous = null;

        for (String key : templateMap.keySet())
        {
            TemplateValue templateValue = templateMap.get(key);
            String position = templateValue.getName();
            String targetResolved = templateValue.getPattern();
            String templateValueString = templateValue.getInput();
            String templateString = templateValue.getValue();

            if (SYSTEM_LOG.isDebugEnabled())
            {
                // A template line is logged only when name, pattern or input differ from the last
                // logged entry; captures from one match share all three, so the template shows
                // once.
                boolean differentObject = false;

                if (previous == null)
                {
                    differentObject = true;
                }
                else
                if ((!previous.getName().equals(position)) ||
                    (!previous.getPattern().equals(targetResolved)) ||
                    (!previous.getInput().equals(templateValueString)))
                {
                    differentObject = true;
                }

                if (differentObject)
                {
                    previous = templateValue;

                    if (SYSTEM_LOG.isDebugEnabled())
                    {
                        log(position, ValueType.TEMPLATE, targetResolved, templateValueString);
                    }
                }
            }

            // The position is captured in a Supplier so the attribute's debug line names the same
            // mapping.
            setAttributeValue(() -> position, key, templateString, state);
        }
    }

    /**
     * Log the provided parameters with the mapping source.
     *
     * @param position The position name.
     * @param sourceType The type of the source.
     * @param sourceName The name of the source.
     * @param sourceValue The value of the source.
     */
    static void log(String position, ValueType sourceType, String sourceName, String sourceValue)
    {
        // A null value logs as "" and long values are shortened. A password position always logs
        // asterisks, whatever the value.
        String sourceString = getLogString(sourceType, sourceName);

        if (sourceValue == null)
        {
            sourceValue = "";
        }
        else
        {
            sourceValue = truncate(sourceValue);
        }

        if (isPassword(position))
            sourceValue = "********";

        SYSTEM_LOG.debug("FSP_MAPPING_SOURCE_TO_TARGET", new String[] { position, sourceString, sourceValue });
    }

    /**
     * A position counts as a password when it equals the PASSWORD type's text or
     * GeneratePassword.PASSWORD_SOURCE.
     */
    private static boolean isPassword(String position)
    {
        return ValueType.PASSWORD.toString().equals(position) ||
               position.equals(GeneratePassword.PASSWORD_SOURCE);
    }

    /**
     * Log the provided parameters with the mapping source, without a source name.
     *
     * @param position The position name.
     * @param sourceType The type of the source.
     * @param sourceValue The value of the source.
     */
    private static void log(String position, ValueType sourceType, String sourceValue)
    {
        log(position, sourceType, (String)null, sourceValue);
    }

    /**
     * Values up to 80 characters come back unchanged. A 100-character value becomes its first 40
     * characters, "...", its last 40 characters and " (100)".
     */
    private static String truncate(String value)
    {
        String result = value;

        if (value != null)
        {
            
            int len = value.length();
            
            if (len  > MAX_VALUE_LENGTH)
            {
                StringBuilder sb = new StringBuilder(MAX_VALUE_LENGTH + "...".length());
                sb.append(value, 0, HALF_MAX_VALUE_LENGTH);
                sb.append("...");
                sb.append(value.substring(len - HALF_MAX_VALUE_LENGTH));
                sb.append(" (").append(value.length()).append(")");
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * Get a string to represent the specified source or target used for logging.
     *
     * @param valueType The ValueType enum of the source or target.
     * @param name The name of the source or target.
     * @return The string representation.
     */
    public static String getLogString(ValueType valueType, String name)
    {
        // Types that carry a name, such as headers, attributes, cookies and query parameters, are
        // formatted with FSP_MAPPING_NAME_VALUE from the type text and the name. Types listed
        // without a name give just the type text. Any type in neither group gives "".
        String valueTypeString = valueType.toString();
        String result;

        switch (valueType)
        {
            case HEADER:
            case REQUEST_HEADER:
            case RESPONSE_HEADER:
            case ATTRIBUTE:
            case IDENTITY_ATTRIBUTE:
            case AGGREGATE_ATTRIBUTE:
            case COOKIE:
            case QUERY_PARAMETER:
            case X509_ATTRIBUTE:
            case TEMPLATE:
                result = ResourceBundleWrapper.LOGGING.getString("FSP_MAPPING_NAME_VALUE",
                                                                 new Object[] { valueTypeString, name });
                break;
            case DOCUMENT:
            case HTTP_METHOD:
            case REQUEST_URI:
            case HTTP_STATUS_CODE:
            case HTTP_STATUS_MESSAGE:
            case REQUEST_URI_SEGMENTS:
            case ZIP_ENTRY_NAME:
            case PASSWORD:
            case DATE_TIME:
            case CONSTANT:
            case USERNAME:
            case SOURCE_IP:
            case GUID:
            case NEW_SESSION_ID:
            case X509:
            case REQUEST_URL:
            case FULL_REQUEST_URL:
            case TRANSACTION_ID:
            case JAVASCRIPT:
                result = valueTypeString;
                break;
            default:
                result = "";
        }

        return result;
    }

    @Override
    public String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_MAP_HEADERS");
    }

    @Override
    public boolean supportsStreaming()
    {
        return true;
    }

    /**
     * Each entry is cloned, so editing the copy's entries leaves the original's untouched; header
     * elements get a new list with the same objects. A null list stays null in the copy, because
     * it is kept from super.clone.
     */
    @Override
    public ProtocolHeaderMapper clone()
    {
        ProtocolHeaderMapper mapper = (ProtocolHeaderMapper)super.clone();

        if (_mapHeaderElements != null)
        {
            mapper._mapHeaderElements = new ArrayList<MapHeaderElement>(_mapHeaderElements);
        }

        if (_entries != null)
        {
            mapper._entries = new ArrayList<ProtocolHeaderMapperEntry>(_entries.size());

            for (ProtocolHeaderMapperEntry entry : _entries)
            {
                mapper._entries.add(entry.clone());
            }
        }

        return mapper;
    }
}
