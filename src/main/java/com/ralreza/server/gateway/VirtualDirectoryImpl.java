/*
 * Implements VirtualDirectory as plain settings with defaults: a new instance is disabled, not in
 * proxy mode, accepts any path through its default filter and names the "Unrestricted" IP access
 * control policy. Every string setter turns null into an empty string, and the process type
 * setters turn null into TASK_LIST_GROUP, so no string field holds null. Only setFilterExpression
 * checks its input, by compiling it before storing it. Three setters, for the remote policy flag,
 * the discard response flag and the virtual host regular expression flag, exist only on this class
 * and not on the interface.
 */
package com.ralreza.server.gateway;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.StringUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A virtual directory that is not part of a project: the settings alone, kept by
 * {@link GatewayManager} or built for an internal context.
 */
@ObjectType(displayKey = "FSVD_TYPE")
public class VirtualDirectoryImpl extends AbstractManagedObject implements VirtualDirectory
{
    /**
     * A new directory starts disabled and stays that way until setEnabled(true) is called.
     */
    private boolean _enabled = false;
    private boolean _proxyMode = false;
    private boolean _useRemotePolicy = false;
    /**
     * All name and path fields start empty, except the IP access control policy and the filter and
     * replacement expressions.
     */
    private String _remotePath = "";
    /**
     * "(/.*)?" accepts the empty string and any string starting with "/", for example "" and
     * "/a/b", but not "a/b".
     */
    private String _filterExpression = "(/.*)?";
    private String _replaceExpression = "$0";
    private boolean _discardResponse = false;
    private String _requestFilterPolicy = "";
    /**
     * This is the only policy name with a non-empty default; passing null to its setter gives an
     * empty string, not "Unrestricted" again.
     */
    private String _ipAclPolicyName = "Unrestricted";
    private String _hostAclPolicyName = "";
    private String _aclPolicyName = "";
    private String _redirectPolicyName = "";
    private String _errorTemplateName = "";
    private boolean _accessWsdl = false;
    private String _virtualHost = "";
    private boolean _useListenerAuth = false;
    private boolean _useBasicAuth = false;
    private boolean _useDigestAuth = false;
    private boolean _useCookieAuth = false;
    private boolean _useFormAuth = false;
    private boolean _useKerberosAuth = false;
    private String _usernameParameter = "";
    private String _passwordParameter = "";
    private String _passwordAuthRealm = "";
    private boolean _requireAuth = false;
    private String _hostHeader = "";
    private String _xacmlPolicyName = "";
    private boolean _wsrmEnabled = false;
    private String _wsrmPolicyName = "";
    private String _requestProcessName = "";
    private String _responseProcessName = "";
    /**
     * Request and response process types default to TASK_LIST_GROUP here, whereas ScheduledPolicy
     * starts with TASK_LIST.
     */
    private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
    private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;
    private String _listenerPolicy = "";
    /**
     * This one field backs both getRemotePolicyName and getRemotePolicy.
     */
    private String _remotePolicy = "";
    private String _virtualPath = "";
    private boolean _gAEnabled = false;
    private String _gAPolicyReferenceName = "";
    private boolean _enableVirtualHostRegExp = false;
    private boolean _virtualPathCaseInsensitive = false;

    /**
     * The URI clients use: the virtual path made absolute.
     */
    @Override
    public String getVirtualUri()
    {
        // Computed from the virtual path on every call instead of being stored, so it always
        // reflects the latest setVirtualPath; an empty path is passed to normalizePath as it is.
        return ContextDefinition.normalizePath(_virtualPath);
    }

    @Override
    public boolean isEnabled()
    {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    @Override
    public boolean isProxyMode()
    {
        return _proxyMode;
    }

    @Override
    public void setProxyMode(boolean proxyMode)
    {
        _proxyMode = proxyMode;
    }

    @Override
    public boolean isUseRemotePolicy()
    {
        return _useRemotePolicy;
    }

    /**
     * This setter is not on the interface, so a caller needs this class to switch the remote
     * policy on.
     */
    public void setUseRemotePolicy(boolean useRemotePolicy)
    {
        _useRemotePolicy = useRemotePolicy;
    }

    @Override
    public String getRemotePolicyName()
    {
        // Returns _remotePolicy, so the value comes only from setRemotePolicy.
        return _remotePolicy;
    }

    @Override
    public String getRemotePath()
    {
        return _remotePath;
    }

    @Override
    public void setRemotePath(String remotePath) throws ValidationException
    {
        // Accepts every value and turns null into an empty string; nothing here throws the
        // declared ValidationException.
        _remotePath = StringUtils.nullToEmpty(remotePath);
    }

    @Override
    public String getFilterExpression()
    {
        return _filterExpression;
    }

    @Override
    public void setFilterExpression(String filterExpression) throws ValidationException
    {
        // Null becomes an empty pattern, which compiles and matches only the empty string.
        String expression = StringUtils.nullToEmpty(filterExpression);
        try
        {
            // The compiled pattern is discarded; the call only proves that the expression is
            // valid, so a malformed expression such as "(" is rejected.
            Pattern.compile(expression);
        }
        catch (PatternSyntaxException e)
        {
            // The message of the PatternSyntaxException, which describes the error and its
            // position, is passed on together with the exception as the cause.
            throw new ValidationException(e.getMessage(), e);
        }
        // Assignment comes after validation, so a failed call leaves the previous filter in place.
        _filterExpression = expression;
    }

    @Override
    public String getReplaceExpression()
    {
        return _replaceExpression;
    }

    @Override
    public void setReplaceExpression(String replaceExpression)
    {
        // Unlike the filter, the replacement is stored without any check.
        _replaceExpression = StringUtils.nullToEmpty(replaceExpression);
    }

    @Override
    public boolean isDiscardResponse()
    {
        return _discardResponse;
    }

    /**
     * Like setUseRemotePolicy, this setter exists only on the class.
     */
    public void setDiscardResponse(boolean discardResponse)
    {
        _discardResponse = discardResponse;
    }

    @Override
    public String getRequestFilterPolicy()
    {
        return _requestFilterPolicy;
    }

    @Override
    public void setRequestFilterPolicy(String requestFilterPolicy)
    {
        _requestFilterPolicy = StringUtils.nullToEmpty(requestFilterPolicy);
    }

    @Override
    public String getIpAclPolicyName()
    {
        return _ipAclPolicyName;
    }

    @Override
    public void setIpAclPolicyName(String ipAclPolicyName)
    {
        _ipAclPolicyName = StringUtils.nullToEmpty(ipAclPolicyName);
    }

    @Override
    public String getHostAclPolicyName()
    {
        return _hostAclPolicyName;
    }

    @Override
    public void setHostAclPolicyName(String hostAclPolicyName)
    {
        _hostAclPolicyName = StringUtils.nullToEmpty(hostAclPolicyName);
    }

    @Override
    public String getAclPolicyName()
    {
        return _aclPolicyName;
    }

    @Override
    public void setAclPolicyName(String aclPolicyName)
    {
        _aclPolicyName = StringUtils.nullToEmpty(aclPolicyName);
    }

    @Override
    public String getRedirectPolicyName()
    {
        return _redirectPolicyName;
    }

    @Override
    public void setRedirectPolicyName(String redirectPolicyName)
    {
        _redirectPolicyName = StringUtils.nullToEmpty(redirectPolicyName);
    }

    @Override
    public String getErrorTemplateName()
    {
        return _errorTemplateName;
    }

    @Override
    public void setErrorTemplateName(String errorTemplateName)
    {
        _errorTemplateName = StringUtils.nullToEmpty(errorTemplateName);
    }

    @Override
    public boolean isAccessWsdl()
    {
        return _accessWsdl;
    }

    @Override
    public void setAccessWsdl(boolean accessWsdl)
    {
        _accessWsdl = accessWsdl;
    }

    @Override
    public String getVirtualHost()
    {
        return _virtualHost;
    }

    @Override
    public void setVirtualHost(String virtualHost)
    {
        _virtualHost = StringUtils.nullToEmpty(virtualHost);
    }

    @Override
    public boolean isUseListenerAuth()
    {
        return _useListenerAuth;
    }

    @Override
    public void setUseListenerAuth(boolean useListenerAuth)
    {
        // Each authentication flag is set on its own; turning one on does not clear the others.
        _useListenerAuth = useListenerAuth;
    }

    @Override
    public boolean isUseBasicAuth()
    {
        return _useBasicAuth;
    }

    @Override
    public void setUseBasicAuth(boolean useBasicAuth)
    {
        _useBasicAuth = useBasicAuth;
    }

    @Override
    public boolean isUseDigestAuth()
    {
        return _useDigestAuth;
    }

    @Override
    public void setUseDigestAuth(boolean useDigestAuth)
    {
        _useDigestAuth = useDigestAuth;
    }

    @Override
    public boolean isUseCookieAuth()
    {
        return _useCookieAuth;
    }

    @Override
    public void setUseCookieAuth(boolean useCookieAuth)
    {
        _useCookieAuth = useCookieAuth;
    }

    @Override
    public boolean isUseFormAuth()
    {
        return _useFormAuth;
    }

    @Override
    public void setUseFormAuth(boolean useFormAuth)
    {
        _useFormAuth = useFormAuth;
    }

    @Override
    public boolean isUseKerberosAuth()
    {
        return _useKerberosAuth;
    }

    @Override
    public void setUseKerberosAuth(boolean useKerberosAuth)
    {
        _useKerberosAuth = useKerberosAuth;
    }

    @Override
    public String getUsernameParameter()
    {
        return _usernameParameter;
    }

    @Override
    public void setUsernameParameter(String usernameParameter)
    {
        // The username and password parameter names are stored as plain strings, with null turned
        // into empty, and nothing ties them to any authentication flag.
        _usernameParameter = StringUtils.nullToEmpty(usernameParameter);
    }

    @Override
    public String getPasswordParameter()
    {
        return _passwordParameter;
    }

    @Override
    public void setPasswordParameter(String passwordParameter)
    {
        _passwordParameter = StringUtils.nullToEmpty(passwordParameter);
    }

    @Override
    public String getPasswordAuthRealm()
    {
        return _passwordAuthRealm;
    }

    @Override
    public void setPasswordAuthRealm(String passwordAuthRealm)
    {
        _passwordAuthRealm = StringUtils.nullToEmpty(passwordAuthRealm);
    }

    @Override
    public boolean isRequireAuth()
    {
        return _requireAuth;
    }

    @Override
    public void setRequireAuth(boolean requireAuth)
    {
        // requireAuth is likewise independent of the individual authentication flags.
        _requireAuth = requireAuth;
    }

    @Override
    public String getHostHeader()
    {
        return _hostHeader;
    }

    @Override
    public void setHostHeader(String hostHeader)
    {
        _hostHeader = StringUtils.nullToEmpty(hostHeader);
    }

    @Override
    public String getXacmlPolicyName()
    {
        return _xacmlPolicyName;
    }

    @Override
    public void setXacmlPolicyName(String xacmlPolicyName)
    {
        _xacmlPolicyName = StringUtils.nullToEmpty(xacmlPolicyName);
    }

    @Override
    public boolean isWsrmEnabled()
    {
        return _wsrmEnabled;
    }

    @Override
    public void setWsrmEnabled(boolean wsrmEnabled)
    {
        // The wsrm flag and the wsrm policy name are set separately; enabling the flag does not
        // require a non-empty name.
        _wsrmEnabled = wsrmEnabled;
    }

    @Override
    public String getWsrmPolicyName()
    {
        return _wsrmPolicyName;
    }

    @Override
    public void setWsrmPolicyName(String wsrmPolicyName)
    {
        _wsrmPolicyName = StringUtils.nullToEmpty(wsrmPolicyName);
    }

    @Override
    public String getRequestProcessName()
    {
        return _requestProcessName;
    }

    @Override
    public void setRequestProcessName(String requestProcessName)
    {
        _requestProcessName = StringUtils.nullToEmpty(requestProcessName);
    }

    @Override
    public String getResponseProcessName()
    {
        return _responseProcessName;
    }

    @Override
    public void setResponseProcessName(String responseProcessName)
    {
        _responseProcessName = StringUtils.nullToEmpty(responseProcessName);
    }

    @Override
    public ProcessType getRequestProcessType()
    {
        return _requestProcessType;
    }

    @Override
    public void setRequestProcessType(ProcessType requestProcessType)
    {
        // Null falls back to TASK_LIST_GROUP, the field's starting value, so passing null restores
        // the default type.
        _requestProcessType = requestProcessType == null ? ProcessType.TASK_LIST_GROUP : requestProcessType;
    }

    @Override
    public ProcessType getResponseProcessType()
    {
        return _responseProcessType;
    }

    @Override
    public void setResponseProcessType(ProcessType responseProcessType)
    {
        _responseProcessType = responseProcessType == null ? ProcessType.TASK_LIST_GROUP : responseProcessType;
    }

    @Override
    public String getListenerPolicy()
    {
        return _listenerPolicy;
    }

    @Override
    public void setListenerPolicy(String listenerPolicy)
    {
        // The listener policy name is stored as given; no lookup here checks that such a policy
        // exists.
        _listenerPolicy = StringUtils.nullToEmpty(listenerPolicy);
    }

    @Override
    public String getRemotePolicy()
    {
        return _remotePolicy;
    }

    @Override
    public void setRemotePolicy(String remotePolicy)
    {
        // This is the only setter that changes what getRemotePolicyName returns.
        _remotePolicy = StringUtils.nullToEmpty(remotePolicy);
    }

    @Override
    public String getVirtualPath()
    {
        return _virtualPath;
    }

    @Override
    public void setVirtualPath(String virtualPath)
    {
        // Changing the path also changes getVirtualUri, which is derived from it.
        _virtualPath = StringUtils.nullToEmpty(virtualPath);
    }

    @Override
    public boolean isGAEnabled()
    {
        return _gAEnabled;
    }

    @Override
    public void setGAEnabled(boolean gAEnabled)
    {
        // The GA flag and the GA policy reference name are likewise set independently.
        _gAEnabled = gAEnabled;
    }

    @Override
    public String getGAPolicyReferenceName()
    {
        return _gAPolicyReferenceName;
    }

    @Override
    public void setGAPolicyReferenceName(String gAPolicyReferenceName)
    {
        _gAPolicyReferenceName = StringUtils.nullToEmpty(gAPolicyReferenceName);
    }

    @Override
    public boolean isEnableVirtualHostRegExp()
    {
        return _enableVirtualHostRegExp;
    }

    public void setEnableVirtualHostRegExp(boolean enableVirtualHostRegExp)
    {
        // Only the class has this setter; the interface exposes just the getter.
        _enableVirtualHostRegExp = enableVirtualHostRegExp;
    }

    @Override
    public boolean isVirtualPathCaseInsensitive()
    {
        return _virtualPathCaseInsensitive;
    }

    @Override
    public void setVirtualPathCaseInsensitive(boolean virtualPathCaseInsensitive)
    {
        _virtualPathCaseInsensitive = virtualPathCaseInsensitive;
    }
}
