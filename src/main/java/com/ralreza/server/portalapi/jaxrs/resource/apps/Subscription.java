/*
 * Holds one subscription record, linking an application reference and a product reference with a
 * plan and an approval flag, serialized through annotated getters. Two static helpers store and
 * remove subscriptions through ApplicationDao under the same database policy as Application, doing
 * nothing when that database is disabled. Failures are logged as warnings and reported by
 * returning false.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.portalapi.jaxrs.resource.ResourceUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="subscription")
@ManagedOperation
public final class Subscription
{
    private static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();

    private String _id;
    private String _url;
    /**
     * Holds only the application's id and name, copied by createSubscription.
     */
    private AppRef _app;
    private boolean _approved;
    private String _plan;
    private ProductRef _product;
    private String _createdAt;
    private String _updatedAt;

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
    public AppRef getApp()
    {
        return _app;
    }
   
    public void setApp(AppRef app)
    {
        _app = app;
    }
   
    @ApiModelProperty
    @XmlElement
    public boolean isApproved()
    {
        return _approved;
    }
   
    public void setApproved(boolean isApproved)
    {
        _approved = isApproved;
    }
   
    @ApiModelProperty
    @XmlElement
    public String getPlan()
    {
        return _plan;
    }
   
    public void setPlan(String plan)
    {
        _plan = plan;
    }
   
    @ApiModelProperty
    @XmlElement
    public ProductRef getProduct()
    {
        return _product;
    }
   
    public void setProduct(ProductRef product)
    {
        _product = product;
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

    /**
     * Mutates the caller's subscription: the app reference, approval and timestamps are set here,
     * while the plan and product must already be set by the caller. On success the DAO assigns the
     * generated id, but url is not set.
     */
    public static boolean createSubscription(Application app, Subscription subscription)
    {
        String dbPolicyName = Application.getDatabasePolicyName();
        boolean success = false;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            String now = Long.toString(System.currentTimeMillis());
            AppRef appRef = new AppRef();
            appRef.setId(app.getId());
            appRef.setName(app.getName());
           
            subscription.setApp(appRef);
            // Every subscription created here is approved at once.
            subscription.setApproved(true);
            subscription.setCreatedAt(now);
            // Both times are the same millisecond count stored as a decimal string.
            subscription.setUpdatedAt(now);

            try
            {
                ApplicationDao.insertSubscription(dbPolicy, subscription);
                success = true;
            }
            catch (DatabaseException | NumberFormatException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_SUBSCRIBE_FAILED", e.getMessage(), e);
            }
        }
        return success;
    }

    /**
     * Parameters arrive as appId then subscriptionId, but the DAO takes them in the reverse order.
     * Non-numeric ids such as "x" are logged and give false. True is returned even if no row
     * matched, because the DAO's boolean result is ignored.
     */
    public static boolean deleteSubscription(String appId, String subscriptionId)
    {
        String dbPolicyName = Application.getDatabasePolicyName();
        boolean success = false;
        if (ResourceUtils.isDatabaseEnabled(dbPolicyName))
        {
            DatabasePolicy dbPolicy = ResourceUtils.getDatabasePolicy(dbPolicyName);
            try
            {
                ApplicationDao.deleteSubscription(dbPolicy, Integer.parseInt(subscriptionId), Integer.parseInt(appId));
                success = true;
            }
            catch (DatabaseException | NumberFormatException e)
            {
                SYSTEM_LOG.warning("PORTAL_API_ENG_APP_UNSUBSCRIBE_FAILED", e.getMessage(), e);
            }
        }
        return success;
    }
}
