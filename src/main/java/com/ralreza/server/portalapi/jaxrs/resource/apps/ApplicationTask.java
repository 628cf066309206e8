/*
 * Gives the portal's application and subscription statements a shared base. It provides table
 * names qualified for the database policy, the column lists, flag conversion and the mapping of a
 * row to an Application. Each subclass supplies getSql and bindParameters. Reading subclasses map
 * rows through readApplication, which expects the columns of APP_SELECT, and writing subclasses
 * report the rows changed through getCount.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseTask;
import com.ralreza.server.database.StatementRunner;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Common part of the statements on the portal's application tables. Applications are rows of
 * the clients table (keyed by the generated appId), subscriptions rows of the subscriptions table
 * (keyed by the generated id, with the appId of their application). Flags are stored as 0 or 1.
 */
abstract class ApplicationTask extends DatabaseTask
{
    /** The columns of an application row, in the order of the insert. */
    static final String APP_COLUMNS = "orgId, name, description, enabled, imageUrl, oauthRedirectUri, clientId, "
        + "clientSecret, promoteTo, isPublic, state, appType, createdAt, updatedAt, certificate";

    /** The columns read back for an application; the secret is never read. */
    static final String APP_SELECT = "appId, orgId, name, description, enabled, imageUrl, oauthRedirectUri, clientId, "
        + "promoteTo, isPublic, state, appType, createdAt, updatedAt, certificate";

    ApplicationTask(DatabasePolicy policy)
    {
        super(policy);
    }

    /**
     * The name is resolved on each call from the task's policy, so every statement names the table
     * as that policy qualifies it.
     */
    final String clients()
    {
        return StatementRunner.qualifyName(getPolicy(), ApplicationDao.CLIENTS_TABLE);
    }

    final String subscriptions()
    {
        return StatementRunner.qualifyName(getPolicy(), ApplicationDao.SUBSCRIPTIONS_TABLE);
    }

    /** The total of the statement's update counts: the number of rows changed. */
    public final int getCount()
    {
        // Adds up the update count of each executed statement. For a single DELETE or UPDATE this
        // is the number of rows affected, so 0 means no row matched the given id.
        int count = 0;
        for (Integer n : getUpdateCounts())
        {
            count += n;
        }
        return count;
    }

    /**
     * Writes true as 1 and false as 0. readApplication reads any non-zero value back as true.
     */
    static int flag(boolean value)
    {
        return value ? 1 : 0;
    }

    /**
     * The application of the current row (read with {@link #APP_SELECT}). Its listed credentials
     * carry the client id only.
     */
    static Application readApplication(ResultSet rs) throws SQLException
    {
        final Application app = new Application();
        // org first, so that setId builds the application URL
        app.setOrgId(rs.getString("orgId"));
        // appId is an integer column turned into the string id the resource exposes; for example,
        // 42 becomes "42".
        app.setId(Integer.toString(rs.getInt("appId")));
        app.setName(rs.getString("name"));
        app.setDescription(rs.getString("description"));
        app.setEnabled(rs.getInt("enabled") != 0);
        app.setImageUrl(rs.getString("imageUrl"));
        app.setOAuthRedirectUri(rs.getString("oauthRedirectUri"));
        app.setPromoteTo(rs.getString("promoteTo"));
        app.setPublic(rs.getInt("isPublic") != 0);
        app.setState(rs.getString("state"));
        app.setType(rs.getString("appType"));
        app.setCreatedAt(rs.getString("createdAt"));
        app.setUpdatedAt(rs.getString("updatedAt"));
        app.setCertificate(rs.getString("certificate"));
        // Only one credentials entry is built, with the fixed id 0 and the default description.
        // clientSecret is not in APP_SELECT, so the secret stays null here.
        final Credentials credentials = new Credentials();
        credentials.setId("0");
        credentials.setClientId(rs.getString("clientId"));
        credentials.setDescription(Credentials.DEFAULT_DESCRIPTION);
        app.setAppCredentials(new Credentials[] { credentials });
        return app;
    }
}
