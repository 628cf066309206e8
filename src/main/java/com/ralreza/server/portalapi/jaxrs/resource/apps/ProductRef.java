/*
 * Holds a product's id and name as a JAXB root element named product. InsertSubscriptionTask
 * stores its id as the subscription's productId, and a null reference stores null.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reference to a product: its id and name.
 */
@ManagedOperation
@XmlRootElement(name = "product")
public final class ProductRef
{
    private String _id;
    private String _name;

    public ProductRef()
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
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }
}
