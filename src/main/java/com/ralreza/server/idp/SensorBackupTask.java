package com.ralreza.server.idp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Timer task that backs up the state of a sensor to disk.
 */
public class SensorBackupTask extends TimerTask {

    private final Sensor sensor;
    private static final TypedLogger logger =
        LoggingManager.getInstance().getSystemLogger();

    /**
     * Instantiates a new sensor backup task.
     *
     * @param sensor sensor to backup
     */
    public SensorBackupTask(Sensor sensor) {
        super();
        this.sensor = sensor;
    }

    /**
     * Removes the sensor's pending task and saves the sensor's state to its
     * backup directory.
     */
    @Override
    public final void run() {
        try {
            SensorBackupManager backupManager = SensorBackupManager.getInstance();

            // The pending task entry is removed before saving, so it is gone even if saving fails.
            backupManager.removeTask(SensorBackupManager.getSensorId(sensor));

            File sensorDir = backupManager.getSensorDir(sensor);
            sensor.saveState(sensorDir);
        } catch (IOException e) {
            logger.warning(
                "IDP_FAILED_TO_BACKUP_SENSOR",
                e);
        }
    }
}
