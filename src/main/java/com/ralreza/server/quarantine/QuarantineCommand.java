/*
 * Carries everything one quarantine record needs; setters fill it and GeneratedKeyInserter reads
 * it when it builds the row. String fields start empty and provider lists start as empty immutable
 * lists, so the inserter never sees a null list. getMemorySize estimates the command's size from
 * its byte arrays and strings.
 */
package com.ralreza.server.quarantine;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.util.BinaryDataUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message to be kept in the quarantine database: the request and the response, the project
 * (node) and user it came from, the client host, the status code, and the intrusion detection
 * rules that triggered it. The reference name names the database policy; the processor (a
 * {@link GeneratedKeyInserter}) writes it.
 */
public class QuarantineCommand extends BaseDatabaseTask
{
    /**
     * The request and response bodies are stored and returned as the same arrays, not copies, and
     * either may be null.
     */
    private byte[] requestBytes;
    private byte[] responseBytes;
    private String nodeName = "";
    private String username = "";
    private String clientHost = "";
    private int statusCode;
    private List<IdpEntry> identityProviders = Collections.emptyList();
    private List<IdpEntry> secondaryProviders = Collections.emptyList();

    public byte[] getRequestBytes()
    {
        return requestBytes;
    }

    public void setRequestBytes(byte[] requestBytes)
    {
        this.requestBytes = requestBytes;
    }

    public byte[] getResponseBytes()
    {
        return responseBytes;
    }

    public void setResponseBytes(byte[] responseBytes)
    {
        this.responseBytes = responseBytes;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getClientHost()
    {
        return clientHost;
    }

    public void setClientHost(String clientHost)
    {
        this.clientHost = clientHost;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public List<IdpEntry> getIdentityProviders()
    {
        return identityProviders;
    }

    public void setIdentityProviders(List<IdpEntry> identityProviders)
    {
        // Null becomes an empty list and any other list is copied, so later changes to the
        // caller's list do not reach the command.
        this.identityProviders = identityProviders == null ? Collections.emptyList() : new ArrayList<>(identityProviders);
    }

    public List<IdpEntry> getSecondaryProviders()
    {
        return secondaryProviders;
    }

    public void setSecondaryProviders(List<IdpEntry> secondaryProviders)
    {
        // Follows the same null and copy rule as setIdentityProviders.
        this.secondaryProviders = secondaryProviders == null ? Collections.emptyList() : new ArrayList<>(secondaryProviders);
    }

    /**
     * @return the size of the command in kilobytes, for the memory of the database thread pool.
     */
    @Override
    public long getMemorySize()
    {
        // Null bodies count as 0 bytes. A 2048-byte request and a 1024-byte response add 3072
        // bytes; the three string lengths and DEFAULT_SIZE are added to that, and the total is
        // then converted to kilobytes.
        long bytes = (requestBytes == null ? 0 : requestBytes.length) + (responseBytes == null ? 0 : responseBytes.length)
                + lengthOf(nodeName) + lengthOf(username) + lengthOf(clientHost) + DEFAULT_SIZE;
        return BinaryDataUnit.BYTES.toKilobytes(bytes);
    }

    @Override
    public String getSuccessMessageKey()
    {
        return "QUARANTINE_SAVED";
    }
}
