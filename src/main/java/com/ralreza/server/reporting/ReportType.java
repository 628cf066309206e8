/*
 * Lists the kinds of data a report can show, pairing each constant with a numeric id and a message
 * key; the ids are distinct powers of two from 1 to 64, and getById maps a stored id back to its
 * constant through EnumUtils.findById.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.EnumUtils;

/**
 * Type of data displayed on a report.
 */
public enum ReportType
implements MessageKeyedEnum<ReportType>
{
    /**
     * bitid value: 1
     */
    NUMBER_OF_HITS(1, "RM_REPORT_TYPE_NUMBER_OF_HITS"),
    
    /**
     * bitid value: 2
     */
    REQUEST_SIZE(2, "RM_REPORT_TYPE_REQUEST_SIZE"),
    
    /**
     * bitid value: 4
     */
    RESPONSE_SIZE(4, "RM_REPORT_TYPE_RESPONSE_SIZE"),
    
    /**
     * bitid value: 8
     */
    RESPONSE_PROCTIME(8, "RM_REPORT_TYPE_RESPONSE_TIME"),
    
    /**
     * bitid value: 16
     */
    NUMBER_OF_HITS_BY_STATUS(16, "RM_REPORT_TYPE_RESPONSE_TIME"),
    
    /**
     * bitid value: 32
     */
    THROUGHPUT(32, "RM_REPORT_TYPE_THROUGHPUT"),
    
    /**
     * bitid value: 64
     */
    FAULT(64, "RM_REPORT_TYPE_FAULT");

	/**
	 * The id is fixed in the constructor rather than taken from ordinal(), so reordering the
	 * constants does not change what getId returns.
	 */
	private final int _id;
	private final String _messageKey;
	
	ReportType(int id, String messageKey) 
	{
		_id = id;
		_messageKey = messageKey;
	}
	
	@Override
	public final int getId() 
	{
		return _id;
	}

	@Override
	public String getMessageKey() 
	{
		return _messageKey;
	}
	
    public static final ReportType getById(int id)
    {
    	return EnumUtils.findById(ReportType.class, id);
    }
}
