/*
 * JAXB and Swagger bean for one organization notification, where each annotated getter becomes an
 * element of the XML or JSON form. The static lookup never builds any, so the fields are filled
 * only by callers that use the setters. The public no-argument constructor lets JAXB create
 * instances when reading a body.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A notification for an organization. The gateway raises no portal notifications, so the lists are
 * always empty.
 */
@ManagedOperation
@XmlRootElement(name = "notification")
public final class Notification
{
    /**
     * The fields stay null or false unless a setter is called; nothing in this class sets them.
     */
    private String _id;
    private String _type;
    private String _message;
    private String _createdAt;
    private boolean _read;

    public Notification()
    {
    }

    @ApiModelProperty
    @XmlElement
    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    @ApiModelProperty
    @XmlElement
    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    @ApiModelProperty
    @XmlElement
    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String message)
    {
        _message = message;
    }

    @ApiModelProperty
    @XmlElement
    public String getCreatedAt()
    {
        return _createdAt;
    }

    public void setCreatedAt(String createdAt)
    {
        _createdAt = createdAt;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isRead()
    {
        return _read;
    }

    public void setRead(boolean read)
    {
        _read = read;
    }

    /**
     * @param orgId an organization id
     * @return the organization's notifications (none)
     */
    public static Notification[] getOrganizationNotifications(final String orgId)
    {
        // Returns a new empty array on every call for any orgId, including null; the id is never
        // read.
        return new Notification[0];
    }
}
