/*
 * Checks power supply sensors by running ipmitool's SDR query through a shell each time the task
 * runs. It keeps the last known Status of each supply by name so that a return to normal is logged
 * at info level only when the status changes. run checks that IPMI is loaded, captures the command
 * output and passes it to parseIpmiOutput. parseIpmiOutput splits pipe-separated lines, classifies
 * each with Status.getStatusByValue and updates the map returned by getStatusByName. Any failure
 * in run is logged at debug level and leaves the map as it was.
 */
package com.ralreza.system;

import com.ralreza.server.ManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.ProcessExecutor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class PowerFailureLogTask extends TimerTask
{
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Both indices are below MIN_FIELD_COUNT, so they are valid once a line has passed the length
     * check.
     */
    public static final int STATUS_FIELD_INDEX = 2;
    public static final int VALUE_FIELD_INDEX = 4;

    public static final String STATUS_LNC = "lnc";
    public static final String STATUS_OK = "ok";

    public static final String FAILURE_TEXT = "Failure detected";
    public static final String UNSPECIFIED_TEXT = "unspecified";

    public static final int MIN_FIELD_COUNT = 5;
    /**
     * String.split takes a regular expression, so the pipe is escaped; an unescaped "|" would
     * split between every character.
     */
    public static final String FIELD_SEPARATOR = "\\|";
    public static final String IPMI_SDR_COMMAND = "ipmitool sdr type 'Power Supply'";

    public enum Status
    {
        FAILED,
        UNDETECTED,
        NORMAL;

        public static Status getStatusByValue(String status, String value)
        {
            // Any status text other than ok or lnc stays FAILED.
            Status result = FAILED;
            switch (status) {
            case STATUS_OK:
                // An ok status whose value is blank or contains "unspecified" is UNDETECTED, and
                // one containing "Failure detected" is FAILED.
                if (StringUtils.isBlank(value)) {
                    result = UNDETECTED;
                } else if (value.contains(UNSPECIFIED_TEXT)) {
                    result = UNDETECTED;
                } else if (value.contains(FAILURE_TEXT)) {
                    result = FAILED;
                } else {
                    result = NORMAL;
                }
                break;
            case STATUS_LNC:
                result = NORMAL;
                break;
            default:
                break;
            }
            return result;
        }
    }

    private final Map<String, Status> statusByName = new HashMap<>();

    @Override
    public void run()
    {
        try {
            LOGGER.debug("IPMITOOL_SDR_QUERY");
            if (!SystemUtil.isIpmiLoaded()) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("IPMI_NOT_LOADED"));
            }

            String output = ProcessExecutor.runForOutputChecked(new String[] { "/bin/sh", "-c", IPMI_SDR_COMMAND },
                                                                true);
            parseIpmiOutput(output);
        } catch (Exception ex) {
            LOGGER.debug("IPMITOOL_SDR_FAILED", ex);
        }
    }

    public Map<String, Status> getStatusByName()
    {
        return statusByName;
    }

    public void parseIpmiOutput(String output)
            throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new StringReader(output))) {
            String line;
            // Parsing stops at the first empty line or at the end of the output.
            while (!StringUtils.isEmpty((CharSequence) (line = reader.readLine()))) {
                String[] fields = line.split(FIELD_SEPARATOR);
                if (fields.length < MIN_FIELD_COUNT) {
                    // Returns from the whole method, so no lines after a short one are read.
                    return;
                }
                String name = fields[0].trim();
                // New names start as NORMAL, so a first normal reading is logged at finest level,
                // while a first failure counts as a change.
                if (!StringUtils.isEmpty((CharSequence) name) && !statusByName.containsKey(name)) {
                    statusByName.put(name, Status.NORMAL);
                }
                // Example: "PS1 Status | 70h | ok | 10.1 | Presence detected" gives status "ok"
                // and a value without the marker texts, so the result is NORMAL.
                Status currentStatus = Status.getStatusByValue(fields[STATUS_FIELD_INDEX].trim(),
                                                               fields[VALUE_FIELD_INDEX].trim());
                boolean hasChangedStatus = currentStatus != statusByName.get(name);
                switch (currentStatus) {
                case UNDETECTED:
                    LOGGER.warning("POWER_SUPPLY_STATUS_UNDETECTED", name);
                    break;
                case NORMAL:
                    if (hasChangedStatus) {
                        LOGGER.info("POWER_SUPPLY_STATUS_PASS", name);
                    } else {
                        LOGGER.finest("POWER_SUPPLY_STATUS_PASS", name);
                    }
                    break;
                case FAILED:
                default:
                    LOGGER.warning("POWER_SUPPLY_STATUS_FAIL", name);
                }
                // The map is updated only on a change, while FAILED and UNDETECTED warnings repeat
                // on every run.
                if (hasChangedStatus) {
                    statusByName.put(name, currentStatus);
                }
            }
        }
    }
}
