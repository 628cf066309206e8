/*
 * Sets up the SDK's S3 signature version 4 signer for the "s3" service and lets a caller fix the
 * time a signature is made at.
 */
package com.ralreza.server.listener.s3;

import com.amazonaws.services.s3.internal.AWSS3V4Signer;

import java.util.Date;

/**
 * Signs requests to S3 with AWS signature version 4, at the current time or at a given one (to
 * check a signature made at the time a request names).
 */
public class S3SignerHelper extends AWSS3V4Signer
{
    private static final String SERVICE_NAME = "s3";

    public S3SignerHelper()
    {
        // The service name is part of the signature's scope, so it is set in the constructor,
        // before any request can be signed.
        setServiceName(SERVICE_NAME);
    }

    /**
     * @param date the time the signature is made at
     */
    public void setDate(Date date)
    {
        setOverrideDate(date);
    }
}
