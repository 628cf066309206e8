/*
 * Static-only data access for applications and subscriptions: each operation wraps its arguments
 * in a task object and runs it. Reads, updates and deletes go through executeStatement, which runs
 * the inherited execute and turns any exception into DatabaseException. Inserts go through
 * insertAndGetId, which runs runInsertStatement inside a DatabaseManager callback and writes the
 * generated key back onto the stored object as a string. Update and delete methods report whether
 * the task's row count is above zero.
 */
package com.ralreza.server.portalapi.jaxrs.resource.apps;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseQuery;
import com.ralreza.server.database.DatabaseTask;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public final class ApplicationDao extends StatementRunner
{
    private static final TypedLogger LOG2 = LoggingManager.getInstance().getSystemLogger();
    public static final String TEST_NAME = "test";
    /**
     * Passed where no specific id is given, in checkConnection and in
     * deleteSubscriptionsForApplication.
     */
    private static final int ANY_ID = -1;
    public static final String CLIENTS_TABLE = "clients";
    public static final String SUBSCRIPTIONS_TABLE = "subscriptions";
    private static final String APP_ID_COLUMN = "appId";
    /**
     * Generated-key column requested for subscription inserts; application inserts instead request
     * appId, adapted by normalizeName.
     */
    private static final String[] KEY_COLUMNS = new String[]{ "id" };

    private ApplicationDao()
    {
    }

    public static void insertApplication(DatabasePolicy dbPolicy, Application app) throws DatabaseException
    {
        InsertApplicationTask task = new InsertApplicationTask(dbPolicy, app);
        String id = insertAndGetId(dbPolicy, new String[]{normalizeName(dbPolicy.getDatabaseType(), APP_ID_COLUMN)}, task);
        // setId also rebuilds the application's url, because createOrganizationApplication has
        // already set the org id.
        app.setId(id);
    }

    public static String insertAndGetId(DatabasePolicy dbPolicy, String[] columns, DatabaseTask task) throws DatabaseException
    {
        String id;
        DatabaseManager manager = DatabaseManager.getInstance();
        try
        {
            id = manager.execute(dbPolicy, (connection) -> {
                return runInsertStatement(task, connection, columns);
            }, false, ProcessState.DEFAULT);
        }
        catch (Exception e)
        {
            // Every failure, including SQLException and runtime exceptions from the callback,
            // reaches callers as a DatabaseException with the same message.
            throw new DatabaseException(e.getMessage(), e);
        }

        return id;
    }

    public static Application getApplication(DatabasePolicy dbPolicy, String orgId, int id) throws DatabaseException
    {
        GetApplicationTask task = new GetApplicationTask(dbPolicy, orgId, id);
        executeStatement(task);
        return task.getResult();    }

    /**
     * Because all exceptions are wrapped, callers that catch only DatabaseException also catch
     * runtime failures thrown during execution.
     */
    public static void executeStatement(DatabaseQuery task) throws DatabaseException
    {
        try
        {
            execute(task);
        }
        catch (Exception e)
        {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public static Application findApplicationByCredential(DatabasePolicy dbPolicy, boolean isClientId, String clientId, String clientSecret, Set<String> productIds) throws DatabaseException
    {
        FindApplicationTask task = new FindApplicationTask(dbPolicy, isClientId, clientId, clientSecret, productIds);
        executeStatement(task);
        // The task also adds product ids to the caller's productIds set as it runs.
        return task.getResult();    }

    public static List<Application> listApplications(DatabasePolicy dbPolicy, String orgId) throws DatabaseException
    {
        ListApplicationsTask task = new ListApplicationsTask(dbPolicy, orgId);
        executeStatement(task);
        return task.getResults();
    }

    public static boolean deleteApplication(DatabasePolicy dbPolicy, int id) throws DatabaseException
    {
        DeleteApplicationTask task = new DeleteApplicationTask(dbPolicy, id);
        executeStatement(task);
        // Returns true only if at least one row was affected, for example false when the id does
        // not exist.
        return task.getCount() > 0;
    }

    public static boolean enableApplication(DatabasePolicy dbPolicy, int id) throws DatabaseException
    {
        EnableApplicationTask task = new EnableApplicationTask(dbPolicy, id);
        executeStatement(task);
        return task.getCount() > 0;
    }

    public static boolean disableApplication(DatabasePolicy dbPolicy, int id) throws DatabaseException
    {
        DisableApplicationTask task = new DisableApplicationTask(dbPolicy, id);
        executeStatement(task);
        return task.getCount() > 0;
    }

    /**
     * Success means the lookup for org "test" and id -1 ran without an exception, not that any row
     * was found.
     */
    public static boolean checkConnection(DatabasePolicy dbPolicy)
    {
        GetApplicationTask task = new GetApplicationTask(dbPolicy, ApplicationDao.TEST_NAME, ApplicationDao.ANY_ID);
        boolean success = false;
        try
        {
            execute(task);
            success = true;
        }
        catch (Exception e)
        {
            LOG2.warning("PORTAL_API_ENG_APP_GET_FAILED", e.getMessage(), e);
        }
        return success;
    }

    public static void insertSubscription(DatabasePolicy dbPolicy, Subscription subscription) throws DatabaseException
    {
        InsertSubscriptionTask task = new InsertSubscriptionTask(dbPolicy, subscription);
        String id = insertAndGetId(dbPolicy, KEY_COLUMNS, task);
        subscription.setId(id);
    }

    public static String runInsertStatement(DatabaseQuery task, Connection connection, String[] columnNames) throws SQLException
    {
        String id = null;
        // Passing column names asks the driver to return those generated keys after execution.
        try (PreparedStatement statement = connection.prepareStatement(task.getSql(), columnNames))
        {
            task.bindParameters(statement);
            statement.execute();
            try (ResultSet rs = statement.getGeneratedKeys())
            {
                // Expects one generated key row. The first column is read as an int, so key 42
                // becomes "42"; with no row, reading it throws SQLException.
                rs.next();
                id = Integer.toString(rs.getInt(1));
            }
        }
        return id;
    }

    /**
     * Passes ANY_ID as the subscription id, so the match is by application id alone.
     */
    public static boolean deleteSubscriptionsForApplication(DatabasePolicy dbPolicy, int applicationId) throws DatabaseException
    {
        return deleteSubscription(dbPolicy, ANY_ID, applicationId);
    }

    public static boolean deleteSubscription(DatabasePolicy dbPolicy, int subscriptionId, int applicationId) throws DatabaseException
    {
        DeleteSubscriptionTask task = new DeleteSubscriptionTask(dbPolicy, subscriptionId, applicationId );
        executeStatement(task);
        return task.getCount() > 0;
    }
}
