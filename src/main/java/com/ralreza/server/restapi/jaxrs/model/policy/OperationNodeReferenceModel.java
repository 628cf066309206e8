/*
 * Holds a port operation's name and its request message name as a bean that JAXB writes as
 * operationNodeReference and Swagger documents. Neither property is checked, and either may be
 * null.
 */
package com.ralreza.server.restapi.jaxrs.model.policy;

import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An operation of a port: its name and the name of its request message.
 */
@XmlRootElement(name = "operationNodeReference")
@ApiModel(value = "OperationNodeReferenceModel")
public class OperationNodeReferenceModel extends BaseModel
{
    private String operation;
    private String message;

    public OperationNodeReferenceModel()
    {
    }

    /**
     * This getter is written only because it carries XmlElement, since BaseModel sets
     * XmlAccessType.NONE. The setters carry no annotation.
     */
    @XmlElement
    @ApiModelProperty(value = "The operation name")
    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String operation)
    {
        this.operation = operation;
    }

    @XmlElement
    @ApiModelProperty(value = "The request message name")
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
