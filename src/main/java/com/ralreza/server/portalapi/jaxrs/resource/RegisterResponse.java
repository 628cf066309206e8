/*
 * JAXB and Swagger bean that answers a registration: user name, displayed name, e-mail and URL.
 * The static create builds it from a RegisterRequest and copies everything except the password, so
 * the password never appears in the response body. The public no-argument constructor is for JAXB.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to an accepted registration: the registered user, without the password.
 */
@ManagedOperation
@XmlRootElement(name = "registerResponse")
public final class RegisterResponse
{
    private String _username;
    private String _name;
    private String _email;
    private String _url;

    public RegisterResponse()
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

    @ApiModelProperty
    @XmlElement
    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        _url = url;
    }

    /**
     * @param request the accepted registration
     * @return the response describing the registered user
     */
    public static RegisterResponse create(final RegisterRequest request)
    {
        final RegisterResponse response = new RegisterResponse();
        response.setUsername(request.getUsername());
        // A null name falls back to the user name; for example, username "ann" with no name gives
        // the name "ann".
        response.setName(request.getName() != null ? request.getName() : request.getUsername());
        // Copied as given, so a request without an e-mail yields a null e-mail.
        response.setEmail(request.getEmail());
        // The URL is built from the user name the same way PortalUser builds its URL, so both
        // point to the same users path.
        response.setUrl(ResourceUtils.buildPath("users", request.getUsername()));
        return response;
    }
}
