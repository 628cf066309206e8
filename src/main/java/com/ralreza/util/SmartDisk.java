package com.ralreza.util;

import java.io.IOException;

/**
 * Runs smartctl against one fixed device. The checks below match exact lines of smartctl output,
 * so any change in that wording makes them return false.
 */
public final class SmartDisk {

    private static final String SMARTCTL_PATH = "/usr/sbin/smartctl";
    public static final String DEVICE_PATH = "/dev/sda";

    private SmartDisk() {
    }

    /**
     * Checks whether info output indicates SMART support is available.
     */
    public static boolean isSmartAvailable(String deviceInfo) {
        return deviceInfo.contains(
                "SMART support is: Available - device has SMART capability.");
    }

    /**
     * Checks whether info output indicates SMART support is enabled.
     */
    public static boolean isSmartEnabled(String deviceInfo) {
        return deviceInfo.contains(
                "SMART support is: Enabled");
    }

    /**
     * Gets device info (smartctl -i).
     */
    public static String getDeviceInfo() {
        try {
            return ProcessExecutor.runForOutputChecked(new String[]{
                SMARTCTL_PATH, "-i", DEVICE_PATH}, false);
        } catch (IOException e) {
            // A failed command yields an empty string, so isSmartAvailable and isSmartEnabled then
            // report false instead of throwing.
            return "";
        }
    }

    /**
     * Enables SMART on the drive (smartctl -s on).
     */
    public static void enableSmart() {
        try {
            // Any failure is dropped, so callers must re-read getDeviceInfo to learn whether SMART
            // is now enabled.
            ProcessExecutor.runForOutputChecked(new String[]{
                SMARTCTL_PATH, "-s", "on", DEVICE_PATH}, false);
        } catch (IOException ignored) {
        }
    }

    /**
     * Checks whether the drive passed a health assessment.
     */
    public static boolean isHealthPassed() {
        try {
            // A failed command counts as not passed, so false means either a failed assessment or
            // no answer.
            return getHealthReport().contains(
                    "SMART overall-health self-assessment test result: PASSED");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets the health report (smartctl -H). Throws on failure.
     */
    public static String getHealthReport() throws IOException {
        // Unlike the other calls, failures here go to the caller.
        return ProcessExecutor.runForOutputChecked(new String[]{
            SMARTCTL_PATH, "-H", DEVICE_PATH}, true);
    }
}
