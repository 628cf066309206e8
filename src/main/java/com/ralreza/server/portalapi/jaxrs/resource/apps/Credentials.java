/*
 * Holds an application's OAuth client credentials as a JAXB root element named credentials.
 * InsertApplicationTask stores the client id and the secret from it.
 * ApplicationTask.readApplication builds one entry with id 0, the client id and
 * DEFAULT_DESCRIPTION, and leaves the secret null because the select never reads that column.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The OAuth client credentials of an application. The listed credentials of an application carry
 * only the client id; the secret is returned once, when the application is created.
 */
@ManagedOperation
@XmlRootElement(name = "credentials")
public final class Credentials
{
    private String _id;
    private String _clientId;
    /**
     * Stays null on credentials built by readApplication. InsertApplicationTask writes whatever
     * value this field holds, null included.
     */
    private String _clientSecret;
    private String _description;

    public Credentials()
    {
    }

    @ApiModelProperty
    @XmlElement
    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    @ApiModelProperty
    @XmlElement
    public String getClientId()
    {
        return _clientId;
    }

    public void setClientId(String clientId)
    {
        _clientId = clientId;
    }

    @ApiModelProperty
    @XmlElement
    public String getClientSecret()
    {
        return _clientSecret;
    }

    public void setClientSecret(String clientSecret)
    {
        _clientSecret = clientSecret;
    }

    @ApiModelProperty
    @XmlElement
    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    /** The description of the credentials an application is created with. */
    public static final String DEFAULT_DESCRIPTION = "Default credentials";
}
