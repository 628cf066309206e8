/*
 * Looks up fifteen named statistics counters from the StatisticsManager once, when the class
 * loads, and records PGP document processing, element encryption and decryption, and signature
 * results into them through StatisticsRecorder. The counters are static, so the singleton from
 * getInstance only gives callers a handle to these shared counters. The record methods are
 * protected and pass the caller's ProcessState on unchanged. If the manager is missing or a lookup
 * fails, a warning is logged and the affected counters stay null.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;

public final class PgpStatistics
{

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Created lazily by getInstance; the constructor does nothing, so the instance has no state of
     * its own.
     */
    private static PgpStatistics instance = null;

    /**
     * Each counter stays null until the static initializer finds it by name; if the manager is
     * absent, all of them stay null.
     */
    private static StatisticsCounter docProcessPass = null;
    private static StatisticsCounter docProcessFail = null;
    private static StatisticsCounter docChars = null;
    private static StatisticsCounter docSizeAverage = null;
    private static StatisticsCounter docSizeMax = null;
    private static StatisticsCounter docSizeMin = null;
    private static StatisticsCounter docElemEncryptPass = null;
    private static StatisticsCounter docElemEncryptFail = null;
    private static StatisticsCounter docElemDecryptPass = null;
    private static StatisticsCounter docElemDecryptFail = null;
    private static StatisticsCounter docSigCreatePass = null;
    private static StatisticsCounter docSigCreateFail = null;
    private static StatisticsCounter docSigVerifyPass = null;
    private static StatisticsCounter docSigVerifyFail = null;
    private static StatisticsCounter docTotalErrors = null;

    /**
     * Runs once, before any getInstance call can return. All lookups share one try block, so if
     * the fourth lookup throws, the first three counters are set, the rest stay null, and the
     * warning carries the exception message.
     */
    static
    {
        StatisticsManager statsMgr = StatisticsManager.getInstance();
        if ( statsMgr == null )
        {
            LOGGER.warning( "OPGP_STATSMGR_ERR" );
        }
        else
        {
            try
            {
                docProcessPass = statsMgr.getCounter( "fsgsDocProcessPass" );
                docProcessFail = statsMgr.getCounter( "fsgsDocProcessFail" );
                docChars = statsMgr.getCounter( "fsgsDocChars" );
                docSizeAverage = statsMgr.getCounter( "fsgsDocSizeAverage" );
                docSizeMax = statsMgr.getCounter( "fsgsDocSizeMax" );
                docSizeMin = statsMgr.getCounter( "fsgsDocSizeMin" );
                docElemEncryptPass = statsMgr.getCounter( "fsgsDocElemEncryptPass" );
                docElemEncryptFail = statsMgr.getCounter( "fsgsDocElemEncryptFail" );
                docElemDecryptPass = statsMgr.getCounter( "fsgsDocElemDecryptPass" );
                docElemDecryptFail = statsMgr.getCounter( "fsgsDocElemDecryptFail" );
                docSigCreatePass = statsMgr.getCounter( "fsgsDocSigCreatePass" );
                docSigCreateFail = statsMgr.getCounter( "fsgsDocSigCreateFail" );
                docSigVerifyPass = statsMgr.getCounter( "fsgsDocSigVerifyPass" );
                docSigVerifyFail = statsMgr.getCounter( "fsgsDocSigVerifyFail" );
                docTotalErrors = statsMgr.getCounter( "fsgsDocTotalErrors" );
            }
            catch ( StatisticsCounterException sce )
            {
                LOGGER.warning( "OPGP_STATSCNT_ERR", new Object[] { sce.getMessage() } );
            }

        }
    }

    private PgpStatistics()
    {

    }

    /**
     * Singleton method
     *
     * @return the shared instance
     */
    public static synchronized PgpStatistics getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot each see null and build
        // separate instances.
        if ( instance == null )
        {
            instance = new PgpStatistics();
        }
        return instance;
    }

    /**
     * The pass count rises on every call, but a size of 0 skips the character total, average,
     * maximum and minimum. For example, sizes 100 and 0 count as two passes, yet only 100 reaches
     * the size counters.
     */
    protected void recordDocumentProcessed( long documentSize, ProcessState states )
    {
        StatisticsRecorder.increment( docProcessPass, states );

        if ( documentSize != 0 )
        {
            StatisticsRecorder.add( docChars, documentSize, states );

            StatisticsRecorder.updateAverage( docSizeAverage, documentSize, states );

            StatisticsRecorder.updateMaximum( docSizeMax, documentSize, states );

            StatisticsRecorder.updateMinimum( docSizeMin, documentSize, states );
        }
    }

    /**
     * A failed document is counted twice: once as a process failure and once toward the total
     * errors. The signature and element failure methods below leave the total unchanged.
     */
    protected void recordDocumentFailed( ProcessState states )
    {
        StatisticsRecorder.increment( docProcessFail, states );
        StatisticsRecorder.increment( docTotalErrors, states );
    }

    /**
     * Each method from here down increments one counter. Signature creation, signature
     * verification, element encryption and element decryption each have a pass and a fail counter.
     */
    protected void recordSignatureCreated( ProcessState states )
    {
        StatisticsRecorder.increment( docSigCreatePass, states );
    }

    protected void recordSignatureCreateFailed( ProcessState states )
    {
        StatisticsRecorder.increment( docSigCreateFail, states );
    }

    protected void recordSignatureVerified( ProcessState states )
    {
        StatisticsRecorder.increment( docSigVerifyPass, states );
    }

    protected void recordSignatureVerifyFailed( ProcessState states )
    {
        StatisticsRecorder.increment( docSigVerifyFail, states );
    }

    protected void recordElementEncrypted( ProcessState states )
    {
        StatisticsRecorder.increment( docElemEncryptPass, states );
    }

    protected void recordElementEncryptFailed( ProcessState states )
    {
        StatisticsRecorder.increment( docElemEncryptFail, states );
    }

    protected void recordElementDecrypted( ProcessState states )
    {
        StatisticsRecorder.increment( docElemDecryptPass, states );
    }

    protected void recordElementDecryptFailed( ProcessState states )
    {
        StatisticsRecorder.increment( docElemDecryptFail, states );
    }

}
