/*
 * JAXB and Swagger bean with two counters, unread and total, exposed through annotated getters.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The number of unread and of all notifications of an organization.
 */
@ManagedOperation
@XmlRootElement(name = "notificationsCount")
public final class NotificationsCount
{
    private int _unread;
    private int _total;

    public NotificationsCount()
    {
    }

    @ApiModelProperty
    @XmlElement
    public int getUnread()
    {
        return _unread;
    }

    public void setUnread(int unread)
    {
        _unread = unread;
    }

    @ApiModelProperty
    @XmlElement
    public int getTotal()
    {
        return _total;
    }

    public void setTotal(int total)
    {
        _total = total;
    }

    /**
     * @param orgId an organization id
     * @return the organization's notification counts (both zero, as there are none)
     */
    public static NotificationsCount getOrganizationNotificationsCount(final String orgId)
    {
        // A fresh instance whose int fields default to zero; orgId is never read.
        return new NotificationsCount();
    }
}
