/*
 * JAXB and Swagger bean holding four notification flags, each exposed through an annotated getter.
 * The no-argument constructor lets JAXB build it from a request body.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a member is notified of application events. The gateway sends no portal notifications, so
 * every setting is off.
 */
@ManagedOperation
@XmlRootElement(name = "notificationSettings")
public final class NotificationSettings
{
    /**
     * All four flags start false and nothing here sets them, so a fresh instance reports every
     * notification as off.
     */
    private boolean _email;
    private boolean _appCreated;
    private boolean _appDeleted;
    private boolean _subscriptionChanged;

    public NotificationSettings()
    {
    }

    @ApiModelProperty
    @XmlElement
    public boolean isEmail()
    {
        return _email;
    }

    public void setEmail(boolean email)
    {
        _email = email;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isAppCreated()
    {
        return _appCreated;
    }

    public void setAppCreated(boolean appCreated)
    {
        _appCreated = appCreated;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isAppDeleted()
    {
        return _appDeleted;
    }

    public void setAppDeleted(boolean appDeleted)
    {
        _appDeleted = appDeleted;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isSubscriptionChanged()
    {
        return _subscriptionChanged;
    }

    public void setSubscriptionChanged(boolean subscriptionChanged)
    {
        _subscriptionChanged = subscriptionChanged;
    }
}
