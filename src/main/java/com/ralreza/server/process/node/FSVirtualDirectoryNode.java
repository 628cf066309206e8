/*
 * Holds the configuration of a virtual directory: a virtual URL path bound to a listener policy,
 * and in proxy mode also to remote services, whose paths are rewritten by a filter regular
 * expression and a replacement expression. The node also holds the names of its access-control,
 * redirect, error-template, reliable-messaging and monitoring policies, its HTTP authentication
 * switches, and references to its request, response and SAML metadata processes. Most setters
 * ignore null, so the defaults set by the constructor remain until a real value arrives, while the
 * path and filter setters validate their input and throw ValidationException. Other managers are
 * only queried (communication, namespace, XACML, reliable messaging, monitoring, object registry)
 * to build the display map, the virtual URI, the link and the completeness check. equals and
 * hashCode combine the superclass result with this node's own fields, and clone deep-copies only
 * the legacy request-filter array.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ContextDefinition;
import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.error.Template;
import com.ralreza.server.listener.http.RedirectPolicy;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterPolicy;
import com.ralreza.server.listener.http.filter.RequestFilterPolicyType;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.ga.GAPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.wsrm.ReliableMessagingManager;
import com.ralreza.server.process.wsrm.ReliableMessagingPolicy;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.server.security.xacml.XacmlPolicy;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.UrlPathValidator;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.util.validation.constraints.UrlPath;
import com.ralreza.util.validation.constraints.VirtualHost;
import com.ralreza.web.WebUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/** An object which defines a virtual directory, binding a virtual path
 *  to a listener policy.
 */
@ObjectType(displayKey="FSVD_TYPE")
@TaskIcon(file="virtualDirectoryNode.png")
@XmlRootElement(name="virtualDirectory")
@PolicyAccess(resourceName="virtualDirectories", operations = { PolicyOperation.GET_POLICY_LIST,
                                            PolicyOperation.GET_POLICY,
                                            PolicyOperation.CREATE_POLICY,
                                            PolicyOperation.UPDATE_POLICY,
                                            PolicyOperation.CREATE_POLICY_COPY,
                                            PolicyOperation.REMOVE_POLICY})
@XmlType(name="")
@XmlAccessorType(XmlAccessType.NONE)
@VirtualHost
@SuppressWarnings("deprecation")
public final class FSVirtualDirectoryNode extends FSFolderNode implements VirtualDirectory
{
   // Default filter regular expression: it matches the empty string or any text starting with "/".
   // For example, it matches "" and "/a/b" in full. The constructor installs it on every new node.
   public final static String DEFAULT_FILTER = "(/.*)?";
   // Default replacement in java.util.regex syntax: "$0" stands for the whole text matched by the
   // filter, so the default rewrite leaves the matched path unchanged.
   // setPortNodeReplaceExpression checks for this exact value before it clears the expression.
   public final static String DEFAULT_REPLACE = "$0";
   // Protocol names held in a read-only set, so callers can read the names but cannot add or
   // remove any.
   public final static Set<String> ALLOWED_PROTOCOLS;
   static
   {
      // The set is filled in a temporary HashSet first, because a final field can be assigned only
      // once.
      Set<String> allowedProtocols = new HashSet<>();
      allowedProtocols.add("http");
      allowedProtocols.add("https");
      // Wrapping in an unmodifiable view makes add or remove calls on ALLOWED_PROTOCOLS throw
      // UnsupportedOperationException.
      ALLOWED_PROTOCOLS = Collections.unmodifiableSet(allowedProtocols);
   }

   // A public no-argument constructor is needed for JAXB unmarshalling through @XmlRootElement; it
   // delegates with an empty name so the same defaults apply.
   public FSVirtualDirectoryNode()
   {
      this("");
   }

  /** Creates an instance of <code>FSVirtualDirectoryNode</code>.
   *  This constructor initializes attributes with usual defaults.
   */
   public FSVirtualDirectoryNode(String strName)
   {
      // The node type constant is passed to FSFolderNode, which keeps the name and type; the field
      // initializers of this class run after this call and before the setters below.
      super(strName, NodeType.FS_VIRTUAL_DIRECTORY_NODE);
      // A new node starts disabled. getDisplayParameterMap then shows an empty listener policy and
      // remote policy until the node is enabled.
      setEnabled(false);
      setListenerPolicyName("");

      setProxyMode(false);
      setUseRemotePolicy(false);
      setRemotePolicyName("");

      // An empty path skips the validation branch of setPath, so this call stores "" without
      // throwing; the catch block exists only because setPath declares the checked
      // ValidationException.
      try
      {
         setPath("");
      }
      catch (ValidationException ex)
      {
         ex.printStackTrace();
      }
      // As with setPath, an empty remote path is stored without validation, so the handler below
      // is not reached for "".
      try
      {
         setRemotePath("");
      }
      catch (ValidationException ex)
      {
         ex.printStackTrace();
      }
      // The remote URI starts empty, while the original remote URI is not set here and stays null.
      setRemoteURI("");
      try
      {
         // DEFAULT_FILTER is a valid regular expression, so Pattern.compile inside the setter
         // succeeds and the handler below is not reached with this value.
         setFilterExpression(DEFAULT_FILTER);
      }
      catch (ValidationException ex)
      {
         ex.printStackTrace();
      }
      setReplaceExpression(DEFAULT_REPLACE);
      setElement("");
      setNamespace("");
      // The IP ACL reference starts as the policy name "Unrestricted"; host ACL and redirect
      // policy names are not set here and stay null.
      setIpAclPolicyName("Unrestricted");
      setAclPolicyName("");
      setXacmlPolicyName("");
      setErrorTemplateName("");
      setAccessWsdl(false);
      setUseAltLocation(false);
      setAltHost("");
      setAltPort("");
      setShowAllRemote(false);
      // The SOAP version is stored as the namespace URI string taken from Namespace.SOAP.
      setSoapVersion(Namespace.SOAP.getUri());
      // The request filter policy is referenced by the name of the DEFAULT policy type.
      setRequestFilterPolicy(RequestFilterPolicyType.DEFAULT.getName());
      // Listener authentication is on by default; the individual basic, digest, cookie, form and
      // Kerberos switches keep their false field defaults.
      setUseListenerAuth(true);
   }

   // Initialized to "" at declaration so the field is never null; setPath skips null arguments,
   // which keeps it non-null.
   private String _strPath = "";
   // Read by isEnabled and used in getDisplayParameterMap to decide whether policy names are
   // shown.
   private boolean _enabled;
   private String _strListenerPolicy;

   // proxy path node
   private boolean _proxyMode;
   // Takes effect only together with proxy mode: getDisplayParameterMap reports the remote policy
   // as used only when both flags are true.
   private boolean _useRemotePolicy;
   private String _strRemotePolicy;
   // Like _strPath, starts as "" and is kept non-null by the null check in setRemotePath.
   private String _strRemotePath = "";
   private String _strRemoteURI;
   // Not assigned by the constructor, so it is null until setOriginalRemoteURI receives a non-null
   // value.
   private String _strOriginalRemoteURI;
   // Holds a string that compiled as a regular expression when it was set; the compiled Pattern
   // itself is not kept.
   private String _strFilterExpression;
   // Replacement applied to filter matches; never null after construction because the setter skips
   // null and the constructor sets DEFAULT_REPLACE.
   private String _strReplaceExpression;

   private String _strElement;
   private String _strNamespace;

   // Holds the reference name of a request filter policy, declared as a strong dependency on its
   // getter.
   private String _requestFilterPolicy;
   private String _strIpAclPolicy;
   private String _strHostAclPolicy;
   private String _strAclPolicy;
   private String _redirectPolicy;

   private String _strErrorTemplate;
   private boolean _accessWsdl;
   private boolean _useAltLocation;
   private String _strAltHost;
   private String _strAltPort;
   private boolean _showAllRemote;
   private String _strSoapVersion;
   private boolean _discardResponse;

   // Not set by the constructor, so it may be null; getDisplayParameterMap shows null or empty as
   // "".
   private String _strAltProtocol;

   // HTTP Authentication
   private String _virtualHost;
   private boolean _useListenerAuth;
   private boolean _useBasicAuth;
   private boolean _useDigestAuth;
   private boolean _useCookieAuth;
   private boolean _useFormAuth;
   private boolean _useKerberosAuth;
   private String _usernameParameter;
   private String _passwordParameter;
   // Initialized to "" at declaration, but setPasswordAuthRealm accepts null and can overwrite it.
   private String _passwordAuthRealm = "";
   private boolean _requireAuth;
   // Initialized to "" at declaration, but setHostHeader stores null as given.
   private String _hostHeader = "";
   private boolean _virtualPathCaseInsensitive;

   private boolean _enableVirtualHostRegExp;

   private String _requestProcessName;
   private String _responseProcessName;
   // The request and response process types default to TASK_LIST_GROUP; the getters limit legal
   // values to TASK_LIST and TASK_LIST_GROUP through @EnumValue.
   private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
   private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;
   private String _xacmlPolicyName;
   private boolean _wsrmEnabled;
   private String _wsrmPolicyName;
   // Legacy request filters stored by the deprecated setRequestFilters; they are compared element
   // by element in equals and copied in clone.
   private RequestFilter[] _oldRequestFilters;

   private String _gaPolicyReferenceName;
   private boolean _gaEnabled;
   private String _samlMetadataProcessName;
   // The SAML metadata process type also defaults to TASK_LIST_GROUP, and its class is derived
   // from it by getSamlMetadataProcessTypeClass.
   private ProcessType _samlMetadataProcessType = ProcessType.TASK_LIST_GROUP;

  /** Returns <CODE>true</CODE> if the node is enabled,
   *  <CODE>false</CODE> otherwise.
   *
   *  @return <CODE>true</CODE> if the node is enabled,
   *          <CODE>false</CODE> otherwise.
   */
   @Override
   @ApiModelProperty
   @XmlElement
   public boolean isEnabled()
   {
      // The value is exposed to XML and the REST model through the annotations on this getter,
      // since field access is turned off by XmlAccessType.NONE.
      return _enabled;
   }

  /** Sets whether the node is enabled or not.
   *
   *  @param bEnabled     <CODE>true</CODE> if the node must be enabled,
   *                      <CODE>false</CODE> otherwise.
   */
   @Override
   public void setEnabled(boolean bEnabled)
   {
      // The flag changes only this node; the policies it refers to are not checked or touched
      // here.
      _enabled = bEnabled;
   }

  /** Gets the Listener Policy element attribute.
   *  @return The Listener Policy element attribute.
   */
   @ApiModelProperty
   @XmlElement(name="listenerPolicy")
   @DependsOn(type=AbstractListenerPolicy.class)
   @Required
   public String getListenerPolicyName()
   {
      // The name must be non-empty for the node to count as configured; isNotFullyConfigured
      // checks this first.
      return _strListenerPolicy;
   }

   public void setListenerPolicyName(String policyName)
   {
      // A null argument is ignored and the previous name is kept, while an empty string is
      // accepted and clears the reference.
      if (policyName != null)
      {
         _strListenerPolicy = policyName;
      }
   }

   /** Returns <CODE>true</CODE> if the node is in proxy mode (support
    *  for remote proxying), <CODE>false</CODE> otherwise.
    *
    *  @return <CODE>true</CODE> if the node is in proxy mode (support
    *          for remote proxying), <CODE>false</CODE> otherwise.
    */
   @Override
   public boolean isProxyMode()
   {
      // Proxy mode switches on the remote-policy checks in isNotFullyConfigured and the remote
      // entries in getDisplayParameterMap.
      return _proxyMode;
   }

   @Override
   public void setProxyMode(boolean bProxyMode)
   {
      _proxyMode = bProxyMode;
   }

   /** Determines if the node will bind to a remote service policy.
    *
    *  @return True if the node will bind to a remote service policy.
    */
   @ApiModelProperty
   @XmlElement
   public boolean isUseRemotePolicy()
   {
      // Named by @DependsOn on getRemotePolicyName, so the remote policy dependency depends on
      // this method.
      return _useRemotePolicy;
   }

   public void setUseRemotePolicy(boolean bUseRemotePolicy)
   {
      _useRemotePolicy = bUseRemotePolicy;
   }

   /** Gets the Remote Policy element attribute.
    *  @return The Remote Policy element attribute.
    */
   @ApiModelProperty
   @XmlElement(name="remotePolicy")
   @DependsOn(type=AbstractRemotePolicy.class, methodName="isUseRemotePolicy")
   public String getRemotePolicyName()
   {
      // The @DependsOn methodName names isUseRemotePolicy, so this dependency depends on that
      // flag.
      return _strRemotePolicy;
   }

   public void setRemotePolicyName(String policyName)
   {
      // Null is ignored, so the previous name stays; an empty string clears it.
      if (policyName != null)
      {
         _strRemotePolicy = policyName;
      }
   }

  /** Gets the path.
   *
   *  @return the path.
   */
   @ApiModelProperty
   @XmlElement(name="virtualPath")
   @UrlPath
   public String getPath()
   {
      return _strPath;
   }

  /** Sets the path.
   *
   * @param strPath the path.
   */
   public void setPath(String strPath) throws ValidationException
   {
      // Null leaves the path unchanged. Any other value is trimmed, and the trimmed value, not the
      // normalized one, is stored. For example, "  /orders " is stored as "/orders" once "/orders"
      // passes the checks.
      if (strPath != null)
      {
         strPath = strPath.trim();
         // An empty string after trimming is stored without validation, which is what lets the
         // constructor call setPath("").
         if (!StringUtils.isEmpty(strPath))
         {
            try
            {
               // The normalized form is used only for the validity check and is discarded
               // afterward.
               String normalizedPath = ContextDefinition.normalizePath(strPath);
               UrlPathValidator.INSTANCE.checkPath(normalizedPath);
            }
            catch (URISyntaxException | MalformedURLException |
                    IllegalArgumentException uriSyntaxEx)
            {
               // All three failure types are reported as one ValidationException whose localized
               // message carries the trimmed input.
               throw new ValidationException(ResourceBundleWrapper.LOGGING.
                                             getString("ND_INVALID_PATH", strPath));
            }
         }
         // Reached only when validation passed or was skipped for an empty value.
         _strPath = strPath;
      }
   }

  /** Returns the virtual directory name (remote path).
   *
   *  @return The name of the virtual directory attribute.
   */
   @Override
   @ApiModelProperty
   @XmlElement
   @UrlPath
   public String getRemotePath()
   {
      return _strRemotePath;
   }

  /** Sets the remote path.
   *
   *  @param strRemotePath The remote path.
   */
   @Override
   public void setRemotePath(String strRemotePath) throws ValidationException
   {
      // Follows the same steps as setPath, except that the check runs on the part
      // ContextDefinition.extractPath returns from the normalized value; the trimmed input is what
      // gets stored.
      if (strRemotePath != null)
      {
         strRemotePath = strRemotePath.trim();
         if (!StringUtils.isEmpty(strRemotePath))
         {
            try
            {
               String normalizedPath = ContextDefinition.normalizePath(strRemotePath);
               UrlPathValidator.INSTANCE.checkPath(ContextDefinition.extractPath(normalizedPath));
            }
            catch (URISyntaxException | MalformedURLException |
                    IllegalArgumentException uriSyntaxEx)
            {
               // The localized message carries the trimmed remote path that failed the check.
               throw new ValidationException(ResourceBundleWrapper.LOGGING.
                                             getString("ND_INVALID_PATH", strRemotePath));
            }
         }
         _strRemotePath = strRemotePath;
      }
   }

  /** Returns the remote service location.
   *
   *  @return The remote service location.
   */
   public String getRemoteURI()
   {
      return _strRemoteURI;
   }

   // The URI is not validated here; only null is rejected, and an empty string is stored.
   public void setRemoteURI(String strRemoteURI)
   {
      if (strRemoteURI != null)
      {
         _strRemoteURI = strRemoteURI;
      }
   }

   public String getOriginalRemoteURI()
   {
      return _strOriginalRemoteURI;
   }

   // Like setRemoteURI, this setter skips null and accepts anything else, so the field stays null
   // until a value is set.
   public void setOriginalRemoteURI(String originalRemoteURI)
   {
      if (originalRemoteURI != null)
      {
         _strOriginalRemoteURI = originalRemoteURI;
      }
   }

  /** Returns the filter expression of the node.
   *
   *  @return The filter expression of the node.
   */
   @Override
   public String getFilterExpression()
   {
      return _strFilterExpression;
   }

  /** Sets the filter expression.
   *
   *  @param strExpression The expression to be set.
   *  @throws ValidationException If the expression is not a valid regular expression.
   */
   @Override
   public void setFilterExpression(String strExpression) throws ValidationException
   {
      // A null argument leaves the expression unchanged. Any other string is compiled only as a
      // test: on a syntax error the PatternSyntaxException message becomes the ValidationException
      // message, and the old expression stays. The empty string compiles and is accepted.
      if (strExpression != null)
      {
         try
         {
            // Test the regular expression.
            Pattern.compile(strExpression);
         }
         catch (PatternSyntaxException pseEx)
         {
            throw new ValidationException(pseEx.getMessage());
         }
         // The string itself is stored; callers that need a Pattern must compile it again.
         _strFilterExpression = strExpression;
      }
   }

  /** Returns the replace expression of the node.
   *
   *  @return The replace expression of the node.
   */
   @Override
   public String getReplaceExpression()
   {
      return _strReplaceExpression;
   }

   @Override
   public void setReplaceExpression(String strExpression)
   {
      // Unlike the filter, the replacement is not checked here; only null is rejected.
      if (strExpression != null)
      {
         _strReplaceExpression = strExpression;
      }
   }

   public String getElement()
   {
      return _strElement;
   }

   public void setElement(String strElement)
   {
      // Stored as given unless null; the constructor sets it to "".
      if (strElement != null)
      {
         _strElement = strElement;
      }
   }

  /** Gets the namespace element attribute.
   *
   *  @return The namespace element attribute.
   */
   public String getNamespace()
   {
      return _strNamespace;
   }

  /** Sets the namespace to the node.
   *
   *  @param strNamespace The name of the namespace.
   */
   public void setNamespace(String strNamespace)
   {
      // Null is ignored; the constructor starts the namespace as "".
      if (strNamespace != null)
      {
         _strNamespace = strNamespace;
      }
   }

  /** Gets the Request Filter Policy element attribute.
   *
   *  @return The Request Filter Policy element attribute.
   */
   @Override
   @ApiModelProperty
   @XmlElement
   @DependsOn(type=RequestFilterPolicy.class,dependencyType=DependencyType.STRONG)
   public String getRequestFilterPolicy()
   {
      // Declared as a STRONG dependency on RequestFilterPolicy, unlike the other policy references
      // in this class, which use the default dependency type.
      return _requestFilterPolicy;
   }

   @Override
   public void setRequestFilterPolicy(String requestFilterPolicy)
   {
      // Unlike most setters here, null is stored as given.
      _requestFilterPolicy = requestFilterPolicy;
   }

   @Deprecated
   public void setRequestFilters(RequestFilter[] filters)
   {
      // The array reference is kept as passed, so later changes by the caller to the array show
      // through until clone copies it.
      _oldRequestFilters = filters;
   }

   public RequestFilter[] getOldRequestFilters()
   {
      // Returns the stored array itself, not a copy.
      return _oldRequestFilters;
   }

  /** Gets the IP name of the applicable acl checks before allowing access to
   *  this node.
   *
   *  @return The name of the applicable acl checks before allowing access to
   *          this node.
   */
   @Override
   @DependsOn(type = IpAclPolicy.class)
   public String getIpAclPolicyName()
   {
      return _strIpAclPolicy;
   }

   @Override
   public void setIpAclPolicyName(String policyName)
   {
      // Null is ignored. setStrIpAclPolicy writes the same field without this check.
      if (policyName != null)
      {
         _strIpAclPolicy = policyName;
      }
   }

   /** Gets the host acl policy name. */
   @Override
   @DependsOn(type = HostAclPolicy.class)
   public String getHostAclPolicyName()
   {
      return _strHostAclPolicy;
   }

   @Override
   public void setHostAclPolicyName(String policyName)
   {
      // Null is ignored; the constructor does not set this name, so it starts as null.
      if (policyName != null)
      {
         _strHostAclPolicy = policyName;
      }
   }

  /** Gets the Acl name of the applicable acl checks before allowing access to
   *  this node.
   *
   *  @return The name of the applicable acl checks before allowing access to
   *          this node.
   */
   @Override
   @ApiModelProperty
   @XmlElement(name="aclPolicy")
   @DependsOn(type = AclPolicy.class)
   public String getAclPolicyName()
   {
      return _strAclPolicy;
   }

   @Override
   public void setAclPolicyName(String aclName)
   {
      // Null is ignored; the constructor starts the ACL policy name as "".
      if (aclName != null)
      {
         _strAclPolicy = aclName;
      }
   }


   /** Gets the name of the redirect policy. */
   @Override
   @DependsOn(type = RedirectPolicy.class)
   public String getRedirectPolicyName()
   {
      return _redirectPolicy;
   }

   @Override
   public void setRedirectPolicyName(String redirectPolicy)
   {
      // Null is ignored; setRedirectPolicy writes the same field and accepts null.
      if (redirectPolicy != null)
      {
         _redirectPolicy = redirectPolicy;
      }
   }

  /** Gets the error template which describes how an error must be
   *  displayed to the user who has requested the HTTP Proxy Path Node.
   *
   *  @return The error template which describes how an error must be
   *          displayed to the user who has requested the HTTP Proxy Path
   *          Node.
   */
   @Override
   @ApiModelProperty
   @XmlElement(name="errorTemplate")
   @DependsOn(type=Template.class)
   public String getErrorTemplateName()
   {
      return _strErrorTemplate;
   }

   @Override
   public void setErrorTemplateName(String strErrorTemplate)
   {
      // Null is ignored; the constructor starts the template name as "".
      if (strErrorTemplate != null)
      {
         _strErrorTemplate = strErrorTemplate;
      }
   }

   @Override
   public boolean isAccessWsdl()
   {
      return _accessWsdl;
   }

   @Override
   public void setAccessWsdl(boolean bAccessWsdl)
   {
      // Shown in getDisplayParameterMap as a yes/no entry.
      _accessWsdl = bAccessWsdl;
   }

   public boolean isUseAltLocation()
   {
      return _useAltLocation;
   }

   public void setUseAltLocation(boolean bUseAltLocation)
   {
      // Controls whether the published host and port appear in getDisplayParameterMap; the
      // published protocol is shown whatever this flag says.
      _useAltLocation = bUseAltLocation;
   }

   public String getAltProtocol()
   {
      return _strAltProtocol;
   }

   public void setAltProtocol(String strAltProtocol)
   {
      // Null is ignored, so once set the protocol cannot be reset to null through this setter.
      if (strAltProtocol != null)
      {
         _strAltProtocol = strAltProtocol;
      }
   }

   public String getAltHost()
   {
      return _strAltHost;
   }

   public void setAltHost(String strAltHostname)
   {
      // Null is ignored; the constructor starts the host as "".
      if (strAltHostname != null)
      {
         _strAltHost = strAltHostname;
      }
   }

   public String getAltPort()
   {
      return _strAltPort;
   }

   public void setAltPort(String strAltPort)
   {
      // The port is kept as a string and not parsed or range-checked here.
      if (strAltPort != null)
      {
         _strAltPort = strAltPort;
      }
   }

   public boolean isShowAllRemote()
   {
      return _showAllRemote;
   }

   public void setShowAllRemote(boolean b)
   {
      // Shown in getDisplayParameterMap as a yes/no entry.
      _showAllRemote = b;
   }

   public String getSoapVersion()
   {
      return _strSoapVersion;
   }

   public void setSoapVersion(String strSoapVersion)
   {
      // Null is ignored; the constructor starts this as the SOAP namespace URI.
      if (strSoapVersion != null)
      {
         _strSoapVersion = strSoapVersion;
      }
   }

   public boolean isDiscardResponse()
   {
      return _discardResponse;
   }

   public void setDiscardResponse(boolean b)
   {
      // Shown in getDisplayParameterMap as a yes/no entry.
      _discardResponse = b;
   }

   @ApiModelProperty
   @XmlElement
   @Override
   public String getVirtualHost()
   {
      // The class-level @VirtualHost constraint applies to the node as a whole.
      return _virtualHost;
   }

   @Override
   public boolean isUseListenerAuth()
   {
      return _useListenerAuth;
   }

   @Override
   public void setUseListenerAuth(final boolean b)
   {
      // Selects entry 0 of the localized password-auth choice in getDisplayParameterMap when true,
      // and entry 1 when false.
      _useListenerAuth = b;
   }

   @Override
   public void setVirtualHost(String virtualHost)
   {
      // Accepted as given, including null; whether it is read as a regular expression depends on
      // _enableVirtualHostRegExp.
      _virtualHost = virtualHost;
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
      // The username and password parameter setters store null as given; getDisplayParameterMap
      // shows null or empty as "".
      _usernameParameter = usernameParameter;
   }

   @Override
   public String getPasswordParameter()
   {
      return _passwordParameter;
   }

   @Override
   public void setPasswordParameter(String passwordParameter)
   {
      _passwordParameter = passwordParameter;
   }

   @Override
   public String getPasswordAuthRealm()
   {
      return _passwordAuthRealm;
   }

   @Override
   public void setPasswordAuthRealm(String passwordAuthRealm)
   {
      // Can replace the "" field default with null; the display map shows null as "".
      _passwordAuthRealm = passwordAuthRealm;
   }

   @Override
   public boolean isRequireAuth()
   {
      return _requireAuth;
   }

   @Override
   public void setRequireAuth(boolean requireAuth)
   {
      // Shown in getDisplayParameterMap as a yes/no entry.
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
      // Stored as given, including null.
      _hostHeader = hostHeader;
   }

   @DependsOn(type=XacmlPolicy.class)
   @Override
   public String getXacmlPolicyName()
   {
      return _xacmlPolicyName;
   }

   @Override
   public void setXacmlPolicyName(String xacmlPolicy)
   {
      // Null is ignored; addXacmlPolicyName resolves this name to a display name for
      // getDisplayParameterMap.
      if (xacmlPolicy != null)
      {
         _xacmlPolicyName = xacmlPolicy;
      }
   }

   @Override
   public boolean isWsrmEnabled()
   {
      return _wsrmEnabled;
   }

   @Override
   public void setWsrmEnabled(boolean wsrmEnabled)
   {
      // When false, addWsrmPolicyName shows an empty policy entry even if a name is set.
      _wsrmEnabled = wsrmEnabled;
   }

   @Override
   @DependsOn(type=ReliableMessagingPolicy.class, methodName="isWsrmEnabled")
   public String getWsrmPolicyName()
   {
      // The @DependsOn methodName names isWsrmEnabled, so the reliable-messaging policy dependency
      // depends on that flag.
      return _wsrmPolicyName;
   }

   @Override
   public void setWsrmPolicyName(String wsrmPolicyName)
   {
      // Stored as given, including null.
      _wsrmPolicyName = wsrmPolicyName;
   }

  /** Verifies whether an object is identical to this node.
   *
   *  @param anObject
   *          The object to compare with this node.
   *  @return
   *          <CODE>true</CODE> if and only if this object is identical to
   *          anObject; <CODE>false</CODE> otherwise.
   */
   @Override
   public boolean equals(Object anObject)
   {
      // The superclass check runs first; the instanceof test guards the cast below, so an object
      // of any other class gives false.
      boolean bEquals = super.equals(anObject) &&
            anObject instanceof FSVirtualDirectoryNode;
      if (bEquals)
      {
         FSVirtualDirectoryNode other = (FSVirtualDirectoryNode) anObject;
         // Primitive flags are boxed and compared with areEqual, strings and enum values with
         // deepEquals, and the legacy filter array element by element with Arrays.equals.
         bEquals = DeepObjects.areEqual(other._enabled, this._enabled) &&
                   DeepObjects.deepEquals(other._strListenerPolicy, this._strListenerPolicy) &&
                   DeepObjects.areEqual(other._proxyMode, this._proxyMode) &&
                   DeepObjects.areEqual(other._useRemotePolicy, this._useRemotePolicy) &&
                   DeepObjects.deepEquals(other._strRemotePolicy, this._strRemotePolicy) &&
                   DeepObjects.deepEquals(other._virtualHost, this._virtualHost) &&
                   DeepObjects.areEqual(other._enableVirtualHostRegExp, this._enableVirtualHostRegExp) &&
                   DeepObjects.areEqual(other._useListenerAuth, this._useListenerAuth) &&
                   DeepObjects.areEqual(other._useBasicAuth, this._useBasicAuth) &&
                   DeepObjects.areEqual(other._useDigestAuth, this._useDigestAuth) &&
                   DeepObjects.areEqual(other._useCookieAuth, this._useCookieAuth) &&
                   DeepObjects.areEqual(other._useFormAuth, this._useFormAuth) &&
                   DeepObjects.areEqual(other._useKerberosAuth, this._useKerberosAuth) &&
                   DeepObjects.deepEquals(other._usernameParameter, this._usernameParameter) &&
                   DeepObjects.deepEquals(other._passwordParameter, this._passwordParameter) &&
                   DeepObjects.deepEquals(other._passwordAuthRealm, this._passwordAuthRealm) &&
                   DeepObjects.areEqual(other._requireAuth, this._requireAuth) &&
                   DeepObjects.deepEquals(other._strPath, this._strPath) &&
                   DeepObjects.deepEquals(other._strRemotePath, this._strRemotePath) &&
                   DeepObjects.deepEquals(other._strRemoteURI, this._strRemoteURI) &&
                   DeepObjects.deepEquals(other._strOriginalRemoteURI, this._strOriginalRemoteURI) &&
                   DeepObjects.deepEquals(other._strFilterExpression, this._strFilterExpression) &&
                   DeepObjects.deepEquals(other._strReplaceExpression, this._strReplaceExpression) &&
                   DeepObjects.deepEquals(other._strElement, this._strElement) &&
                   DeepObjects.deepEquals(other._strNamespace, this._strNamespace) &&
                   DeepObjects.deepEquals(other._strIpAclPolicy, this._strIpAclPolicy) &&
                   DeepObjects.deepEquals(other._strAclPolicy, this._strAclPolicy) &&
                   DeepObjects.deepEquals(other._strErrorTemplate, this._strErrorTemplate) &&
                   DeepObjects.deepEquals(other._redirectPolicy, this._redirectPolicy) &&
                   DeepObjects.areEqual(other._accessWsdl, this._accessWsdl) &&
                   DeepObjects.areEqual(other._useAltLocation, this._useAltLocation) &&
                   DeepObjects.deepEquals(other._strAltProtocol, this._strAltProtocol) &&
                   DeepObjects.deepEquals(other._strAltHost, this._strAltHost) &&
                   DeepObjects.deepEquals(other._strAltPort, this._strAltPort) &&
                   DeepObjects.areEqual(other._showAllRemote, this._showAllRemote) &&
                   DeepObjects.deepEquals(other._strSoapVersion, this._strSoapVersion) &&
                   DeepObjects.deepEquals(other._requestFilterPolicy, this._requestFilterPolicy) &&
                   DeepObjects.areEqual(other._discardResponse, this._discardResponse) &&
                   DeepObjects.deepEquals(other._xacmlPolicyName, this._xacmlPolicyName) &&
                   DeepObjects.areEqual(other._wsrmEnabled, this._wsrmEnabled) &&
                   DeepObjects.deepEquals(other._wsrmPolicyName, this._wsrmPolicyName) &&
                   DeepObjects.deepEquals(other._samlMetadataProcessName, this._samlMetadataProcessName) &&
                   DeepObjects.deepEquals(other._samlMetadataProcessType, this._samlMetadataProcessType) &&
                   DeepObjects.deepEquals(other._strHostAclPolicy, this._strHostAclPolicy) &&
                   DeepObjects.deepEquals(other._hostHeader, this._hostHeader) &&
                   DeepObjects.areEqual(other._virtualPathCaseInsensitive, this._virtualPathCaseInsensitive) &&
                   DeepObjects.deepEquals(other._requestProcessName, this._requestProcessName) &&
                   DeepObjects.deepEquals(other._responseProcessName, this._responseProcessName) &&
                   DeepObjects.deepEquals(other._requestProcessType, this._requestProcessType) &&
                   DeepObjects.deepEquals(other._responseProcessType, this._responseProcessType) &&
                   DeepObjects.deepEquals(other._gaPolicyReferenceName, this._gaPolicyReferenceName) &&
                   DeepObjects.areEqual(other._gaEnabled, this._gaEnabled) &&
                   Arrays.equals(other._oldRequestFilters, this._oldRequestFilters);
      }
      // A false result from the superclass or the instanceof test skips all field comparisons.
      return bEquals;
   }

   @Override
   public int hashCode()
   {
      // The superclass hash is combined with this node's fields through Objects.hash, which
      // accepts null elements.
      int hashCode = Objects.hash(
            super.hashCode(),
            _enabled,
            _strListenerPolicy,
            _proxyMode,
            _useRemotePolicy,
            _strRemotePolicy,
            _strPath,
            _strRemotePath,
            _strRemoteURI,
            _strOriginalRemoteURI,
            _strFilterExpression,
            _strReplaceExpression,
            _strElement,
            _strNamespace,
            _requestFilterPolicy,
            _strIpAclPolicy,
            _strHostAclPolicy,
            _strAclPolicy,
            _redirectPolicy,
            _strErrorTemplate,
            _accessWsdl,
            _useAltLocation,
            _strAltHost,
            _strAltPort,
            _showAllRemote,
            _strSoapVersion,
            _discardResponse,
            _strAltProtocol,
            _virtualHost,
            _useListenerAuth,
            _useBasicAuth,
            _useDigestAuth,
            _useCookieAuth,
            _useFormAuth,
            _useKerberosAuth,
            _usernameParameter,
            _passwordParameter,
            _passwordAuthRealm,
            _requireAuth,
            _hostHeader,
            _virtualPathCaseInsensitive,
            _enableVirtualHostRegExp,
            _requestProcessName,
            _responseProcessName,
            _requestProcessType,
            _responseProcessType,
            _xacmlPolicyName,
            _wsrmEnabled,
            _wsrmPolicyName,
            _gaPolicyReferenceName,
            _gaEnabled);

      // The array is folded in separately with Arrays.hashCode, which hashes elements; passed to
      // Objects.hash, an array would add its identity hash and break agreement with the
      // Arrays.equals test in equals.
      hashCode = 31 * hashCode + Arrays.hashCode(_oldRequestFilters);

      return hashCode;
   }

   // Adds the XACML entry under a localized key: an empty or null name gives "", a name that
   // XacmlManager cannot resolve is shown in brackets, and a resolved policy shows its display
   // name. For example, an unknown "p1" is shown as "[p1]".
   private static void addXacmlPolicyName(Map<String, String> map,
                                          String xacmlPolicyName)
   {
      String key = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_XACL_POLICY");
      if (StringUtils.isEmpty(xacmlPolicyName))
      {
         map.put(key, "");
      }
      else
      {
         ManagedObject xacmlPolicy = XacmlManager.getInstance().
            getXacmlPolicy(xacmlPolicyName);
         if (xacmlPolicy == null)
         {
            map.put(key, "[" + xacmlPolicyName + "]");
         }
         else
         {
            map.put(key, xacmlPolicy.getDisplayName());
         }
      }
   }

   // Package-level helper with the same pattern for reliable messaging: the caller passes the
   // bundle key, and a disabled flag or an empty name gives "". For example, an unresolved name
   // "r1" is shown as "[r1]".
   static void addWsrmPolicyName(Map<String, String> map,
                                 String paramName,
                                 boolean isWsrmEnabled,
                                 String wsrmPolicyName)
   {
      // paramName is a resource bundle key, not a label; it is translated here before use.
      String key = ResourceBundleWrapper.LOGGING.getString(paramName);
      if (!isWsrmEnabled || StringUtils.isEmpty(wsrmPolicyName))
      {
         map.put(key, "");
      }
      else
      {
         ManagedObject reliableMessagingPolicy = ReliableMessagingManager.
            getInstance().getReliableMessagingPolicy(wsrmPolicyName);
         if (reliableMessagingPolicy == null)
         {
            map.put(key, "[" + wsrmPolicyName + "]");
         }
         else
         {
            map.put(key, reliableMessagingPolicy.getDisplayName());
         }
      }
   }

   /**
    * @{inheritDoc}
    */
   @Override
   @ApiModelProperty(position=-2)
   @XmlElement(name="name")
   @Required
   public String getDisplayName()
   {
      // This override only attaches model annotations: the display name is exposed as the required
      // "name" element at position -2.
      return super.getDisplayName();
   }

   @XmlTransient
   @Override
   public String getReferenceName()
   {
      // @XmlTransient keeps the reference name out of the XML form; the value still comes from the
      // superclass.
      return super.getReferenceName();
   }

  /** Gets the data which describes the Virtual Directory. This blob
   *  of data is expressed as a list of pairs name/value.
   *
   *  @return The data which describes the Virtual Directory.
   */
   @SuppressWarnings("deprecation")
   @Override
   public Map<String, String> getDisplayParameterMap()
   {
      // Starts from the superclass map and adds localized label/value pairs, so keys depend on the
      // active resource bundle; several values are gated by flags below.
      Map<String, String> map = super.getDisplayParameterMap();

      String enabled = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_ENABLED");
      map.put(enabled, LogUtils.yesNo(_enabled));

      String strListenerPolicyName = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_LISTENER_POLICY");
      // The listener policy is shown only while the node is enabled; a disabled node shows "".
      map.put(strListenerPolicyName, _enabled ? _strListenerPolicy : "");

      String proxy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_SEND_TO_REMOTE_SERVER");
      map.put(proxy, LogUtils.yesNo(_proxyMode));

      String useRemotePolicy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USE_REMOTE_POLICY");
      // Reported as yes only when proxy mode and the remote-policy flag are both true.
      map.put(useRemotePolicy, LogUtils.yesNo(_proxyMode && _useRemotePolicy));

      String strRemotePolicy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_REMOTE_POLICY");
      // Needs enabled, proxy mode and use-remote-policy all true. For example, enabled=true,
      // proxy=true, useRemote=false shows "".
      map.put(strRemotePolicy, (_enabled && _proxyMode && _useRemotePolicy) ?
         _strRemotePolicy : "");

      String useVirtualHostAsRegEx = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USE_VIRTUAL_HOST_AS_REGEX");
      map.put(useVirtualHostAsRegEx, LogUtils.yesNo(isEnableVirtualHostRegExp()));

      String virtualHost = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_VIRTUAL_HOST");
      // Taken from the getter, so the entry is null if no virtual host was set.
      map.put(virtualHost, getVirtualHost());

      String caseInsensitive = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_CASE_INSENSITIVE");
      map.put(caseInsensitive, LogUtils.yesNo(isVirtualPathCaseInsensitive()));

      String virtualPath = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_VIRTUAL_PATH");
      map.put(virtualPath, _strPath);

      String remotePath = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_REMOTE_PATH");
      map.put(remotePath, _strRemotePath);

      String hostHeader = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_HOST_HEADER");
      map.put(hostHeader, getHostHeader());

      String filterExpression = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_FILTER_EXPRESSION");
      map.put(filterExpression, _strFilterExpression);

      String replaceExpression = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_REPLACE_EXPRESSION");
      map.put(replaceExpression, _strReplaceExpression);

      String passwordAuth = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PASSWORD_AUTH");
      // The integer picks one entry of the localized choice string: 0 for listener authentication,
      // 1 otherwise.
      String passwordAuthoChoice = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PASSWORD_AUTH_CHOICE", _useListenerAuth ? 0 : 1);
      map.put(passwordAuth, passwordAuthoChoice);

      String useBasicAuth = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USE_BASIC_AUTH");
      map.put(useBasicAuth, LogUtils.yesNo(_useBasicAuth));

      String useDigestAuth = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USE_DIGEST_AUTH");
      map.put(useDigestAuth , LogUtils.yesNo(_useDigestAuth));

      String useCookieAuth = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USE_COOKIE_AUTH");
      map.put(useCookieAuth , LogUtils.yesNo(_useCookieAuth));

      String useFormPostAuth = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USE_FORM_POST_AUTH");
      map.put(useFormPostAuth, LogUtils.yesNo(_useFormAuth));

      String useKerberosAuth = ResourceBundleWrapper.LOGGING.getString(
            "ND_VDIR_USE_KERBEROS_AUTH");
      map.put(useKerberosAuth, LogUtils.yesNo(_useKerberosAuth));

      String usernameParameter = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_USERNAME_PARAMETER");
      // Null and empty both become "", so the entry never carries null.
      map.put(
         usernameParameter, StringUtils.isEmpty(_usernameParameter) ? 
         "" : _usernameParameter);

      String passwordParameter = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PASSWORD_PARAMETER");
      map.put(
         passwordParameter, StringUtils.isEmpty(_passwordParameter) ? 
         "" : _passwordParameter);

      String requirePasswordAuth = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_REQUIRE_PASSWORD_AUTH");
      map.put(requirePasswordAuth, LogUtils.yesNo(_requireAuth));

      String passwordAuthRealm = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PASSWORD_AUTH_REALM");
      map.put(
         passwordAuthRealm, StringUtils.isEmpty(_passwordAuthRealm) ? 
         "" : _passwordAuthRealm);

      String ipAclPolicy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_IP_ACL_POLICY");
      map.put(ipAclPolicy , _strIpAclPolicy);

      String hostAclPolicy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_HOST_ACL_POLICY");
      map.put(hostAclPolicy , _strHostAclPolicy);

      String aclPolicy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_ACL_POLICY");
      map.put(aclPolicy, _strAclPolicy);

      // Resolved to a display name through XacmlManager instead of the raw name.
      addXacmlPolicyName(map, _xacmlPolicyName);

      String redirectPolicy = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_REDIRECT_POLICY");
      map.put(redirectPolicy, _redirectPolicy);

      String reqProc = ResourceBundleWrapper.LOGGING.getString("ND_VDIR_REQUEST_PROCESSING");
      // ProcessDisplay formats each process entry from its name and type into the map.
      ProcessDisplay.addProcessEntry(reqProc, getRequestProcessName(),getRequestProcessType(), map);

      String resProc = ResourceBundleWrapper.LOGGING.getString("ND_VDIR_RESPONSE_PROCESSING");
      ProcessDisplay.addProcessEntry(resProc, getResponseProcessName(), getResponseProcessType(), map);

      String accessWsdl = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_ENABLE_WSDL_ACCESS");
      map.put(accessWsdl, LogUtils.yesNo(_accessWsdl));

      String errorTemplate = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_ERROR_TEMPLATE");
      map.put(errorTemplate, _strErrorTemplate);

      // The WSRM entry is resolved with the same key-and-flag helper used for other nodes in this
      // package.
      addWsrmPolicyName(map,
                        "ND_VDIR_WSRM_POLICY",
                        _wsrmEnabled,
                        _wsrmPolicyName);

      //add ga policy info
      String gaDisplayName = "";
      // The GA entry stays "" unless GA is enabled; a reference that the monitoring manager cannot
      // resolve falls back to the raw reference name.
      if(isGAEnabled())
      {
         GAPolicy gaPolicy = MonitoringManager.getInstance().getGAPolicy(_gaPolicyReferenceName);
         gaDisplayName = gaPolicy == null ? _gaPolicyReferenceName : gaPolicy.getDisplayName();
      }
      map.put(ResourceBundleWrapper.LOGGING.getString("GAP_DISPLAY_NAME"), gaDisplayName);


      String useAltLocation = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PUBLISH_TO_A_DIFFERENT_LOCATION");
      map.put(useAltLocation , LogUtils.yesNo(_useAltLocation));

      String altProtocol = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PUBLISHED_PROTOCOL");
      // The protocol is shown even when alternate location is off, unlike host and port below.
      map.put(
         altProtocol, StringUtils.isEmpty(_strAltProtocol) ?
         "" : _strAltProtocol);

      String altHost = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PUBLISHED_HOST");
      // Host and port are shown only while the alternate location flag is on.
      map.put(altHost , _useAltLocation ? _strAltHost : "");

      String altPort = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_PUBLISHED_PORT");
      map.put(altPort, _useAltLocation ? _strAltPort : "");

      String showAllRemotePolicies = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_SHOW_ALL_REMOTE_POLICIES");
      map.put(showAllRemotePolicies, LogUtils.yesNo(_showAllRemote));

      String discardResponse = ResourceBundleWrapper.LOGGING.getString(
         "ND_VDIR_DISCARD_RESPONSE_FROM_SERVER");
      map.put(discardResponse, LogUtils.yesNo(_discardResponse));

      ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
      // The stored request filter policy value goes through the registry's toReferenceName for
      // RequestFilterPolicy before display.
      map.put(
         ResourceBundleWrapper.LOGGING.getString("ND_VDIR_REQUEST_FILTER_POLICY"), 
         registry.toReferenceName(
            RequestFilterPolicy.class, _requestFilterPolicy));

      return map;
   }

  /** Clones this node.
   *
   *  @return The cloned node.
   */
   @Override
   public FSVirtualDirectoryNode clone()
   {
      // The superclass clone copies fields; the only extra step here gives the copy its own filter
      // array.
      FSVirtualDirectoryNode newNode = (FSVirtualDirectoryNode) super.clone();
      if (_oldRequestFilters != null)
      {
         // Array clone is shallow: the new array holds the same RequestFilter objects, but adding
         // or replacing elements in either array no longer affects the other.
         newNode._oldRequestFilters = _oldRequestFilters.clone();
      }

      return newNode;
   }

   @Deprecated
   public void setRequestTaskListGroup(String requestTaskListGroup)
   {
      // The legacy task-list-group setters store into the process name and mark the node for
      // saving, so the value set this way gets persisted.
      setRequestProcessName(requestTaskListGroup);
      setMarkedToBeSaved(true);
   }

   @Deprecated
   public void setResponseTaskListGroup(String responseTaskListGroup)
   {
      setResponseProcessName(responseTaskListGroup);
      setMarkedToBeSaved(true);
   }

   public String getStrIpAclPolicy()
   {
      // These accessors read and write the same fields as getIpAclPolicyName and
      // getRedirectPolicyName, but their setters store null without a check.
      return _strIpAclPolicy;
   }
   public void setStrIpAclPolicy(String ipAclPolicyName)
   {
      _strIpAclPolicy = ipAclPolicyName;
   }
   public String getRedirectPolicy()
   {
      return _redirectPolicy;
   }
   public void setRedirectPolicy(String redirectPolicyName)
   {
      _redirectPolicy = redirectPolicyName;
   }

   @Override
   @ApiModelProperty
   @XmlElement(name="requestProcess")
   @DependsOn(accessor="getRequestProcessTypeClass")
   public String getRequestProcessName()
   {
      return _requestProcessName;
   }

   @Override
   public void setRequestProcessName(String requestProcessName)
   {
      // Stored as given, including null.
      _requestProcessName = requestProcessName;
   }

   @Override
   @ApiModelProperty
   @XmlElement(name="responseProcess")
   @DependsOn(accessor="getResponseProcessTypeClass")
   public String getResponseProcessName()
   {
      return _responseProcessName;
   }

   @Override
   public void setResponseProcessName(String responseProcessName)
   {
      _responseProcessName = responseProcessName;
   }

   @Override
   @ApiParam(defaultValue="TASK_LIST_GROUP")
   @ApiModelProperty
   @XmlElement
   @EnumValue(value=ProcessType.class, legalValues={"TASK_LIST","TASK_LIST_GROUP"})
   public ProcessType getRequestProcessType()
   {
      return _requestProcessType;
   }

   @SuppressWarnings("unchecked")
   public Class<? extends ManagedObject> getRequestProcessTypeClass()
   {
      // The class comes from the current process type, so the type must be non-null when this is
      // called.
      return _requestProcessType.getProcessTypeClass();
   }

   @Override
   public void setRequestProcessType( ProcessType requestProcessType )
   {
      // Changing the type also changes the class returned by getRequestProcessTypeClass, and with
      // it the declared dependency of the request process name.
      _requestProcessType = requestProcessType;
   }

   @Override
   @ApiParam(defaultValue="TASK_LIST_GROUP")
   @ApiModelProperty
   @XmlElement
   @EnumValue(value=ProcessType.class, legalValues={"TASK_LIST","TASK_LIST_GROUP"})
   public ProcessType getResponseProcessType()
   {
      return _responseProcessType;
   }

   @SuppressWarnings("unchecked")
   public Class<? extends ManagedObject> getResponseProcessTypeClass()
   {
      // The type must be non-null when this is called, just like the request side.
      return _responseProcessType.getProcessTypeClass();
   }

   @Override
   public void setResponseProcessType( ProcessType responseProcessType )
   {
      _responseProcessType = responseProcessType;
   }

   @Override // From VirtualDirectory
   public String getListenerPolicy()
   {
      // Interface accessor that returns the same name as getListenerPolicyName.
      return getListenerPolicyName();
   }

   @Override // From VirtualDirectory
   public void setListenerPolicy(String listenerPolicy)
   {

   }

   @Override // From VirtualDirectory
   public String getRemotePolicy()
   {
      // Interface accessor that returns the same name as getRemotePolicyName.
      return getRemotePolicyName();
   }

   @Override // From VirtualDirectory
   public void setRemotePolicy(String remotePolicy)
   {

   }

   @Override
   public String getVirtualPath()
   {
      // Interface accessor that returns the stored path unchanged.
      return getPath();
   }

   @Override
   public void setVirtualPath(String virtualPath)
   {

   }

   @Override // From VirtualDirectory
   public String getVirtualUri()
   {
      // The result starts as "" and stays "" when any step below throws, because every exception
      // is caught and logged.
      String virtualUri = "";
      try
      {
         // The listener policy named by this node must exist and be an AbstractNetworkPolicy;
         // otherwise the call throws and the method returns "".
         AbstractNetworkPolicy networkPolicy =
                 CommunicationManager.getInstance().
                         requirePolicyOfType(getListenerPolicy(), AbstractNetworkPolicy.class);

         String path = getVirtualPath();
         if (!StringUtils.isEmpty(path))
         {
            // The virtual path is made absolute before it is handed to toUrl. For example,
            // "orders" becomes "/orders". An empty path is passed on unchanged.
            if (path.charAt(0) != '/')
            {
               path = '/' + path;
            }
         }
         // The server policy info of the listener turns the absolute path into a full URL; an
         // empty path is passed on as "".
         virtualUri = networkPolicy.getServerPolicyInfo().toUrl(path);
      }
      catch (Exception e)
      {
         // The failure is logged to the system log with its cause, and the caller gets the empty
         // string.
         SYSTEM_LOG.error("Error creating virtual URI", e);
      }

      return virtualUri;
   }

   @Override
   @DependsOn(type=GAPolicy.class, methodName="isGAEnabled")
   public String getGAPolicyReferenceName()
   {
      return _gaPolicyReferenceName;
   }


   public void setEnableVirtualHostRegExp(boolean _enableVirtualHostRegExp) {
      this._enableVirtualHostRegExp = _enableVirtualHostRegExp;
   }

   @Override
   @ApiModelProperty
   @XmlElement(name="enableVirtualHostRegExp")
   public boolean isEnableVirtualHostRegExp() {
      return _enableVirtualHostRegExp;
   }

   public boolean isNotFullyConfigured()
   {
      // The node counts as incomplete when it has no listener policy name, or when it is in proxy
      // mode and any remote spec bound to this node id has no remote policy name.
      boolean incomplete = false;
      if (StringUtils.isEmpty(getListenerPolicyName()))
      {
         incomplete = true;
      }
      else if (isProxyMode())
      {
         // Remote specs are looked up by this node's id; an empty array leaves the node complete.
         BoundRemotePolicy[] remotePolicies = NamespaceManager.getInstance().getRemoteSpecs(getId());
         for (BoundRemotePolicy remotePolicy : remotePolicies)
         {
            if (StringUtils.isEmpty(remotePolicy.getRemotePolicyName()))
            {
               incomplete = true;
               // One unnamed remote policy is enough, so the loop stops there.
               break;
            }
         }
      }
      return incomplete;
   }

   // Clears the default replace expression when the port path is empty or "/",
   // differs from this node's path, and a bound remote service ends with ".asmx".
   public void setPortNodeReplaceExpression(String portPath, BoundRemotePolicy[] remotePolicies)
   {
      // Neither value is null: setPath and setReplaceExpression skip null, and the constructor
      // sets both.
      String pathNodePath = getPath();
      String currentReplaceExpr = getReplaceExpression();
      boolean setEmpty = false;
      // For example, with portPath "/", node path "/svc", replace "$0" and one bound service whose
      // original URI ends in "Service.asmx", the replace expression becomes "". With node path "/"
      // the equality test skips the change.
      if ( (StringUtils.isEmpty(portPath) || "/".equals(portPath)) && 
           (currentReplaceExpr.equals(DEFAULT_REPLACE)) && !pathNodePath.equals(portPath) )
      {
         for (BoundRemotePolicy remotePolicy : remotePolicies)
         {
            // The check is case-sensitive, so ".ASMX" does not match.
            if ( remotePolicy.getOriginalUri().endsWith(".asmx") )
            {
               setEmpty = true;
               break;
            }
         }
         if ( setEmpty )
         {
            // The expression is cleared only when all three conditions above hold and at least one
            // service matched.
            setReplaceExpression("");
         }
      }
   }

   @Override
   @ApiModelProperty
   @XmlElement(name="virtualPathCaseInsensitivity")
   public boolean isVirtualPathCaseInsensitive() {
      // Shown in getDisplayParameterMap as a yes/no entry.
      return _virtualPathCaseInsensitive;
   }


   @Override
   public boolean isGAEnabled() {
      // Named by @DependsOn on getGAPolicyReferenceName, and read by getDisplayParameterMap to
      // decide whether the GA policy is shown.
      return _gaEnabled;
   }

   @Override
   public void setVirtualPathCaseInsensitive(boolean _virtualPathCaseInsensitive) {
      this._virtualPathCaseInsensitive = _virtualPathCaseInsensitive;
   }

   @Override
   public void setGAPolicyReferenceName(String gaPolicyReferenceName)
   {
      // Stored as given, including null; getDisplayParameterMap falls back to this raw name when
      // the policy cannot be resolved.
      _gaPolicyReferenceName = gaPolicyReferenceName;
   }

   @Override
   public void setGAEnabled(boolean gaEnabled)
   {
      _gaEnabled = gaEnabled;
   }

   @ApiModelProperty
   @XmlElement(name="samlMetadataProcess")
   @DependsOn(accessor="getSamlMetadataProcessTypeClass")
   public String getSamlMetadataProcessName()
   {
      return _samlMetadataProcessName;
   }

   public void setSamlMetadataProcessName( String samlMetadataProcessName )
   {
      _samlMetadataProcessName = samlMetadataProcessName;
   }

   @SuppressWarnings("unchecked")
   public Class<? extends ManagedObject> getSamlMetadataProcessTypeClass()
   {
      // The type must be non-null when this is called; it defaults to TASK_LIST_GROUP.
      return _samlMetadataProcessType.getProcessTypeClass();
   }

   @ApiParam(defaultValue="TASK_LIST_GROUP")
   @ApiModelProperty
   @XmlElement
   @EnumValue(value=ProcessType.class, legalValues={"TASK_LIST","TASK_LIST_GROUP"})
   public ProcessType getSamlMetadataProcessType()
   {
      return _samlMetadataProcessType;
   }

   public void setSamlMetadataProcessType( ProcessType samlMetadataProcessType )
   {
      _samlMetadataProcessType = samlMetadataProcessType;
   }

   @Override
   public String getLink()
   {
      try
      {
         // The project that owns this node decides the link form; if the node is not bound to a
         // project, UnboundNodeException leads to the fallback below.
         Node node = NamespaceManager.getInstance().getProjectOf(this);
         String link, portPath;
         if (node instanceof FSWsdlProjectNode)
         {
            // WSDL projects build both action paths from the project node id; the policy link
            // carries this node's reference name in wsdlPolicyID.
            Integer nodeId = node.getId();
            link = WebUtils.getWsdlActionPath("/showWsdlPolicy.do", nodeId) +
                   "?wsdlPolicyID=" + getReferenceName();
            portPath = WebUtils.getWsdlActionPath("/showWsdlPort.do", nodeId) +
                       "?id=";
         }
         else
         {
            // Other projects reuse the project's own link and point the lower frame at the XML
            // port page.
            link = node.getLink();
            portPath = "/showXmlPort.do?id=";
         }
         // The port path and reference name are URL-encoded as UTF-8 so the whole value travels as
         // one bottomSource parameter.
         return link + "&bottomSource=" + UrlEncoder.encodeUtf8(portPath + getReferenceName());
      }
      catch (UnboundNodeException e)
      {
         SYSTEM_LOG.warning("Could not retrieve link", e);
      }
      // Reached only after the warning is logged, and returns the superclass link.
      return super.getLink();
   }
}
