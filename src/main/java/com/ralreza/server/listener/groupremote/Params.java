/*
 * Tells whether a strategy needs a value for each policy from the group's settings.
 */
package com.ralreza.server.listener.groupremote;

/**
 * Whether a strategy takes a parameter for each remote policy of the group (a weight, a size or a
 * priority level).
 */
public enum Params
{
    NONE,
    PARAMETERS
}
