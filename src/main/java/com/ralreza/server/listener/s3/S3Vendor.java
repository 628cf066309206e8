/*
 * Finds the vendor of an S3 remote by matching the policy's host against each vendor's domain
 * suffix. Each vendor also carries the header it uses for a body's original length. The values are
 * tried in declaration order, and OTHER, which has no domain, is only the fallback.
 */
package com.ralreza.server.listener.s3;

import com.ralreza.util.StringUtils;

import java.util.Locale;

/**
 * The makers of S3 stores whose requests differ, told apart by the host of the remote: Amazon
 * (amazonaws.com), Google Cloud Storage (googleapis.com) and any other S3-compatible store.
 */
public enum S3Vendor
{
    AMAZON("amazonaws.com", "x-amz-decoded-content-length"),
    GOOGLE("googleapis.com", "x-upload-content-length"),
    /**
     * OTHER has a null domain, so the loop in getVendor skips it and it is returned only when
     * nothing else matched.
     */
    OTHER(null, "");

    /**
     * The domain the vendor's hosts end with.
     */
    private final String _domain;

    /**
     * The header that carries the original length of a body, empty when the vendor has none.
     */
    private final String _contentLengthHeader;

    S3Vendor(String domain, String contentLengthHeader)
    {
        _domain = domain;
        _contentLengthHeader = contentLengthHeader;
    }

    /**
     * @return the header that carries the original length of a body, empty when there is none
     */
    public String getContentLengthHeader()
    {
        return _contentLengthHeader;
    }

    /**
     * @param policy an S3 remote policy
     * @return the vendor of the store the policy sends to
     */
    public static S3Vendor getVendor(S3RemotePolicy policy)
    {
        String host = policy.getNormalizedRemoteServerIp();
        if (!StringUtils.isEmpty(host))
        {
            // Locale.ROOT keeps the lowercasing the same whatever the default locale, so
            // upper-case hosts still match.
            String lower = host.toLowerCase(Locale.ROOT);
            for (S3Vendor vendor : values())
            {
                // A host matches on its exact domain or on a subdomain of it. "s3.amazonaws.com"
                // and "amazonaws.com" both give AMAZON. "xamazonaws.com" does not, because the
                // suffix must begin with a dot.
                if ((vendor._domain != null) && (lower.equals(vendor._domain) || lower.endsWith("." + vendor._domain)))
                {
                    return vendor;
                }
            }
        }
        // A null or empty host also ends here.
        return OTHER;
    }
}
