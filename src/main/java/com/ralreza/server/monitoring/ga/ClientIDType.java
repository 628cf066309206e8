/*
 * Lists the two sources a hit can take its client ID from.
 */
package com.ralreza.server.monitoring.ga;

/**
 * Where the client ID of a hit comes from: the request's cookie, or a constant of the policy.
 */
public enum ClientIDType
{
   COOKIE,
   CONSTANT
}
