/*
 * A TimerTask that, on each run, looks up its database policy by name and removes expired entries
 * through TokenDao and then TokenIndexDao. Both deletes use one shared cut-off time.
 */
package com.ralreza.server.security.oauth;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.Date;
import java.util.TimerTask;

/**
 * Deletes the expired OAuth tokens and token links from the database of a database policy.
 */
final class ExpiryTask extends TimerTask {

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    private final String databasePolicyName;

    ExpiryTask(final String databasePolicyName) {
        this.databasePolicyName = databasePolicyName;
    }

    @Override
    public void run() {
        // The policy is looked up by name on every run instead of being held. A policy that is
        // later removed or disabled therefore makes the run do nothing.
        final DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName);
        if (policy == null || !policy.isEnabled()) {
            return;
        }
        // One instant is used for both deletes, so both sets are cut at the same moment.
        final Date now = new Date();
        try {
            TokenDao.deleteExpired(policy, now);
            TokenIndexDao.deleteExpired(policy, now);
        } catch (DatabaseException e) {
            LOGGER.warning("OAUTH_TOKEN_DATA_FAILED_TO_DELETE_OAUTH_TOKEN", e);
        }
    }
}
