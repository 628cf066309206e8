package com.ralreza.server.idp;

/**
 * The units of the values of intrusion detection rules: periods in seconds and sizes in bytes,
 * with the defaults that the default rules use.
 */
public final class IdpUnits {
    public static final int MINUTE = 60;
    public static final int HOUR = 60 * MINUTE;
    public static final int DAY = 24 * HOUR;

    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = 1024L * KILOBYTE;
    public static final long GIGABYTE = 1024L * MEGABYTE;
    public static final long TERABYTE = 1024L * GIGABYTE;

    /**
     * The period of a rule that does not set one.
     */
    public static final int DEFAULT_PERIOD = MINUTE;
    /**
     * The period over which failed logins are counted.
     */
    public static final int LOGIN_FAILURE_PERIOD = HOUR;
    /**
     * Document and XML sizes are given in megabytes.
     */
    public static final long DOCUMENT_SIZE_MULTIPLIER = MEGABYTE;
    public static final long XML_SIZE_MULTIPLIER = MEGABYTE;

    private IdpUnits() {
    }
}
