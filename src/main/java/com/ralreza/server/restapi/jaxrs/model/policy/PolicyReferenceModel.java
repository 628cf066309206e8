/*
 * Pairs a policy name with an optional URL in a JAXB bean written as policyReference and described
 * for Swagger. Neither value is checked here.
 */
package com.ralreza.server.restapi.jaxrs.model.policy;

import com.ralreza.server.restapi.jaxrs.model.BaseModel;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A policy in a list: its name and, when it can be fetched on its own, its URL.
 */
@XmlRootElement(name = "policyReference")
@ApiModel(value = "PolicyReferenceModel")
public class PolicyReferenceModel extends BaseModel
{
    private String name;
    private String url;

    public PolicyReferenceModel()
    {
    }

    @XmlElement
    @ApiModelProperty(value = "The policy name")
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Stays null when the policy has no URL of its own, and JAXB then omits the url element.
     */
    @XmlElement
    @ApiModelProperty(value = "The URL of the policy")
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
