/*
 * Exposes the server's document counters to JMX as read-only attributes, one getter per counter.
 * It keeps no state of its own: each getter looks up one StatisticsManager key at call time and
 * returns that value unchanged. A client therefore always sees the counter as it stands at the
 * moment of the read. Adding an attribute needs a getter both here and in StatisticsDataMBean,
 * since JMX builds the attribute list from that interface.
 */
package com.ralreza.server.jmx;

import com.ralreza.server.statistics.StatisticsManager;

/**
 * Publishes the document counters of {@link StatisticsManager} over JMX; every read gives the
 * current value.
 */
public class StatisticsData implements StatisticsDataMBean
{
    @Override
    public long getDocSizeAverage()
    {
        // The average is whatever StatisticsManager stores under DOC_SIZE_AVERAGE; nothing is
        // computed here.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIZE_AVERAGE);
    }

    @Override
    public long getDocSizeMin()
    {
        // Minimum and maximum document sizes come from their own counters, not from the average.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIZE_MIN);
    }

    @Override
    public long getDocSizeMax()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIZE_MAX);
    }

    @Override
    public long getDocProcessPass()
    {
        // Passed and failed processing are separate counters, read one at a time, so a client
        // reading both may see values taken at different moments.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_PROCESS_PASS);
    }

    @Override
    public long getDocProcessFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_PROCESS_FAIL);
    }

    @Override
    public long getDocChars()
    {
        // The attribute is named DocChars after this getter, but its value is the DOC_BYTES
        // counter.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_BYTES);
    }

    @Override
    public long getDocProxies()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_PROXIES);
    }

    @Override
    public long getDocTotalErrors()
    {
        // Reads DOC_TOTAL_ERRORS directly rather than adding up the fail counters below.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_TOTAL_ERRORS);
    }

    @Override
    public long getDocSigCreatePass()
    {
        // Signature creation and verification each have a pass counter and a fail counter.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIG_CREATE_PASS);
    }

    @Override
    public long getDocSigCreateFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIG_CREATE_FAIL);
    }

    @Override
    public long getDocSigVerifyPass()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIG_VERIFY_PASS);
    }

    @Override
    public long getDocSigVerifyFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_SIG_VERIFY_FAIL);
    }

    @Override
    public long getDocElemEncryptPass()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ELEM_ENCRYPT_PASS);
    }

    @Override
    public long getDocElemEncryptFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ELEM_ENCRYPT_FAIL);
    }

    @Override
    public long getDocContEncryptPass()
    {
        // Content encryption has counters separate from the element encryption counters above.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_CONT_ENCRYPT_PASS);
    }

    @Override
    public long getDocContEncryptFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_CONT_ENCRYPT_FAIL);
    }

    @Override
    public long getDocElemDecryptPass()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ELEM_DECRYPT_PASS);
    }

    @Override
    public long getDocElemDecryptFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ELEM_DECRYPT_FAIL);
    }

    @Override
    public long getDocTransforms()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_TRANSFORMS);
    }

    @Override
    public long getDocTransformChars()
    {
        // DOC_TRANSFORM_CHARS is read separately from DOC_TRANSFORMS.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_TRANSFORM_CHARS);
    }

    @Override
    public long getDocValidPass()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_VALID_PASS);
    }

    @Override
    public long getDocValidFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_VALID_FAIL);
    }

    @Override
    public long getDocArchPass()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ARCH_PASS);
    }

    @Override
    public long getDocArchFail()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ARCH_FAIL);
    }

    @Override
    public long getDocArchiveChars()
    {
        // The archive size counter is separate from the archive pass and fail counts.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_ARCHIVE_CHARS);
    }

    @Override
    public long getDocVirusScan()
    {
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_VIRUS_SCAN);
    }

    @Override
    public long getDocVirusFound()
    {
        // DOC_VIRUS_FOUND is kept apart from DOC_VIRUS_SCAN, which counts scans.
        return StatisticsManager.getCounterValue(StatisticsManager.DOC_VIRUS_FOUND);
    }
}
