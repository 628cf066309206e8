/*
 * Holds the gateway's three reporting settings as a managed object. Its getters and setters store
 * values without checking them. getDisplayParameterMap adds the settings to the inherited display
 * map under localized keys. The two flags show as yes/no texts, and a missing database policy
 * shows as an empty text.
 */
package com.ralreza.server.reporting;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * The reporting settings of the gateway: whether requests are recorded for reports, whether their
 * documents are kept, and the database the records go to.
 */
@ObjectType( displayKey = "REPORTINGCONFIG_TYPE" )
public final class ReportingConfig extends AbstractManagedObject
{
    /**
     * False until set, so a new config records nothing.
     */
    private boolean reportingEnabled;
    private boolean saveRequestResponse;
    /**
     * The name of a DatabasePolicy, held as a string rather than the policy object. It stays null
     * until set.
     */
    private String databasePolicy;

    public boolean isReportingEnabled()
    {
        return reportingEnabled;
    }

    public void setReportingEnabled( boolean reportingEnabled )
    {
        this.reportingEnabled = reportingEnabled;
    }

    /**
     * @return true when the request and response documents are kept with the records
     */
    public boolean isSaveRequestResponse()
    {
        return saveRequestResponse;
    }

    public void setSaveRequestResponse( boolean saveRequestResponse )
    {
        this.saveRequestResponse = saveRequestResponse;
    }

    /**
     * The DependsOn annotation links this property to DatabasePolicy through that type's
     * isReportingEnabled method.
     */
    @DependsOn( type = DatabasePolicy.class, methodName = "isReportingEnabled" )
    public String getDatabasePolicy()
    {
        return databasePolicy;
    }

    public void setDatabasePolicy( String databasePolicy )
    {
        this.databasePolicy = databasePolicy;
    }

    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        // Adds to the map built by the superclass, so the inherited entries come first and these
        // three join them.
        Map<String, String> map = super.getDisplayParameterMap();
        map.put( ResourceBundleWrapper.LOGGING.getString( "REPORTINGCONFIG_KEY_ENABLED" ), LogUtils.yesNo( reportingEnabled ) );
        map.put( ResourceBundleWrapper.LOGGING.getString( "REPORTINGCONFIG_KEY_SAVE_REQUEST_RESPONSE" ), LogUtils.yesNo( saveRequestResponse ) );
        // A null policy name becomes an empty text, so this entry never holds null.
        map.put( ResourceBundleWrapper.LOGGING.getString( "REPORTINGCONFIG_KEY_DATABASE" ), databasePolicy == null ? "" : databasePolicy );
        return map;
    }
}
