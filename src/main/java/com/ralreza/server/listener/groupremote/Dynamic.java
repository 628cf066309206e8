/*
 * Classifies a strategy as working from run-time statistics or from settings alone.
 */
package com.ralreza.server.listener.groupremote;

/**
 * Whether a strategy chooses from statistics gathered while the group runs (DYNAMIC) or from its
 * settings alone (STATIC).
 */
public enum Dynamic
{
    STATIC,
    DYNAMIC
}
