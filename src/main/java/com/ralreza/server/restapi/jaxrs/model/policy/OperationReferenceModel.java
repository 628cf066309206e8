/*
 * Wraps one operation name in a JAXB bean written as operationReference and described for Swagger.
 * The name is not checked and may be null.
 */
package com.ralreza.server.restapi.jaxrs.model.policy;

import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An operation of a library, by name.
 */
@XmlRootElement(name = "operationReference")
@ApiModel(value = "OperationReferenceModel")
public class OperationReferenceModel extends BaseModel
{
    private String name;

    public OperationReferenceModel()
    {
    }

    /**
     * This getter is written only because of XmlElement; under BaseModel's NONE access an
     * unannotated getter would be left out.
     */
    @XmlElement
    @ApiModelProperty(value = "The operation name")
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
