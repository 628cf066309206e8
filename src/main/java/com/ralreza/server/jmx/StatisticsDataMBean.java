/*
 * Declares the document counters StatisticsData publishes over JMX. Under the standard MBean rule
 * each long getter becomes a read-only attribute, e.g. getDocVirusFound gives DocVirusFound.
 */
package com.ralreza.server.jmx;

/**
 * The document statistics of the server published over JMX (see
 * {@link com.ralreza.server.statistics.StatisticsManager}).
 */
public interface StatisticsDataMBean
{
    long getDocSizeAverage();

    long getDocSizeMin();

    long getDocSizeMax();

    long getDocProcessPass();

    long getDocProcessFail();

    /**
     * StatisticsData backs this attribute with the DOC_BYTES counter.
     */
    long getDocChars();

    long getDocProxies();

    long getDocTotalErrors();

    long getDocSigCreatePass();

    long getDocSigCreateFail();

    long getDocSigVerifyPass();

    long getDocSigVerifyFail();

    long getDocElemEncryptPass();

    long getDocElemEncryptFail();

    long getDocContEncryptPass();

    long getDocContEncryptFail();

    long getDocElemDecryptPass();

    long getDocElemDecryptFail();

    long getDocTransforms();

    long getDocTransformChars();

    long getDocValidPass();

    long getDocValidFail();

    long getDocArchPass();

    long getDocArchFail();

    long getDocArchiveChars();

    long getDocVirusScan();

    long getDocVirusFound();
}
