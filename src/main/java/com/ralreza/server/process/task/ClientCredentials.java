/*
 * Immutable, package-private pair of an OAuth client's id and secret, fixed in the constructor and
 * read through getters; either may be null as given.
 */
package com.ralreza.server.process.task;

/**
 * The id and secret an OAuth client authenticated with, from the request parameters or the Basic
 * authorization header.
 */
final class ClientCredentials
{
    private final String _clientId;
    private final String _clientSecret;

    ClientCredentials(String clientId, String clientSecret)
    {
        _clientId = clientId;
        _clientSecret = clientSecret;
    }

    String getClientId()
    {
        return _clientId;
    }

    String getClientSecret()
    {
        return _clientSecret;
    }
}
