/*
 * Three plain constants with no data or behavior; the code that branches on them decides where the
 * clients come from.
 */
package com.ralreza.server.security.oauth;

/**
 * How an OAuth policy finds its clients: the one client specified in the policy, the clients of
 * an access control list, or the clients stored in a database.
 */
public enum ClientAuthenticationMode {
    SPECIFIED,
    ACL,
    DATABASE
}
