/*
 * Wraps a list of port operations for JAXB, with portOperations as the root element, and for the
 * Swagger documentation. The list is stored and returned as given, so any sorting must happen
 * before setPolicy.
 */
package com.ralreza.server.restapi.jaxrs.model.policy;

import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The operations of a port, sorted by request message name.
 */
@XmlRootElement(name = "portOperations")
@ApiModel(value = "OperationsNodeReferenceListModel")
public class OperationsNodeReferenceListModel extends BaseModel
{
    private List<OperationNodeReferenceModel> policy;

    public OperationsNodeReferenceListModel()
    {
    }

    /**
     * Each entry becomes one policy element, and a null list writes no elements.
     */
    @XmlElement
    @ApiModelProperty(value = "The operations")
    public List<OperationNodeReferenceModel> getPolicy()
    {
        return policy;
    }

    public void setPolicy(List<OperationNodeReferenceModel> policy)
    {
        this.policy = policy;
    }
}
