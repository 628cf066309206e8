/*
 * Shared abstract parent of the response models. XmlTransient keeps it out of the XML mapping as a
 * type of its own, and XmlAccessType.NONE means only annotated members are bound.
 */
package com.ralreza.server.restapi.jaxrs.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Root of the REST API's response models. Models are plain beans written through their
 * annotated getters; this class adds no properties of its own.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class BaseModel
{
    protected BaseModel()
    {
    }
}
