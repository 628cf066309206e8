package com.ralreza.server.idp;

import com.ralreza.server.XmlServer;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.FileUtils2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Manages all the backup <code>TimerTask</code>s, their scheduling, and
 * execution.
 *
 */
public final class SensorBackupManager {

    /** Delay before a scheduled backup runs, in ms. */
    private static final long CLEANUP_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

    /** System logger. */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /** Singleton instance of this class. */
    private static SensorBackupManager instance = null;

    /** Directory in which all criterion sensor related data is stored. */
    public static final String SENSORS_DIR_NAME = "sensors";

    /** Runs the scheduled sensor state backups. */
    private final Timer timer;

    /** All idp sensor-related information is stored in this directory. */
    private final File sensorsDir;

    /** Contains all <code>TimerTask</code>s still awaiting execution. */
    private final Map<Integer, TimerTask> tasks;

    /** Time when the last backup was scheduled. */
    private long lastActivityTime;

    /** Constructor. */
    private SensorBackupManager() {
        // A daemon thread, so pending backups do not keep the JVM alive; tasks still queued at
        // exit never run.
        timer = new Timer("Sensor Backup Manager", true);

        // create sensor directory in the base directory
        String baseDir = XmlServer.getBaseDirectory();
        // The directory is created eagerly, but restoreAll and cancelAll still check that it
        // exists.
        sensorsDir = new File(baseDir, SENSORS_DIR_NAME);
        if (!sensorsDir.exists()) {
            sensorsDir.mkdirs();
        }

        // Map node id to TimerTask
        tasks = new HashMap<>();
    }

    /**
     * Get the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static final synchronized SensorBackupManager getInstance() {
        if (instance == null) {
            instance = new SensorBackupManager();
        }

        return instance;
    }

    /**
     * Schedule a backup for the given sensor.
     *
     * @param sensor The sensor to backup.
     */
    public void scheduleBackup(Sensor sensor) {

        // Tasks are keyed by the owning node's id. A new task replaces the map entry for that
        // node, so only the latest is reachable through removeTask and cancelTask.
        SensorBackupTask backupTask = new SensorBackupTask(sensor);

        // get the id of the node
        Integer id = SensorBackupManager.getSensorId(sensor);

        synchronized (tasks) {
            tasks.put(id,backupTask);
        }

        // Recorded so waitForInterval can wait out the delay of the most recently scheduled
        // backup.
        lastActivityTime = System.currentTimeMillis();
        // Runs once, one minute after scheduling.
        timer.schedule(backupTask, CLEANUP_INTERVAL_MS);
    }

    /**
     * Find the appropriate sensor directory.
     *
     * The sensor directory is automatically created, if it doesn't already exist.
     *
     * @param sensor The broadcaster sensor.
     * @return The directory for the given sensor.
     */
    public File getSensorDir(Sensor sensor) {
        Integer id = getSensorId(sensor);

        // <id>-req-<criterion> or <id>-resp-<criterion>
        String dirName = id
                + (sensor.isRequestSensor() ? "-req-" : "-resp-")
                + sensor.getCriterionId();
        File file = new File(sensorsDir, dirName);

        // Created on demand, so callers can write state without checking first.
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Get the id of the node that owns the sensor.
     *
     * @param sensor The sensor which sensor id is to be retrieved.
     * @return id of the sensor's node.
     */
    public static final Integer getSensorId(Sensor sensor) {
        return sensor.getContext().getNodeId();
    }

    /**
     * Restores all sensors from the sensors directory.
     */
    public void restoreAll() {
        if (!sensorsDir.exists()) {
            return;
        }

        IdpManager idpManager = IdpManager.getInstance();

        // restore sensors for each child
        File[] children = sensorsDir.listFiles();
        // listFiles returns null on an I/O error; there is then nothing to restore.
        if (children != null) {
            for (File child : children) {
                restoreFromFile(child, idpManager);
            }
        }
    }

    private void restoreFromFile(File idDir, IdpManager idpManager) {
        // Restores the sensor state stored in the directory; any failure is logged.
        Integer guid = 0;

        try {
            // A name that does not start with a number throws NumberFormatException. The catch
            // below logs it, so one bad directory does not stop the others.
            guid = parseSensorId(idDir);
            CriterionSensors nodeSensors = idpManager.getOrCreateNodeSensors(guid);
            if (null != nodeSensors) {
                // Every directory is loaded as a MaxRateSensor, whatever its req/resp or criterion
                // suffix. Nodes for which no sensors are returned are skipped.
                new MaxRateSensor(nodeSensors).loadState(idDir);
            }
        } catch (Exception ex) {
            logger.warning("IDP_FAILED_TO_LOAD_SENSOR_INFO", guid, ex);
        }
    }

    /**
     * Parse id from the dir path.
     *
     * @param dir  File path for the dir.
     * @return Id of the node.
     */
    public static final Integer parseSensorId(File dir) {
        Integer id;
        String dirName = dir.getName();

        // chop off the id.
        int index = dirName.indexOf('-');
        // A leading '-' is a minus sign, so the separator is searched for after it. "-7-resp-3"
        // gives index 2 and id -7; "42-req-3" gives index 2 and id 42.
        if (index == 0) {
            // if negative id
            index = dirName.indexOf('-', 1);
        }
        // A name without a separator, including a bare "-7", yields id 0.
        if (index == -1) {
            id = 0;
        } else {
            id = new Integer(dirName.substring(0, index));
        }
        return id;
    }

    /**
     * Waits for the cleanup interval to expire.
     */
    public void waitForInterval() {
        // Sleeps only the rest of the one-minute delay. For example, 20000 ms elapsed means a
        // 40000 ms sleep; no sleep once a minute has passed.
        long elapsedTime = System.currentTimeMillis() - lastActivityTime;
        if (SensorBackupManager.CLEANUP_INTERVAL_MS > elapsedTime) {
            long waitTime = SensorBackupManager.CLEANUP_INTERVAL_MS - elapsedTime;
            try {
                // An interrupt ends the wait early and the interrupt status stays cleared.
                Thread.sleep(waitTime);
            } catch (InterruptedException ie) {
                // Ignore interrupted exceptions
            }
        }
    }

    /**
     * Removes the task from the map.
     *
     * @param id The id of the task to remove.
     * @return The TimerTask
     */
    public TimerTask removeTask(Integer id) {
        TimerTask task;
        synchronized (tasks) {
            task = tasks.remove(id);
        }
        return task;
    }

    /**
     * A backup task may be pending for this sensor.  If so, cancel it.
     *
     * @param id The id of the sensor.
     */
    public void cancelTask(Integer id) {
        // The task is taken out of the map first, so a second cancel for the same id finds
        // nothing.
        TimerTask task = removeTask(id);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Cancel all pending tasks.
     */
    public void cancelAll() {
        for (TimerTask task : tasks.values()) {
            task.cancel();
        }

        // Removes cancelled tasks from the timer queue; the timer itself stays usable for new
        // backups.
        timer.purge();

        // clear any saved sensor states
        if (sensorsDir.exists()) {
            // Saved states on disk are deleted too, so a later restoreAll finds nothing to load.
            File[] children = sensorsDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    FileUtils2.deleteRecursively(child);
                }
            }
        }
    }
}
