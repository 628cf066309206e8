/*
 * Wraps a list of policy references for JAXB, with policies as the root element, and for Swagger.
 * The list is kept as given, so the caller is responsible for sorting.
 */
package com.ralreza.server.restapi.jaxrs.model.policy;

import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of policy references, sorted by name.
 */
@XmlRootElement(name = "policies")
@ApiModel(value = "PolicyReferenceListModel")
public class PolicyReferenceListModel extends BaseModel
{
    private List<PolicyReferenceModel> policy;

    public PolicyReferenceListModel()
    {
    }

    /**
     * Each entry becomes one policy element, and a null list writes no elements.
     */
    @XmlElement
    @ApiModelProperty(value = "The policies")
    public List<PolicyReferenceModel> getPolicy()
    {
        return policy;
    }

    public void setPolicy(List<PolicyReferenceModel> policy)
    {
        this.policy = policy;
    }
}
