/*
 * Lists the web service kinds with their policy class, licence feature, access menu and base
 * resource key. All display names come from the LOGGING bundle, using the base key or the base key
 * with a fixed suffix. The access menu is looked up through MenuManager each time it is asked for,
 * not stored.
 */
package com.ralreza.server.process.webservice;

import com.ralreza.license.Feature;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.process.webservice.sts.StsXmlPolicy;
import com.ralreza.server.security.oauth.OAuthPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.Menu;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

/**
 * The kinds of web services the gateway implements itself, each with its policy class, the
 * licence feature it needs and the menu that grants access to its policies.
 */
public enum WebServiceType
{
    /**
     * STS and STS_XML share the STS licence feature but have separate menus and resource keys.
     */
    STS(StsPolicy.class, Feature.STS, MenuId.STS_POLICIES, "WEB_SERVICE_TYPE_STS"),
    STS_XML(StsXmlPolicy.class, Feature.STS, MenuId.STS_XML_POLICIES, "WEB_SERVICE_TYPE_STS_XML"),
    OAUTH(OAuthPolicy.class, Feature.OAUTH, MenuId.OAUTH_POLICIES, "WEB_SERVICE_TYPE_OAUTH");

    private final Class<? extends AbstractWebServicePolicy<?>> _webServicePolicyType;
    private final Feature _feature;
    private final MenuId _menuId;
    /**
     * Base resource key, for example "WEB_SERVICE_TYPE_STS", to which the getters append suffixes.
     */
    private final String _key;

    WebServiceType(Class<? extends AbstractWebServicePolicy<?>> webServicePolicyType, Feature feature, MenuId menuId,
                   String key)
    {
        _webServicePolicyType = webServicePolicyType;
        _feature = feature;
        _menuId = menuId;
        _key = key;
    }

    public Class<? extends AbstractWebServicePolicy<?>> getWebServicePolicyType()
    {
        return _webServicePolicyType;
    }

    /**
     * @return the licence feature the web service needs
     */
    public Feature getFeature()
    {
        return _feature;
    }

    /**
     * @return the menu whose access allows managing the policies of this type
     */
    public Menu getAccessMenu()
    {
        // Only the MenuId is stored; the Menu object is fetched from MenuManager on every call.
        return MenuManager.getInstance().getMenu(_menuId);
    }

    public String getDisplayName()
    {
        return ResourceBundleWrapper.LOGGING.getString(_key);
    }

    public String getPolicyDisplayName()
    {
        // For STS the key becomes "WEB_SERVICE_TYPE_STS_POLICY".
        return ResourceBundleWrapper.LOGGING.getString(_key + "_POLICY");
    }

    public String getPolicyDisplayNamePlural()
    {
        // For OAUTH the key becomes "WEB_SERVICE_TYPE_OAUTH_POLICIES".
        return ResourceBundleWrapper.LOGGING.getString(_key + "_POLICIES");
    }

    /**
     * @return the display type of the projects of this type
     */
    public String getProjectDisplayName()
    {
        // For STS_XML the key becomes "WEB_SERVICE_TYPE_STS_XML_PROJECT".
        return ResourceBundleWrapper.LOGGING.getString(_key + "_PROJECT");
    }
}
