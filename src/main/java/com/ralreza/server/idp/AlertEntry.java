/*
 * Counts the firings of one rule and keeps the details of the latest, for use in an alert text.
 */
package com.ralreza.server.idp;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * The firings of one rule since its action last sent an alert: how often it fired, on which
 * policies, and the message, client and user of the last firing.
 */
final class AlertEntry {
    private final String ruleName;
    private final Set<String> policies;
    private int count;
    private String lastMessage;
    private String lastClient;
    private String lastUser;
    private Date lastTime;

    AlertEntry(Sensor sensor, Set<String> policies) {
        this.ruleName = sensor.getRuleName();
        // A sorted copy: the alert lists policies in name order, and later changes to the caller's
        // set do not show.
        this.policies = new TreeSet<String>(policies);
    }

    /**
     * Counts one firing.
     */
    void record(String message, String client, String user) {
        // Each call overwrites the last-firing fields and stamps the current time.
        count++;
        lastMessage = message;
        lastClient = client;
        lastUser = user;
        lastTime = new Date();
    }

    /**
     * @return the text of the alert
     */
    @Override
    public String toString() {
        // The trailing newline makes the texts of several entries, put one after another, each
        // start on a new line.
        return ResourceBundleWrapper.LOGGING.getString("IDP_ALERT_ENTRY", new Object[] { ruleName,
            String.join(", ", policies), Integer.toString(count), lastMessage, lastClient, lastUser, lastTime }) + "\n";
    }
}
