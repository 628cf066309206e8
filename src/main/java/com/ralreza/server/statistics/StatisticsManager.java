/*
 * Keeps one process-wide registry of named long-valued counters for document processing: pass and
 * fail counts, sizes, character totals, errors and virus-scan results. The constructor registers
 * 27 counters in a fixed order into an insertion-ordered map. The static initializer loads each
 * counter's description from the logging resource bundle when the class is first initialized, so
 * the descriptions are ready before getInstance builds the singleton. Callers fetch a counter
 * through getCounter, which throws on an empty or unknown name, or through getCounterValue, which
 * returns 0 instead. getCounters lists counters for display, and reset zeroes them all.
 */
package com.ralreza.server.statistics;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StatisticsManager {
    /**
     * Created lazily by getInstance under the class lock; stays null until the first call.
     */
    private static StatisticsManager instance;
    /**
     * Name-to-counter registry, also used as the lock for every read and write of it;
     * LinkedHashMap keeps registration order, so reset walks the counters in the constructor's
     * order.
     */
    private final Map<String, StatisticsCounter> counters = new LinkedHashMap<String, StatisticsCounter>();
    /**
     * System logger for lookup warnings and errors; set in the static initializer.
     */
    protected static final TypedLogger systemLog;
    /**
     * Audit logger; records each reset.
     */
    protected static final TypedLogger auditLog;
    /**
     * Public counter names; each value matches a string literal used in the constructor and in
     * getCounters, so a name changed here alone would no longer match those lookups.
     */
    public static final String DOC_SIZE_AVERAGE = "fsgsDocSizeAverage";
    public static final String DOC_SIZE_MIN = "fsgsDocSizeMin";
    public static final String DOC_SIZE_MAX = "fsgsDocSizeMax";
    public static final String DOC_PROCESS_PASS = "fsgsDocProcessPass";
    public static final String DOC_PROCESS_FAIL = "fsgsDocProcessFail";
    public static final String DOC_BYTES = "fsgsDocChars";
    public static final String DOC_PROXIES = "fsgsDocProxies";
    public static final String DOC_TOTAL_ERRORS = "fsgsDocTotalErrors";
    public static final String DOC_SIG_CREATE_PASS = "fsgsDocSigCreatePass";
    public static final String DOC_SIG_CREATE_FAIL = "fsgsDocSigCreateFail";
    public static final String DOC_SIG_VERIFY_PASS = "fsgsDocSigVerifyPass";
    public static final String DOC_SIG_VERIFY_FAIL = "fsgsDocSigVerifyFail";
    public static final String DOC_ELEM_ENCRYPT_PASS = "fsgsDocElemEncryptPass";
    public static final String DOC_ELEM_ENCRYPT_FAIL = "fsgsDocElemEncryptFail";
    public static final String DOC_CONT_ENCRYPT_PASS = "fsgsDocContEncryptPass";
    public static final String DOC_CONT_ENCRYPT_FAIL = "fsgsDocContEncryptFail";
    public static final String DOC_ELEM_DECRYPT_PASS = "fsgsDocElemDecryptPass";
    public static final String DOC_ELEM_DECRYPT_FAIL = "fsgsDocElemDecryptFail";
    public static final String DOC_TRANSFORMS = "fsgsDocTransforms";
    public static final String DOC_TRANSFORM_CHARS = "fsgsDocTransformChars";
    public static final String DOC_VALID_PASS = "fsgsDocValidPass";
    public static final String DOC_VALID_FAIL = "fsgsDocValidFail";
    public static final String DOC_ARCH_PASS = "fsgsDocArchPass";
    public static final String DOC_ARCH_FAIL = "fsgsDocArchFail";
    public static final String DOC_ARCHIVE_CHARS = "fsgsDocArchiveChars";
    public static final String DOC_VIRUS_SCAN = "fsgsDocVirusScan";
    public static final String DOC_VIRUS_FOUND = "fsgsDocVirusFound";
    /**
     * Localized descriptions, read once from the logging bundle in the static initializer and
     * handed to each counter when it is registered.
     */
    private static final String DESC_SIZE_AVERAGE;
    private static final String DESC_SIZE_MIN;
    private static final String DESC_SIZE_MAX;
    private static final String DESC_PROCESS_PASS;
    private static final String DESC_PROCESS_FAIL;
    private static final String DESC_BYTES;
    private static final String DESC_PROXIES;
    private static final String DESC_TOTAL_ERRORS;
    private static final String DESC_SIG_CREATE_PASS;
    private static final String DESC_SIG_CREATE_FAIL;
    private static final String DESC_SIG_VERIFY_PASS;
    private static final String DESC_SIG_VERIFY_FAIL;
    private static final String DESC_ELEM_ENCRYPT_PASS;
    private static final String DESC_ELEM_ENCRYPT_FAIL;
    private static final String DESC_CONT_ENCRYPT_PASS;
    private static final String DESC_CONT_ENCRYPT_FAIL;
    private static final String DESC_ELEM_DECRYPT_PASS;
    private static final String DESC_ELEM_DECRYPT_FAIL;
    private static final String DESC_TRANSFORMS;
    private static final String DESC_TRANSFORM_BYTES;
    private static final String DESC_VALID_PASS;
    private static final String DESC_VALID_FAIL;
    private static final String DESC_ARCH_PASS;
    private static final String DESC_ARCH_FAIL;
    private static final String DESC_ARCHIVE_BYTES;
    private static final String DESC_VIRUS_SCAN;
    private static final String DESC_VIRUS_FOUND;

    /**
     * Registers each counter once; createCounter skips a name already present, but every name here
     * is distinct, so the map ends with 27 entries. The three character counters are registered
     * with the flag true and the rest with false.
     */
    private StatisticsManager() {
        this.defineCounter("fsgsDocSizeAverage", DESC_SIZE_AVERAGE);
        this.defineCounter("fsgsDocSizeMin", DESC_SIZE_MIN);
        this.defineCounter("fsgsDocSizeMax", DESC_SIZE_MAX);
        this.defineCounter("fsgsDocProcessPass", DESC_PROCESS_PASS);
        this.defineCounter("fsgsDocProcessFail", DESC_PROCESS_FAIL);
        this.defineCounterWithFlag("fsgsDocChars", DESC_BYTES, true);
        this.defineCounter("fsgsDocProxies", DESC_PROXIES);
        this.defineCounter("fsgsDocTotalErrors", DESC_TOTAL_ERRORS);
        this.defineCounter("fsgsDocElemEncryptPass", DESC_ELEM_ENCRYPT_PASS);
        this.defineCounter("fsgsDocElemEncryptFail", DESC_ELEM_ENCRYPT_FAIL);
        this.defineCounter("fsgsDocContEncryptPass", DESC_CONT_ENCRYPT_PASS);
        this.defineCounter("fsgsDocContEncryptFail", DESC_CONT_ENCRYPT_FAIL);
        this.defineCounter("fsgsDocElemDecryptPass", DESC_ELEM_DECRYPT_PASS);
        this.defineCounter("fsgsDocElemDecryptFail", DESC_ELEM_DECRYPT_FAIL);
        this.defineCounter("fsgsDocSigCreatePass", DESC_SIG_CREATE_PASS);
        this.defineCounter("fsgsDocSigCreateFail", DESC_SIG_CREATE_FAIL);
        this.defineCounter("fsgsDocSigVerifyPass", DESC_SIG_VERIFY_PASS);
        this.defineCounter("fsgsDocSigVerifyFail", DESC_SIG_VERIFY_FAIL);
        this.defineCounter("fsgsDocTransforms", DESC_TRANSFORMS);
        this.defineCounterWithFlag("fsgsDocTransformChars", DESC_TRANSFORM_BYTES, true);
        this.defineCounter("fsgsDocValidPass", DESC_VALID_PASS);
        this.defineCounter("fsgsDocValidFail", DESC_VALID_FAIL);
        this.defineCounter("fsgsDocArchPass", DESC_ARCH_PASS);
        this.defineCounter("fsgsDocArchFail", DESC_ARCH_FAIL);
        this.defineCounterWithFlag("fsgsDocArchiveChars", DESC_ARCHIVE_BYTES, true);
        this.defineCounter("fsgsDocVirusScan", DESC_VIRUS_SCAN);
        this.defineCounter("fsgsDocVirusFound", DESC_VIRUS_FOUND);
    }

    /**
     * Registers a counter with its flag false.
     */
    private void defineCounter(String name, String description) {
        this.defineCounterWithFlag(name, description, false);
    }

    /**
     * Passes straight to createCounter and drops its result, so a duplicate name leaves the
     * existing counter in place without any error.
     */
    private void defineCounterWithFlag(String name, String description, boolean flag) {
        this.createCounter(name, description, flag);
    }

    /**
     * Lazy singleton; synchronized on the class so two first callers cannot build two registries.
     */
    public static synchronized StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }

        return instance;
    }

    /**
     * Zeroes every registered counter while holding the map lock, so no counter can be added
     * mid-loop; the audit entry is written after the lock is released.
     */
    public void reset() {
        synchronized(this.counters) {
            for (StatisticsCounter counter : this.counters.values()) {
                counter.reset();
            }
        }

        auditLog.info("ST_STATS_RESET");
    }

    /**
     * Resolves a name to its registered counter. A null or empty name logs ST_NO_NAME at error
     * level, and an unknown name logs ST_COUNTER_NOT_FOUND as a warning. In both cases the
     * localized text becomes the message of the thrown StatisticsCounterException, so any value
     * this method returns is a registered counter.
     */
    public StatisticsCounter getCounter(String name) throws StatisticsCounterException {
        StatisticsCounter counter = null;
        String message = null;
        if (name != null && !"".equals(name)) {
            // Only the map read is locked; logging and throwing happen outside the lock.
            synchronized(this.counters) {
                counter = (StatisticsCounter)this.counters.get(name);
            }

            if (counter == null) {
                message = ResourceBundleWrapper.LOGGING.getString("ST_COUNTER_NOT_FOUND", name);
                systemLog.warning("ST_COUNTER_NOT_FOUND", name);
            }
        } else {
            message = ResourceBundleWrapper.LOGGING.getString("ST_NO_NAME");
            systemLog.error("ST_NO_NAME");
        }

        // message is set only on a failure path, so it doubles as the failure flag.
        if (message != null) {
            throw new StatisticsCounterException(message);
        } else {
            return counter;
        }
    }

    /**
     * Looks up by name alone, with the same results and exceptions as getCounter.
     */
    public StatisticsCounter getCounterCompat(String name, String description, String compatibilityKey) throws StatisticsCounterException {
        return this.getCounter(name);
    }

    /**
     * Read that never throws: an empty or unknown name yields 0 because the exception is caught
     * and the default kept, so callers cannot tell it apart from a counter whose value is 0.
     */
    public static long getCounterValue(String name) {
        StatisticsManager manager = getInstance();

        StatisticsCounter counter = null;
        long value = 0L;
        if (manager != null) {
            try {
                counter = manager.getCounter(name);
                value = counter.getValue();
            } catch (StatisticsCounterException e) {
            }
        }

        return value;
    }

    /**
     * Registers a new counter; returns null when a counter with that name already exists.
     */
    private StatisticsCounter createCounter(String name, String description, boolean flag) {
        // Check and insert share one lock, so two threads registering the same name cannot both
        // succeed.
        StatisticsCounter counter = null;
        synchronized(this.counters) {
            if (this.counters.get(name) == null) {
                counter = new StatisticsCounter(name, description, flag);
                this.counters.put(name, counter);
            }
        }

        return counter;
    }

    /**
     * Builds a display list in the constructor's order. Without the XML_SECURITY feature the ten
     * encryption, decryption and signature counters are left out, so 27 - 10 = 17 counters are
     * returned. If any lookup throws, the counters gathered before it are returned.
     */
    public StatisticsCounter[] getCounters() {
        LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();
        List counters = new ArrayList();

        try {
            counters.add(this.getCounter("fsgsDocSizeAverage"));
            counters.add(this.getCounter("fsgsDocSizeMin"));
            counters.add(this.getCounter("fsgsDocSizeMax"));
            counters.add(this.getCounter("fsgsDocProcessPass"));
            counters.add(this.getCounter("fsgsDocProcessFail"));
            counters.add(this.getCounter("fsgsDocChars"));
            counters.add(this.getCounter("fsgsDocProxies"));
            counters.add(this.getCounter("fsgsDocTotalErrors"));
            // The license is checked on every call, so a change in licensed features shows at the
            // next listing.
            if (licenseManager.supportsFeature(Feature.XML_SECURITY)) {
                counters.add(this.getCounter("fsgsDocElemEncryptPass"));
                counters.add(this.getCounter("fsgsDocElemEncryptFail"));
                counters.add(this.getCounter("fsgsDocContEncryptPass"));
                counters.add(this.getCounter("fsgsDocContEncryptFail"));
                counters.add(this.getCounter("fsgsDocElemDecryptPass"));
                counters.add(this.getCounter("fsgsDocElemDecryptFail"));
                counters.add(this.getCounter("fsgsDocSigCreatePass"));
                counters.add(this.getCounter("fsgsDocSigCreateFail"));
                counters.add(this.getCounter("fsgsDocSigVerifyPass"));
                counters.add(this.getCounter("fsgsDocSigVerifyFail"));
            }

            counters.add(this.getCounter("fsgsDocTransforms"));
            counters.add(this.getCounter("fsgsDocTransformChars"));
            counters.add(this.getCounter("fsgsDocValidPass"));
            counters.add(this.getCounter("fsgsDocValidFail"));
            counters.add(this.getCounter("fsgsDocArchPass"));
            counters.add(this.getCounter("fsgsDocArchFail"));
            counters.add(this.getCounter("fsgsDocArchiveChars"));
            counters.add(this.getCounter("fsgsDocVirusScan"));
            counters.add(this.getCounter("fsgsDocVirusFound"));
        } catch (StatisticsCounterException e) {
        }

        // toArray fills the pre-sized typed array, giving StatisticsCounter[] rather than Object[]
        // from the raw list.
        return (StatisticsCounter[])counters.toArray(new StatisticsCounter[counters.size()]);
    }

    static {
        // Runs at class initialization, before any constructor call, so the DESC fields are
        // populated when the constructor reads them; both loggers come from the shared
        // LoggingManager.
        systemLog = LoggingManager.getInstance().getSystemLogger();
        auditLog = LoggingManager.getInstance().getAuditLogger();
        // Each key here pairs one-to-one with a DESC field.
        DESC_SIZE_AVERAGE = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIZEAVERAGE_DESC");
        DESC_SIZE_MIN = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIZEMIN_DESC");
        DESC_SIZE_MAX = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIZEMAX_DESC");
        DESC_PROCESS_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCPROCESSPASS_DESC");
        DESC_PROCESS_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCPROCESSFAIL_DESC");
        DESC_BYTES = ResourceBundleWrapper.LOGGING.getString("ST_DOCBYTES_DESC");
        DESC_PROXIES = ResourceBundleWrapper.LOGGING.getString("ST_DOCPROXIES_DESC");
        DESC_TOTAL_ERRORS = ResourceBundleWrapper.LOGGING.getString("ST_DOCTOTALERRORS_DESC");
        DESC_SIG_CREATE_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIGCREATEPASS_DESC");
        DESC_SIG_CREATE_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIGCREATEFAIL_DESC");
        DESC_SIG_VERIFY_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIGVERIFYPASS_DESC");
        DESC_SIG_VERIFY_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCSIGVERIFYFAIL_DESC");
        DESC_ELEM_ENCRYPT_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCELEMENCRYPTPASS_DESC");
        DESC_ELEM_ENCRYPT_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCELEMENCRYPTFAIL_DESC");
        DESC_CONT_ENCRYPT_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCCONTENCRYPTPASS_DESC");
        DESC_CONT_ENCRYPT_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCCONTENCRYPTFAIL_DESC");
        DESC_ELEM_DECRYPT_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCELEMDECRYPTPASS_DESC");
        DESC_ELEM_DECRYPT_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCELEMDECRYPTFAIL_DESC");
        DESC_TRANSFORMS = ResourceBundleWrapper.LOGGING.getString("ST_DOCTRANSFORMS_DESC");
        DESC_TRANSFORM_BYTES = ResourceBundleWrapper.LOGGING.getString("ST_DOCTRANSFORMBYTES_DESC");
        DESC_VALID_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCVALIDPASS_DESC");
        DESC_VALID_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCVALIDFAIL_DESC");
        DESC_ARCH_PASS = ResourceBundleWrapper.LOGGING.getString("ST_DOCARCHPASS_DESC");
        DESC_ARCH_FAIL = ResourceBundleWrapper.LOGGING.getString("ST_DOCARCHFAIL_DESC");
        DESC_ARCHIVE_BYTES = ResourceBundleWrapper.LOGGING.getString("ST_DOCARCHIVEBYTES_DESC");
        DESC_VIRUS_SCAN = ResourceBundleWrapper.LOGGING.getString("ST_DOCVIRUSSCAN_DESC");
        DESC_VIRUS_FOUND = ResourceBundleWrapper.LOGGING.getString("ST_DOCVIRUSFOUND_DESC");
    }
}
