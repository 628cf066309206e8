/*
 * Holds one application record that is serialized through its JAXB and Swagger annotated getters,
 * plus static helpers that read and change stored applications through ApplicationDao. Each helper
 * resolves the policy name with getDatabasePolicyName and does nothing unless ResourceUtils
 * reports that database enabled. Database failures are logged as warnings rather than thrown, so
 * callers see null, false or an empty list instead. setId and setOrgId share one rule: once both
 * values are non-null, the url is rebuilt from them, whichever is set last. Creation fills in
 * generated credentials, timestamps and defaults before the insert, and the DAO then calls setId
 * with the generated key.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.portalapi.PortalApiManager;
import com.ralreza.server.portalapi.jaxrs.resource.ResourceUtils;
import com.ralreza.server.portalapi.jaxrs.resource.api.Api;
import com.ralreza.server.portalapi.jaxrs.resource.product.ApiRef;
import com.ralreza.server.portalapi.jaxrs.resource.product.Product;
import com.ralreza.server.process.task.OAuthServer;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@ManagedOperation
@XmlRootElement(name="application")
public final class Application implements Comparable<Application>
{
    /**
     * Shared by every static helper below to log database and id-parsing failures as warnings.
     */
    private static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();

    private String _id;
   
    private String _name;

    private String _url;

    /**
     * After createOrganizationApplication this holds one entry with id "0", the generated client
     * id and the default description, but no secret.
     */
    private Credentials[] _appCredentials;

    private String _appImageUrl;

    /**
     * After createOrganizationApplication this holds the same client id as the appCredentials
     * entry together with the generated client secret.
     */
    private Credentials _credentials;

    private String _description;

    private boolean _enabled;
    private String _imageUrl;
   
    private String _oAuthRedirectUri;
    private String _orgId;
    private String _promoteTo;
    private boolean _public;
    private String _state;
   
    private String _type;
    private String _createdAt;
    private String _updatedAt;
    private String _certificate;

    @ApiModelProperty
    @XmlElement
    public String getId()
    {
        return _id;
    }
   
    /**
     * Setting id to null leaves the previous url unchanged, because the url is only rebuilt when
     * both values are present.
     */
    public void setId(String id)
    {
        _id = id;

        if (_orgId != null && _id != null)
        {
            // With orgId "7" and id "12", the url is built from the segments orgs, 7, apps, 12.
            setUrl(ResourceUtils.buildPath("orgs", _orgId, "apps", _id));
        }
    }

    @ApiModelProperty
    @XmlElement
    public String getName()
    {
        return _name;
    }
   
    public void setName(String name)
    {
        _name = name;
    }

    @ApiModelProperty
    @XmlElement
    public String getUrl()
    {
        return _url;
    }
   
    public void setUrl(String url)
    {
        _url = url;
    }

    @ApiModelProperty
    @XmlElement
    public Credentials[] getAppCredentials()
    {
        return _appCredentials;
    }
   
    public void setAppCredentials(Credentials[] appCredentials)
    {
        _appCredentials = appCredentials;
    }

    @ApiModelProperty
    @XmlElement(name="appImageURL")
    public String getAppImageUrl()
    {
        return _appImageUrl;
    }
   
    public void setAppImageUrl(String appImageUrl)
    {
        _appImageUrl = appImageUrl;
    }

    @ApiModelProperty
    @XmlElement
    public Credentials getCredentials()
    {
        return _credentials;
    }
   
    public void setCredentials(Credentials credentials)
    {
        _credentials = credentials;
    }

    @ApiModelProperty
    @XmlElement
    public String getDescription()
    {
        return _description;
    }
   
    public void setDescription(String description)
    {
        _description = description;
    }

    @ApiModelProperty
    @XmlElement
    public boolean isEnabled()
    {
        return _enabled;
    }
   
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    @ApiModelProperty
    @XmlElement(name="imageURL")
    public String getImageUrl()
    {
        return _imageUrl;
    }
   
    public void setImageUrl(String imageUrl)
    {
        _imageUrl = imageUrl;
    }

    @ApiModelProperty
    @XmlElement(name="oauthRedirectURI")
    public String getOAuthRedirectUri()
    {
        return _oAuthRedirectUri;
    }
   
    public void setOAuthRedirectUri(String oAuthRedirectUri)
    {
        _oAuthRedirectUri = oAuthRedirectUri;
    }

     @ApiModelProperty
    @XmlElement(name="orgID")
    public String getOrgId()
    {
        return _orgId;
    }
   
    /**
     * Mirrors setId, so the url comes out the same whether orgId or id is set first.
     */
    public void setOrgId(String orgId)
    {
        _orgId = orgId;

        if (_orgId != null && _id != null)
        {
            setUrl(ResourceUtils.buildPath("orgs", _orgId, "apps", _id));
        }
    }
   
    @ApiModelProperty
    @XmlElement
    public String getPromoteTo()
    {
        return _promoteTo;
    }
   
    public void setPromoteTo(String promoteTo)
    {
        _promoteTo = promoteTo;
    }

    /**
     * Stores the lowercased constant name, so Type.PRODUCTION becomes "production"; a null
     * argument throws NullPointerException.
     */
    public void setPromoteTo(Type promoteTo)
    {
        _promoteTo = promoteTo.toString().toLowerCase();
    }
   
    @ApiModelProperty
    @XmlElement
    public boolean isPublic()
    {
        return _public;
    }
   
    public void setPublic(boolean isPublic)
    {
        _public = isPublic;
    }
   
    @ApiModelProperty
    @XmlElement
    public String getState()
    {
        return _state;
    }
   
    public void setState(String state)
    {
        _state = state;
    }

    /**
     * State.SUSPENDED is stored as "suspended"; the String overload stores its value unchanged.
     */
    public void setState(State state)
    {
        _state = state.toString().toLowerCase();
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

    public void setType(Type type)
    {
        _type = type.toString().toLowerCase();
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
    public String getUpdatedAt()
    {
        return _updatedAt;
    }
   
    public void setUpdatedAt(String updatedAt)
    {
        _updatedAt = updatedAt;
    }

    @ApiModelProperty
    @XmlElement
    public String getCertificate()
    {
        return _certificate;
    }
   
    public void setCertificate(String certificate)
    {
        _certificate = certificate;
    }

    /**
     * Type supplies the values for both promoteTo and type.
     */
    public enum Type { PRODUCTION, DEVELOPMENT };
    public enum State { ACTIVE, SUSPENDED };
   
    /**
     * Returns an empty list, not null, when the database is disabled or the query fails, because
     * the initial list is then never replaced.
     */
    public static List<Application> getAllApplications()
    {
        String dbPolicyName = getDatabasePolicyName();
        List<Application> apps = new ArrayList<Application>();
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                // No org id is passed here (null), unlike getOrganizationApplications.
                apps = ApplicationDao.listApplications(dbPolicy, null);
            }
            catch (DatabaseException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APPS_GET_FAILED", e.getMessage(), e);
            }
        }

       
        // Sorting goes through compareTo, so every listed application needs a non-null name.
        Collections.sort(apps);
        return apps;
    }
   
    /**
     * Returns null, not an empty array, when the database is disabled or the query fails, so
     * callers must check for null.
     */
    public static Application[] getOrganizationApplications(String orgId)
    {
        String dbPolicyName = getDatabasePolicyName();
        Application[] apps = null;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                List<Application> list = ApplicationDao.listApplications(dbPolicy, orgId);
                Collections.sort(list);
                apps = list.toArray(new Application[list.size()]);
            }
            catch (DatabaseException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APPS_GET_FAILED", e.getMessage(), e);
            }
        }
        return apps;
    }


    public static Application getOrganizationApplication(String orgId, String appId)
    {
        String dbPolicyName = getDatabasePolicyName();
        Application app = null;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                // A non-numeric or null appId such as "abc" makes Integer.valueOf throw
                // NumberFormatException, which is logged, and null is returned.
                app = ApplicationDao.getApplication(dbPolicy, orgId, Integer.valueOf(appId));
            }
            catch (DatabaseException | NumberFormatException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_GET_FAILED", e.getMessage(), e);
            }
        }
        return app;
    }


    /**
     * scopes is an output parameter: the caller passes a mutable set and scopes are added to it
     * without clearing it first.
     */
    public static Application getApplicationByCredential(boolean isClientId, String clientId, String clientSecret, Set<String> scopes)
    {
        String dbPolicyName = getDatabasePolicyName();
        Application app = null;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            // The DAO fills this set with the ids of the products tied to the matched application.
            Set<String> productIds = new HashSet<>();
            try
            {
                app = ApplicationDao.findApplicationByCredential(dbPolicy, isClientId, clientId, clientSecret, productIds);
            }
            catch (DatabaseException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_GET_FAILED", e.getMessage(), e);
            }
           
            // gather the scopes of every enabled API in the products found for the application
            for (String prodId : productIds)
            {
                Product product = Product.getProduct(prodId);
                if (product != null)
                {
                    ApiRef[] apis = product.getDocument().getApis();
                    for (ApiRef ref : apis)
                    {
                        Api api = Api.getApiByRef(ref.getName());
                        if (api != null && api.isEnabled())
                        {
                            // Only APIs that resolve by name and are enabled contribute scopes;
                            // unknown or disabled ones are skipped.
                            scopes.addAll(api.getScopes());
                        }
                    }
                }
            }
        }
        return app;
    }


    /**
     * Mutates the caller's app in place and returns true only once the insert succeeds. When the
     * database is disabled, app is left untouched and false is returned. If the insert fails, the
     * changes made here stay on app.
     */
    public static boolean createOrganizationApplication(String orgId, Application app)
    {
        String dbPolicyName = getDatabasePolicyName();
        boolean success = false;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            Credentials creds = new Credentials();
            Credentials appCredentials = new Credentials();

            String clientId = OAuthServer.generateToken();
            // Creation and update times are the same millisecond count stored as a decimal string.
            String now = Long.toString(System.currentTimeMillis());

            // This copy has to come before appImageUrl is cleared below, or the image URL would be
            // lost.
            app.setImageUrl(app.getAppImageUrl());
           
            appCredentials.setId("0");
            appCredentials.setClientId(clientId);
            appCredentials.setDescription(Credentials.DEFAULT_DESCRIPTION);
            app.setAppCredentials(new Credentials[] {appCredentials});
            app.setAppImageUrl(null);
           
            // Both credential objects share one generated client id, but only this one carries the
            // secret.
            creds.setClientId(clientId);
            creds.setClientSecret(OAuthServer.generateToken());
            app.setCredentials(creds);
           
            // Setting orgId before the insert means the DAO's later setId call also builds the
            // url.
            app.setOrgId(orgId);
            app.setEnabled(true);
            app.setCreatedAt(now);
            app.setUpdatedAt(now);
            // Runs last, so it overwrites any promoteTo, state, type or certificate the caller had
            // set.
            app.setDefaults();
           
            try
            {
                ApplicationDao.insertApplication(dbPolicy, app);
                success = true;
            }
            catch (DatabaseException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_STORE_FAILED", e.getMessage(), e);
            }
        }
        return success;
    }

    /**
     * Subscriptions are deleted before the application row. The method reports true once both
     * calls return without error, even if no row matched, because the DAO's boolean results are
     * ignored.
     */
    public static boolean deleteApplication(String appId)
    {
        String dbPolicyName = getDatabasePolicyName();
        boolean success = false;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                int id = Integer.valueOf(appId);
                ApplicationDao.deleteSubscriptionsForApplication(dbPolicy, id);
                ApplicationDao.deleteApplication(dbPolicy, id);                
                success = true;
            }
            catch (DatabaseException | NumberFormatException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_DELETE_FAILED", e.getMessage(), e);
            }
        }
        return success;
    }

    /**
     * Failures, including a non-numeric appId, are only logged, so the caller gets no signal; the
     * DAO's result is ignored.
     */
    public static void enableApplication(String appId)
    {
        String dbPolicyName = getDatabasePolicyName();
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                ApplicationDao.enableApplication(dbPolicy, Integer.valueOf(appId));
            }
            catch (DatabaseException | NumberFormatException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_ENABLE_FAILED", e.getMessage(), e);
            }
        }
    }

    /**
     * Behaves like enableApplication: errors are logged and the DAO's result is discarded.
     */
    public static void disableApplication(String appId)
    {
        String dbPolicyName = getDatabasePolicyName();
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                ApplicationDao.disableApplication(dbPolicy, Integer.valueOf(appId));
            }
            catch (DatabaseException | NumberFormatException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_DISABLE_FAILED", e.getMessage(), e);
            }
        }
    }
   
    /**
     * Afterwards promoteTo and type are both "production", state is "active" and certificate is an
     * empty string.
     */
    public void setDefaults()
    {
        setPromoteTo(Type.PRODUCTION);
        setState(State.ACTIVE);
        setType(Type.PRODUCTION);;
        setCertificate("");
    }

    public static String getDatabasePolicyName()
    {
        // Read from the portal configuration on every call, so a configuration change applies to
        // the next helper call.
        return PortalApiManager.getInstance().getConfiguration().getDatabasePolicyName();
    }
   
    /**
     * Uses case-sensitive String ordering, so "Zeta" sorts before "alpha" because uppercase
     * letters have lower code points; a null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Application other)
    {
        return getName().compareTo(other.getName());
    }
}
