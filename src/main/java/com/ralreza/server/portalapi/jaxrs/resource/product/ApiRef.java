/*
 * Names one API a product offers, as a JAXB root element named api. Product.getProduct sets the
 * name to the product id exactly as given, which is what Api.getApiByRef resolved.
 */
package com.ralreza.server.portalapi.jaxrs.resource.product;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reference from a product to an API, by the API's name (see Api#getApiByRef).
 */
@ManagedOperation
@XmlRootElement(name = "api")
public final class ApiRef
{
    private String _name;

    public ApiRef()
    {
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
}
