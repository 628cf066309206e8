/*
 * A database object for one WS-Addressing exchange: the request's message id, the reply and fault
 * addresses, the listener keys a reply or fault is expected on, and creation and expiry times.
 * WsaRecordStore writes it as a row of the WsaRecord table and rebuilds it when a reply arrives.
 * Its session and policy setters store into BaseDatabaseTask's processor and reference name.
 */
package com.ralreza.server.process.wsa;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.server.database.DatabaseSession;

/**
 * One WS-Addressing exchange kept in a database: the message id of a request and the addresses its
 * asynchronous reply or fault must go to. Written by {@link WsaRecordStore} and looked up again when
 * the reply arrives.
 */
public class WsaRecord extends BaseDatabaseTask
{
    private String key;
    private String replyTo;
    private String faultTo;
    private String replyKey;
    private String faultKey;
    /**
     * Milliseconds since the epoch; WsaRecordStore reads it back as 0 when the stored column is
     * NULL.
     */
    private long createdTime;
    /**
     * Zero means no expiry: WsaRecordStore writes it as NULL, never deletes it as expired, and
     * reads NULL back as 0.
     */
    private long expiryTime;

    /**
     * @param session
     *            the session that writes the record.
     */
    public void setDatabaseSession(DatabaseSession session)
    {
        // The session becomes the base class's processor; through its insert, WsaRecordStore
        // writes the record.
        setProcessor(session);
    }

    /**
     * @param policyName
     *            the name of the database policy the record is written to.
     */
    public void setDatabasePolicy(String policyName)
    {
        // Only the name is stored, as the reference name; the save error message reports this name
        // when no policy is found.
        setReferenceName(policyName);
    }

    /**
     * @return the message id of the request.
     */
    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }

    public String getFaultTo()
    {
        return faultTo;
    }

    public void setFaultTo(String faultTo)
    {
        this.faultTo = faultTo;
    }

    /**
     * @return the listener key the reply is expected on, or null.
     */
    public String getReplyKey()
    {
        return replyKey;
    }

    public void setReplyKey(String replyKey)
    {
        this.replyKey = replyKey;
    }

    /**
     * @return the listener key the fault is expected on, or null.
     */
    public String getFaultKey()
    {
        return faultKey;
    }

    public void setFaultKey(String faultKey)
    {
        this.faultKey = faultKey;
    }

    /**
     * @return when the record was made, in milliseconds since the epoch.
     */
    public long getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }

    /**
     * @return when the record expires, in milliseconds since the epoch; 0 if it never does.
     */
    public long getExpiryTime()
    {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime)
    {
        this.expiryTime = expiryTime;
    }

    @Override
    public long getMemorySize()
    {
        // Adds the lengths of the five strings to DEFAULT_SIZE; the two long times are not counted
        // separately.
        return lengthOf(key) + lengthOf(replyTo) + lengthOf(faultTo) + lengthOf(replyKey)
                + lengthOf(faultKey) + DEFAULT_SIZE;
    }

    @Override
    public String getSuccessMessageKey()
    {
        return "TASK_WSA_RECORD_SAVED";
    }

    @Override
    public Object[] getLogArguments()
    {
        // The message id is the only log argument, for use with TASK_WSA_RECORD_SAVED.
        return new Object[] { key };
    }
}
