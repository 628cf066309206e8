package com.ralreza.server.jmxremote;

// SKELETON h-a02
public class JmxBasicAuthenticator {
}
