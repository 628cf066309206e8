/*
 * Tracks a budget of reservable memory in bytes. Components call tryReserve or reserve to subtract
 * an amount and release to give it back, and each change is also recorded per consumer name as
 * current and peak bytes and counts. When logging is enabled, successful reservations write a
 * usage line at most once per minute and failed ones write immediately, appending to a log file
 * that is deleted once it grows past one megabyte. The counters and the per-consumer map are
 * guarded by the handler's lock, and file writes are serialized by a separate lock.
 */
package com.ralreza.util;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class MemoryHandler {

    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    private static final String MEMORY_LOG_FILE_NAME = "forumMemory.log";
    /**
     * Appliances log under the system log directory; other installs use a relative debug
     * directory.
     */
    private static final String APPLIANCE_LOG_DIR = "/var/log/";
    private static final String DEBUG_LOG_DIR = "logging/debug/";

    private static final long LOG_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final long MAX_LOG_BYTES = BinaryDataUnit.MEGABYTES.toBytes(1);

    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final String name;

    private final Path logFile;

    /**
     * Bytes still reservable. It drops on reserve and rises on release, so it stays accurate only
     * if every release matches an earlier reserve.
     */
    private long availableBytes;

    /**
     * Total capacity, used only to compute the used figure written to the log.
     */
    private long totalBytes;

    private boolean loggingEnabled;

    private final String logFilePath;

    private final Object writeLock = new Object();

    private long lastLogTime;
    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is only used inside synchronized
     * (timestampFormat).
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(TIMESTAMP_PATTERN);
    /**
     * Insertion-ordered, so log lines list consumers in the order of their first reservation;
     * entries are never removed, only brought back to zero.
     */
    private final Map<String, UsageStats> usageByKey = new LinkedHashMap<>();

    /**
     * Constructor that describes the amount of available memory controlled by the handler
     */
    public MemoryHandler(String name, long availableMemory, BinaryDataUnit units, File logFile) {
        this.name = name;
        this.availableBytes = units.toBytes(availableMemory);
        this.totalBytes = units.toBytes(availableMemory);
        this.lastLogTime = System.currentTimeMillis();
        this.logFile = logFile.toPath();

        if (SystemUtil.isAppliance()) {
            logFilePath = APPLIANCE_LOG_DIR + MEMORY_LOG_FILE_NAME;
        } else {
            logFilePath = DEBUG_LOG_DIR + MEMORY_LOG_FILE_NAME;
        }
    }

    public final String getName() {
        return name;
    }

    public void setLoggingEnabled(boolean enabled) {
        // Enabling starts a fresh log: parent directories are created and any existing file at the
        // log path is deleted; disabling leaves the file in place.
        if (enabled) {
            File logFile = new File(logFilePath);
            logFile.getParentFile().mkdirs();
            if (logFile.exists()) {
                logFile.delete();
            }
        }

        loggingEnabled = enabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public Path getLogFile() {
        return logFile;
    }

    /**
     * Reserves memory, throwing a <code>LowMemoryException</code> if not enough is available.
     */
    public final void reserve(String memoryConsumerName,
                              long requestedMemory,
                              BinaryDataUnit units)
            throws LowMemoryException {
        // Same accounting as tryReserve, but a shortfall becomes an exception instead of false.
        if (!tryReserve(memoryConsumerName, requestedMemory, units)) {
            throw new LowMemoryException();
        }
    }

    /**
     * Attempt to reserve available memory.
     *
     * @param memoryConsumerName the name of the reserving component
     * @param requestedMemory    the amount of memory to reserve
     * @param units              the units of the amount of memory requested
     * @return true if the reservation can be fulfilled, otherwise false
     */
    public synchronized boolean tryReserve(
            String memoryConsumerName,
            long requestedMemory,
            BinaryDataUnit units) {
        // Always logs the attempt and any failure; on false nothing has been changed.
        return reserveMemory(memoryConsumerName, requestedMemory, units, true);
    }

    /**
     * Attempt to reserve available memory.
     *
     * @param memoryConsumerName the name of the reserving component
     * @param memory   the amount of memory to reserve
     * @param units    the units of the amount of memory requested
     * @param internal true to log the reservation attempt and its failure
     * @return true if the reservation can be fulfilled, otherwise false
     */
    public synchronized boolean reserveMemory(String memoryConsumerName, long memory, BinaryDataUnit units, boolean internal) {
        //Validate initial argument
        if (memory < 0L) {
            // Zero is allowed and always succeeds, but it records no usage, since recordUsage
            // ignores non-positive amounts.
            throw new IllegalArgumentException("Memory must be a positive value: " + memory);
        }
        if (internal && log.isFinerEnabled()) {
            log.finer("MEM_HANDLER_ATTEMPT_RESERVATION", new Object[]{getName(), units.toString(memory), memoryConsumerName});
        }

        boolean result;
        long bytes = units.toBytes(memory);
        // Reserving exactly what remains succeeds: with 1024 bytes available, a 1024-byte request
        // leaves 0 and a 1025-byte request fails.
        if (bytes <= availableBytes) {
            availableBytes -= bytes;
            result = true;
            recordUsage(memoryConsumerName, bytes);
        } else {
            result = false;
            // Attempt to log low memory message
            maybeLogUsage(true);
        }

        if (internal && !result) {
            // Failed reservations are only logged on the appliance
            if (SystemUtil.isAppliance() && log.isFineEnabled()) {
                log.fine("MEM_HANDLER_RESERVATION_FAILED", new Object[]{getName(), units.toString(memory), memoryConsumerName, units.toString(getAvailable(units))});
            }
        }

        return result;
    }

    /**
     * Free up the reservation of a certain amount of memory.
     *
     * @param memoryConsumerName the name of the consumer
     * @param memory             the amount of memory to release
     * @param units              the units of the amount of memory
     */
    public synchronized void release(
            String memoryConsumerName,
            long memory,
            BinaryDataUnit units) {
        //Validate initial argument
        if (memory < 0L) {
            throw new IllegalArgumentException("Memory must be a positive value: " + memory);
        }
        if (log.isFinerEnabled()) {
            log.finer("MEM_HANDLER_FREE_RESERVATION", new Object[]{getName(), units.toString(memory), memoryConsumerName});
        }

        long bytes = units.toBytes(memory);
        availableBytes += bytes;
        // A name with no recorded stats still returns its memory to the pool; only the statistics
        // are skipped.
        releaseUsage(memoryConsumerName, bytes);
    }

    /**
     * Checks the total amount of memory available for reservation.
     *
     * @param units the units to return
     */
    public synchronized long getAvailable(BinaryDataUnit units) {
        return units.convert(availableBytes, BinaryDataUnit.BYTES);
    }

    /**
     * Sets the total memory capacity and resets the available memory to it.
     */
    public synchronized void setCapacity(long capacity, BinaryDataUnit units) {
        long capacityInBytes = units.toBytes(capacity);
        // Reservations made before the call are not carried over into the new figures, while
        // per-consumer stats are kept.
        this.availableBytes = capacityInBytes;
        this.totalBytes = capacityInBytes;
    }

    /**
     * Runs under the handler lock from reserveMemory. The first reservation for a name creates its
     * stats with that amount, and later ones add to them.
     */
    private void recordUsage(String key, long bytes) {
        if (bytes > 0L) {
            UsageStats keyUsage = usageByKey.get(key);
            if (keyUsage == null) {
                keyUsage = new UsageStats(bytes, BinaryDataUnit.BYTES);
                usageByKey.put(key, keyUsage);
            } else {
                keyUsage.addBytes(bytes, BinaryDataUnit.BYTES);
            }
            maybeLogUsage(false);
        }
    }

    private void releaseUsage(String key, long bytes) {
        if (bytes > 0L) {
            UsageStats keyUsage = usageByKey.get(key);
            if (keyUsage != null) {
                keyUsage.removeBytes(bytes);
            }
        }
    }

    private void maybeLogUsage(boolean warning) {
        if (loggingEnabled) {
            logUsage(warning);
        }
    }

    private void logUsage(boolean warning) {
        String timestamp;
        long usedBytes = 0L;
        long capacityBytes = 0L;
        StringBuilder detail = new StringBuilder();

        long now = System.currentTimeMillis();
        boolean doLog = false;
        synchronized (this) {
            // For example, with the last line written at t = 0, a successful reservation at t = 30
            // s writes nothing and one at t = 61 s writes and resets lastLogTime; a failure always
            // writes and also resets it.
            if (warning || (now - lastLogTime > LOG_INTERVAL_MILLIS)) {
                doLog = true;
                lastLogTime = now;
            }

            if (doLog) {
                capacityBytes = totalBytes;
                // The totals and per-consumer detail are read inside the same synchronized block,
                // so one line shows a consistent snapshot.
                usedBytes = totalBytes - availableBytes;

                for (String key : usageByKey.keySet()) {
                    UsageStats keyUsage = usageByKey.get(key);
                    String usage = ResourceBundleWrapper.LOGGING.getString("MH_KEY_USAGE",
                            new Object[]{key, keyUsage.getCurrentKilobytes(), keyUsage.getPeakKilobytes(), keyUsage.getActiveCount(), keyUsage.getPeakCount()}
                    );
                    detail.append(usage);
                }
            }
        }

        if (doLog) {
            synchronized (timestampFormat) {
                timestamp = timestampFormat.format(new Date());
            }

            writeLogLine(new Object[] {
                    timestamp, usedBytes, capacityBytes, detail.toString()
            });
        }
    }

    private void writeLogLine(Object[] usage) {
        File logFileObj = new File(logFilePath);
        PrintWriter printWriter = null;
        String line = ResourceBundleWrapper.LOGGING.getString("MH_USAGE", usage);
        synchronized (writeLock) {
            try {
                // Rotation is a plain delete: once the file exceeds the limit, the next line
                // starts a new file and the older lines are lost.
                if (logFileObj.length() > MAX_LOG_BYTES) {
                    logFileObj.delete();
                }
                // Opened in append mode and closed after each line, so no handle stays open
                // between writes.
                printWriter = new PrintWriter(new FileOutputStream(logFileObj, true));
                printWriter.println(line);
            } catch (FileNotFoundException e) {
                // A file that cannot be opened only prints the stack trace; the line is dropped
                // and the reservation is unaffected.
                e.printStackTrace();
            } finally {
                if (printWriter != null) {
                    printWriter.flush();
                    printWriter.close();
                }
            }
        }
    }

    /**
     * Per-consumer counters: the bytes and the number of reservations still outstanding, plus the
     * highest value each has reached; peaks only grow.
     */
    private static final class UsageStats {

        private long bytesInUse;

        private long peakBytes;

        private long activeCount;

        private long peakCount;

        private UsageStats(long bytes, BinaryDataUnit units) {
            addBytes(bytes, units);
        }

        private long getCurrentKilobytes() {
            return BinaryDataUnit.KILOBYTES.convert(bytesInUse, BinaryDataUnit.BYTES);
        }

        private long getPeakKilobytes() {
            return BinaryDataUnit.KILOBYTES.convert(peakBytes, BinaryDataUnit.BYTES);
        }

        private long getActiveCount() {
            return activeCount;
        }

        private long getPeakCount() {
            return peakCount;
        }

        private void addBytes(long bytes, BinaryDataUnit units) {
            bytesInUse += BinaryDataUnit.BYTES.convert(bytes, units);
            if (bytesInUse > peakBytes) peakBytes = bytesInUse;

            activeCount += 1L;
            if (activeCount > peakCount) peakCount = activeCount;
        }

        private void removeBytes(long bytes) {
            bytesInUse -= BinaryDataUnit.BYTES.convert(bytes, BinaryDataUnit.BYTES);
            // Clamped at zero, so releasing more than was recorded never shows negative usage; the
            // count likewise stops at zero.
            if (bytesInUse < 0L) bytesInUse = 0L;

            if (activeCount > 0L) activeCount -= 1L;
        }

    }

}
