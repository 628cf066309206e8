package com.ralreza.server.monitoring;

import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;

/**
 * <code>StatsSenderThread</code> takes records from a queue, sends them to the
 * central console when configured and hands them to the {@link MonitoringManager}.
 */
public class StatsSenderThread extends Thread {

    private final BlockingQueue<StatsRecord> queue;
    private boolean stopped;

    /**
     * Constructs a new instance of <code>StatsSenderThread</code>. This thread
     * should be started to begin allowing data to flow through the system.
     *
     * @param queue The buffer of pending objects.
     */
    public StatsSenderThread(BlockingQueue<StatsRecord> queue) {
        super("AbstractStats Sender");
        // As a daemon, a thread waiting on the queue does not keep the JVM alive.
        setDaemon(true);
        this.queue = queue;
        stopped = false;
    }

    /**
     * Executes the main thread.
     */
    @Override
    public final void run() {
        MonitoringManager manager = MonitoringManager.getInstance();
        StatsRecord stats = null;

        // stopped is checked only between records. A thread blocked in take keeps waiting until
        // another record arrives.
        while (!stopped) {
            try {
                stats = queue.take();
                MonitoringConfig config = manager.getConfig();
                if (config != null && config.isSendStatsToCentralConsole()) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    stats.serialize(bo);
                    MonitoringManager.submitStats(bo.toByteArray(), config);
                }
                manager.recordStat(stats);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Each taken record releases one kilobyte from the monitoring account, even when
                // sending or processing failed. Clearing stats keeps a failed take from releasing
                // the same record twice.
                if (stats != null) {
                    SystemUtil.getSystemMemoryInfo().release("monitoring", 1L, BinaryDataUnit.KILOBYTES);
                    stats = null;
                }
            }
        }
    }

    /**
     * Stops the current instance.
     */
    public void shutdown() {
        stopped = true;
    }

}
