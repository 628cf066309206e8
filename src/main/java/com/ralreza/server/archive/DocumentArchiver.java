/*
 * Binds a fresh ArchiveDatabaseWriter to a database object as its processor and sets the object's
 * reference name from the policy. When the policy is enabled, it then either writes the object at
 * once or queues it on the database thread pool. When the policy is disabled, nothing is written
 * or queued. Errors reach the caller as ArchiveException.
 */
package com.ralreza.server.archive;

import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;

/**
 * Archives database objects, either directly or through the database thread pool.
 */
public final class DocumentArchiver
{
    private DocumentArchiver()
    {
        // utility class
    }

    public static final void archive(DatabaseObject dbo, DatabasePolicy policy, ProcessState state) throws ArchiveException
    {
        try
        {
            ArchiveDatabaseWriter writer = new ArchiveDatabaseWriter(policy.getDatabaseType());

            dbo.setProcessor(writer);
            dbo.setReferenceName(policy.getReferenceName());

            // A synchronous policy writes on the caller's thread, so write errors reach the
            // caller. Otherwise the object is submitted to the pool and this method returns
            // without waiting.
            if (policy.isEnabled())
            {
                if (policy.isSynchronous())
                {
                    writer.insert(dbo, state);
                }
                else
                {
                    DatabaseManager.getInstance().getThreadPool().submit(dbo);
                }
            }

        }
        catch (ArchiveException sde)
        {
            throw sde;
        }
        catch (Exception e)
        {
            // An ArchiveException is rethrown unchanged by the clause above. Any other exception
            // is wrapped so callers only handle one type.
            throw new ArchiveException(e);
        }
    }
}
