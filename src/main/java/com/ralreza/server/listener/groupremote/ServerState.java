/*
 * Lists the three states a group member can be in for server selection.
 */
package com.ralreza.server.listener.groupremote;

/**
 * The state of a server of a group: chosen as usual (AVAILABLE), left out until a test connection
 * succeeds (UNREACHABLE), or left out until the time it asked for has passed (WAIT).
 */
public enum ServerState
{
    AVAILABLE,
    UNREACHABLE,
    WAIT
}
