/*
 * Lists the choices for which address a hit reports as the user's IP.
 */
package com.ralreza.server.monitoring.ga;

/**
 * Which address a hit sends: the client's, a constant of the policy, or none (the gateway's own
 * address is then seen).
 */
public enum IPAddressType
{
   CLIENT,
   CONSTANT,
   SENTRY
}
