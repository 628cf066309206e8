/*
 * Keeps waiting alerts by rule name in insertion order, so they come out in the order the rules
 * were first added, along with two send times.
 */
package com.ralreza.server.idp;

import java.util.LinkedHashMap;

/**
 * The alerts of one IDP action waiting to be sent, by rule name, with the times the action last
 * sent an alert mail and an SNMP trap.
 */
final class AlertInfo extends LinkedHashMap<String, AlertEntry> {
    /**
     * Needed because LinkedHashMap is Serializable.
     */
    private static final long serialVersionUID = 1L;

    private long lastLogTime;
    private long lastSnmpTrapTime;

    public long getLastLogTime() {
        return lastLogTime;
    }

    public void setLastLogTime(long lastLogTime) {
        this.lastLogTime = lastLogTime;
    }

    public long getLastSnmpTrapTime() {
        return lastSnmpTrapTime;
    }

    public void setLastSnmpTrapTime(long lastSnmpTrapTime) {
        this.lastSnmpTrapTime = lastSnmpTrapTime;
    }
}
