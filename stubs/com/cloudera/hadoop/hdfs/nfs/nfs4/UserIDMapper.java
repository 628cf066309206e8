// Stand-in for the NFSv4 RPC server stack (not served): the called types only; the NFSv4 protocol is not rebuilt.
package com.cloudera.hadoop.hdfs.nfs.nfs4;

/**
 * Maps user and group names to numeric ids and back; each lookup returns the given fallback when
 * it finds nothing.
 */
public abstract class UserIDMapper {

    public abstract int getGIDForGroup(String group, int otherwise) throws Exception;

    public abstract String getGroupForGID(int gid, String otherwise) throws Exception;

    public abstract int getUIDForUser(String user, int otherwise) throws Exception;

    public abstract String getUserForUID(int uid, String otherwise) throws Exception;
}
