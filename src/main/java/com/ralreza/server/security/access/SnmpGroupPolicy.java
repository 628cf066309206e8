package com.ralreza.server.security.access;

/**
 * A system group the access manager creates at start when it is missing (the groups SNMP access
 * is granted to).
 */
public class SnmpGroupPolicy extends GroupPolicy {
}
