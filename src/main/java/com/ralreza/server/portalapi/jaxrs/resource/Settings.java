/*
 * Carries a member's settings as a JAXB root element named settings. It holds only the application
 * notification settings, which stay null until set and are returned as they are.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiModelProperty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of an organization member. Only the application notification settings are kept.
 */
@ManagedOperation
@XmlRootElement(name = "settings")
public final class Settings
{
    private NotificationSettings _appNotificationSettings;

    public Settings()
    {
    }

    @ApiModelProperty
    @XmlElement
    public NotificationSettings getAppNotificationSettings()
    {
        return _appNotificationSettings;
    }

    public void setAppNotificationSettings(NotificationSettings appNotificationSettings)
    {
        _appNotificationSettings = appNotificationSettings;
    }
}
