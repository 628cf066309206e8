/*
 * Runs a ClamAV daemon as the server's virus scanner. start loads the ClamPolicy, and on an
 * appliance it brings the clamd and freshclam config files in line with it, starts or stops the
 * clamsd service, and launches a background thread for periodic signature updates. Scans and
 * control commands go to the daemon as text lines over a loopback TCP socket. Scan commands are
 * limited by a slot counter sized to the processor count, while control commands bypass it.
 * Signature updates come from the updater process or from an HTTP download of three cvd files; a
 * static lock coordinates them across threads. A successful start backs the database files up, and
 * a failed start restores them and tries again.
 */
package com.ralreza.server.partner;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.listener.http.PooledStreamCopier;
import com.ralreza.server.partner.clam.OptionValue;
import com.ralreza.server.partner.clam.ClamPaths;
import com.ralreza.server.partner.clam.ClamTempFileFilter;
import com.ralreza.server.partner.clam.ClamUtils;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Update state is static and shared by every instance: the start lock, update lock, last update
 * time and updater process. The policy, slot count, version and update thread belong to one
 * instance.
 */
public class ClamAVModule extends AbstractVirusScanner<ClamPolicy> {
    private static final int MAX_SOCKET_RETRIES = 5;
    /**
     * Set once by the static initializer at the end of the class. It stays null if the loopback
     * lookup throws, and every daemon socket connects to this address.
     */
    private static final InetAddress localhostAddress;
    public static final ClamPaths paths = new ClamPaths("/forum/plugins/clamav");
    /**
     * Serves as both the reply buffer and the INSTREAM chunk size. Each reply is taken from a
     * single read of at most 300 chars.
     */
    private static final int READ_BUFFER_SIZE = 300;
    /**
     * Starting value and upper bound of availableSlots, so at most this many slot-taking commands
     * hold a daemon connection at once.
     */
    static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Socket read timeout for control commands and for scans of files up to LARGE_FILE_SIZE, which
     * is 120000 ms.
     */
    private static final int SCAN_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(2L);
    /**
     * Used instead for files larger than LARGE_FILE_SIZE. The scan reply only arrives when the
     * scan ends, so the read must wait this long (7200000 ms).
     */
    private static final int LONG_SCAN_TIMEOUT_MS = (int) TimeUnit.HOURS.toMillis(2L);
    /**
     * Pause the update thread takes before each update it runs without a session token.
     */
    private static final long UPDATE_RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(3L);
    private static final boolean FLAG_TRUE = true;
    private static final boolean FLAG_FALSE = false;
    /**
     * Files larger than this many bytes get LONG_SCAN_TIMEOUT_MS in sendScanCommand.
     */
    private static final long LARGE_FILE_SIZE = BinaryDataUnit.MEGABYTES.toBytes(1L);
    /**
     * Each chunk after the first starts this many bytes before the previous chunk ended. A pattern
     * shorter than this that straddles a boundary therefore lies whole inside one chunk.
     */
    private static final int CHUNK_OVERLAP = (int) BinaryDataUnit.MEGABYTES.toBytes(1L);
    static final String MAIN_CVD = "main.cvd";
    static final String MAIN_CLD = "main.cld";
    static final String DAILY_CVD = "daily.cvd";
    static final String DAILY_CLD = "daily.cld";
    static final String BYTECODE_CVD = "bytecode.cvd";
    static final String BYTECODE_CLD = "bytecode.cld";
    static final String MIRRORS_FILE = "mirrors.dat";
    /**
     * backupDbFile and restoreDbPair append this to a database name to form its backup, e.g.
     * main.cvd.bkp.
     */
    static final String BACKUP_SUFFIX = ".bkp";
    /**
     * Serialises service start and stop with the restart-on-failure checks in openSocket and
     * sendScanCommand. Concurrent failing scans then trigger at most one restart at a time.
     */
    private static final Object START_LOCK = new Object();
    /**
     * startClam polls this many times with 10 s sleeps, so it waits up to about 120 s for the
     * daemon to report a version.
     */
    private static final int MAX_START_ATTEMPTS = 12;
    private static final int MAX_RESTART_ATTEMPTS = 3;
    /**
     * cvd files begin with a header of this size. checksumFailed hashes only the bytes after it.
     */
    private static final int SIGNATURE_HEADER_SIZE = 512;
    /**
     * Guards updaterProcess, updateThread and the swap of updateLock in breakUpdateLock.
     */
    private static final Object stateLock = new Object();
    /**
     * Not final because breakUpdateLock replaces it with a fresh instance that is already locked
     * by the breaking thread.
     */
    private static ReentrantLock updateLock = new ReentrantLock();
    /**
     * Initialised at class load, so a lock held for less than an hour since then is reported as in
     * progress rather than broken.
     */
    private static long lastUpdateTime = System.currentTimeMillis();
    /**
     * Non-null only while runUpdate waits for the updater, so that stop and breakUpdateLock can
     * destroy it.
     */
    private static Process updaterProcess;
    /**
     * Appended to the virus name to form the status text of a VirusFoundException.
     */
    private static final String VIRUS_NAME_SUFFIX = ResourceBundleWrapper.LOGGING.getString("CLAM_PRETTY_VIRUS_END");
    private ClamPolicy policy;
    private ClamUpdateThread updateThread;
    /**
     * Guarded by slotLock. Decremented by acquireSlot and incremented by releaseSlot.
     */
    private int availableSlots = CPU_COUNT;
    /**
     * Copies the HTTP response body in downloadFile.
     */
    private final PooledStreamCopier streamCopier = new PooledStreamCopier();
    private final Object slotLock = new Object();
    /**
     * Raw VERSION reply from the daemon. It is empty when the daemon is stopped or did not answer,
     * and startClam polls until it is non-empty.
     */
    private String clamVersion = "";

    @Override
    public String getName() {
        return ResourceBundleWrapper.LOGGING.getString("CLAM_MODULE");
    }

    @ManagedOperation
    public static String getKeyName() {
        // Key under which loadPolicy looks up, and if needed creates, the ClamPolicy in
        // PartnerManager.
        return "Default_AV";
    }

    @Override
    public void start() throws ManagerException {
        // Must run first, because checkConfigFiles and every branch below read this.policy.
        loadPolicy();
        if (SystemUtil.isAppliance()) {
            // May stop a running daemon after rewriting a config file, so that the restart below
            // loads the new options.
            checkConfigFiles();
        }

        if (this.policy.isEnabled()) {
            restartClam();
        } else {
            // A disabled scanner leaves no daemon running, and on an appliance its old scan and
            // freshclam logs are removed.
            stopClam();
            if (SystemUtil.isAppliance()) {
                deleteScanLog();
                deleteFreshclamLog();
            }
        }

        // Always called. It stops any earlier thread and starts a new one only when auto update is
        // on, so turning auto update off leaves no thread.
        startUpdateThread();
    }

    /**
     * Both files must exist, and a missing one throws before either is read. The same message key
     * reports either path. An IOException while parsing or rewriting becomes a ManagerException.
     */
    private void checkConfigFiles() throws ManagerException {
        String clamdPath = paths.getClamdConfPath();
        String freshclamPath = paths.getFreshclamConfPath();
        File clamdConf = new File(clamdPath);
        File freshclamConf = new File(freshclamPath);
        if (!clamdConf.exists()) {
            String m = ResourceBundleWrapper.LOGGING.getString("CLAM_CLAMD_CONF_FILE_NOT_FOUND", clamdPath);
            throw new ManagerException(m);
        } else if (!freshclamConf.exists()) {
            String m = ResourceBundleWrapper.LOGGING.getString("CLAM_CLAMD_CONF_FILE_NOT_FOUND", freshclamPath);
            throw new ManagerException(m);
        } else {
            try {
                boolean requiresRestart = this.updateClamdConf(clamdConf);
                // updateFreshClamConf is the left operand so it always runs. Writing
                // requiresRestart first would skip it whenever clamd.conf had already changed.
                requiresRestart = this.updateFreshClamConf(freshclamConf) || requiresRestart;
                // Stops the daemon only when the scanner is enabled; start then calls restartClam,
                // which starts it with the rewritten files.
                if (requiresRestart && this.policy.isEnabled()) {
                    this.stopClam();
                }

            } catch (IOException e) {
                String m = ResourceBundleWrapper.LOGGING.getString("CLAM_ERROR_PARSING_CLAMD_CONF");
                throw new ManagerException(m, e);
            }
        }
    }

    /**
     * An empty option map means nothing was read, so the file is left alone. Otherwise the whole
     * option set is rebuilt from the policy and written back when any watched option differs.
     */
    private boolean updateClamdConf(File conf) throws IOException, ManagerException {
        Map<ClamUtils.ClamdOptions, OptionValue<?>> opts = ClamUtils.loadClamdOptions(conf);
        boolean requiresRestart = !opts.isEmpty();
        if (requiresRestart) {
            requiresRestart = clamdOptionsChanged(opts, this.policy);
        }

        if (requiresRestart) {
            Map<ClamUtils.ClamOption, OptionValue<?>> updatedOptions = ClamUtils.buildClamdOptions(this.policy);
            ClamUtils.rewriteOptionsFile(conf, updatedOptions);
        }

        return requiresRestart;
    }

    /**
     * Short-circuit OR over the watched options. Any ARCHIVE_BLOCK_ENCRYPTED entry in the file
     * counts as a change whatever its value, so such a file is always rewritten from
     * buildClamdOptions.
     */
    static boolean clamdOptionsChanged(Map<ClamUtils.ClamdOptions, OptionValue<?>> opts, ClamPolicy clamPolicy) throws ManagerException {
        return clamdOptionChanged(opts, ClamUtils.ClamdOptions.MAX_SCAN_SIZE, clamPolicy.getMaxScanSize()) || clamdOptionChanged(opts, ClamUtils.ClamdOptions.MAX_RECURSION, clamPolicy.getMaxRecursion()) || clamdOptionChanged(opts, ClamUtils.ClamdOptions.ALERT_ENCRYPTED, clamPolicy.isBlockEncryptedArchive()) || opts.containsKey(ClamUtils.ClamdOptions.ARCHIVE_BLOCK_ENCRYPTED) || clamdOptionChanged(opts, ClamUtils.ClamdOptions.TEMPORARY_DIRECTORY, clamPolicy.getTemporaryDirectory().getDirectory());
    }

    /**
     * Formats the policy value as an option line and parses it back, so both sides are compared in
     * the same parsed form. An option absent from the file returns false; containsKey is tested
     * before opt is dereferenced.
     */
    static boolean clamdOptionChanged(Map<ClamUtils.ClamdOptions, OptionValue<?>> opts, ClamUtils.ClamdOptions clamOpt, Object sourceVal) throws ManagerException {
        OptionValue<?> opt = (OptionValue) opts.get(clamOpt);
        OptionValue<?> compareOpt = ClamUtils.parseClamdValue(ClamUtils.formatOption(clamOpt.getOptionName(), sourceVal), clamOpt);
        return opts.containsKey(clamOpt) && !Objects.equals(opt.getValue(), compareOpt.getValue());
    }

    /**
     * Reads the proxy settings now in freshclam.conf. A missing or non-numeric port stays 0, and
     * an empty map leaves all four values null and 0.
     */
    private boolean updateFreshClamConf(File conf) throws IOException, ManagerException {
        Map<ClamUtils.FreshClamOptions, String> opts = ClamUtils.loadFreshClamOptions(conf);
        ProxyPolicy proxy = null;
        String server = null;
        int port = 0;
        String user = null;
        String password = null;
        if (!opts.isEmpty()) {
            server = (String) opts.get(ClamUtils.FreshClamOptions.PROXY_SERVER);
            String portString = (String) opts.get(ClamUtils.FreshClamOptions.PROXY_PORT);
            if (!StringUtils.isEmpty(portString)) {
                try {
                    port = Integer.parseInt(portString);
                } catch (NumberFormatException ignore) {
                }
            }

            user = (String) opts.get(ClamUtils.FreshClamOptions.PROXY_USER);
            password = (String) opts.get(ClamUtils.FreshClamOptions.PROXY_PASSWORD);
        }

        // When the proxy is off, proxy stays null and buildProxyOptions receives null.
        if (this.policy.isProxyEnabled()) {
            CommunicationManager cm = CommunicationManager.getInstance();
            String policyName = this.policy.getProxyPolicyName();
            proxy = cm.getProxyPolicy(policyName);
            // A policy that names a proxy which CommunicationManager no longer knows aborts start
            // with a ManagerException.
            if (proxy == null) {
                String m = ResourceBundleWrapper.LOGGING.getString("CLAM_PROXY_NOT_FOUND", policyName);
                throw new ManagerException(m);
            }
        }

        Map<ClamUtils.ClamOption, String> newOpts = ClamUtils.buildProxyOptions(proxy);
        // Any difference in server, port, user or password means a rewrite. The built port is
        // parsed with Integer.parseInt, so newOpts must hold it as a numeric string.
        boolean requiresRestart = !StringUtils.equalsNullSafe(server, newOpts.get(ClamUtils.FreshClamOptions.PROXY_SERVER)) || port != Integer.parseInt((String) newOpts.get(ClamUtils.FreshClamOptions.PROXY_PORT)) || !StringUtils.equalsNullSafe(user, newOpts.get(ClamUtils.FreshClamOptions.PROXY_USER)) || !StringUtils.equalsNullSafe(password, newOpts.get(ClamUtils.FreshClamOptions.PROXY_PASSWORD));
        if (requiresRestart) {
            ClamUtils.rewriteOptionsFile(conf, newOpts);
        }

        return requiresRestart;
    }

    @Override
    public void stop() {
        stopClam();
        stopUpdateThread();
        synchronized (stateLock) {
            if (updaterProcess != null) {
                breakUpdateLock(System.currentTimeMillis());
                updateLock.unlock();
            }

        }
    }

    /**
     * A live PING on every call, so each call opens and closes a socket.
     */
    public boolean isRunning() {
        return this.pingDaemon();
    }

    /**
     * Background temp-file cleanup starts first, then up to three start attempts. If all fail on
     * an appliance and restoreDbFiles changed a file, it recurses once. After that copy the files
     * match their backups, so a second failure finds nothing to restore and the recursion ends.
     */
    private void restartClam() {
        boolean succeed = false;
        this.deleteTempFilesAsync();
        boolean appliance = SystemUtil.isAppliance();

        int i;
        for (i = 0; i < 3; ++i) {
            this.startClam();
            if (this.isRunning()) {
                succeed = true;
                if (appliance) {
                    try {
                        // Backups are taken only after the daemon answered PING, so they hold a
                        // database set the daemon has loaded.
                        backupMainFiles();
                    } catch (IOException e) {
                        logger.config("CLAM_FAILED_TO_BACKUP_FILES", e);
                    }
                }
                break;
            }
        }

        try {
            if (!succeed && appliance && restoreDbFiles()) {
                this.restartClam();
            }
        } catch (IOException e) {
            logger.config("CLAM_FAILED_TO_RESTORE_FILES", e);
        }

    }

    /**
     * Under START_LOCK it returns at once if a daemon already answers; otherwise it starts clamsd,
     * and a start exception stops the service again. Outside the lock it polls until the daemon
     * answers and reports a version. Off the appliance no service is started; the version is read
     * only if a daemon already answers.
     */
    private void startClam() {
        boolean appliance = SystemUtil.isAppliance();
        synchronized (START_LOCK) {
            if (appliance) {
                if (this.isRunning()) {
                    return;
                }

                try {
                    logger.config("CLAM_START", "clamsd");
                    LinuxUtils.startService("clamsd");
                    logger.info("CLAM_STARTED");
                } catch (Exception e) {
                    logger.config("CLAM_START_EXCEPTION", e);
                    this.stopClam();
                }
            }
        }

        if (appliance) {
            for (int i = 0; i < MAX_START_ATTEMPTS; ++i) {
                if (this.isRunning()) {
                    this.refreshVersion();
                    if (!StringUtils.isEmpty(this.clamVersion)) {
                        logger.config("CLAM_START_VERSION", this.getVersion());
                        break;
                    }
                }

                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException ignore) {
                }
            }
        } else if (this.isRunning()) {
            this.refreshVersion();
        }

    }

    /**
     * SHUTDOWN goes in socket mode, which takes no slot, so a stop never waits behind running
     * scans. The version is cleared even off the appliance.
     */
    private void stopClam() {
        synchronized (START_LOCK) {
            if (SystemUtil.isAppliance()) {
                try {
                    logger.config("CLAM_STOP", "SHUTDOWN\n");
                    if (this.isRunning()) {
                        this.sendCommand("SHUTDOWN\n", true, SCAN_TIMEOUT_MS, false, true);
                    }

                    this.isRunning();
                    LinuxUtils.stopService("clamsd");
                    logger.info("CLAM_STOPPED");
                } catch (Exception e) {
                    logger.config("CLAM_STOP_EXCEPTION", e);
                }
            }
        }

        this.clamVersion = "";
    }

    /**
     * Captures the caller's session id so the thread's first update runs under that session.
     */
    private void startUpdateThread() {
        this.stopUpdateThread();
        if (this.policy.isAutoUpdate()) {
            String token = AccessManager.getInstance().getCurrentSessionId();
            synchronized (stateLock) {
                this.updateThread = new ClamAVModule.ClamUpdateThread(token);
                this.updateThread.start();
            }
        }

    }

    private void stopUpdateThread() {
        synchronized (stateLock) {
            if (this.updateThread != null) {
                this.updateThread.stopThread();
                this.updateThread = null;
            }
        }

    }

    /**
     * Runs only on an appliance with a responding daemon. If acquireUpdateLock throws because
     * another update started within the hour, this run is skipped quietly. The finally releases
     * the lock on every path after it was taken, including the HTTP path.
     */
    private void runUpdate() {
        if (SystemUtil.isAppliance() && this.isRunning()) {
            try {
                try {
                    this.acquireUpdateLock();
                } catch (IOException e) {
                    return;
                }

                if (this.policy.isHttpUpdate()) {
                    try {
                        // installUpdate sees the lock already held by this thread, so it neither
                        // acquires nor releases it, and it sends its own RELOAD. That is why this
                        // path returns here.
                        this.updateFromHttp();
                    } catch (IOException e) {
                        logger.config("CLAM_HTTP_UPDATE_PROBLEM", e);
                    }

                    return;
                }

                String cmd = updaterCommand();
                if (logger.isConfigEnabled()) {
                    logger.config("CLAM_UPDATE", cmd);
                }

                try {
                    // Clears leftovers but keeps the cvd, cld and mirrors files the updater works
                    // from.
                    cleanNonDbFiles();
                } catch (IOException e) {
                    logger.config("CLAM_FAILED_TO_CLEAN_AV_DIR", e);
                }

                // Registered in updaterProcess under stateLock, so that stop or a lock break from
                // another thread can destroy it.
                Process updater = Runtime.getRuntime().exec(cmd);
                synchronized (stateLock) {
                    updaterProcess = updater;
                }

                if (updater != null) {
                    // Blocks until the updater exits.
                    this.runUpdater(updaterProcess);
                    synchronized (stateLock) {
                        updaterProcess = null;
                    }
                }

                // RELOAD makes the daemon load the newly written databases. With retry true, an
                // unreachable daemon is restarted first.
                this.sendCommand("RELOAD\n", true, SCAN_TIMEOUT_MS, true, true);
                if (this.isRunning()) {
                    this.refreshVersion();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "CLAM_UPDATE_EXCEPTION", true, e);
            } finally {
                this.releaseUpdateLock();
            }
        }

    }

    /**
     * tryLock does not block. If the lock is held and lastUpdateTime is within an hour, it throws.
     * An older holder is taken to be stuck and its lock is broken, leaving the caller as owner.
     * Example: last update at T; a call at T+30 min throws, and a call at T+61 min breaks the
     * lock.
     */
    private void acquireUpdateLock() throws IOException {
        long thisUpdateTime = System.currentTimeMillis();
        synchronized (stateLock) {
            if (!updateLock.tryLock()) {
                logger.warning("CLAM_UPDATE_IN_PROGRESS");
                if (lastUpdateTime + TimeUnit.HOURS.toMillis(1L) >= thisUpdateTime) {
                    throw new IOException(ResourceBundleWrapper.LOGGING.getString("CLAM_UPDATE_IN_PROGRESS"));
                }

                this.breakUpdateLock(thisUpdateTime);
            } else {
                lastUpdateTime = thisUpdateTime;
            }

        }
    }

    /**
     * Destroys any running updater and installs a new lock that is already held by the current
     * thread. The old owner's later unlock hits the new lock and gets
     * IllegalMonitorStateException, which releaseUpdateLock swallows.
     */
    private void breakUpdateLock(long thisUpdateTime) {
        synchronized (stateLock) {
            logger.warning("CLAM_UPDATE_BREAK_LOCK");
            if (updaterProcess != null) {
                updaterProcess.destroy();
                updaterProcess = null;
            }

            ReentrantLock lock = new ReentrantLock();
            lock.lock();
            updateLock = lock;
            lastUpdateTime = thisUpdateTime;
        }
    }

    private void releaseUpdateLock() {
        try {
            // Fails with IllegalMonitorStateException when breakUpdateLock has replaced the lock
            // since this thread took it. The exception is ignored.
            updateLock.unlock();
        } catch (IllegalMonitorStateException ignore) {
        }

    }

    @Override
    public boolean isEnabled() {
        return this.policy.isEnabled();
    }

    @Override
    public boolean isScanDocument() {
        return this.policy.isBase64ScanningEnabled();
    }

    @Override
    public boolean isAddScannedHeader() {
        return this.policy.isAddScannedHeader();
    }

    @Override
    public final VirusScan.Action getAction() {
        return this.policy.getAction();
    }

    @Override
    public final String getReplaceContent() {
        return this.policy.getReplaceContent();
    }

    @Override
    public boolean isSkipEncryptedArchives() {
        // Reports the policy's block-encrypted-archive setting.
        return this.policy.isBlockEncryptedArchive();
    }

    @Override
    public boolean isExpandArchives() {
        // Reports the policy's multiscan setting, which also chooses MULTISCAN over SCAN in
        // sendScanCommand.
        return this.policy.isMultiScan();
    }

    @Override
    public void scanFile(long bytesWillBeWritten, File file, ProcessState state) throws ProcessException, VirusFoundException {
        // bytesWillBeWritten and state are not used; the file on disk is scanned as it is.
        this.scanFileInChunks(file);
    }

    @Override
    public void scanStream(long bytesWillBeWritten, InputStream input, ProcessState state) throws ProcessException, VirusFoundException {
        // clamd scans by path, so the stream is first written into a reserved temp file. The
        // finally releases the reservation even when the scan throws.
        TempFileReservation tfr = null;

        try {
            tfr = this.reserveSpace(input, bytesWillBeWritten);
            this.scanFileInChunks(tfr.getFile());
        } finally {
            this.releaseBuffer(tfr);
        }

    }

    /**
     * A null file throws ProcessException. A directory is scanned whole by path, and a regular
     * file up to MAX_ARCHIVE_SIZE is scanned directly.
     */
    private void scanFileInChunks(File file) throws ProcessException, VirusFoundException {
        if (file == null) {
            logger.warning("CLAM_VIRUS_SCAN_FAILED");
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("CLAM_VIRUS_SCAN_FAILED"));
        } else if (file.isDirectory()) {
            this.scanPath(file, true);
        } else {
            long fileSize = file.length();
            long remainingSize = fileSize;
            long chunkSize = MAX_ARCHIVE_SIZE;
            int overlap = CHUNK_OVERLAP;
            if (fileSize > chunkSize) {
                // Oversized files are scanned in consecutive chunks that overlap by CHUNK_OVERLAP bytes.
                while (true) {
                    TempFileReservation reservation = null;
                    InputStream stream = null;

                    try {
                        // Example with a 25 MB file, 10 MB chunks and 1 MB overlap. Pass one: size
                        // min(10, 26)=10, start max(25-25-1, 0)=0, remaining 15. Pass two: size
                        // 10, start 25-15-1=9, remaining 6. Pass three: size min(10, 7)=7, start
                        // 18, remaining 0, so the loop ends. The chunks are 0-10, 9-19 and 18-25.
                        long currentChunkSize = Math.min(chunkSize, remainingSize + (long) overlap);
                        long currentChunkStart = Math.max(fileSize - remainingSize - (long) overlap, 0L);
                        stream = new FileInputStream(file);
                        // Each chunk opens a fresh stream and skips to its start. A short skip is
                        // treated as an I/O failure and surfaces as ProcessException.
                        if (currentChunkStart > 0L && stream.skip(currentChunkStart) != currentChunkStart) {
                            throw new IOException();
                        }

                        stream = new BufferedInputStream(stream);
                        // Copies the chunk into a reserved temp file so it can be scanned by path
                        // like any other file.
                        reservation = this.reserveSpace(stream, currentChunkSize);
                        this.scanPath(reservation.getFile(), true);
                        remainingSize = fileSize - currentChunkStart - currentChunkSize;
                        if (remainingSize <= 0L) {
                            break;
                        }
                    } catch (IOException e) {
                        logger.warning("CLAM_VIRUS_SCAN_FAILED");
                        throw new ProcessException(e);
                    } finally {
                        // Releases the chunk's temp file and closes its stream on every pass, so
                        // at most one chunk copy exists at a time.
                        this.releaseBuffer(reservation);
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ignore) {
                            }
                        }

                    }
                }

            } else {
                this.scanPath(file, true);
            }
        }
    }

    private void scanPath(File file, boolean retry) throws ProcessException, VirusFoundException {
        this.sendScanCommand(file, retry, this.policy);
    }

    /**
     * Picks the timeout by file size and the command by the multiscan setting. On an IOException
     * in the first attempt, it restarts the daemon under START_LOCK if needed and retries once
     * with retry false. A second failure throws CLAM_CONNECT_FAIL. Any reply not ending in "OK\n"
     * becomes a VirusFoundException.
     */
    void sendScanCommand(File file, boolean retry, ClamPolicy policy) throws ProcessException, VirusFoundException {
        String response = "";
        int timeout = file.length() > LARGE_FILE_SIZE ? LONG_SCAN_TIMEOUT_MS : SCAN_TIMEOUT_MS;

        try {
            String scanCommand = policy.isMultiScan() ? "MULTISCAN " : "SCAN ";
            // socketMode is false, so this takes a scan slot and may wait until one is free.
            response = this.sendCommand(scanCommand + file.getPath() + "\n", false, timeout, true, true);
        } catch (IOException e) {
            if (!retry) {
                logger.warning("CLAM_VIRUS_SCAN_FAILED_FOR", new Object[]{file.getName(), FileUtils2.formatSize(file.length())}, e);
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("CLAM_CONNECT_FAIL"), e);
            }

            synchronized (START_LOCK) {
                if (policy.isEnabled() && !this.isRunning()) {
                    this.restartClam();
                }
            }

            if (logger.isFineEnabled()) {
                logger.error("CLAM_VIRUS_FAILED_FOR_RETRYING", new Object[]{file.getName(), FileUtils2.formatSize(file.length())}, e);
            }

            // Retries with retry false, so the recursion goes at most one level deep.
            this.scanPath(file, false);
            return;
        }

        if (logger.isFineEnabled()) {
            logger.fine("CLAM_RESPONDS", response);
        }

        if (!response.endsWith("OK\n")) {
            throw this.parseVirusResponse(response);
        }
    }

    /**
     * All three files are downloaded before any is installed, so one failed download leaves the
     * existing databases untouched.
     */
    private void updateFromHttp() throws IOException {
        String base = this.policy.getHttpUpdateUrl();
        logger.config("CLAM_HTTP_UPDATE", base);
        byte[] mainContent = this.downloadFile(base, "main.cvd", this.policy);
        byte[] dailyContent = this.downloadFile(base, "daily.cvd", this.policy);
        byte[] bytecodeContent = this.downloadFile(base, "bytecode.cvd", this.policy);
        this.installUpdate(mainContent, dailyContent, bytecodeContent);
    }

    /**
     * Builds the URL as base + "/" + filename and does not follow redirects. getResponseCode sends
     * the request; an error status makes getInputStream throw. Every IOException is rethrown with
     * the URL in its message and the original as cause.
     */
    byte[] downloadFile(String base, String filename, ClamPolicy policy) throws IOException {
        URL url = new URL(base + "/" + filename);

        IOException cause;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(policy.getConnectTimeout());
            connection.setReadTimeout(policy.getReadTimeout());
            connection.setRequestProperty("User-Agent", "ClamAV/0.103.1");
            connection.getResponseCode();
            OutputStream bos = new ByteArrayOutputStream();
            this.streamCopier.copy(connection.getInputStream(), bos);
            connection.disconnect();
            return ((ByteArrayOutputStream) bos).toByteArray();
        } catch (IOException e) {
            cause = e;
        }

        String formattedMessage = ResourceBundleWrapper.LOGGING.getString("CLAM_DOWNLOAD_ERROR", url.toString());
        throw new IOException(formattedMessage, cause);
    }

    /**
     * Works only on an appliance. It reads the version and checks the checksum of all three files
     * before writing any, so one bad file leaves the databases unchanged. A failure after that,
     * including a failed RELOAD while scanning is enabled, becomes an IOException carrying
     * CLAM_UPDATE_EXCEPTION.
     */
    public void installUpdate(byte[] mainCvd, byte[] dailyCvd, byte[] bytecodeCvd) throws IOException {
        if (!SystemUtil.isAppliance()) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("CLAM_NON_APP_UPDATE"));
        } else {
            boolean immediateUpdate;
            synchronized (stateLock) {
                // Inside runUpdate this thread already holds updateLock. A direct call such as a
                // manual upload does not, so it acquires and releases the lock itself.
                immediateUpdate = !updateLock.isHeldByCurrentThread();
            }

            String avDir = avDir();
            String mainVersion = this.readDatabaseVersion(mainCvd, "main.cvd");
            String dailyVersion = this.readDatabaseVersion(dailyCvd, "daily.cvd");
            String bytecodeVersion = this.readDatabaseVersion(bytecodeCvd, "bytecode.cvd");
            if (checksumFailed(mainCvd)) {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("CLAM_CHECKSUM_FAILED", "main.cvd"));
            } else if (checksumFailed(dailyCvd)) {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("CLAM_CHECKSUM_FAILED", "daily.cvd"));
            } else if (checksumFailed(bytecodeCvd)) {
                throw new IOException(ResourceBundleWrapper.LOGGING.getString("CLAM_CHECKSUM_FAILED", "bytecode.cvd"));
            } else {
                if (immediateUpdate) {
                    this.acquireUpdateLock();
                }

                try {
                    File mainFile = new File(avDir + "main.cvd");
                    File dailyFile = new File(avDir + "daily.cvd");
                    File bytecodeFile = new File(avDir + "bytecode.cvd");
                    FileOutputStream fos = new FileOutputStream(mainFile);
                    fos.write(mainCvd);
                    fos.flush();
                    fos.close();
                    fos = new FileOutputStream(dailyFile);
                    fos.write(dailyCvd);
                    fos.flush();
                    fos.close();
                    fos = new FileOutputStream(bytecodeFile);
                    fos.write(bytecodeCvd);
                    fos.flush();
                    fos.close();

                    try {
                        // Deletes subdirectories and every file whose name does not start with the
                        // three cvd names or mirrors.dat. This removes cld files and their
                        // backups, so the daemon loads the new cvd files.
                        cleanAvDir();
                    } catch (IOException e) {
                        logger.config("CLAM_FAILED_TO_CLEAN_AV_DIR", e);
                    }

                    try {
                        this.sendCommand("RELOAD\n", true, SCAN_TIMEOUT_MS, true, true);
                    } catch (Exception e) {
                        // A failed RELOAD is tolerated only while scanning is disabled.
                        if (this.policy.isEnabled()) {
                            throw e;
                        }
                    }

                    logger.info("CLAM_MANUAL_UPDATED", new Object[]{mainVersion, dailyVersion, bytecodeVersion});
                    if (this.isRunning()) {
                        this.refreshVersion();
                    }
                } catch (Exception e) {
                    logger.config("CLAM_UPDATE_EXCEPTION", e);
                    String formattedMessage = ResourceBundleWrapper.LOGGING.getString("CLAM_UPDATE_EXCEPTION", e);
                    throw new IOException(formattedMessage);
                } finally {
                    if (immediateUpdate) {
                        this.releaseUpdateLock();
                    }

                }

            }
        }
    }

    /**
     * Reads up to the first 50 bytes, zero-padded for shorter input, as text in the platform
     * charset. The header must start with "ClamAV-VDB", otherwise it throws. It returns the text
     * before the first '+', or all 50 chars if there is none.
     */
    String readDatabaseVersion(byte[] book, String filename) throws IOException {
        byte[] header = new byte[50];
        System.arraycopy(book, 0, header, 0, Math.min(header.length, book.length));
        String content = new String(header);
        String version;
        if (content.startsWith("ClamAV-VDB")) {
            String[] splits = content.split("\\+");
            version = splits[0];
        } else {
            logger.error("CLAM_BAD_FILE", filename);
            String formattedMessage = ResourceBundleWrapper.LOGGING.getString("CLAM_BAD_FILE", filename);
            throw new IOException(formattedMessage);
        }

        return version;
    }

    /**
     * Splits the reply on spaces. "path: Name FOUND\n" gives three tokens, and token one is the
     * virus name. For a reply ending in ERROR, e.g. "/tmp/x: Can't open ERROR\n", the status is
     * the text between the first token and " ERROR\n", here "Can't open". Fewer than three tokens
     * leaves status "unknown" and an empty name.
     */
    private VirusFoundException parseVirusResponse(String response) {
        String virusName = "";
        String resStatus = "unknown";
        String[] splits = response.split(" ");
        if (splits.length > 2) {
            int lastIndex = splits.length - 1;
            if (splits[lastIndex].equals("ERROR\n")) {
                resStatus = response.substring(splits[0].length() + 1, response.length() - splits[lastIndex].length() - 1);
            } else {
                virusName = splits[1];
                resStatus = virusName + VIRUS_NAME_SUFFIX;
            }
        }

        return new VirusFoundException(resStatus, virusName);
    }

    /**
     * Scans in memory with no temp file and returns the daemon's raw reply instead of throwing
     * VirusFoundException.
     */
    public String scanBytes(byte[] partAsBytes) throws IOException, InterruptedException, ProcessException {
        return this.scanViaSocketStream(new ByteArrayInputStream(partAsBytes));
    }

    /**
     * socketMode is false, so the command takes a scan slot, which closeSocket frees. Each chunk
     * is sent as a 4-byte big-endian length from DataOutputStream.writeInt, then its bytes. A zero
     * length marks the end, and the reply comes from one read of up to 300 chars.
     */
    private String scanViaSocketStream(InputStream data) throws IOException, InterruptedException, ProcessException {
        String response = "";
        Socket socket = null;
        Socket socketData = null;
        try {
            // clamd 1.x no longer knows STREAM: the data goes in length-prefixed chunks after INSTREAM, in a session that closeSocket ends
            socket = this.openCommandSocket("nIDSESSION\nnINSTREAM\n", false, SCAN_TIMEOUT_MS, true, true);
            InputStreamReader isr = new InputStreamReader(socket.getInputStream());
            char[] chars = new char[READ_BUFFER_SIZE];
            java.io.DataOutputStream wr = new java.io.DataOutputStream(socket.getOutputStream());
            byte[] chunk = new byte[READ_BUFFER_SIZE];
            // Ends when read returns -1 at end of stream.
            for (int n = data.read(chunk); n > 0; n = data.read(chunk)) {
                wr.writeInt(n);
                wr.write(chunk, 0, n);
            }
            wr.writeInt(0);
            wr.flush();
            int length;
            length = isr.read(chars, 0, chars.length);
            response = new String(chars, 0, length);
            if (logger.isFineEnabled()) {
                logger.fine("CLAM_RESPONDS", response);
            }
        } finally {
            closeSocket(socket, false);
            if (socketData != null) {
                try {
                    socketData.close();
                } catch (IOException ignore) {
                }
            }

        }

        return response;
    }

    /**
     * Any exception counts as not running, and only the exact reply "PONG\n" counts as running.
     * retry is false, so a failed ping never calls restartClam, which pings in turn. warnError
     * false keeps refused connections out of the warning log.
     */
    private boolean pingDaemon() {
        boolean pong;
        try {
            String response = this.sendCommand("PING\n", true, SCAN_TIMEOUT_MS, false, false);
            pong = response.equals("PONG\n");
        } catch (Exception e) {
            return false;
        }

        return pong;
    }

    /**
     * Stores the raw reply, trailing newline included. Any failure leaves an empty version, which
     * startClam treats as not yet up.
     */
    public void refreshVersion() {
        try {
            this.clamVersion = this.sendCommand("VERSION\n", true, SCAN_TIMEOUT_MS, false, true);
        } catch (Exception e) {
            this.clamVersion = "";
        }

    }

    public String getVersion() {
        return this.clamVersion;
    }

    /**
     * Connects to the policy's port on the loopback address. On failure with retry, it restarts
     * the daemon under START_LOCK if it is enabled and not answering, then tries once more without
     * retry. throwConnectError always throws, so a null socket is never returned.
     */
    private Socket openSocket(int timeout, boolean retry, boolean warnError) throws ProcessException {
        Socket s = null;
        int port = this.policy.getSocket();

        try {
            s = new Socket(localhostAddress, port);
            s.setSoTimeout(timeout);
        } catch (IOException e) {
            if (retry) {
                synchronized (START_LOCK) {
                    if (this.policy.isEnabled() && !this.isRunning()) {
                        this.restartClam();
                    }
                }

                return this.openSocket(timeout, false, warnError);
            }

            this.throwConnectError(ResourceBundleWrapper.LOGGING.getString("CLAM_SOCKET_FAIL", "" + port), e, warnError);
        }

        return s;
    }

    /**
     * Returns one read of at most 300 chars, or "" if the daemon closes without a reply. An
     * interrupt while waiting for a slot also yields "". In every case the finally sends END,
     * closes the socket and frees a slot outside socket mode.
     */
    String sendCommand(String command, boolean socketMode, int timeout, boolean retry, boolean warnError) throws IOException, ProcessException {
        Socket socket = null;
        String response = "";

        try {
            socket = this.openCommandSocket(command, socketMode, timeout, retry, warnError);
            InputStreamReader isr = new InputStreamReader(socket.getInputStream());
            char[] chars = new char[READ_BUFFER_SIZE];
            int len = isr.read(chars, 0, chars.length);
            if (len > 0) {
                response = new String(chars, 0, len);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("clam responds: " + response);
            }

            return response;
        } catch (InterruptedException ignore) {
        } finally {
            closeSocket(socket, socketMode);
        }

        return response;
    }

    /**
     * Outside socket mode a slot is taken before connecting. If openSocket then throws, the
     * caller's finally passes a null socket to closeSocket, which still releases the slot.
     */
    private Socket openCommandSocket(String command, boolean socketMode, int timeout, boolean retry, boolean warnError) throws IOException, InterruptedException, ProcessException {
        if (!socketMode) {
            this.acquireSlot();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Sending command " + StringUtils.removeNewlines(command) + " to clam over socket.");
        }

        Socket socket = openSocket(timeout, retry, warnError);
        OutputStream os = socket.getOutputStream();
        os.write(StringUtils.getUtf8Bytes(command));
        return socket;
    }

    // Limits concurrent scan commands to the number of available processors.
    private void acquireSlot() throws InterruptedException {
        synchronized (this.slotLock) {
            // Rechecks the count after every wakeup, since notify may wake a thread whose slot
            // another thread has already taken.
            while (true) {
                if (this.availableSlots > 0) {
                    --this.availableSlots;
                    break;
                }

                this.slotLock.wait();
            }

        }
    }

    /**
     * Writes END to end the session, then closes the socket. The slot is released in the innermost
     * finally, so it is freed even when the END write throws, and that exception still reaches the
     * caller.
     */
    private void closeSocket(Socket socket, boolean socketMode) throws IOException {
        try {
            if (socket != null) {
                socket.getOutputStream().write(StringUtils.getUtf8Bytes("END\n"));
            }
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignore) {
            } finally {
                if (!socketMode) {
                    this.releaseSlot();
                }

            }
        }

    }

    /**
     * Capped at CPU_COUNT so an extra release can never raise the limit. A single notify is enough
     * because only one slot was freed.
     */
    private void releaseSlot() {
        synchronized (this.slotLock) {
            ++this.availableSlots;
            if (this.availableSlots > CPU_COUNT) {
                this.availableSlots = CPU_COUNT;
            }

            this.slotLock.notify();
        }
    }

    /**
     * Returns an empty array, not an exception, when the log file does not exist.
     */
    public static byte[] readScanLog() throws IOException {
        String path = logDir() + "clamav.log";
        return readFileBytes(path);
    }

    private static void deleteScanLog() {
        String path = logDir() + "clamav.log";
        deleteFile(path);
    }

    public static byte[] readFreshclamLog() throws IOException {
        String path = logDir() + "freshclam.log";
        return readFileBytes(path);
    }

    private static void deleteFreshclamLog() {
        String path = logDir() + "freshclam.log";
        deleteFile(path);
    }

    /**
     * A missing file gives a zero-length array.
     */
    private static byte[] readFileBytes(String path) throws IOException {
        byte[] bytes = new byte[0];
        File fallbackFile = new File(path);
        if (fallbackFile.exists()) {
            bytes = FileUtils2.readBytes(fallbackFile);
        }

        return bytes;
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays without any report.
     */
    private static void deleteFile(String path) {
        File fallbackFile = new File(path);
        if (fallbackFile.exists()) {
            fallbackFile.delete();
        }

    }

    // The sixth colon-separated header field holds the MD5 of everything after the 512 byte header.
    private static final boolean checksumFailed(byte[] bytes) {
        // Null input or input no longer than the 512 byte header counts as failed.
        boolean match = false;
        int colon = 0;
        StringBuilder sb = new StringBuilder();
        if (bytes != null && bytes.length > SIGNATURE_HEADER_SIZE) {
            // Each byte is cast to char and colons are counted. Chars after the fifth colon are
            // collected until the next non-colon char after the sixth, e.g. "a:b:c:d:e:HASH:..."
            // collects "HASH".
            for (byte b : bytes) {
                char ch = (char) b;
                if (ch == ':') {
                    ++colon;
                } else if (colon == 5) {
                    sb.append(ch);
                } else if (colon > 5) {
                    break;
                }
            }

            try {
                MessageDigest digester = MessageDigest.getInstance("MD5");
                digester.update(bytes, SIGNATURE_HEADER_SIZE, bytes.length - SIGNATURE_HEADER_SIZE);
                byte[] digest = digester.digest();
                String sig = sb.toString();
                // Hex compare ignoring case. If MD5 is unavailable, match stays false and the file
                // is reported as failed.
                match = sig.equalsIgnoreCase(HexCodec.toHex(digest));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return !match;
        } else {
            return true;
        }
    }

    /**
     * Called only after a start the daemon confirmed, so each backup mirrors a database set that
     * loaded.
     */
    private static final void backupMainFiles() throws IOException {
        backupDbFile("main.cvd");
        backupDbFile("main.cld");
        backupDbFile("daily.cvd");
        backupDbFile("daily.cld");
        backupDbFile("bytecode.cvd");
        backupDbFile("bytecode.cld");
    }

    /**
     * Copies only when the backup is missing or its content differs. A source that no longer
     * exists has its backup deleted, so restoreDbPair will not bring that file back.
     */
    private static final void backupDbFile(String filename) throws IOException {
        String avDir = avDir();
        File sourceFile = new File(avDir + filename);
        File backupFile = new File(avDir + filename + ".bkp");
        if (sourceFile.exists()) {
            if (!backupFile.exists() || !FileUtils2.haveSameContent(sourceFile, backupFile)) {
                FileUtils2.copyWithParents(sourceFile, backupFile);
            }
        } else if (backupFile.exists()) {
            backupFile.delete();
        }

    }

    /**
     * Each pair goes into its own variable before the OR, so all three pairs are restored even
     * when an earlier one already changed a file.
     */
    private static final boolean restoreDbFiles() throws IOException {
        boolean mainRestored = restoreDbPair("main.cvd", "main.cld");
        boolean dailyRestored = restoreDbPair("daily.cvd", "daily.cld");
        boolean bytecodeRestored = restoreDbPair("bytecode.cvd", "bytecode.cld");
        return mainRestored || dailyRestored || bytecodeRestored;
    }

    /**
     * Acts only on backups that exist. Because of the OR, the cld file is not restored when its
     * cvd file was.
     */
    private static final boolean restoreDbPair(String cvdFile, String cldFile) throws IOException {
        boolean restored = false;
        String avDir = avDir();
        File cvdFileRef = new File(avDir + cvdFile);
        File cldFileRef = new File(avDir + cldFile);
        File cvdBackupFileRef = new File(avDir + cvdFile + ".bkp");
        File cldBackupFileRef = new File(avDir + cldFile + ".bkp");
        if (cvdBackupFileRef.exists()) {
            restored = restoreDbFile(cvdFileRef, cvdBackupFileRef);
        }

        if (cldBackupFileRef.exists()) {
            restored = restored || restoreDbFile(cldFileRef, cldBackupFileRef);
        }

        return restored;
    }

    /**
     * Returns true only when it changed a file. Copies the backup when the main file is missing or
     * differs, so restoring a second time returns false. The delete branch runs only for a missing
     * backup, which restoreDbPair never passes.
     */
    private static boolean restoreDbFile(File mainFile, File backupFile) throws IOException {
        if (!backupFile.exists()) {
            if (mainFile.exists()) {
                mainFile.delete();
                return true;
            }
        } else if (!mainFile.exists() || !FileUtils2.haveSameContent(mainFile, backupFile)) {
            FileUtils2.copyWithParents(backupFile, mainFile);
            return true;
        }

        return false;
    }

    private static final void cleanAvDir() throws IOException {
        String avDir = avDir();
        File avDirRef = new File(avDir);
        if (avDirRef.exists() && avDirRef.isDirectory()) {
            File[] files = avDirRef.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        FileUtils2.forceDelete(file);
                    } else {
                        String filename = file.getName();
                        if (isAvDbFile(filename)) {
                            file.delete();
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true for names the cleaners delete: any name not starting with the three cvd names
     * or mirrors.dat. For example, main.cld gives true and main.cvd.bkp gives false.
     */
    private static boolean isAvDbFile(String filename) {
        return !filename.startsWith("main.cvd") && !filename.startsWith("daily.cvd") && !filename.startsWith("bytecode.cvd") && !filename.startsWith("mirrors.dat");
    }

    /**
     * Like cleanAvDir but also keeps names starting with the cld prefixes, so main.cld and
     * main.cld.bkp survive for the updater.
     */
    static final void cleanNonDbFiles() throws IOException {
        String avDir = avDir();
        File avDirRef = new File(avDir);
        if (avDirRef.exists() && avDirRef.isDirectory()) {
            File[] files = avDirRef.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        FileUtils2.forceDelete(file);
                    } else {
                        String filename = file.getName();
                        if (isAvDbFile(filename) && !filename.startsWith("main.cld") && !filename.startsWith("daily.cld") && !filename.startsWith("bytecode.cld")) {
                            file.delete();
                        }
                    }
                }
            }
        }

    }

    private static void throwScanError(String message) throws ProcessException {
        String resStatus = ResourceBundleWrapper.LOGGING.getString("PARTM_VIRUS_PROBLEM_SPECIFIC", message);
        logger.error("PARTM_VIRUS_PROBLEM_SPECIFIC", message);
        throw new ProcessException(resStatus);
    }

    /**
     * Always throws ProcessException. Logging happens only while scanning is enabled: a warning
     * when warnError is set, otherwise a config entry at fine level.
     */
    private void throwConnectError(String time, Throwable e, boolean warnError) throws ProcessException {
        String resStatus = ResourceBundleWrapper.LOGGING.getString("PARTM_VIRUS_PROBLEM_SPECIFIC", time);
        if (this.policy.isEnabled()) {
            if (warnError) {
                logger.warning("PARTM_VIRUS_PROBLEM_SPECIFIC", time, e);
            } else if (logger.isFineEnabled()) {
                logger.config("PARTM_VIRUS_WAITING", time, e);
            }
        }

        throw new ProcessException(resStatus, e);
    }

    /**
     * File paths are built by appending names directly to this string.
     */
    static String avDir() {
        return paths.getDatabaseDir();
    }

    private static String logDir() {
        return paths.getLogDir();
    }

    /**
     * The listing runs on the calling thread and the deletion on a daemon thread, so restartClam
     * does not wait for the deletes.
     */
    private void deleteTempFilesAsync() {
        ClamTempFileFilter filter = new ClamTempFileFilter();
        File[] files = FileUtils2.TEMP_DIR.listFiles(filter);
        if (files != null && files.length > 0) {
            Thread worker = new Thread(() -> {
                for (File file : files) {
                    FileUtils2.deleteFile(file);
                }

            });
            worker.setName("Delete Clam Temp Files Thread");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Collects the updater's output and returns its exit code. The code is -1 if the wait is
     * interrupted, and the interrupt flag is restored. Exit code 0 is audited as success, and any
     * other code as failure.
     */
    final int runUpdater(Process process) {
        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
        ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
        int exitCode = -1;

        try {
            exitCode = ProcessExecutor.runAndGetExitCode(process, stdOut, stdErr);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (logger.isConfigEnabled() && stdOut.size() > 0) {
            logger.config("CLAM_MESSAGE", stdOut.toString());
        }

        if (logger.isConfigEnabled() && stdErr.size() > 0) {
            logger.config("CLAM_MESSAGE", stdErr.toString());
        }

        if (exitCode == 0) {
            auditLogger.info("CLAM_AUTO_UPDATED_SUCCESSFULLY");
        } else {
            auditLogger.error("CLAM_AUTO_UPDATE_FAILED", exitCode);
        }

        return exitCode;
    }

    /**
     * Off the appliance, the bare name freshclam is resolved through the PATH by Runtime.exec.
     */
    public static final String updaterCommand() {
        String command;
        if (SystemUtil.isAppliance()) {
            command = paths.getUpdaterCommand();
        } else {
            command = "freshclam";
        }

        return command;
    }

    @Override
    public ClamPolicy loadPolicy() throws ManagerException {
        PartnerManager pm = PartnerManager.getInstance();
        String key = getKeyName();
        this.policy = (ClamPolicy) pm.getPartnerPolicy(key);
        if (this.policy == null) {
            this.policy = new ClamPolicy();

            try {
                this.policy.setReferenceName(key);
                this.policy.setDisplayName(key);
            } catch (ValidationException ignore) {
            }

            pm.addPartnerPolicy(this.policy);
        }

        return this.policy;
    }

    static {
        InetAddress addr = null;

        try {
            // A literal IP address is only parsed, with no name lookup.
            addr = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            logger.error("Clam failed address find on 127.0.0.1");
        }

        localhostAddress = addr;
    }

    /**
     * Daemon thread, so it never keeps the JVM alive. It runs runUpdate on the outer module and
     * sleeps the policy's interval in hours between runs.
     */
    private class ClamUpdateThread extends Thread {
        private String token;
        /**
         * Set by stopThread and checked after the pre-update sleep and on each loop. The interrupt
         * from stopThread cuts either sleep short.
         */
        private boolean stopRequested;

        public ClamUpdateThread(String token) {
            super("Clam AV Updated Thread");
            this.setDaemon(true);
            this.token = token;
        }

        @Override
        public void run() {
            while (!this.stopRequested) {
                // Only the first pass has a token. Every later pass waits 3 min first, so with a
                // 24 h interval updates start about every 24 h 3 min.
                if (StringUtils.isEmpty(this.token)) {
                    try {
                        sleep(ClamAVModule.UPDATE_RETRY_DELAY_MS);
                    } catch (InterruptedException ignore) {
                    }
                }

                if (this.stopRequested) {
                    return;
                }

                if (StringUtils.isEmpty(this.token)) {
                    ClamAVModule.this.runUpdate();
                } else {
                    AccessManager accessManager = AccessManager.getInstance();
                    // The starting session id is set for the first update only and cleared
                    // afterwards, so later passes run without one.
                    accessManager.setCurrentSessionId(this.token);
                    ClamAVModule.this.runUpdate();
                    this.token = null;
                    accessManager.setCurrentSessionId((String) null);
                }

                try {
                    // An interval of 0 skips this sleep, leaving only the 3 min wait between
                    // updates.
                    sleep(TimeUnit.HOURS.toMillis((long) ClamAVModule.this.policy.getUpdateInterval()));
                } catch (InterruptedException ignore) {
                }
            }

        }

        /**
         * The interrupt wakes the thread from either sleep so it sees the flag without waiting out
         * the interval.
         */
        public void stopThread() {
            this.stopRequested = true;
            this.interrupt();
        }
    }
}
