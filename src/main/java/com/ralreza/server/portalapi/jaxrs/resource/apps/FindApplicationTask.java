/*
 * Looks up an enabled application by client id, and for confidential clients by the secret as
 * well, by joining the clients table to its subscriptions. consumeRows maps the application from
 * the first joined row and adds each row's product id to the caller's set. getResult and the set
 * are filled only after the statement has run.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Finds the enabled application of an OAuth client, with the ids of the products it subscribes
 * to. A confidential client must also present its secret; a public client is found by its
 * client id alone.
 */
public final class FindApplicationTask extends ApplicationTask
{
    private final boolean confidential;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> productIds;
    private Application result;

    /**
     * @param productIds filled with the ids of the products the application subscribes to
     */
    public FindApplicationTask(DatabasePolicy policy, boolean confidential, String clientId, String clientSecret,
        Set<String> productIds)
    {
        super(policy);
        this.confidential = confidential;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.productIds = productIds;
    }

    @Override
    public String getSql()
    {
        final StringBuilder sql = new StringBuilder("SELECT ");
        // Each name in APP_SELECT is split on commas and following blanks and prefixed with c.
        // This keeps the client columns unambiguous in the join, since the subscriptions table
        // also has appId, createdAt and updatedAt.
        for (String column : APP_SELECT.split(",\\s*"))
        {
            sql.append("c.").append(column).append(", ");
        }
        // The left outer join keeps an application that has no subscriptions; such an application
        // yields one row whose productId is null.
        sql.append("s.productId FROM ").append(clients()).append(" c LEFT OUTER JOIN ").append(subscriptions())
            .append(" s ON s.appId = c.appId WHERE c.clientId = ? AND c.enabled = 1");
        // The secret placeholder is added only for confidential clients, matching the second bind
        // in bindParameters.
        if (confidential)
        {
            sql.append(" AND c.clientSecret = ?");
        }
        return sql.toString();
    }

    @Override
    public void bindParameters(PreparedStatement statement) throws SQLException
    {
        statement.setString(1, clientId);
        if (confidential)
        {
            statement.setString(2, clientSecret);
        }
    }

    @Override
    public int consumeRows(ResultSet rs) throws SQLException
    {
        int rows = 0;
        while (rs.next())
        {
            // An application with three subscriptions gives three rows carrying the same client
            // columns, so only the first row is mapped.
            if (result == null)
            {
                result = readApplication(rs);
            }
            final String productId = rs.getString("productId");
            // Null product ids from the outer join are skipped, and a null set means the caller
            // collects no product ids.
            if (productId != null && productIds != null)
            {
                productIds.add(productId);
            }
            rows++;
        }
        // The count is of joined rows, not of applications, so one application with three
        // subscriptions reports 3.
        return rows;
    }

    /** The application, or null when no enabled application has these credentials. */
    public Application getResult()
    {
        return result;
    }
}
