/*
 * Wraps one message string for JAXB and Swagger; only the annotated getter is written because the
 * accessor type is NONE.
 */
package com.ralreza.server.restapi.jaxrs;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a REST API call that succeeded without returning an object: a message saying
 * what was done.
 */
@XmlRootElement(name = "success")
@XmlAccessorType(XmlAccessType.NONE)
@ApiModel(value = "SuccessMessage", description = "The result of a call that succeeded")
public class SuccessMessage
{
    private String message;

    /**
     * JAXB needs this constructor to read a body; the message then starts null.
     */
    public SuccessMessage()
    {
    }

    public SuccessMessage(String message)
    {
        this.message = message;
    }

    @XmlElement
    @ApiModelProperty(value = "What was done")
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        // Returns the bare message, or null if none was set.
        return message;
    }
}
