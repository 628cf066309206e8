package com.ralreza.server.security.jwe;

// SKELETON h-a05
public enum JweOutputFormat {
    ATTRIBUTE, JSON;
}
