/*
 * Maps NFS user and group names to numeric IDs without resolving anything: each of the four
 * lookups logs the queried name or ID at finer level, then hands back the caller's fallback
 * unchanged. The static system logger is the only shared state, so calls need no order.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.UserIDMapper;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * {@link UserIDMapper} that logs each lookup and returns the given default value.
 */
public final class LoggingUserIdMapper extends UserIDMapper {

    /** The static logger for this class. */
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    @Override
    public int getGIDForGroup(String group, int otherwise) throws Exception {
        // The logged result is the fallback itself, e.g. getGIDForGroup("staff", 100) logs "=
        // 100".
        LOG.finer("NFS_LOG_MESSAGE", "getGIDForGroup(" + group + ") = " + otherwise);

        return otherwise;
    }

    @Override
    public String getGroupForGID(int gid, String otherwise) throws Exception {
        LOG.finer("NFS_LOG_MESSAGE", "getGroupForGID(" + gid + ") = " + otherwise);

        // A null fallback is returned as null.
        return otherwise;
    }

    @Override
    public int getUIDForUser(String user, int otherwise) throws Exception {
        LOG.finer("NFS_LOG_MESSAGE", "getUIDForUser(" + user + ") = " + otherwise);

        return otherwise;
    }

    @Override
    public String getUserForUID(int uid, String otherwise) throws Exception {
        LOG.finer("NFS_LOG_MESSAGE", "getUserForUID(" + uid + ") = " + otherwise);

        // The uid is never checked, so any value, negative included, yields the fallback.
        return otherwise;
    }
}
