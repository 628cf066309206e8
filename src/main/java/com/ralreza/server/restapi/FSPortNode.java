/*
 * Holds a port's settings as plain fields with getter and setter pairs and exposes them through
 * JAXB and Swagger annotations. Because the accessor type is NONE, only getters marked @XmlElement
 * become XML or JSON properties, and JAXB fills each one back through the setter of the same name.
 * The two overrides of inherited getters call super unchanged and carry only annotations, which
 * rename the reference name to name and give name and description negative Swagger positions so
 * they sort ahead of every other property. getDisplayName adds a fallback to the reference name,
 * and clone narrows the inherited copy to this type.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.util.validation.constraints.VirtualHost;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A port of a WSDL policy as the REST API shows it: a view of one of the project's virtual
 * directories, named by the directory's display name. Reads copy the directory's settings in;
 * updates copy the non-null ones back to the directory. A port is not stored itself.
 */
@ObjectType(displayKey = "FSVD_TYPE")
@XmlRootElement(name = "port")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
@PolicyAccess(resourceName = "ports", operations = { PolicyOperation.GET_POLICY_LIST,
                                                     PolicyOperation.GET_POLICY,
                                                     PolicyOperation.UPDATE_POLICY,
                                                     PolicyOperation.REMOVE_POLICY })
@VirtualHost
public class FSPortNode extends AbstractManagedObject
{
    // The fields start null or false and change only through the setters; the class itself checks
    // no value or combination of values.
    private String aclPolicyName;
    private String errorTemplateName;
    private String requestFilterPolicy;
    // The flags are primitives, so an instance made by the no-argument constructor has them false,
    // and a body that omits a flag cannot be told apart from one that sends false.
    private boolean accessWsdl;
    private String listenerPolicy;
    private boolean useRemotePolicy;
    private String remotePolicy;
    private String virtualPath;
    private String remotePath;
    private boolean virtualPathCaseInsensitivity;
    private boolean enableVirtualHostRegExp;
    private boolean enabled;
    private String altProtocol;
    private String altHost;
    private boolean useAltLocation;
    // The alternate port is kept as text, so no numeric range is checked here; an empty or
    // non-numeric string is stored as given.
    private String altPort;
    private String virtualHost;

    // JAXB needs this no-argument constructor to create the instance before it calls the setters
    // for the elements present in a body.
    public FSPortNode()
    {
    }

    // Position -2 sorts the name first in the Swagger model, before the description at -1 and the
    // properties left at the default position of 0.
    @ApiModelProperty(position = -2)
    @XmlElement(name = "name")
    @Override
    public String getReferenceName()
    {
        return super.getReferenceName();
    }

    // The value comes unchanged from the superclass; the override only lets the annotations mark
    // the inherited description as an element.
    @ApiModelProperty(position = -1)
    @XmlElement
    @Override
    public String getDescription()
    {
        return super.getDescription();
    }

    /** The ACL policy of the port. */
    @ApiModelProperty
    @XmlElement(name = "aclPolicy")
    public String getAclPolicyName()
    {
        return aclPolicyName;
    }

    // JAXB pairs this setter with the annotated getter, so the aclPolicy element is written
    // through it on unmarshalling; renaming it without the getter breaks that pairing.
    public void setAclPolicyName(String aclPolicyName)
    {
        this.aclPolicyName = aclPolicyName;
    }

    /** The error template used for failures on the port. */
    @ApiModelProperty
    @XmlElement(name = "errorTemplate")
    public String getErrorTemplateName()
    {
        return errorTemplateName;
    }

    // The errorTemplate element name comes from the getter's annotation, not from the field, so
    // the field can be renamed without changing the body format.
    public void setErrorTemplateName(String errorTemplateName)
    {
        this.errorTemplateName = errorTemplateName;
    }

    /** The request filter policy of the port. */
    @ApiModelProperty
    @XmlElement
    public String getRequestFilterPolicy()
    {
        return requestFilterPolicy;
    }

    public void setRequestFilterPolicy(String requestFilterPolicy)
    {
        this.requestFilterPolicy = requestFilterPolicy;
    }

    /** Whether the WSDL may be fetched through the port. */
    @ApiModelProperty
    @XmlElement
    public boolean isAccessWsdl()
    {
        return accessWsdl;
    }

    public void setAccessWsdl(boolean accessWsdl)
    {
        this.accessWsdl = accessWsdl;
    }

    /** The listener policy the port receives on. */
    @ApiModelProperty
    @XmlElement
    public String getListenerPolicy()
    {
        return listenerPolicy;
    }

    public void setListenerPolicy(String listenerPolicy)
    {
        this.listenerPolicy = listenerPolicy;
    }

    /** Whether requests are proxied to a remote policy. */
    @ApiModelProperty
    @XmlElement
    public boolean isUseRemotePolicy()
    {
        return useRemotePolicy;
    }

    public void setUseRemotePolicy(boolean useRemotePolicy)
    {
        this.useRemotePolicy = useRemotePolicy;
    }

    /** The remote policy requests are proxied to. */
    @ApiModelProperty
    @XmlElement
    public String getRemotePolicy()
    {
        return remotePolicy;
    }

    public void setRemotePolicy(String remotePolicy)
    {
        this.remotePolicy = remotePolicy;
    }

    /** The path the port listens on. */
    @ApiModelProperty
    @XmlElement
    public String getVirtualPath()
    {
        return virtualPath;
    }

    public void setVirtualPath(String virtualPath)
    {
        this.virtualPath = virtualPath;
    }

    /** The path on the remote server. */
    @ApiModelProperty
    @XmlElement
    public String getRemotePath()
    {
        return remotePath;
    }

    public void setRemotePath(String remotePath)
    {
        this.remotePath = remotePath;
    }

    /** Whether the virtual path is matched ignoring case. */
    @ApiModelProperty
    @XmlElement
    public boolean isVirtualPathCaseInsensitivity()
    {
        return virtualPathCaseInsensitivity;
    }

    public void setVirtualPathCaseInsensitivity(boolean virtualPathCaseInsensitivity)
    {
        this.virtualPathCaseInsensitivity = virtualPathCaseInsensitivity;
    }

    /** Whether the virtual host is a regular expression. */
    @ApiModelProperty
    @XmlElement
    public boolean isEnableVirtualHostRegExp()
    {
        return enableVirtualHostRegExp;
    }

    // Nothing here ties this flag to the virtual host value; both are stored independently of each
    // other.
    public void setEnableVirtualHostRegExp(boolean enableVirtualHostRegExp)
    {
        this.enableVirtualHostRegExp = enableVirtualHostRegExp;
    }

    /** Whether the port is enabled. */
    @ApiModelProperty
    @XmlElement
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** The protocol of the alternate location. */
    @ApiModelProperty
    @XmlElement
    public String getAltProtocol()
    {
        return altProtocol;
    }

    public void setAltProtocol(String altProtocol)
    {
        this.altProtocol = altProtocol;
    }

    /** The host of the alternate location. */
    @ApiModelProperty
    @XmlElement
    public String getAltHost()
    {
        return altHost;
    }

    public void setAltHost(String altHost)
    {
        this.altHost = altHost;
    }

    /** Whether the WSDL names the alternate location. */
    @ApiModelProperty
    @XmlElement
    public boolean isUseAltLocation()
    {
        return useAltLocation;
    }

    public void setUseAltLocation(boolean useAltLocation)
    {
        this.useAltLocation = useAltLocation;
    }

    /** The port of the alternate location. */
    @ApiModelProperty
    @XmlElement
    public String getAltPort()
    {
        return altPort;
    }

    public void setAltPort(String altPort)
    {
        this.altPort = altPort;
    }

    /** The virtual host the port answers for. */
    @ApiModelProperty
    @XmlElement
    public String getVirtualHost()
    {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost)
    {
        this.virtualHost = virtualHost;
    }

    /** Ports are shown under the display name of their directory, kept as reference name. */
    @Override
    public String getDisplayName()
    {
        // The inherited display name wins when it is set. Example: with no display name and
        // reference name "orders", the result is "orders"; if both are null, null is returned.
        String name = super.getDisplayName();
        return name != null ? name : getReferenceName();
    }

    @Override
    public FSPortNode clone()
    {
        // The cast relies on the inherited clone keeping the runtime class of this object; if it
        // did not, the cast would throw ClassCastException.
        return (FSPortNode) super.clone();
    }
}
