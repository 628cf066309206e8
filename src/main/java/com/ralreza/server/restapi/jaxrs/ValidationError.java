/*
 * A JAXB and Swagger bean of three independent strings with getters and setters; only the
 * annotated getters are written, and toString gives a one-line form of all three.
 */
package com.ralreza.server.restapi.jaxrs;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One error in a REST API error body: what went wrong, where (the resource or value), and
 * which property it concerns. Any part may be null.
 */
@XmlRootElement(name = "validationError")
@XmlAccessorType(XmlAccessType.NONE)
@ApiModel(value = "ValidationError", description = "An error found in a request")
public class ValidationError
{
    private String message;
    private String location;
    private String property;

    /**
     * Used by JAXB when reading a body; all three parts then start null.
     */
    public ValidationError()
    {
    }

    /**
     * All three parameters are strings, so passing them in the wrong order still compiles; the
     * order is message, location, property.
     */
    public ValidationError(String message, String location, String property)
    {
        this.message = message;
        this.location = location;
        this.property = property;
    }

    @XmlElement
    @ApiModelProperty(value = "The error message")
    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @XmlElement
    @ApiModelProperty(value = "The resource or value the error was found in")
    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    @XmlElement
    @ApiModelProperty(value = "The property the error concerns")
    public String getProperty()
    {
        return property;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }

    @Override
    public String toString()
    {
        // Nulls print as the word null; for example, message "Required" with only property "name"
        // set gives ValidationError[message=Required, location=null, property=name].
        return "ValidationError[message=" + message + ", location=" + location + ", property=" + property + "]";
    }
}
