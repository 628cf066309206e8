/*
 * Wraps a list of library operations for JAXB, with operations as the root element, and for
 * Swagger. The list is kept as given, so callers must sort it before setPolicy.
 */
package com.ralreza.server.restapi.jaxrs.model.policy;

import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The operations of a library, sorted by name.
 */
@XmlRootElement(name = "operations")
@ApiModel(value = "OperationsReferenceListModel")
public class OperationsReferenceListModel extends BaseModel
{
    private List<OperationReferenceModel> policy;

    public OperationsReferenceListModel()
    {
    }

    /**
     * Each entry becomes one policy element, and a null list writes no elements.
     */
    @XmlElement
    @ApiModelProperty(value = "The operations")
    public List<OperationReferenceModel> getPolicy()
    {
        return policy;
    }

    public void setPolicy(List<OperationReferenceModel> policy)
    {
        this.policy = policy;
    }
}
