/*
 * Carries the fields of a WSDL import request body for JAXB and Swagger. With XmlAccessType.NONE,
 * JAXB binds only the annotated getters, so the only inherited properties that appear are the
 * display name, as element "name", and the description. The Swagger positions -2 and -1 place
 * those two before the WSDL fields in the model. The password getter is also marked SecretData.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.restapi.jaxrs.model.annotation.SecretData;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a REST call that brings a WSDL in: its name and description, the URL it is read
 * from, and the credentials for that URL. Used as is to add a WSDL to a WSDL library, and
 * extended by the bodies that create or upgrade a WSDL policy. Nothing of it is stored as such.
 */
@ObjectType(displayKey = "FSWPR_TYPE")
@XmlRootElement(name = "wsdl")
@XmlAccessorType(XmlAccessType.NONE)
public class FSBasePseudoWsdlNode extends AbstractManagedObject
{
    /**
     * The three WSDL fields are stored without checks, and any of them may be null.
     */
    private String wsdlUrl;
    private String userName;
    private String password;

    public FSBasePseudoWsdlNode()
    {
    }

    /**
     * Required marks the name as mandatory for validation. The override only adds the annotations
     * and returns the inherited value.
     */
    @Required
    @ApiModelProperty(position = -2)
    @XmlElement(name = "name")
    @Override
    public String getDisplayName()
    {
        return super.getDisplayName();
    }

    /**
     * The override exists only to add the annotations and returns the inherited description.
     */
    @ApiModelProperty(position = -1)
    @XmlElement
    @Override
    public String getDescription()
    {
        return super.getDescription();
    }

    /** The URL the WSDL is read from. */
    @ApiModelProperty
    @XmlElement
    public String getWsdlUrl()
    {
        return wsdlUrl;
    }

    public void setWsdlUrl(String wsdlUrl)
    {
        this.wsdlUrl = wsdlUrl;
    }

    /** The user name for basic authentication at the WSDL URL, if it needs one. */
    @ApiModelProperty
    @XmlElement
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /** The password for basic authentication at the WSDL URL; never written out. */
    @SecretData
    @ApiModelProperty
    @XmlElement
    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public FSBasePseudoWsdlNode clone()
    {
        // Returns the inherited clone cast to this type. The three fields are immutable strings,
        // so the copy and the original can share them without either changing the other's values.
        return (FSBasePseudoWsdlNode) super.clone();
    }
}
