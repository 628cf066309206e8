/*
 * Decides whether a message passes an identification step and resolves the typed values that
 * header conditions compare. matches first checks every enabled header condition, then every path
 * expression against the document, and writes any template values collected by MAP_TO conditions
 * into the process state only when both checks pass. Each expression is matched by streaming SAX,
 * by JSON path or by a Jaxen query on the parsed document, and _useSaxMatcher is recomputed
 * whenever _xpaths changes. The static getValue family turns a ValueType and name into a value
 * taken from the process state, the request or response, the access user or the document, and
 * converts it to a string.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.XPathStreamMatcher;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.task.IdentifyHeaderCondition.Comparator;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.server.process.task.ProtocolHeaderMapper.TemplateValue;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.EntityExpansionException;
import com.ralreza.util.ExternalEntityException;
import com.ralreza.util.HexCodec;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.MultiMap;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.jce.util.SecureRandomPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.jaxen.JaxenException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A task that passes only when all of its enabled header conditions and all of its path
 * expressions hold. execute turns a failed match into a ProcessException, while matches returns
 * the result as a boolean.
 */
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/identify.png")
@TaskLink(url = "/showTaskIdentify.do?taskListReferenceName=%s&index=%s")
public class Identify extends AbstractTask
{
    /**
     * Same pattern as the TaskLink annotation's url; the two %s take the task list reference name
     * and the task index.
     */
    public static final String LINK_URL = "/showTaskIdentify.do?taskListReferenceName=%s&index=%s";

    /**
     * Holder class, so the pool is created on the first call of createRandomNumber through lazy
     * class initialisation, not when Identify is loaded.
     */
    private static final class RandomPoolHolder
    {
        private static final SecureRandomPool randomPool = CryptoManager.getInstance().createSecureRandomPool();
    }

    /**
     * Shared zero-length default, so neither the constructor nor setXPaths ever leaves _xpaths
     * null.
     */
    private static final XPath[] EMPTY_XPATH_ARRAY = new XPath[0];
    private XPath[] _xpaths = EMPTY_XPATH_ARRAY;
    /**
     * True only when every expression in _xpaths is a plain absolute child path;
     * updateUseSaxMatcher sets it again each time setXPaths or addXPath changes _xpaths.
     */
    private boolean _useSaxMatcher;
    private List<IdentifyHeaderCondition> _headerConditions;

    /**
     * Goes through the setters so the SAX flag is computed; for the empty array the loop finds no
     * mismatch and the flag is true.
     */
    public Identify()
    {
        setXPaths(EMPTY_XPATH_ARRAY);
        setHeaderConditions(new ArrayList<>());
    }

    public final XPath[] getXPaths()
    {
        return _xpaths;
    }

    /**
     * A null argument is ignored and keeps the previous array and flag. The array is stored
     * without a copy, so later edits to it by the caller do not re-run updateUseSaxMatcher.
     */
    public final void setXPaths(XPath[] xpathsIn)
    {
        if (xpathsIn == null)
        {
            return;
        }

        _xpaths = xpathsIn;
        updateUseSaxMatcher();
    }

    /**
     * Builds a new array one element longer instead of changing the old one, so an array returned
     * earlier by getXPaths stays as it was.
     */
    public final void addXPath(XPath xpath)
    {
        List<XPath> list = new ArrayList<>(Arrays.asList(_xpaths));
        list.add(xpath);
        _xpaths = list.toArray(new XPath[0]);
        updateUseSaxMatcher();
    }

    public final boolean useSaxMatcher()
    {
        return _useSaxMatcher;
    }

    /**
     * Examples: "/soap:Envelope/soap:Body" and "/a-b/c" fit the pattern; "//item", "/a[1]" or
     * "count(/a)" do not, and a single such expression switches the whole task off SAX matching.
     * An empty array leaves the flag true.
     */
    private void updateUseSaxMatcher()
    {
        _useSaxMatcher = true;

        for (XPath xpath : _xpaths)
        {
            // Each step must be a slash, an optional prefix ending in a colon, and a name made of
            // word characters or hyphens; String.matches needs the whole expression to fit.
            if (!xpath.getXPath().matches("^(/([\\w-_]+\\:)?[\\w-_]+)+"))
            {
                _useSaxMatcher = false;
                break;
            }
        }
    }

    public final List<IdentifyHeaderCondition> getHeaderConditions()
    {
        return _headerConditions;
    }

    public final void setHeaderConditions(List<IdentifyHeaderCondition> headerConditionsIn)
    {
        // Stored as given, without a copy; the list is read on each call of matches,
        // getDisplayParameterMap and clone.
        _headerConditions = headerConditionsIn;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> retVal = super.getDisplayParameterMap();
        // A heading key with an empty value comes before each group, followed by the entries for
        // that group.
        retVal.put(ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_EXPRESSIONS"), "");

        XPath.addDisplayParameters(retVal, getXPaths(), ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_EXPRESSION"));

        retVal.put(ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_HEADER_CONDITIONS"), "");

        for (int i = 0; i < _headerConditions.size(); i++)
        {
            // Conditions are numbered from 1, so the second condition's keys get the prefix "2. ".
            retVal.putAll(_headerConditions.get(i).getDisplayParameterMap((i + 1) + ". "));
        }

        return retVal;
    }

    @Override
    public final String getTaskName()
    {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_IDENTIFY_DOCUMENT");
    }

    @Override
    public final boolean supportsStreaming()
    {
        return true;
    }

    @Override
    public final boolean isIdentify()
    {
        return true;
    }

    @Override
    public final void execute(DataFunnel datafunnel, ProcessState processstate) throws ProcessException
    {
        // A false result and an export or Jaxen error both become a ProcessException with the same
        // message; only the error case keeps a cause.
        try
        {
            if (!matches(datafunnel, processstate))
            {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FAILED"));
            }
        }
        catch (DataFunnelExportException | JaxenException e)
        {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FAILED"), e);
        }
    }

    public final boolean matches(DataFunnel datafunnel, ProcessState processstate) throws DataFunnelExportException, JaxenException
    {
        // A disabled task lets every message through.
        if ((!isEnabled()))
        {
            return true;
        }
        XPath[] xpaths = getXPaths();
        List<IdentifyHeaderCondition> headerConditions = getHeaderConditions();
        Map<String, TemplateValue> templateMap = new HashMap<>();
        boolean found = true;

        boolean hasHeaderCondition = false;
        // Only enabled conditions count; a list whose conditions are all disabled behaves like an
        // empty one.
        for (IdentifyHeaderCondition condition : headerConditions)
        {
            if (condition.isEnabled())
            {
                hasHeaderCondition = true;
                break;
            }
        }
        // With no expressions and no enabled header condition the task matches nothing, so an
        // unconfigured identify never passes.
        if (xpaths.length == 0 && !hasHeaderCondition)
        {
            found = false;
        }
        else
        {
            if (hasHeaderCondition)
            {
                // MAP_TO conditions fill templateMap while they are checked.
                found = matchesHeaders(datafunnel, processstate, templateMap);
            }

            // all header conditions must match before the XPath matching starts
            if (found && xpaths.length > 0)
            {
                found = matchesXPaths(datafunnel, processstate);
            }
            // Template values reach the process state only after headers and paths have all
            // matched, so a failed path check leaves the state untouched. Example: one enabled
            // condition and no expressions gives found from matchesHeaders alone, and the path
            // step is skipped.
            if (found && !templateMap.isEmpty())
            {
                ProtocolHeaderMapper.applyTemplate(templateMap, processstate);

            }
        }

        return found;
    }

    /**
     * Same lookup as getValueOrNull, but a missing value or a failed lookup gives the empty
     * string.
     */
    public static String getValue(ValueType filterType, String headerName, DataFunnel datafunnel, ProcessState processstate)
    {
        String ret = getValueOrNull(filterType, headerName, datafunnel, processstate);
        if (ret == null)
        {
            ret = "";
        }
        return ret;
    }

    /**
     * AND of the enabled conditions, stopping at the first failure, so MAP_TO conditions after
     * that point add nothing to templateMap. Returns true when no condition is enabled.
     */
    private boolean matchesHeaders(DataFunnel datafunnel, ProcessState processstate, Map<String, TemplateValue> templateMap)
    {
        boolean match = true;
        for (IdentifyHeaderCondition condition : getHeaderConditions())
        {
            if (!condition.isEnabled())
            {
                continue;
            }

            String name = condition.getHeaderName();
            ValueType nameType = condition.getFilterType();
            // A failed lookup or an absent value gives null here, and null fails every comparator
            // except NOT_EXISTS.
            String original = getValueOrNull(nameType, name, datafunnel, processstate);

            Comparator comparator = condition.getComparator();
            ValueType type = condition.getValueType();
            // Only a CONSTANT expected value is treated as a regular expression by matchEqual.
            boolean constant = type == ValueType.CONSTANT;
            String expectedValue = condition.getValue();
            String expected;
            // For MAP_TO the configured value is the raw template and is not resolved; for every
            // other comparator it is resolved by its own ValueType, so a CONSTANT still passes
            // through global variable resolution.
            if (comparator == Comparator.MAP_TO)
            {
                expected = expectedValue;
            }
            else
            {
                expected = getValueOrNull(type, expectedValue, datafunnel, processstate);
            }

            match = matches(comparator, name, original, expected, constant, condition.isCaseInsensitive(), nameType, templateMap);
            if (!match)
            {
                break;
            }
        }

        return match;
    }

    /**
     * Applies one comparator to an already resolved header value and expected value. A null
     * original fails at once unless the comparator is NOT_EXISTS; EXISTS then accepts any non-null
     * value, even an empty one.
     */
    public static final boolean matches(Comparator comparator, String name, String original, String expected,
                                        boolean constant, boolean caseInsensitive, ValueType nameType,
                                        Map<String,TemplateValue> matchTemplates)
    {
        if (original == null && comparator != Comparator.NOT_EXISTS)
        {
            return false;
        }

        boolean match;

        switch (comparator)
        {
            case EQUAL:
                match = matchEqual(original, expected, constant, caseInsensitive);
                break;
            case NOT_EQUAL:
                match = !matchEqual(original, expected, constant, caseInsensitive);
                break;
            case LESS_THAN:
            case GREATER_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN_OR_EQUAL:
                match = matchCompare(original, expected, comparator);
                break;
            case EXISTS:
                match = true;
                break;
            case NOT_EXISTS:
                match = original == null;
                break;
            case STARTS_WITH:
                match = startsWith(original, expected, caseInsensitive);
                break;
            case CONTAINS:
                match = contains(original, expected, caseInsensitive);
                break;
            case MAP_TO:
                match = mapTo(nameType, name, expected, original, matchTemplates, caseInsensitive);
                break;
            default:
                match = false;
        }
        return match;
    }

    /**
     * The caller guarantees a non-null original, because matches returns early on null. A null
     * expected gives false, and case folding uses toLowerCase with the default locale.
     */
    public static boolean contains(String original, String expected, boolean caseInsensitive)
    {
        if (expected == null)
        {
            return false;
        }
        if (caseInsensitive)
        {
            return original.toLowerCase().contains(expected.toLowerCase());
        }
        else
        {
            return original.contains(expected);
        }
    }

    /**
     * Same null and case rules as contains, but the match is anchored at the start of the
     * original.
     */
    public static boolean startsWith(String original, String expected, boolean caseInsensitive)
    {
        if (expected == null)
        {
            return false;
        }
        if (caseInsensitive)
        {
            return original.toLowerCase().startsWith(expected.toLowerCase());
        }
        else
        {
            return original.startsWith(expected);
        }
    }

    /**
     * Every expression must match. The strategy is chosen per expression: streaming SAX when the
     * task-wide flag is set, JSON path for JSON content with a JSON expression, and otherwise
     * Jaxen on the parsed document.
     */
    private boolean matchesXPaths(DataFunnel datafunnel, ProcessState processstate) throws DataFunnelExportException, JaxenException
    {
        boolean found = true;

        for (XPath xpath : getXPaths())
        {
            if (useSaxMatcher())
            {
                // sax parsing
                try (InputStream is = datafunnel.getStream())
                {
                    try
                    {
                        if (!XPathStreamMatcher.matchesPath(is, xpath))
                        {
                            return false;
                        }
                    }
                    catch (EntityExpansionException ee)
                    {
                        // Entity expansion and external entity references raise an IdP criterion
                        // and count as no match instead of aborting; any other SAX error aborts
                        // the process through DataFunnelExportException.
                        found = false;
                        datafunnel.raiseCriterion(processstate, IdpCriterion.EVT_INT_REF_EXPANSION, ee);
                    }
                    catch (ExternalEntityException ee)
                    {
                        found = false;
                        datafunnel.raiseCriterion(processstate, IdpCriterion.EVT_EXTERNAL_REFERENCE, ee);
                    }
                    catch (SAXException saxI)
                    {
                        ErrorInfo errorInfo = ErrorInfo.fromException(saxI, processstate);
                        throw new DataFunnelExportException(new AbortException(errorInfo, saxI));
                    }
                    if (!found)
                    {
                        return false;
                    }
                }
                catch (IOException ie)
                {
                    // A read or close failure counts as no match, not as an error.
                    return false;
                }
            }
            else if (datafunnel.isJsonContent() && xpath.isJsonPath())
            {
                // An empty result list from the JSON path means the expression did not match.
                if (JsonUtil.readValues(datafunnel.getJson(), xpath.getXPath()).isEmpty())
                {
                    return false;
                }
            }
            else
            {
                // Jaxen matching
                if (!XmlUtils.matchesXPath(datafunnel.parseDocument(processstate), xpath.getXPath(), xpath.getNamespaces()))
                {
                    return false;
                }
            }
        }
        return found;
    }

    /**
     * A ProcessException is swallowed and gives null; for example, an X509 lookup with no
     * certificate available yields null rather than an error.
     */
    public static String getValueOrNull(ValueType type, String name, DataFunnel data, ProcessState state)
    {
        Object value = null;
        String text = null;
        try
        {
            value = getValueObject(type, name, data, state);
        }
        catch (ProcessException e)
        {
        }
        if (value != null)
        {
            text = convertObjectToString(type, name, value);
        }
        return text;
    }

    /**
     * Exact equality wins first, and null on one side only gives false. A constant expected value
     * is a regular expression matched against the whole original: "abc.*" matches "abcdef". A
     * resolved value is compared literally, so "ABC" equals "abc" only when caseInsensitive is
     * set.
     */
    private static boolean matchEqual(String original, String expected, boolean constant, boolean caseInsensitive)
    {
        boolean equal;
        if (Objects.equals(original, expected))
        {
            equal = true;
        }
        else if (original == null || expected == null)
        {
            equal = false;
        }
        else if (constant)
        {
            int flags = caseInsensitive ? Pattern.CASE_INSENSITIVE : 0;
            // The pattern is compiled on each call; an invalid constant pattern throws
            // PatternSyntaxException out of this method.
            Pattern pattern = Pattern.compile(expected, flags);
            Matcher matcher = pattern.matcher(original);
            equal = matcher.matches();
        }
        else
        {
            if (caseInsensitive)
            {
                equal = original.equalsIgnoreCase(expected);
            }
            else
            {
                equal = false;
            }
        }
        return equal;
    }

    /**
     * Both sides are trimmed and parsed as doubles: "10 " against "9.5" with GREATER_THAN gives
     * true. If either side is not a number the result is false for every comparator.
     */
    private static boolean matchCompare(String original, String expected, Comparator condition)
    {
        boolean comp = false;
        if (original != null && expected != null)
        {
            try
            {
                double wrapperDouble = Double.parseDouble(original.trim().toLowerCase());
                double externalDouble = Double.parseDouble(expected.trim().toLowerCase());

                switch (condition)
                {
                    case LESS_THAN:
                        comp = wrapperDouble < externalDouble;
                        break;
                    case GREATER_THAN:
                        comp = wrapperDouble > externalDouble;
                        break;
                    case LESS_THAN_OR_EQUAL:
                        comp = wrapperDouble <= externalDouble;
                        break;
                    case GREATER_THAN_OR_EQUAL:
                        comp = wrapperDouble >= externalDouble;
                        break;
                    default:
                        break;
                }
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        return comp;
    }

    /**
     * The supplier builds the log text only when ProtocolHeaderMapper asks for it.
     */
    private static boolean mapTo(ValueType type, String name, String template, String value,
                                 Map<String,TemplateValue> matchTemplates, boolean caseInsensitive)
    {
        return ProtocolHeaderMapper.matchTemplate(() -> ProtocolHeaderMapper.getLogString(type, name), template, value,
                matchTemplates, caseInsensitive);
    }

    /**
     * Like getValue, but a ProtectedString is turned into text with its toString instead of its
     * getValue. A null value or a failed lookup gives the empty string.
     */
    public static String getValueNoPasswords(ValueType type, String name, DataFunnel data, ProcessState state)
    {
        try
        {
            Object value = getValueObject(type, name, data, state);
            if (value == null)
            {
                return "";
            }
            if (value instanceof ProtectedString)
            {
                return value.toString(); // don't convert
            }
            return convertObjectToString(type, name, value);
        }
        catch (ProcessException e)
        {
            return "";
        }
    }

    public static Object getValueObject(ValueType type, String name, DataFunnel data, ProcessState state) throws ProcessException
    {
        // Uses name for both names; nameMappedName matters only for NEW_SESSION_ID.
        return getValueObject(type, name, name, data, state);
    }

    /**
     * The raw value is post-processed by its runtime type. Strings get global variables resolved,
     * a ProtectedString is replaced by the credential obtained for its value, and a RawValue (the
     * DATE_TIME case) becomes a string without variable resolution, since it is not a String at
     * the first check.
     */
    public static Object getValueObject(ValueType type, String name, String nameMappedName, DataFunnel data, ProcessState state) throws ProcessException
    {
        Object value = getValue(state, type, name, nameMappedName, data);

        if (value instanceof String)
        {
            value = GlobalVariables.resolveVariables((String)value);
        }
        else if (value instanceof ProtectedString)
        {
            value = GlobalVariables.getCredentialOrCreate(((ProtectedString)value).getValue(), false);
        }
        else if (value instanceof RawValue)
        {
            value = value.toString();
        }
        return value;
    }

    /**
     * A null state gives null for every type, even CONSTANT. CONSTANT returns the name itself,
     * PASSWORD wraps it, and GUID makes a new random id on each call. Types not listed give null.
     */
    public static Object getValue(ProcessState state, ValueType type, String name, String nameMappedName, DataFunnel datafunnel) throws ProcessException
    {
        if (state == null)
        {
            return null;
        }
        switch (type)
        {
            case HEADER:
            case REQUEST_HEADER:
            case RESPONSE_HEADER:
                return getHeaderValue(type, name, state);
            case CONSTANT:
                return name;
            case COOKIE:
                return getCookie(name, state);
            case USERNAME:
                return getUsername(state);
            case ATTRIBUTE:
            case AGGREGATE_ATTRIBUTE:
                return getUserAttribute(name, state);
            case GUID:
                return createRandomNumber();
            case PASSWORD:
                return new ProtectedString(name, false);
            case HTTP_METHOD:
                return state.getHttpMethod();
            case QUERY_PARAMETER:
                return getParameterValue(name, state);
            case X509:
                return getX509(state);
            case X509_ATTRIBUTE:
                return getX509Attribute(name, state);
            case TEMPLATE:
                return getTemplate(name, state);
            case NEW_SESSION_ID:
                return createNewSessionId(nameMappedName, state);
            case JAVASCRIPT:
                return ExecuteJavaScript.executeScript(name, state);
            case DATE_TIME:
                return new RawValue(name);
            case DOCUMENT:
                return getDocument(datafunnel);
            case REQUEST_URI_SEGMENTS:
                return getRequestUriSegments(state);
            case REQUEST_URI:
                return state.getRequestUri();
            case REQUEST_URL:
                return getRequestUrl(state);
            case FULL_REQUEST_URL:
                return getFullRequestUrl(state);
            case SOURCE_IP:
                return state.getClientHost();
            case HTTP_STATUS_CODE:
                // The numeric status is returned as a decimal string so that it can be compared as
                // text or as a number.
                return Integer.toString(state.getHttpStatus());
            case HTTP_STATUS_MESSAGE:
                return state.getMappedPath();
            case ZIP_ENTRY_NAME:
                return state.getOutputTarget();
            case TRANSACTION_ID:
                return DocIdentificationManager.getContext();
            default:
                return null;
        }
    }

    public static String convertAttributeToString(String attributeName, Object value)
    {
        return convertObjectToString(ValueType.ATTRIBUTE, attributeName, value);
    }

    public static String convertObjectToString(ValueType type, String name, Object value)
    {
        return convertObjectToString(() -> ProtocolHeaderMapper.getLogString(type, name), value);
    }

    /**
     * Null gives "" and an info log whose text is built only when that level is enabled. Byte
     * arrays and serialised elements are decoded as UTF-8, and string arrays are joined by
     * convertArrayToString.
     */
    public static String convertObjectToString(Supplier<String> errorMessageSupplier, Object value)
    {
        String retVal = "";

        if (value == null)
        {
            if (SYSTEM_LOG.isInfoEnabled())
            {
                SYSTEM_LOG.info("FSP_MAPPING_MISSING", errorMessageSupplier.get());
            }
        }
        else if (value instanceof String)
        {
            retVal = (String) value;
        }
        else if (value instanceof String[])
        {
            retVal = convertArrayToString((String[]) value);
        }
        else if (value instanceof Element)
        {
            try
            {
                retVal = StringUtils.newStringUtf8(XmlUtils.elementToBytes((Element) value));
            }
            catch(IOException e)
            {
                // A serialisation failure is logged and gives "".
                SYSTEM_LOG.severe("TASK_IDENTIFY_FAILED_RETRIEVING_ATTRIBUTE", errorMessageSupplier.get(), e);
            }
        }
        else if (value instanceof byte[])
        {
            retVal = StringUtils.newStringUtf8((byte[]) value);
        }
        else if( value instanceof ProtectedString )
        {
            retVal = ((ProtectedString)value).getValue();
        }
        else
        {
            retVal = value.toString();
        }

        return retVal;
    }

    /**
     * Uses a comma unless some element already contains one, then a semicolon: ["a","b"] gives
     * "a,b", and ["a,b","c"] gives "a,b;c".
     */
    public static String convertArrayToString(String[] values)
    {
        String sep = ",";
        for (String value: values)
        {
            if (value != null && value.contains(sep))
            {
                sep = ";";
                break;
            }
        }
        return StringUtils.join(values, sep);
    }

    /**
     * HEADER chooses request or response headers from the current phase, while REQUEST_HEADER and
     * RESPONSE_HEADER force one side. Gives null when the header map is missing or lacks the name.
     */
    private static String getHeaderValue(ValueType type, String name, ProcessState ctx)
    {
        MultiMap headers;
        boolean request;

        if (type == ValueType.REQUEST_HEADER)
        {
            request = true;
        }
        else if (type == ValueType.RESPONSE_HEADER)
        {
            request = false;
        }
        else
        {
            request = ctx.isRequestOrNone();
        }

        headers = request ? ctx.getRequestHeaders() : ctx.getResponseHeaders();
        String retval = null;

        if (headers != null && headers.contains(name))
        {
            retval = headers.get(name);
        }
        return retval;
    }

    /**
     * An attribute in the process state takes priority over the access user's attribute of the
     * same name.
     */
    public static Object getUserAttribute(String name, ProcessState ctx)
    {
        Object value = ctx.getAttributeValue(name);
        if (value == null)
        {
            AccessUser user = ctx.getAccessUser();
            if (user != null)
            {
                value = user.getAttribute(name);
            }
        }
        return value;
    }

    /**
     * Prefers the access user's certificate and falls back to the state's certificate. A user type
     * that throws UnsupportedOperationException counts as having none, and the absence of both
     * raises ProcessException.
     */
    private static X509Certificate getCert(ProcessState ctx) throws ProcessException
    {
        X509Certificate cert = null;
        AccessUser user = ctx.getAccessUser();

        if (user != null)
        {
            try
            {
                cert = user.getUserCertificate();
            }
            catch(UnsupportedOperationException e)
            {
                // not all access users support certificates
            }
        }

        if (cert == null)
        {
            cert = ctx.getCertificate();
        }

        if (cert == null)
        {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_MISSING_X509"));
        }
        return cert;
    }

    private static final String getX509(ProcessState ctx) throws ProcessException
    {
        X509Certificate cert = getCert(ctx);
        try
        {
            return PKIKeyStoreUtils.encodeCertificatePem(cert);
        }
        catch (CertificateEncodingException e)
        {
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("TASK_IDENTIFY_INVALID_CERT"), e);
        }
    }

    /**
     * For an OID whose extension is absent from the certificate the result is null; any other
     * attribute name is resolved by PKIKeyStoreUtils.
     */
    private static String getX509Attribute(String attr, ProcessState ctx) throws ProcessException
    {
        X509Certificate cert = getCert(ctx);
        if (Oid.isOid(attr) && cert.getExtensionValue(attr) == null)
        {
            return null;
        }
        else
        {
            return PKIKeyStoreUtils.getCertificateAttribute(cert, attr);
        }
    }

    /**
     * The state's header value map is checked before the servlet parameters. One value gives a
     * String, several give a String[] that is later joined, and an empty array gives null.
     */
    public static Object getParameterValue(String name, ProcessState ctx)
    {
        String[] values = null;
        Object value = null;

        Map<String, String[]> headerValues = ctx.getHeaderValues();
        HttpServletRequest req = ctx.getRequest();
        if (headerValues != null)
        {
            values = headerValues.get(name);
        }
        if (values == null && req != null)
        {

            values = req.getParameterValues(name);
        }
        if (values != null)
        {
            if (values.length == 1)
            {
                value = values[0];
            }
            else if (values.length > 1)
            {
                value = values;
            }
        }
        return value;
    }

    /**
     * In the request phase servlet cookies are matched by name ignoring case; in the response
     * phase Set-Cookie and Set-Cookie2 headers are parsed. If both give nothing, the access user's
     * cookie is used, and there the name must match exactly, including case.
     */
    private static String getCookie(String name, ProcessState state)
    {
        String result = null;

        if (state.isRequestOrNone())
        {
            HttpServletRequest request = state.getRequest();
            if (request != null)
            {
                Cookie[] cookies = request.getCookies();
                if (cookies != null)
                {
                    for (Cookie cookie : cookies)
                    {
                        if (cookie.getName().equalsIgnoreCase(name))
                        {
                            result = cookie.getValue();
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            MultiMap headers = state.getResponseHeaders();
            if (headers != null)
            {
                List<String> cookies = headers.getValues("Set-Cookie");
                cookies.addAll(headers.getValues("Set-Cookie2"));

                for (String cookieValue : cookies)
                {
                    result = getCookieValue(name, cookieValue);
                    if (result != null)
                    {
                        break;
                    }
                }
            }
        }
        if (result == null)
        {
            AccessUser user = state.getAccessUser();
            if (user != null)
            {
                Cookie cookie = user.getCookie();
                if (cookie != null && name.equals(cookie.getName()))
                {
                    result = user.getCookie().getValue();
                }
            }
        }

        return result;
    }

    /**
     * Gives the first cookie in the header whose name matches ignoring case, or null. A malformed
     * header makes HttpCookie.parse throw IllegalArgumentException, which is not caught here.
     */
    private static String getCookieValue(String cookieName, String cookieHeader)
    {
        for (HttpCookie cookie : HttpCookie.parse(cookieHeader))
        {
            if (cookie.getName().equalsIgnoreCase(cookieName))
            {
                return cookie.getValue();
            }
        }
        return null;
    }

    private static String getUsername(ProcessState state)
    {
        String user = null;
        AccessUser accessUser = state.getAccessUser();
        if (accessUser != null)
        {
            user = accessUser.getUsername();
        }
        return user;
    }

    /**
     * 20 random bytes, so the id is 40 lowercase hex characters.
     */
    private static final int RANDOM_NUMBER_LENGTH = 20;
    private static String createRandomNumber()
    {
        // The SecureRandom is borrowed from the shared pool and handed back straight after use.
        final SecureRandom sr = RandomPoolHolder.randomPool.getSecureRandom();
        byte[] random = new byte[RANDOM_NUMBER_LENGTH];
        sr.nextBytes(random);
        RandomPoolHolder.randomPool.freeSecureRandom(sr);
        String idpSessionId = HexCodec.encode(random);
        return idpSessionId.toLowerCase();
    }

    /**
     * Here name is the nameMappedName passed to getValue. A session is created only when both an
     * access user and a project node are present; otherwise the result is null.
     */
    private static String createNewSessionId(String name, ProcessState state) throws ProcessException
    {
        try
        {
            AccessUser user = state.getAccessUser();
            FSProjectNode node = state.getProjectNode();
            String id = null;
            if (user != null && node != null)
            {
                id = AccessSessionUtil.createSessionForNode(name, state, user, node).getSessionName();
            }
            return id;
        }
        catch (LowMemoryException e)
        {
            throw new ProcessException(e);
        }
    }

    /**
     * Replaces each {attr} placeholder with that attribute's value. Example: "id={uid}-{dept}"
     * with uid "42" and dept "x": the first placeholder spans 3 to 7, "id=42" is written and pos
     * becomes 8; the second spans 9 to 14, "-x" is written and pos becomes 15; indexOf then gives
     * -1 and the empty tail is appended, giving "id=42-x".
     */
    private static Object getTemplate(String name, ProcessState state)
    {
        Object value;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        boolean isBytes = false;

        int pos = 0;
        int start;
        for (start = name.indexOf("{"); start >= 0; start = name.indexOf("{", pos))
        {
            int end = name.indexOf("}", start);
            // An unclosed brace, an empty placeholder or a missing attribute stops the loop with
            // start still at or above 0, and the whole result becomes null.
            if (end < 0)
            {
                break;
            }
            String replacementName = name.substring(start + 1, end).trim();
            if (replacementName.isEmpty())
            {
                break;
            }
            value = null;
            try
            {
                // Goes through getValueObject, so string attributes have global variables
                // resolved; there is no document here, so the data argument is null.
                value = getValueObject(ValueType.ATTRIBUTE, replacementName, null, state);
            }
            catch (ProcessException e)
            {
            }
            if (value == null)
            {
                break;
            }
            appendBytes(output, name.substring(pos, start));
            if (value instanceof byte[])
            {
                // keep all data as byte[]
                byte[] bytes = (byte[]) value;
                output.write(bytes, 0, bytes.length);
                // A single byte[] attribute turns the whole result into a byte[], with the
                // surrounding text encoded as UTF-8.
                isBytes = true;
            }
            else
            {
                appendBytes(output, convertObjectToString(ValueType.ATTRIBUTE, replacementName, value));
            }
            pos = end + 1;
        }
        if (start >= 0)
        {
            value = null;
        }
        else
        {
            appendBytes(output, name.substring(pos));
            value = isBytes ? output.toByteArray() : output.toString();
        }

        return value;
    }

    private static void appendBytes(ByteArrayOutputStream output, String str)
    {
        byte[] bytes = StringUtils.getUtf8Bytes(str);
        output.write(bytes, 0, bytes.length);
    }

    private static byte[] getDocument(DataFunnel datafunnel) throws ProcessException
    {
        byte[] bytes = null;
        if (datafunnel != null)
        {
            try
            {
                bytes = datafunnel.getBytes();
            }
            catch (DataFunnelExportException e)
            {
                throw new ProcessException(e);
            }
        }
        return bytes;
    }

    /**
     * Splits with limit -1 so trailing empty segments are kept: "/a/b/" gives ["a","b",""], and
     * "/" gives [""].
     */
    private static String[] getRequestUriSegments(ProcessState state)
    {
        String[] segments = state.getRequestUri().split("/", -1);
        if (segments.length > 1  && StringUtils.isEmpty(segments[0]))
        {
            // ignore leading slash
            String[] newSegments = new String[segments.length - 1];
            System.arraycopy(segments, 1, newSegments, 0, segments.length - 1);
            segments = newSegments;
        }
        return segments;
    }

    /**
     * The servlet request URL does not include the query string. Without a servlet request the
     * state's request URI is used instead.
     */
    private static String getRequestUrl(ProcessState state)
    {
        String result;
        HttpServletRequest request = state.getRequest();
        if (request == null)
        {
            result = state.getRequestUri();
        }
        else
        {
            StringBuffer requestURL = request.getRequestURL();
            result = requestURL.toString();
        }
        return result;
    }

    /**
     * Appends "?" and the query string when there is one, so a URL ending in /p with query x=1
     * becomes .../p?x=1.
     */
    public static String getFullRequestUrl(ProcessState state)
    {
        String result;
        HttpServletRequest request = state.getRequest();
        if (request == null)
        {
            result = state.getRequestUri();
        }
        else
        {
            String query = request.getQueryString();
            StringBuffer requestURL = request.getRequestURL();
            if (query != null)
            {
                requestURL.append("?");
                requestURL.append(query);
            }
            result = requestURL.toString();
        }
        return result;
    }

    /**
     * Copies the expression array and each header condition, so changes to the clone's lists or
     * conditions do not reach this task. The XPath objects inside the array stay shared, because
     * an array clone is shallow.
     */
    @Override
    public Identify clone()
    {
        Identify clone = (Identify) super.clone();

        if (_xpaths != null)
        {
            clone._xpaths = _xpaths.clone();
        }
        if (_headerConditions != null)
        {
            clone._headerConditions = new ArrayList<>(_headerConditions.size());

            for (IdentifyHeaderCondition condition : _headerConditions)
            {
                clone._headerConditions.add(condition.clone());
            }
        }

        return clone;
    }
}
