/*
 * Declares the settings of a virtual directory as bean-style getters and setters: the virtual path
 * and host it answers on, the listener and remote policies, the request and response processes,
 * and the access control and authentication choices. Several properties have only a getter here,
 * so code that holds the interface cannot change the remote policy flag, the discard response flag
 * or the virtual host regular expression flag; VirtualDirectoryImpl offers those setters on the
 * class. Only setRemotePath and setFilterExpression declare ValidationException, so only they can
 * refuse a value through the interface.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.ProcessType;

/**
 * A virtual directory: binds a virtual path (and optionally a virtual host) of a listener policy
 * to the processing, access control, authentication and remote settings used for requests under it.
 * {@link GatewayManager} registers enabled directories with the communication manager.
 */
public interface VirtualDirectory extends ManagedObject
{
    /**
     * @return the URI under which clients reach the directory
     */
    String getVirtualUri();

    boolean isEnabled();
    void setEnabled(boolean enabled);

    boolean isProxyMode();
    void setProxyMode(boolean proxyMode);

    /**
     * getRemotePolicyName and getRemotePolicy are both declared, and VirtualDirectoryImpl answers
     * both from one field.
     */
    boolean isUseRemotePolicy();

    String getRemotePolicyName();

    String getRemotePath();
    void setRemotePath(String remotePath) throws ValidationException;

    /**
     * In VirtualDirectoryImpl the filter must compile as a java.util.regex pattern, and its
     * default "(/.*)?" matches the empty string or any string starting with "/".
     */
    String getFilterExpression();
    void setFilterExpression(String filterExpression) throws ValidationException;

    /**
     * VirtualDirectoryImpl defaults this to "$0", which in java.util.regex replacement syntax
     * stands for the whole match.
     */
    String getReplaceExpression();
    void setReplaceExpression(String replaceExpression);

    boolean isDiscardResponse();

    String getRequestFilterPolicy();
    void setRequestFilterPolicy(String requestFilterPolicy);

    String getIpAclPolicyName();
    void setIpAclPolicyName(String ipAclPolicyName);

    String getHostAclPolicyName();
    void setHostAclPolicyName(String hostAclPolicyName);

    String getAclPolicyName();
    void setAclPolicyName(String aclPolicyName);

    String getRedirectPolicyName();
    void setRedirectPolicyName(String redirectPolicyName);

    String getErrorTemplateName();
    void setErrorTemplateName(String errorTemplateName);

    boolean isAccessWsdl();
    void setAccessWsdl(boolean accessWsdl);

    String getVirtualHost();
    void setVirtualHost(String virtualHost);

    /**
     * VirtualDirectoryImpl stores each authentication flag separately and does not make them
     * exclusive of one another.
     */
    boolean isUseListenerAuth();
    void setUseListenerAuth(boolean useListenerAuth);

    boolean isUseBasicAuth();
    void setUseBasicAuth(boolean useBasicAuth);

    boolean isUseDigestAuth();
    void setUseDigestAuth(boolean useDigestAuth);

    boolean isUseCookieAuth();
    void setUseCookieAuth(boolean useCookieAuth);

    boolean isUseFormAuth();
    void setUseFormAuth(boolean useFormAuth);

    boolean isUseKerberosAuth();
    void setUseKerberosAuth(boolean useKerberosAuth);

    String getUsernameParameter();
    void setUsernameParameter(String usernameParameter);

    String getPasswordParameter();
    void setPasswordParameter(String passwordParameter);

    String getPasswordAuthRealm();
    void setPasswordAuthRealm(String passwordAuthRealm);

    boolean isRequireAuth();
    void setRequireAuth(boolean requireAuth);

    String getHostHeader();
    void setHostHeader(String hostHeader);

    String getXacmlPolicyName();
    void setXacmlPolicyName(String xacmlPolicyName);

    boolean isWsrmEnabled();
    void setWsrmEnabled(boolean wsrmEnabled);

    String getWsrmPolicyName();
    void setWsrmPolicyName(String wsrmPolicyName);

    String getRequestProcessName();
    void setRequestProcessName(String requestProcessName);

    String getResponseProcessName();
    void setResponseProcessName(String responseProcessName);

    /**
     * VirtualDirectoryImpl falls back to TASK_LIST_GROUP when these type setters receive null.
     */
    ProcessType getRequestProcessType();
    void setRequestProcessType(ProcessType requestProcessType);

    ProcessType getResponseProcessType();
    void setResponseProcessType(ProcessType responseProcessType);

    String getListenerPolicy();
    void setListenerPolicy(String listenerPolicy);

    String getRemotePolicy();
    void setRemotePolicy(String remotePolicy);

    String getVirtualPath();
    void setVirtualPath(String virtualPath);

    boolean isGAEnabled();
    void setGAEnabled(boolean gAEnabled);

    String getGAPolicyReferenceName();
    void setGAPolicyReferenceName(String gAPolicyReferenceName);

    boolean isEnableVirtualHostRegExp();

    boolean isVirtualPathCaseInsensitive();
    void setVirtualPathCaseInsensitive(boolean virtualPathCaseInsensitive);
}
