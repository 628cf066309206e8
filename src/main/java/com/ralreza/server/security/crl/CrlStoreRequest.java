/*
 * Hands one CRL cache entry to CrlDatabase.storeCrl as a WorkerTask, so the write runs on whatever
 * thread runs the task. setDatabaseName, setDatabase and setEntry must all be called before
 * execute or getMemorySize. The logging context and policy log configuration are captured at
 * construction, on the creating thread, and returned by the getters.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.util.WorkerTask;

import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * Writes a CRL cache entry to the CRL database on the database thread pool.
 */
public final class CrlStoreRequest implements WorkerTask {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private final String context = DocIdentificationManager.getContext();

    private final PolicyLogConfig policyConfig = TypedLogger.getPolicyConfig();

    private String databaseName;

    private CrlDatabase database;

    private CrlCacheEntry entry;

    public void setDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
    }

    public void setDatabase(final CrlDatabase database) {
        this.database = database;
    }

    public void setEntry(final CrlCacheEntry entry) {
        this.entry = entry;
    }

    /**
     * Stores the entry in the database named by the request; a failure is logged.
     */
    public void execute() {
        final DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy(databaseName);
        // An unknown database name ends the request without writing or logging anything.
        if (policy == null) {
            return;
        }
        try {
            database.storeCrl(entry, policy);
        } catch (Exception e) {
            // No exception leaves execute; every failure of the store is only logged.
            LOG.error("CRL_DATABASE_STORE", e);
        }
    }

    public String getContext() {
        return context;
    }

    public PolicyLogConfig getPolicyConfig() {
        return policyConfig;
    }

    /**
     * @return the encoded size of the entry's CRLs, in kilobytes, at least 1
     */
    public long getMemorySize() {
        long bytes = 0;
        for (final CRL crl : entry.getCrls()) {
            try {
                bytes += ((X509CRL) crl).getEncoded().length;
            } catch (CRLException e) {
                // an unencodable CRL is not written either
            }
        }
        // Integer division rounds down and the floor is 1: 3000 bytes give 2 and 500 bytes give 1.
        return Math.max(1, bytes / 1024);
    }
}
