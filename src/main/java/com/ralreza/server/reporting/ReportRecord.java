/*
 * Holds the data of one reported request as a database task, filled through its setters before it
 * is handed on to be written. Most fields are plain values. The two byte arrays hold the request
 * and response documents, are stored by reference, and may be null. getMemorySize estimates how
 * much memory the task takes, so the estimate grows with those documents. getSuccessMessageKey
 * names the message used once the record is written.
 */
package com.ralreza.server.reporting;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.util.BinaryDataUnit;

/**
 * The report record of one request: where it came from and went to, how large it and its response
 * were, its status and processing time, and optionally both documents. Its reference name is
 * that of the reporting database, and its processor the reporting DAO that writes it.
 */
public final class ReportRecord extends BaseDatabaseTask
{
    private long requestTime;
    /**
     * Has no setter, so it keeps its default of 0.
     */
    private int sourcePort;
    private int requestLength;
    private int responseLength;
    private int responseStatus;
    private long responseProcTime;
    private int bufferSize;
    /**
     * The request document as the caller passed it. A null array counts as 0 bytes in
     * getMemorySize.
     */
    private byte[] requestBytes;
    /**
     * The response document as the caller passed it. A null array counts as 0 bytes in
     * getMemorySize.
     */
    private byte[] responseBytes;
    private String serverPolicy;
    private String sourceIp;
    private String sourceUser;
    private String wsdlProject;
    private String wsdlService;
    private String wsdlPort;
    private String wsdlOperation;
    private String requestTagName;
    private String responseTagName;
    private String nodeName;
    private String operationName;
    private String virtualServiceName;

    public long getRequestTime()
    {
        return requestTime;
    }

    public void setRequestTime( long requestTime )
    {
        this.requestTime = requestTime;
    }

    /**
     * @return the client port; the gateway does not record it, so it is 0
     */
    public int getSourcePort()
    {
        return sourcePort;
    }

    public int getRequestLength()
    {
        return requestLength;
    }

    public void setRequestLength( int requestLength )
    {
        this.requestLength = requestLength;
    }

    public int getResponseLength()
    {
        return responseLength;
    }

    public void setResponseLength( int responseLength )
    {
        this.responseLength = responseLength;
    }

    public int getResponseStatus()
    {
        return responseStatus;
    }

    public void setResponseStatus( int responseStatus )
    {
        this.responseStatus = responseStatus;
    }

    /**
     * @return the processing time of the request in milliseconds
     */
    public long getResponseProcTime()
    {
        return responseProcTime;
    }

    public void setResponseProcTime( long responseProcTime )
    {
        this.responseProcTime = responseProcTime;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize( int bufferSize )
    {
        this.bufferSize = bufferSize;
    }

    /**
     * Returns the stored array itself, so changes made through it reach the record.
     */
    public byte[] getRequestBytes()
    {
        return requestBytes;
    }

    /**
     * Keeps the caller's array, not a copy, so later changes to that array show in the record and
     * in its memory estimate.
     */
    public void setRequestBytes( byte[] requestBytes )
    {
        this.requestBytes = requestBytes;
    }

    public byte[] getResponseBytes()
    {
        return responseBytes;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setResponseBytes( byte[] responseBytes )
    {
        this.responseBytes = responseBytes;
    }

    public String getServerPolicy()
    {
        return serverPolicy;
    }

    public void setServerPolicy( String serverPolicy )
    {
        this.serverPolicy = serverPolicy;
    }

    public String getSourceIp()
    {
        return sourceIp;
    }

    public void setSourceIp( String sourceIp )
    {
        this.sourceIp = sourceIp;
    }

    public String getSourceUser()
    {
        return sourceUser;
    }

    public void setSourceUser( String sourceUser )
    {
        this.sourceUser = sourceUser;
    }

    public String getWsdlProject()
    {
        return wsdlProject;
    }

    public void setWsdlProject( String wsdlProject )
    {
        this.wsdlProject = wsdlProject;
    }

    public String getWsdlService()
    {
        return wsdlService;
    }

    public void setWsdlService( String wsdlService )
    {
        this.wsdlService = wsdlService;
    }

    public String getWsdlPort()
    {
        return wsdlPort;
    }

    public void setWsdlPort( String wsdlPort )
    {
        this.wsdlPort = wsdlPort;
    }

    public String getWsdlOperation()
    {
        return wsdlOperation;
    }

    public void setWsdlOperation( String wsdlOperation )
    {
        this.wsdlOperation = wsdlOperation;
    }

    public String getRequestTagName()
    {
        return requestTagName;
    }

    public void setRequestTagName( String requestTagName )
    {
        this.requestTagName = requestTagName;
    }

    public String getResponseTagName()
    {
        return responseTagName;
    }

    public void setResponseTagName( String responseTagName )
    {
        this.responseTagName = responseTagName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName( String nodeName )
    {
        this.nodeName = nodeName;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public void setOperationName( String operationName )
    {
        this.operationName = operationName;
    }

    public String getVirtualServiceName()
    {
        return virtualServiceName;
    }

    public void setVirtualServiceName( String virtualServiceName )
    {
        this.virtualServiceName = virtualServiceName;
    }

    /**
     * @return the memory the record holds, in kilobytes: mostly its documents
     */
    @Override
    public long getMemorySize()
    {
        // Starts from ten times DEFAULT_SIZE as the estimate, in bytes, for the fixed fields
        // before the documents are added.
        long bytes = DEFAULT_SIZE * 10L;
        // Documents that are not held add nothing, so a record without them costs only the fixed
        // estimate.
        bytes += requestBytes == null ? 0 : requestBytes.length;
        bytes += responseBytes == null ? 0 : responseBytes.length;
        // The byte sum is converted to kilobytes. For example, with DEFAULT_SIZE d, a 2048 byte
        // request and no response, the sum before conversion is 10d + 2048 bytes.
        return BinaryDataUnit.BYTES.toKilobytes( bytes );
    }

    @Override
    public String getSuccessMessageKey()
    {
        // The message key given once the record has been written.
        return "RM_RECORD_WRITTEN";
    }
}
