package com.ralreza.server.security.protocol;

// SKELETON h-a05
public class ProtocolDefaults {
}
