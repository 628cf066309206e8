package com.ralreza.server.security.access;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;

import java.util.List;
import java.util.TimerTask;

/**
 * Timer task that times out the sessions kept for a database policy.
 */
public class SessionTimeoutTask
        extends TimerTask {

    /** The name of the database policy */
    private final String databaseName;

    /**
     * Constructs a timer task for the specified database policy
     *
     * @param databaseName the database policy name
     */
    public SessionTimeoutTask(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Uses the longest session timeout of the project nodes with session
     * cookies, or cancels the expiry when the database policy is missing or
     * disabled.
     */
    @Override
    public void run() {
        DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy(databaseName);
        int maxTimeout = 1;
        List<FSProjectNode> projectNodes = NamespaceManager.getInstance().getAllProjectNodes();

        for (FSProjectNode projectNode : projectNodes) {
            if (projectNode.isSessionCookies()) {
                maxTimeout = Math.max(maxTimeout, projectNode.getSessionTimeout());
            }
        }

        if ((policy != null) && policy.isEnabled()) {
            ArchiveAccess.expireSessions(policy, maxTimeout);
        } else {
            SessionManager.cancelExpiry(databaseName);
        }
    }
}
