/*
 * Reports the server's current date and time in the default locale's medium date-time style, and
 * the ID of the JVM's default time zone. Both are read fresh on every call.
 */
package com.ralreza.web.tapestry.pages;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The server's current date, time and time zone at /webadmin/dateTime. The web admin asks for it
 * with Ajax requests, which the session filter serves without renewing the session.
 */
public class DateTime {

    public String getNow() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
