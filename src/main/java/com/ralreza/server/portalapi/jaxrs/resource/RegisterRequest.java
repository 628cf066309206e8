/*
 * JAXB and Swagger bean for a registration body with username, password and the optional name and
 * e-mail fields. The password getter carries @SecretData. RegisterResponse.create copies every
 * field except the password into its answer.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a portal registration: the credentials of an existing gateway user, and optionally
 * the user's name and e-mail address as the portal should show them.
 */
@ManagedOperation
@XmlRootElement(name = "registerRequest")
public final class RegisterRequest
{
    private String _username;
    private String _password;
    /**
     * Optional; when it is null, RegisterResponse.create uses the user name as the displayed name.
     */
    private String _name;
    private String _email;

    /**
     * The no-argument constructor lets JAXB build the bean from the request body.
     */
    public RegisterRequest()
    {
    }

    @ApiModelProperty
    @XmlElement
    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        _username = username;
    }

    @SecretData
    @ApiModelProperty
    @XmlElement
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    @ApiModelProperty
    @XmlElement
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    @ApiModelProperty
    @XmlElement
    public String getEmail()
    {
        return _email;
    }

    public void setEmail(String email)
    {
        _email = email;
    }
}
